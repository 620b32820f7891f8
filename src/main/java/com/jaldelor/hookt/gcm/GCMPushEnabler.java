/*
 * Turns push on or off on the server for a registration id, one queued intent at a time, and
 * retries when that fails. onHandleIntent stores the token, starts the server call, then blocks on
 * a shared lock until the callback's onSuccess or onFailure sets the result flags and notifies it.
 * On failure with a network, an alarm re-sends the same intent after a delay that doubles from 2
 * to at most 60 seconds, and the last delay is kept in a preferences file. Without a network, a
 * connectivity receiver restarts the service once it is connected. Success clears the stored
 * delay.
 */
package com.jaldelor.hookt.gcm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.jaldelor.android.core.util.Device;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.preferences.SharedPreferenceWrapper;
import com.jaldelor.hookt.serverapi.BaseServerApiCallback;
import com.jaldelor.hookt.serverapi.ServerAPI;

import java.util.Locale;

public final class GCMPushEnabler extends IntentService {

	protected final Log.Tagged LOG = Log.tag("GCM");;

	public static final String EXTRA_REG_ID = "regid";
	public static final String ACTION_ENABLE_PUSH = "com.jaldelor.hookt.gcm.ACTION_ENABLE_PUSH";
	public static final String ACTION_DISABLE_PUSH = "com.jaldelor.hookt.gcm.ACTION_DISABLE_PUSH";
	/**
	 * $REG_LOCK pairs the waiting service thread with the callback that wakes it, and $CONN_LOCK
	 * guards registering and unregistering the connectivity listener. Both are static, so all
	 * instances share them.
	 */
	private static final Object $REG_LOCK = new Object();
	private static final Object $CONN_LOCK = new Object();

	private static final String PREFS_FILE = "gcm_push_enabler";
	/**
	 * Holds the last retry delay in milliseconds, where 0 or no entry means there has been no
	 * failure since the last success.
	 */
	private static final String KEY_LAST_BACKOFF = "lb";
	private static final long MIN_BACKOFF = 2000; // 2 secs
	private static final long MAX_BACKOFF = 60 * 1000; // 60 secs

	/**
	 * These are volatile so the values the callback writes are visible to the service thread once
	 * wait returns.
	 */
	private volatile boolean mSuccess;
	private volatile boolean mReschedule;

	public GCMPushEnabler() {
		super("GCMPushEnabler");
	}
	
	/**
	 * Opens a new wrapper over the preferences file on each call instead of caching one.
	 */
	private SharedPreferenceWrapper getStore() {
		return new SharedPreferenceWrapper(PREFS_FILE, this);
	}

	private SharedPreferenceWrapper.Editor editStore() {
		return getStore().edit();
	}

	private long getLastBackoff() {
		return getStore().getLong(KEY_LAST_BACKOFF, 0);
	}

	private void setLastBackoff(long v) {
		editStore().putLong(KEY_LAST_BACKOFF, v).apply();
	}

	@Override
	public void onDestroy() {
		// A connectivity listener stays registered: the retry it waits for comes after the service
		// has finished its queue.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Until the account is verified the intent is dropped, not retried.
		if (!AccountProvider.isVerified())
			return;

		final String action = intent.getAction();
		
		if (TextUtils.isEmpty(action)) return;
		
		LOG.d("Handling action %s", action);
		android.util.Log.d(GCMPushEnabler.class.getSimpleName(), "Handling action: " + action);

		final boolean enablePush;

		if (ACTION_ENABLE_PUSH.equals(action)) {
			enablePush = true;
		} else if (ACTION_DISABLE_PUSH.equals(action)) {
			enablePush = false;
		} else {
            android.util.Log.d(GCMPushEnabler.class.getSimpleName(), "not a valid action");
			// Any other action ends handling before the token is stored or the server is called.
			throw new IllegalArgumentException(String.format(
					Locale.ENGLISH, "'%s' is not a valid action", action));
		}

		final String regid = intent.getStringExtra(EXTRA_REG_ID);

        // The token is stored before the server call, so it is kept even if the change on the
        // server fails.
        PreferenceStore.storePushToken(this, regid);

		// If the callback runs on another thread, it blocks on this same lock until wait releases
		// it, so its notifyAll comes after the wait begins.
		synchronized ($REG_LOCK) {
			final PushEnablerCallback callback = new PushEnablerCallback(action, regid);
			ServerAPI.get().push(callback, enablePush, regid);

			try {
				// Waits with no timeout. An interrupt is only logged, and the method then returns
				// with whatever the flags hold.
				$REG_LOCK.wait();
			} catch (InterruptedException e) {
				LOG.e(e);
			}
            android.util.Log.d(GCMPushEnabler.class.getSimpleName(), "Service finished with " + this.mSuccess + " . Reschedule: " + this.mReschedule);
			LOG.d("Service finished with %s. Reschedule: %s",
					this.mSuccess ? "success" : "failure",
					this.mReschedule ? "yes" : "no");
		}
	}

	private class PushEnablerCallback extends BaseServerApiCallback {
		final String action;
		final String regId;

		public PushEnablerCallback(final String action, final String regId) {
			this.action = action;
			this.regId = regId;
		}

		@Override
		public void onSuccess(Object... results) {
			final boolean enabled = ACTION_ENABLE_PUSH.equals(this.action);
			synchronized ( $REG_LOCK ) {
				LOG.d("Push %s on server.", enabled ? "enabled" : "disabled");
				mSuccess = true;
				mReschedule = false;
				PreferenceStore.setPushEnabled(GCMPushEnabler.this, enabled);
				// Clearing the file resets the stored backoff to 0, so a later failure starts
				// again at MIN_BACKOFF.
				editStore().clear().apply();
				$REG_LOCK.notifyAll();
			}
		}

		@Override
		public void onFailure(int statusCode, int errorCode, Object... results) {
			if ( Device.isNetworkConnected(GCMPushEnabler.this) ) {
				// network is up, so retry later with exponential backoff
				mReschedule = true;
				long backoff = GCMPushEnabler.this.getLastBackoff();
				// Example: a stored 0 gives 2000 ms, then 4000, 8000, 16000 and 32000, after which
				// doubling to 64000 is capped at 60000, and every later failure stays at 60000.
				backoff = (backoff == 0) ? MIN_BACKOFF : Math.min(MAX_BACKOFF, (backoff * 2));
				final long at = SystemClock.elapsedRealtime() + backoff;
				final AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, getPendingIntent(this.action, this.regId));
				GCMPushEnabler.this.setLastBackoff(backoff);
				LOG.d("Waking up for next try in %dms (%s)", backoff, DateUtils.formatElapsedTime(at / 1000));
				// Now that an alarm is set, any listener left from an earlier offline failure is
				// dropped, so one retry does not fire twice.
				GCMPushEnabler.this.unregisterConnectionListenerMaybe();
			} else {
				// there's no network connectivity. Register a listener to retry
				// once connectivity returns
				synchronized ( $CONN_LOCK ) {
					GCMPushEnabler.this.unregisterConnectionListenerMaybe();
					// The previous listener is removed first so only one is tracked. It is
					// registered on the application context, so it stays active after this service
					// is destroyed.
					GCMPushEnabler.this.connListener = new ConnectivityListener(GCMPushEnabler.this, this.action, this.regId);
					getApplicationContext().registerReceiver(GCMPushEnabler.this.connListener, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
				}
				mReschedule = false;
			}

			// Wake up the waiting service thread
			synchronized ( $REG_LOCK ) {
				mSuccess = false;
				LOG.d("Push NOT enabled");
				// Both failure paths mark push as disabled locally until a retry succeeds.
				PreferenceStore.setPushEnabled(GCMPushEnabler.this, false);
				$REG_LOCK.notifyAll();
			}
		}

	}

	private PendingIntent getPendingIntent(final String action, final String regId) {
		final Intent intent = new Intent(action).setClass(GCMPushEnabler.this, GCMPushEnabler.class);
		// A null or empty id is left out, so the retried intent then carries no regid extra.
		if (!TextUtils.isEmpty(regId))
			intent.putExtra(EXTRA_REG_ID, regId);
		// FLAG_CANCEL_CURRENT cancels an existing matching PendingIntent first, so a new failure
		// replaces the earlier pending retry for the same action.
		return PendingIntent.getService(GCMPushEnabler.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Does nothing when no listener is registered. It is called after scheduling an alarm, before
	 * registering a new listener, and on reconnect.
	 */
	void unregisterConnectionListenerMaybe() {
		synchronized ( $CONN_LOCK ) {
			if (null == this.connListener)
				return;
			getApplicationContext().unregisterReceiver(this.connListener);
			this.connListener = null;
		}
	}

	/**
	 * Because the field is static, at most one listener is tracked across service instances, and
	 * it is read and changed only under $CONN_LOCK.
	 */
	private static ConnectivityListener connListener = null;
	private static class ConnectivityListener extends BroadcastReceiver {
		final GCMPushEnabler service;
		final String action;
		final String regId;

		public ConnectivityListener(final GCMPushEnabler service, final String action, final String regId) {
			this.service = service;
			this.action = action;
			this.regId = regId;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized ( $CONN_LOCK ) {
				// Connectivity broadcasts also arrive when the network is lost, so only a
				// connected state triggers the retry. The listener unregisters itself before
				// restarting the service, so it fires once.
				if (Device.isNetworkConnected(context)) {
					this.service.unregisterConnectionListenerMaybe();
					final Intent recall = new Intent(context, GCMPushEnabler.class);
					recall.setAction(this.action);
					recall.putExtra(EXTRA_REG_ID, this.regId);
					context.startService(recall);
				}
			}
		}
	}
}
