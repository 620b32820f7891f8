/*
 * Waits for a verification SMS through the Play Services SMS Retriever and resolves a promise with
 * the code found at the end of the message. start abandons any previous wait, starts the retriever
 * and registers a receiver only once that start succeeds; a failed start fails the promise. The
 * receiver parses each retrieved message and calls its own stop, which unregisters it and settles
 * the shared Deferred at most once. Calling stop from outside settles the pending promise with
 * AbandonedException.
 */
package com.jaldelor.hookt.auth.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.async.AbandonedException;
import com.jaldelor.hookt.async.Deferred;
import com.jaldelor.hookt.async.Promise;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SmsListener {
    /**
     * Replaced on each successful start, so the outer stop acts only on the most recent receiver.
     */
    private SmsBroadcastReceiver smsBroadcastReceiver;

    public Promise<String> start(final Context context, final String[] pinShortCodes) {
        // The previous wait's promise fails with AbandonedException before a new one begins.
        stop(context);

        final Task<Void> task = SmsRetriever.getClient(context).startSmsRetriever();
        final Deferred<String> deferred = new Deferred<>();

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // The receiver registers itself in its constructor, so it exists only after the
                // retriever has started.
                smsBroadcastReceiver = new SmsBroadcastReceiver(context, pinShortCodes, deferred);
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // A failed retriever start looks to callers the same as a cancelled wait.
                deferred.failed(new AbandonedException());
            }
        });

        return deferred;
    }

    public void stop(final Context context) {
        Log.d(SmsListener.class.getSimpleName(), "SmsListener stop");
        if (smsBroadcastReceiver != null) {
            // A null result makes the receiver fail its promise rather than resolve it.
            smsBroadcastReceiver.stop(context, null);
        }
    }

    public static final class SmsBroadcastReceiver extends BroadcastReceiver {
        /**
         * compareAndSet in stop uses this flag so unregistering and settling the promise happen
         * once, even if stop is called twice or races onReceive.
         */
        private AtomicBoolean registered = new AtomicBoolean(false);
        /**
         * The whole message must be non-digits followed by 3 to 6 digits that end it: "Your code:
         * 4821" gives "4821", while "Code 12" and "1234 is your code" do not match.
         */
        private static final Pattern CODE_REGEX = Pattern.compile("^\\D*(\\d{3,6})$");
        private Deferred<String> deferred;
        private HashSet<String> pinShortCodes;

        public SmsBroadcastReceiver(Context context, String[] pinShortCodes, Deferred<String> deferred) {
            this.deferred = deferred;
            this.pinShortCodes = new HashSet<>(pinShortCodes.length); // Convert short codes to a set
            for (final String sc : pinShortCodes) {
                this.pinShortCodes.add(sc);
            }

            registered.set(true);
            context.registerReceiver(this, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION));
            Log.d(SmsListener.class.getSimpleName(), "SmsBroadcastReceiver");
        }

        public void stop(final Context context, final String res) {
            Log.d(SmsListener.class.getSimpleName(), "SmsBroadcastReceiver stop");
            if (registered.compareAndSet(true, false)) {
                final Context appContext = context.getApplicationContext();
                appContext.unregisterReceiver(this);

                if (res != null) {
                    deferred.done(res);
                } else {
                    deferred.failed(new AbandonedException());
                }
            }
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d(SmsListener.class.getSimpleName(), "onReceive");
            // The filter already limits the action, but the check guards direct calls.
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                    // Other statuses, such as the retriever timing out, leave the receiver
                    // registered and the promise pending until stop is called.
                    if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                        final String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        Log.d(SmsListener.class.getSimpleName(), "message received");

                        // matches() tests the entire message, not a substring, so group(1) is the
                        // trailing digit run.
                        final Matcher matcher = CODE_REGEX.matcher(message);
                        // a message without a code abandons the wait
                        stop(context, matcher.matches() ? matcher.group(1) : null);
                    }
                }
            }
        }
    }
}
