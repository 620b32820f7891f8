/*
 * Receives poll-complete broadcasts and keeps the first and the most recent InboxStats in static
 * fields guarded by one lock. Each accepted broadcast wakes threads blocked in
 * awaitFirstPollStats, which waits off the main thread until a first poll has been recorded. reset
 * clears both values, so the next broadcast becomes the first again.
 */
package com.jaldelor.hookt.serverapi.inbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaldelor.android.core.util.Device;
import com.jaldelor.android.core.util.Log;

/**
 * Provides utility methods to track the status & progress of {@link PollService}.
 */
public final class PollMonitor extends BroadcastReceiver {
	private static final String LOGTAG = "PollMonitor";
	private static final Object LOCK = new Object();
	private static InboxStats firstPollStats;
	private static InboxStats lastPollStats;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(LOGTAG, "poll Complete");

        final InboxStats stats;
        synchronized(LOCK) {
            // A broadcast without stats is ignored and wakes no waiter.
            if( null == (stats = intent.getParcelableExtra(InboxConstants.EXTRA_POLL_STATS)) ) {
                return;
            }

            // Only the first stats after start or reset are kept here. Later broadcasts update
            // only lastPollStats.
            if( firstPollStats == null ) {
                Log.d(LOGTAG, "first poll");
                PollMonitor.firstPollStats = stats;
            }

            PollMonitor.lastPollStats = stats;
            PollMonitor.LOCK.notifyAll();
        }
    }


    public static boolean hasFirstPoll() {
        synchronized(LOCK) {
            return firstPollStats != null;
        }
    }

    public static InboxStats getLastPollStats() {
        synchronized(LOCK) {
            return lastPollStats;
        }
    }

    public static InboxStats awaitFirstPollStats() {
        Device.assertNotMainThread();

        synchronized(LOCK) {
            // The loop re-checks the condition after every wake, so spurious wakeups and reset
            // notifications keep the caller waiting.
            while( firstPollStats == null ) {
                try {
                    Log.d(LOGTAG, "Waiting for first poll");
                    LOCK.wait();
                } catch (InterruptedException e) {
                    Log.e(LOGTAG, e);
                }
            }

            Log.d(LOGTAG, "Got first poll");
            return firstPollStats;
        }
    }

    public static void reset() {
        synchronized(LOCK) {
            PollMonitor.firstPollStats = null;
            PollMonitor.lastPollStats = null;
            PollMonitor.LOCK.notifyAll();
        }
    }
}
