package com.jaldelor.hookt.async;

import java.lang.ref.WeakReference;

/**
 * The MortalFunc is a common pattern in functor object which has a limited life-cycle. This class
 * is a weak reference which will throw an {@link AbandonedException} when the internally managed
 * object is garbage collected. To use, create a simple implementation which returns the {@link #apply(Object)}
 * calls.
 *
 */
public abstract class MortalFunc<Mortal, Input, Output> implements Func<Input, Output> {

    /**
     * Weak, so this func does not keep the mortal reachable.
     */
    private WeakReference<Mortal> weakMortal;
    
    protected MortalFunc(final Mortal mortal) {
        weakMortal = new WeakReference<Mortal>(mortal);
    }

    @Override
    public final Output apply(final Input input) throws Exception {
        // Held in a strong local, so the mortal cannot be collected between the check and the
        // call.
        final Mortal mortal = weakMortal.get();
        if (mortal == null) {
            // Inside Promises.then, this exception fails the derived promise.
            throw new AbandonedException();
        }
        
        return apply(mortal, input);
    }
    
    protected abstract Output apply(Mortal mortal, Input input) throws Exception;
}
