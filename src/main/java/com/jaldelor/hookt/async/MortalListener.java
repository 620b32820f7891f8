package com.jaldelor.hookt.async;

import java.lang.ref.WeakReference;

/**
 * This abstraction implements mortal memory management on the listener to prevent leaks.
 * 
 * A simple way to defeat memory leaks is to ensure that all callbacks maintaining access to
 * mortal references (like {@code Activities}) gracefully handle the {@link #done(Object)} and
 * {@link #failed(Exception)} callbacks.
 * 
 *
 */
public abstract class MortalListener<Mortal, Result> implements Listener<Result> {

    /**
     * Weak, so a pending callback does not keep the mortal reachable.
     */
    private WeakReference<Mortal> weakMortal;
    
    protected MortalListener(final Mortal mortal) {
        weakMortal = new WeakReference<Mortal>(mortal);
    }

    @Override
    public final void failed(final Exception cause) {
        // Failures are always forwarded; mortal is null here if it was collected, so
        // implementations must accept null.
        failed(weakMortal.get(), cause);
    }
    
    @Override
    public final void done(final Result result) {
        final Mortal mortal = weakMortal.get();
        if (mortal == null) {
            // On the completing thread, this exception propagates out of the call that completed
            // the promise.
            throw new AbandonedException();
        }
        
        done(mortal, result);
    }

    protected abstract void done(Mortal mortal, Result result);
    
    protected abstract void failed(Mortal mortal, Exception cause);
}
