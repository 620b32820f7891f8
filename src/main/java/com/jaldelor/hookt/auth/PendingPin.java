/*
 * Stateless events for the phase of PIN verification; subscribers tell them apart only by
 * subclass, and post delivers the instance on the UI thread.
 */
package com.jaldelor.hookt.auth;

import com.jaldelor.hookt.async.Executors;
import com.squareup.otto.Bus;

public abstract class PendingPin {
    public static final class Confirming extends PendingPin {

    }

    public static final class AutoListening extends PendingPin {

    }

    public static final class VoiceCalling extends PendingPin {

    }

    public void post(final Bus bus) {
        Executors.UI_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                // Otto dispatches by runtime class, so subscribers to a subclass receive it.
                bus.post(PendingPin.this);
            }
        });
    }
}
