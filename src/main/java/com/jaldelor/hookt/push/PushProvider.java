package com.jaldelor.hookt.push;

import android.content.Context;

/**
 * Manages the push registration
 */
public abstract class PushProvider {

    protected final Context context;

    protected PushProvider(final Context context) {
        this.context = context;
    }

    /**
     * Get an implementation of {@link PushProvider}
     */
    public static PushProvider get(Context context) {
        // Always builds a new PushProviderConcrete, so each call gets a fresh instance.
        return new PushProviderConcrete(context);
    }

    /**
     * Start up our push registration
     */
    public abstract void start();

    /**
     * Stop our push registration
     */
    public abstract void stop();
}
