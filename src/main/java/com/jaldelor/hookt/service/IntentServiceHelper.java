/*
 * Wraps start, stop and abort requests for one service class into intents that carry an action and
 * a source tag naming the requesting caller. It sends them through JobIntentService.enqueueWork
 * when the class is a JobIntentService, and through startService otherwise. The service hands each
 * received intent back to onHandleIntent, which dispatches on the action to the
 * IntentServiceMethods implementation. An atomic running flag is set just before a start's run and
 * cleared after it. The sending methods and the handler share this flag: it suppresses stops and
 * aborts while idle, and duplicate starts when queueing is disabled.
 */
package com.jaldelor.hookt.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.JobIntentService;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.android.core.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public final class IntentServiceHelper {

    /**
     * ENABLED lets start send a request even while a run is in progress; DISABLED drops the
     * request on the sending side instead.
     */
    public enum Queueing {
        ENABLED,
        DISABLED
    }
    private static final String ACTION_START = "action_start";
    private static final String ACTION_STOP = "action_stop";
    private static final String ACTION_ABORT = "action_abort";

    private static final String EXTRA_SOURCE = "extra_source";

    private final int jobId;
    private final Class<?> clas;
    private final Queueing queueing;
    private final String name;
    /**
     * True only between the compareAndSet and the finally in onHandleIntent. The send methods read
     * it without locking, so their checks reflect the state at the moment of the call.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean();

    protected final Log.Tagged LOG;

    /**
     * The simple class name serves both as the log tag and as the name in every message.
     */
    public <ServiceImpl extends IntentServiceMethods> IntentServiceHelper(Class<ServiceImpl> clas, final Queueing queueing, int jobId) {
        this.clas = clas;
        this.name = clas.getSimpleName();
        this.queueing = queueing;
        this.jobId = jobId;
        this.LOG = Log.tag(this.name);
    }

    public String getName() {
        return name;
    }

    public void start(final Context context) {
        start(context, new Intent());
    }

    public void start(final Context context, final Intent extras) {
        if (queueing == Queueing.DISABLED && isRunning.get()) {
            LOG.v("%s is already running, no point in starting", name);
        } else {
            // The caller's extras are merged onto a start intent that already carries the source
            // tag.
            startOrEnqueue(context, getIntent(context, ACTION_START).putExtras(extras));
        }
    }

    private void startOrEnqueue(Context context, Intent intent) {
        // The choice is made from the registered class, so the same helper serves both kinds of
        // service.
        if (JobIntentService.class.isAssignableFrom(clas)) {
            android.util.Log.d(name, "enqueueWork");
            JobIntentService.enqueueWork(context, clas, jobId, intent);
        } else {
            android.util.Log.d(name, "startService");
            context.startService(intent);
        }
    }

    public void stop(final Context context) {
        if (isRunning.get()) {
            startOrEnqueue(context, getIntent(context, ACTION_STOP));
        } else {
            LOG.v("%s is not running, no point in stopping", name);
        }
    }

    public void abort(final Context context) {
        if (isRunning.get()) {
            startOrEnqueue(context, getIntent(context, ACTION_ABORT));
        } else {
            LOG.v("%s is not running, no point in aborting", name);
        }
    }

    public PendingIntent getPendingStart(final Context context, final int flags) {
        return getPendingStart(context, new Intent(), flags);
    }

    public PendingIntent getPendingStart(final Context context, final Intent extras, final int flags) {
        // Request code 0 is used for every pending start, so pending intents from one helper with
        // the same action and component match each other; flags decide whether their extras are
        // replaced.
        return PendingIntent.getService(context, 0, getIntent(context, ACTION_START).putExtras(extras), flags);
    }

    public void onServiceDestroyed() {
        // getAndSet logs only when the flag was still set, then leaves it cleared either way.
        if (isRunning.getAndSet(false))
            LOG.d("%s is assumed to be running, but onDestroy was called", name);
    }

    public <ServiceImpl extends IntentServiceMethods> void onHandleIntent(final Intent intent, final ServiceImpl intentService) {
        final String action = intent.getAction();
        final String extraSource = intent.getStringExtra(EXTRA_SOURCE);
        // Intents built without the source extra are logged as coming from "Unknown".
        final String source = extraSource == null ? "Unknown" : extraSource;

        LOG.d("%s received %s from %s", name, action, source);

        // Stop and abort reach the implementation only while a run is active; otherwise they are
        // just logged.
        if (ACTION_STOP.equals(action)) {
            if (isRunning.get())
                intentService.onStopRequested();
            else
                LOG.v("%s is not running, no point in stopping", name);

        } else if (ACTION_ABORT.equals(action)) {
            if (isRunning.get())
                intentService.onAbortRequested();
            else
                LOG.v("%s is not running, no point in aborting", name);

        } else if (ACTION_START.equals(action)) {
            // compareAndSet checks and sets in one step, so two start intents handled at once
            // cannot both run. The finally clears the flag even when run throws.
            if (isRunning.compareAndSet(false, true)) {
                try {
                    start(intent, intentService);
                } finally {
                    isRunning.set(false);
                }
            } else
                LOG.v("%s is already running, no point in starting", name);
        } else {
            // Any other action, including a null one, is logged and then thrown.
            final RuntimeException e = new RuntimeException(String.format("T received unexpected and unsupported intent action: %s", action));
            LOG.e(e);
            throw e;
        }
    }

    private void start(final Intent intent, final IntentServiceMethods intentService) {
        LOG.v("%s start", name);
        final long start = SystemClock.elapsedRealtime();
        try {
            intentService.run(intent);
        } catch (final Exception e) {
            // Exceptions from run go to DebugUtils.logThenFailOrRethrow rather than propagating
            // directly. The duration is logged in every case.
            DebugUtils.logThenFailOrRethrow(e);
        } finally {
            final long delta = SystemClock.elapsedRealtime() - start;
            // elapsedRealtime is monotonic; for example, a delta of 1500 ms logs as 1.5000
            // seconds.
            LOG.v("%s finished (%.4f seconds)", name, delta / 1000f);
        }
    }

    private Intent getIntent(final Context context, String action) {
        // The class and method of a stack frame picked by getCaller(3) become the source that
        // onHandleIntent logs.
        final DebugUtils.Caller caller = DebugUtils.getCaller(3);
        final String source = caller.className+"#"+caller.methodName;
        return new Intent(action, null, context, clas).putExtra(EXTRA_SOURCE, source);
    }
    
}
