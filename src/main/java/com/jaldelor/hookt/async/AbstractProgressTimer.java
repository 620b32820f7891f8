package com.jaldelor.hookt.async;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link Deferred} completed by polling an time-based computation.
 * 
 */
public abstract class AbstractProgressTimer<T> extends Deferred<T> {

    /**
     * Polling runs on the main looper, so update(long, long) and the completion it triggers happen
     * on the UI thread.
     */
    protected final Handler uiThread = new Handler(Looper.getMainLooper());
    /**
     * Uses elapsedRealtime, which keeps counting through device sleep, so the timeout is measured
     * in wall time since construction.
     */
    private final long startTimeMs = SystemClock.elapsedRealtime();
    private final long durationMs;
    private final long updateDeltaMs;
    private final Runnable updater;

    /**
     * Creates a new {@link AbstractProgressTimer} instance.
     * 
     * @param updateDelta The amount of time to wait between calls to {@link #update(long, long)}.
     * @param duration The total amount time to wait before failing with a {@link TimeoutException} while
     *            polling.
     * @param unit The units for {@code updateDelta} and {@code duration}.
     */
    public AbstractProgressTimer(final long updateDelta, final long duration, final TimeUnit unit) {
        // TimeUnit.convert truncates, so sub-millisecond parts are dropped: 1500 microseconds
        // becomes 1 ms.
        durationMs = TimeUnit.MILLISECONDS.convert(duration, unit);
        updateDeltaMs = TimeUnit.MILLISECONDS.convert(updateDelta, unit);
        
        updater = new Runnable() {
            @Override
            public void run() {
                final long elapsedMs = SystemClock.elapsedRealtime() - startTimeMs;
                // The timeout is checked before polling, so update(long, long) never sees an
                // elapsed time at or past the duration. With a 100 ms delta and a 1 s duration,
                // that gives about ten polls.
                if (elapsedMs >= durationMs) {
                    failed(new TimeoutException());
                } else if (update(elapsedMs, durationMs)) {
                    // Calling done() does not stop this loop; later failed calls are ignored by
                    // the compare-and-set in Deferred.
                    uiThread.postDelayed(updater, updateDeltaMs);
                } else {
                    failed(new CancellationException());
                }
            }
        };
        
        // Posting defers the first poll to a later loop turn, after construction finishes when
        // built on the main thread.
        uiThread.post(updater);
    }

    /**
     * Poll to see if the computation has completed.
     * 
     * @param elapsedMs The total elapsed time of the computation.
     * @param timeoutMs The total duration of the computation.
     * @return {@code false} to stop the computation with a {@link CancellationException}; otherwise
     *         {@code true} causing a recurring poll until the computation completes or times out.
     */
    protected abstract boolean update(long elapsedMs, long timeoutMs);
}
