package com.jaldelor.hookt.invite;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.jaldelor.android.core.util.Device;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.serverapi.APIConstants;
import com.jaldelor.hookt.serverapi.IServerAPICallback;
import com.jaldelor.hookt.serverapi.ServerAPI;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Submits hashed phone numbers to server. Makes best effort.
 */
public final class HashSubmitterService extends IntentService implements IServerAPICallback {

    /** logging tag */
    private static final String LOGTAG = "HashSubmission";
    /** logger */
    protected final Log.Tagged LOG = Log.tag(LOGTAG);
    
    /** hashes */
    public static final String EXTRA_HASHES = "ha";
    /** number of attempts using this service */
    public static final String EXTRA_ATTEMPT = "at";
    /** number of failed attempts (404, 403, 401 and 405 failures)*/
    public static final String EXTRA_FAILED_ATTEMPT = "fa";
    /** backoff */
    public static final String EXTRA_BACKOFF = "bo";
    
    /** minimum backoff delay (2 seconds) */
    private static final long MIN_BACKOFF_DELAY = 2 * 1000;
    /** maximum backoff delay (1 minute) */
    private static final long MAX_BACKOFF_DELAY = 60 * 1000;
    
    /**  Maximum amount of attempts before we give up */
    private static final int MAX_GIVE_UP_AFTER = 20;
    /**  Maximum amount of 404, 403, 401 or 405 responses before we give up */
    private static final int MAX_FAILED_RETRY = 3;
    
    /** retry action */
    public static final String ACTION_SEND_HASHES = "com.jaldelor.hookt.invite.action.ACTION_SEND_HASHES";

    /** current request (for cancellation) */
    private HttpUriRequest mRequest;
    /** list of hashes being submitted */
    private String [] mHashes; 
    
    /** 
     * number of attempts
     */
    private int mAttemptNo;
    /** 
     * number of 404, 403, 401 or 405 responses
     */
    private int mFailedAttemptNo;
    /**
     * backoff delay
     */
    private long mBackoff;

    /**
     * Create a {@link HashSubmitterService}
     */
    public HashSubmitterService() {
        super("submit Hashes");
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        LOG.d("Submitting hashses to server");

        // Missing extras default to 0, so a first run started without counters has no backoff and
        // a fresh retry budget.
        mFailedAttemptNo = intent.getIntExtra(EXTRA_FAILED_ATTEMPT, 0);
        mAttemptNo = intent.getIntExtra(EXTRA_ATTEMPT, 0);
        mHashes = intent.getStringArrayExtra(EXTRA_HASHES);
        mBackoff = intent.getLongExtra(EXTRA_BACKOFF, 0L);

        LOG.d("Attempt %d\tFailed: %d\tHashes: %d\tBackoff: %ds", mAttemptNo, mFailedAttemptNo, mHashes.length, mBackoff / 1000);
        
        final ServerAPI api = ServerAPI.get();
        // This service is its own callback, and the results land in onSuccess or onFailure using
        // the fields just read from this intent.
        api.sendFriendRequestsByHashes(this, mHashes);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jaldelor.hookt.serverapi.IServerAPICallback#onSuccess(java.lang.Object[])
     */
    @Override
    public void onSuccess(Object... objects) {
        LOG.d("Sent %d mHashes to server", mHashes.length);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jaldelor.hookt.serverapi.IServerAPICallback#onHttpRequestCreated(org.apache.http.client.methods.HttpUriRequest)
     */
    @Override
    public void onHttpRequestCreated(HttpUriRequest request) {
        mRequest = request;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jaldelor.hookt.serverapi.IServerAPICallback#onFailure(int, int, java.lang.Object[])
     */
    @Override
    public void onFailure(int error, int code, Object... args) {
        // failed
        LOG.w("Failed to send %d mHashes to server (%d/%d)",
                mHashes.length, error, code);
        
        // Every failure counts toward MAX_GIVE_UP_AFTER, network errors included, before the error
        // is classified.
        mAttemptNo++;
        
        switch (error) {
        // network errors
        case APIConstants.ERROR_CODE.LOCAL_NO_CONNECTION:
        // Network errors never count toward MAX_FAILED_RETRY. If the device is online the retry
        // goes on the alarm; otherwise it waits for a connectivity broadcast.
        case APIConstants.ERROR_CODE.LOCAL_SSL_EXCEPTION:
            // wait for network
            if (Device.isNetworkConnected(this))
                reschedule();
            else if (mAttemptNo < MAX_GIVE_UP_AFTER)
                waitForNetwork();
            return;
        case HttpStatus.SC_NOT_FOUND:
        case HttpStatus.SC_FORBIDDEN:
        case HttpStatus.SC_UNAUTHORIZED:
        case HttpStatus.SC_METHOD_NOT_ALLOWED:
            // Only these four statuses count as failed attempts, and the third one stops all
            // retries. Any other error reschedules with only the attempt count raised.
            mFailedAttemptNo++;
            LOG.w("Failed atttempt %d of %d", mFailedAttemptNo, MAX_FAILED_RETRY);
            break;
        }

        reschedule();
    }

    /**
     * Reschedule the submission unless the retry limits are reached
     */
    private void reschedule() {
        // Give up after 20 attempts in total or after 3 of the four counted statuses, whichever
        // comes first.
        if (mAttemptNo >= MAX_GIVE_UP_AFTER || mFailedAttemptNo >= MAX_FAILED_RETRY) {
            LOG.d("Not retrying anymore: (tried: %d / failures: %d)", mAttemptNo, mFailedAttemptNo);
            return;
        }
        
        // The delay used now is the one carried by this intent, and the doubled value goes into
        // the next intent. From a first run with 0, failures wait 0, 2, 4, 8, 16, 32 and then 60
        // seconds.
        long alarmTriggerAt = SystemClock.elapsedRealtime() + mBackoff;
        
        LOG.d("Rescheduling for %d seconds", mBackoff / 1000);
        AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a newer retry
        // replaces the extras of a pending one instead of queuing a second.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0,
                getRetryIntent(mHashes, mAttemptNo, mFailedAttemptNo, mBackoff).setClass(getApplicationContext(), HashSubmitterService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    
        // ELAPSED_REALTIME counts from boot, so clock changes don't shift the retry, and it does
        // not wake a sleeping device.
        mgr.set(AlarmManager.ELAPSED_REALTIME, alarmTriggerAt, pendingIntent);
    }

    /**
     * Subscribe to connectivity changes
     */
    private void waitForNetwork() {
        // Registered on the application context so the registration does not depend on this
        // service's lifetime.
        getApplicationContext().registerReceiver(new ConnectionChangeReceiver(mHashes, mAttemptNo, mFailedAttemptNo, mBackoff),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * retrieve the retry intent
     * @param hashes
     * @param attemptNo
     * @param failedAttemptNo
     * @param backoff 
     * @return intent
     */
    private static Intent getRetryIntent(final String [] hashes, final int attemptNo, final int failedAttemptNo, final long backoff) {
        /* it looks a bit unweildy since backoff is expected to be twice the current backoff.
         * What this does is check if we've attempted so far or not.
         * If we've not attempated so far then start the backoff at the minimum value.
         * Otherwise, double the passed-in amount but not more than the max.
         */
        final Intent i = new Intent(ACTION_SEND_HASHES);
        i.putExtra(EXTRA_HASHES, hashes);
        i.putExtra(EXTRA_ATTEMPT, attemptNo);
        i.putExtra(EXTRA_FAILED_ATTEMPT, failedAttemptNo);
        // Worked example: 0 becomes 2000, 2000 becomes 4000, and 40000 becomes 60000 because of
        // the cap.
        i.putExtra(EXTRA_BACKOFF, (0L == backoff) ? MIN_BACKOFF_DELAY : (Math.min((backoff * 2), MAX_BACKOFF_DELAY)));
        return i;
    }
    
    /**
     * Unregister listener from connection change, and start retrying
     */
    private static class ConnectionChangeReceiver extends BroadcastReceiver {
        private final String[] mHashes;
        private final int mFailedAttempt;
        private final int mAttempt;
        private final long mBackoff;
        
        /**
         * Carries the counters over so a retry after reconnecting continues the same retry budget.
         */
        public ConnectionChangeReceiver(String [] hashes, int attempt, int failedAttempt, long backoff) {
            mHashes = hashes;
            mFailedAttempt = failedAttempt;
            mAttempt = attempt;
            mBackoff = backoff;
        }
        /*
         * (non-Javadoc)
         * 
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity broadcasts also arrive on disconnects, so keep listening until a
            // connection is up.
            if (!Device.isNetworkConnected(context)) {
                Log.d(LOGTAG, "Network not conntected.");
                return;
            }

            Log.d(LOGTAG, "Network is conntected. Retrying send");
            // Must unregister through the same application context used in registerReceiver.
            Context ctx = context.getApplicationContext();
            // no longer need to monitor
            ctx.unregisterReceiver(this);

            // Goes through getRetryIntent, so the backoff doubles here too, starting at 2 seconds
            // if it was still 0.
            context.startService(getRetryIntent(mHashes, mAttempt, mFailedAttempt, mBackoff).setClass(context, HashSubmitterService.class));
        }

    }

    @Override
    public void cancel() {
        // A cancel before any request was created does nothing.
        if (null != mRequest)
            mRequest.abort();
    }

}
