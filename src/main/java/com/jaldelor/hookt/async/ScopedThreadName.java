package com.jaldelor.hookt.async;

/**
 * Sets the current thread's name and, on {@link #close()}, reverts back to the original name.
 * 
 */
public final class ScopedThreadName implements AutoCloseable {

    private String oldName;
    
    public ScopedThreadName(final String newName) {
        final Thread thread = Thread.currentThread();
        // The old name is read before renaming so that close can restore it.
        oldName = thread.getName();
        thread.setName(newName);
    }
    
    /**
     * This renames the current thread, so it must be called on the thread that created this
     * object.
     */
    public void close() {
        Thread.currentThread().setName(oldName);
    }
}
