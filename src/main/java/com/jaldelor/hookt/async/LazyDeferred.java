package com.jaldelor.hookt.async;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A special case {@link Deferred} producer that can be consumed by multiple promise consumers. The
 * promise implementation needs to maintain its asynchronous operation (throttle, cool-down factors
 * or some other bottleneck) while dispatching a signal to multiple listeners.
 * 
 */
public abstract class LazyDeferred<T, Arg> {
    /**
     * Set once and never reset, so create runs at most once per instance and later args are
     * ignored.
     */
    private final AtomicReference<Deferred<T>> atomicDeferred = new AtomicReference<Deferred<T>>();

    /**
     * Creates a new {@link LazyDeferred} instance.
     */
    protected LazyDeferred() {}
    
    /**
     * Returns a new {@link Promise} or an existing Promise with an identical result.
     * 
     * @return A promise of type {@code T}.
     */
    public final Promise<T> get(final Arg arg) {
        // Only the caller that wins this compare-and-set calls create. Others get the shared
        // deferred, which completes when the created promise does.
        if (atomicDeferred.compareAndSet(null, new Deferred<T>())) {
            // A Deferred is also a Listener, so tapping feeds the shared deferred. The first
            // caller gets the tapped promise rather than the shared one.
            return create(arg).tap(atomicDeferred.get());
        }
        
        return atomicDeferred.get();
    }
    
    /**
     * Creates a standard {@link Promise} which will be used as a shared result.
     * 
     * @param arg An instance of {@code Arg} containing data needed to create the result.
     * @return A new instance of {@code Promise}.
     */
    protected abstract Promise<T> create(Arg arg);
}
