package com.jaldelor.hookt.serverapi.inbox;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.jaldelor.android.core.util.Device;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.HooktApplication;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.fragment.FailWhaleDialogFragment;
import com.jaldelor.hookt.model.ServerEventsReceiver;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.preferences.SharedPreferenceWrapper;
import com.jaldelor.hookt.serverapi.APIConstants;
import com.jaldelor.hookt.service.IntentServiceHelper;
import com.jaldelor.hookt.service.IntentServiceMethods;

/**
 * Service to run poll requests against Hookt inbox API and process their results.
 */
public final class PollService extends JobIntentService implements IntentServiceMethods {
    private static final int JOB_ID = 2; // unique to this service

	private static final Log.Tagged LOG = Log.tag(InboxConstants.LOGTAG);
	private static final IntentServiceHelper intentServiceHelper =
			new IntentServiceHelper(PollService.class, IntentServiceHelper.Queueing.DISABLED, JOB_ID);
	/**
	 * Static, so the backoff keeps growing across service runs until a successful poll clears it.
	 */
	private static final PollRetryBackoff retryBackoff = new PollRetryBackoff();
	private static final String PUSH_TRIGGERED = "push_triggered";
	private static final PollTrace trace = PollTrace.create(LOG);
	private static final String PREFS_FILE = "poll.stat";

	private static final String KEY_PENDING_GCM_REQUEST = "has_gcm";
	private static final int PREFS_FLAGS = getPrefsFlags();
	/**
	 * Reset at the start of each run and counts only polls that completed without throwing.
	 */
	private static long numPollsThisRun;

    public static long getNumPollsThisRun() {
        return numPollsThisRun;
    }
    public long numRetries() {
        return retryBackoff.getNumRetries();
    }

	/**
	 * Executes a poll request on a background thread.
     *
     * If the request was push-triggered but there is no network, it is remembered as pending instead.
     *
     * @param context Android context
     * @param isPushTriggered true if this is from push message, false otherwise
	 */
	public static void start(final Context context, final boolean isPushTriggered) {
        LOG.d("Inbox requested");

        // A push that arrives offline is not run. Only the pending flag is stored.
        if (isPushTriggered &&
            !Device.isNetworkConnected(context)) {
            LOG.w("Received push, but no network. Let's try later.");
            setPendingGCMRequest(context, true);
		}
        else if (isAllowedToRun(context, isPushTriggered)) {
            LOG.d("Received push, checking inbox.");
            intentServiceHelper.start(context, new Intent().putExtra(PUSH_TRIGGERED, isPushTriggered));
		}
	}


	@Override
	public void onDestroy() {
		LOG.d("Inbox svc destroyed");
		super.onDestroy();
	}

	@Override
	protected void onHandleWork(@NonNull final Intent intent) {
		intentServiceHelper.onHandleIntent(intent, this);
	}

	@Override
	public void run(final Intent intent) throws Exception {
		boolean pushTriggered;
		// Registration is checked again because it can change between start() and the moment the
		// work runs.
		if( AccountProvider.isRegistered() ) {
			pushTriggered = intent.getBooleanExtra(PUSH_TRIGGERED, false);
		} else {
			LOG.e("Not polling. User not registered.");
			return;
		}

		LOG.d("Inboxing with push=%s", pushTriggered);
		Analytics.sessionStart(this);

		try {
			trace.serviceBegin();

            // Network and permission are checked again at run time, because conditions may have
            // changed since start() queued the work.
            boolean once = Device.isNetworkConnected(this) &&
                    isAllowedToRun(this, pushTriggered);

            numPollsThisRun = 0;

            // keep polling while connected and allowed to run; only the first poll may be push-triggered
			while(once) {
				Pollster.poll(this, trace, pushTriggered);

				// clear the pending push request status after we process a push request.
				if( pushTriggered ) {
					LOG.d("Clearing pending push status");
					setPendingGCMRequest(this, false);
				}

	            // Later polls in this loop count as not push-triggered, so they continue only
	            // while the app is in the foreground. A background push therefore gets exactly one
	            // poll.
	            pushTriggered = false;
	            retryBackoff.clear();
	            ++numPollsThisRun;

	            once = Device.isNetworkConnected(this) &&
	                    isAllowedToRun(this, false);
			}
		}
		catch(final Exception exception) {
			LOG.e(exception);

			// Exceptions that are not PollException are always retried. PollException is retried
			// according to its status and code.
			final boolean shouldRetry =
					!(exception instanceof PollException)
					|| shouldRetry(((PollException) exception).httpStatus, ((PollException) exception).errorCode);

			if( shouldRetry ) {
				// pushTriggered is already false here if at least one poll succeeded, so that
				// retry needs the app in the foreground.
				scheduleRetry(trace, pushTriggered);
			}
		}
		finally {
		    trace.serviceEnd();
			Analytics.sessionEnd(this);
		}
	}


    /**
     * Polling may only run when the user is registered and the session is not recovering,
     * and either the request was push-triggered or the application is in the foreground.
     *
     * This function is checked for inbox scheduling (PollService.start) and also final
     * evaluation (PollService.run).
     */
    private static boolean isAllowedToRun(@NonNull final Context context, final boolean isPushTriggered) {
        return AccountProvider.isRegistered() &&
                ! AccountProvider.isRecovering() &&

                // now, did this happen from a background push or from say
                // activity start, resume, network change, etc.?
                (isPushTriggered ||
                 HooktApplication.isOnForeground());
    }


	/**
	 * Determines whether a poll should be retried given a particular error,
     * and broadcasts the fail whale if it is requested and should be shown.
	 */
	private boolean shouldRetry(final int httpStatus, final int errorCode) {
	    // just bail on all invalid API keys. We don't want to just loop
	    // trying to inbox over and over again endlessly.
        if (AccountProvider.get().invalidApiKey(httpStatus, errorCode)) {
            return false;
        }

        // The fail whale is broadcast whether or not a retry follows, but never for an invalid API
        // key, which returned above.
        if (FailWhaleDialogFragment.isFailWhaleRequested(httpStatus, errorCode)) {
            if (SessionPreferences.shouldShowFailWhale(this)) {
                // broadcast!
                ServerEventsReceiver.broadcastFailWhale(this, true);
            }
        }

        switch(errorCode) {
			case APIConstants.ERROR_CODE.LOCAL_NO_CONNECTION:
				// no network
				return Device.isNetworkConnected(this);
			case APIConstants.ERROR_CODE.NOT_ALLOWED:
				// we could verify the invalid API key condition here but we did that above, so just don't retry. SOOO simple.
				return false;
			case APIConstants.ERROR_CODE.LOCAL_NO_AUTH_TOKEN:
				// not authenticated
				return false;
		}

		return true;
	}

	/**
	 * The backoff advances before the delay is read, so even the first retry waits about 1.6 to
	 * 1.9 s. The retry goes back through start(), so the network and permission checks apply
	 * again.
	 */
	private void scheduleRetry(final PollTrace trace, final boolean pushTriggered) {
		retryBackoff.next();
		final long delay = retryBackoff.milliDelay();

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				PollService.start(getApplicationContext(), pushTriggered);
			}
		};

		trace.serviceReschedule();
		new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
	}

	/**
	 * MODE_MULTI_PROCESS exists only from Honeycomb on. Older versions get the default mode 0.
	 */
	private static int getPrefsFlags() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				? getPrefsFlagsHoneycomb()
				: Context.MODE_PRIVATE;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static int getPrefsFlagsHoneycomb() {
		return Context.MODE_MULTI_PROCESS;
	}

	private static SharedPreferences getStore(final Context context) {
		return new SharedPreferenceWrapper(PREFS_FILE, PREFS_FLAGS, context);
	}

	private static SharedPreferenceWrapper.Editor editStore(final Context context) {
		return (SharedPreferenceWrapper.Editor) getStore(context).edit();
	}

	public static boolean hasPendingGCMRequest(final Context context) {
		// Every read and write of the pending flag locks the same constant, so they do not
		// interleave within this process.
		synchronized (KEY_PENDING_GCM_REQUEST) {
			return getStore(context).getBoolean(KEY_PENDING_GCM_REQUEST, false);
		}
	}

	public static void setPendingGCMRequest(final Context context, final boolean isPending) {
		synchronized (KEY_PENDING_GCM_REQUEST) {
			editStore(context).putBoolean(KEY_PENDING_GCM_REQUEST, isPending).apply();
		}
	}

    @Override
    public void onAbortRequested() {}
    @Override
    public void onStopRequested() {}
}
