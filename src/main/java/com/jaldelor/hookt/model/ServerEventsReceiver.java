package com.jaldelor.hookt.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.fragment.AccountDeletedDialogFragment;
import com.jaldelor.hookt.fragment.CoppaLockDialogFragment;
import com.jaldelor.hookt.fragment.FailWhaleDialogFragment;
import com.jaldelor.hookt.preferences.SessionPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Receiver manager for {@link ServerEvent} events
 *
 */
public class ServerEventsReceiver extends BroadcastReceiver {
	private static final String LOGTAG = "ServerEvents";
	
	private final Log.Tagged LOG = Log.tag(LOGTAG);
	
	/**
	 * Readable values for the show argument of the broadcast methods.
	 */
	public static final boolean SHOW = true;
	public static final boolean DISMISS = false;

	private static final String EXTRA_SHOW = "show";
	private static final String DIALOG_TAG = "com.jaldelor.hookt.Dialog";
	
	// server error broadcast actions
	
	private static final String ACTION_FAIL_WHALE = "com.jaldelor.hookt.action.FAIL_WHALE";
	private static final String ACTION_DELETED = "com.jaldelor.hookt.action.KICKED_OUT";
	private static final String ACTION_COPPA_LOCK = "com.jaldelor.hookt.action.COPPA_LOCK";
	
	/**
	 * Server Event. Associates a broadcast action with the dialog that reports it.
	 */
	private enum ServerEvent {
		/**
		 * Each action must be unique; Events is keyed by action, so a duplicate would hide the
		 * earlier entry.
		 */
		FAIL_WHALE(ACTION_FAIL_WHALE, FailWhaleDialogFragment.class), // high server load
		DELETED(ACTION_DELETED, AccountDeletedDialogFragment.class), // account deleted
		COPPA(ACTION_COPPA_LOCK, CoppaLockDialogFragment.class), // COPPA lock
		;
		
		public final String action;
		public final Class<? extends DialogFragment> fragment;
		
		private ServerEvent(final String action, final Class<? extends DialogFragment> dialog) {
			this.action = action;
			this.fragment = dialog;
		}
	}
	
	// Map that associates an action (broadcast receiver) with a {@link ServerEvent} wrapper 
	private static final Map<String, ServerEvent> Events;
	
	/**
	 * One shared receiver; register and unregister move it between activities.
	 */
	private static ServerEventsReceiver sInstance;
	private FragmentManager mFragmentManager = null;
	private DialogFragment mDialog = null;
	
	static {
		// Built once at class load; the map is read-only afterwards.
		final HashMap<String, ServerEvent> events = new HashMap<>();
		for(final ServerEvent e : ServerEvent.values()) {
			events.put(e.action, e);
		}
		
		Events = Collections.unmodifiableMap(events);
	}
	
	private ServerEventsReceiver() {}
	
	public static synchronized ServerEventsReceiver get() {
		if(null == sInstance) {
			sInstance = new ServerEventsReceiver();
		}
		return sInstance;
	}
	
	public synchronized void register(final Activity activity) {
		// Only broadcasts sent with this permission are delivered, matching what broadcast()
		// sends.
		activity.registerReceiver(this, getRegistrationFilter(), "com.jaldelor.hookt.permission.SYNC_HOOKT_DATA", null);
		// Dialogs need the support FragmentManager; a plain Activity still gets events but shows
		// nothing.
		mFragmentManager = activity instanceof FragmentActivity ? ((FragmentActivity)activity).getSupportFragmentManager() : null;
		
		if(null == mFragmentManager) {
			LOG.d("%s is not a fragment activity. Can't show any dialogs.", activity.getClass().getSimpleName());
			return;
		}
		
		// find out if there's an unfinished error that the user still needs to see
		final String error = SessionPreferences.getPersistentError(activity);
		if(TextUtils.isEmpty(error)) {
			LOG.d("No outstanding errors.");
			return;
		}
		
		// Unknown stored actions are dropped so they are not reported on every register.
		if(!Events.containsKey(error)) {
			LOG.e("Error '%s' is not recognized", error);
			SessionPreferences.clearPersistentError(activity, error);
			return;
		}
		
		final Class<? extends DialogFragment> fragment = Events.get(error).fragment;			
		if(null == fragment) {
			LOG.e("No matching dialog fragment for '%s'", error);
			return;
		}
		
		LOG.e("Error mode: %s", error);
		show(activity, fragment, null);
	}
	
	public synchronized void unregister(final Activity activity) {
		// Dismiss and remove before losing the manager so the dialog is not left attached to the
		// departing activity.
		if(null != mDialog && mDialog.isVisible()) {
			mDialog.dismiss();
			if(mDialog.isAdded()) {
				mFragmentManager.beginTransaction().remove(mDialog).commit();
			}
			mDialog = null;
		}
		// Cleared so show and hide know no activity can display dialogs.
		mFragmentManager = null;
		activity.unregisterReceiver(this);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// An intent without the flag is treated as a dismiss.
		final boolean show = intent.getBooleanExtra(EXTRA_SHOW, false);
		
		if(show) {
			// While a dialog is visible, new show events are ignored and not persisted.
			if(isShowing())
				return;
			
			LOG.d("Setting persistent error '%s'", action);
			// Persisted first, so the error survives even if no activity can show it now.
			SessionPreferences.setPersistentError(context, action);
			
			show(context, Events.get(action).fragment, null);
		} else {
			LOG.d("Clearing persistent error '%s'", action);
			SessionPreferences.clearPersistentError(context, action);
			hide(Events.get(action).fragment);
		}
	}
	
	/**
	 * At most one dialog, tagged DIALOG_TAG, is managed at a time.
	 */
	private final synchronized void show(final Context context, final Class<? extends DialogFragment> fragmentClass, final Bundle extras) {
		if( null != mDialog ) {
			if(mDialog.isVisible()) {
				LOG.d("Already displaying a dialog. Not replacing.");
				return;
			}
			
			if(mDialog.isAdded()) {
				mDialog.dismiss();
			}
		} else {
			// does the fragment exist?
			mDialog = null == mFragmentManager ? null : (DialogFragment)mFragmentManager.findFragmentByTag(DIALOG_TAG);
		}
		
		// we might already be constructed but not visible
		// if so, and it is of the same type as the intended replacement, don't re-show it.
		if( instaceOf(mDialog, fragmentClass) && mDialog.isVisible() ) {
			LOG.d("Already showing %s", fragmentClass);
			return;
		}
		
		LOG.d("Going to show a %s", fragmentClass);
		// Created by class name, so each dialog class needs a public no-argument constructor.
		mDialog = (DialogFragment)Fragment.instantiate(context, fragmentClass.getCanonicalName(), extras);
		if(null == mDialog) {
			DebugUtils.logThenFailOrRethrow(LOG.tag, new NullPointerException("Could not instantiate dialog"));
			return;
		}
		
		if(null != mFragmentManager) {
			mDialog.show(mFragmentManager, DIALOG_TAG);
		} else {
			LOG.d("No fragment manager. will not display dialog.");
		}
	}

	
	private boolean isShowing() {
		return null != mDialog && mDialog.isVisible();
	}
	
	private final synchronized void hide(final Class<? extends DialogFragment> fragmentClass) {
		// Without an activity only the stored error gets cleared; dialog state is left alone.
		if(null == mFragmentManager) {
			LOG.d("No FragmentManager = no soup.");
			return;
		}
		
		if(null == mDialog) {
			LOG.d("trying to restore dialog instance");
			// Recovers a tagged dialog this instance did not create or no longer references.
			mDialog = (DialogFragment)mFragmentManager.findFragmentByTag(DIALOG_TAG);
		}
		
		if(null == mDialog) {
			LOG.d("'%s' dialog not found.", fragmentClass.getSimpleName());
			return;
		}
		
		// Only dismisses a dialog of the class tied to this event, so clearing one error leaves
		// another error's dialog up.
		if(!instaceOf(mDialog, fragmentClass)) {
			LOG.d("Not currently displaying a '%s' dialog", fragmentClass.getSimpleName());
			return;
		}
		
		if(!mDialog.isAdded()) {
			LOG.d("Dialog is not added");
			mDialog = null;
			return;
		}
		
		LOG.d("Dismissing dialog %s", mDialog.getClass().getSimpleName());
		mDialog.dismiss();
		mFragmentManager.beginTransaction().remove(mDialog).commit();
		mDialog = (DialogFragment)mFragmentManager.findFragmentByTag(DIALOG_TAG);
		mDialog = null;
	}
	
	/**
	 * Unregisters without touching dialog state, unlike unregister.
	 */
	public final void stop(final Context context) {
		context.unregisterReceiver(this);
	}
	
	/**
	 * Broadcast that the chats server is in a heavy load state
	 * @param context The calling context
	 * @param show <code>true</code> to show the dialog, otherwise <code>false</code> to dismiss it
	 */
	public static void broadcastFailWhale(final Context context, final boolean show) {
		Log.i(LOGTAG, "High server load: %s", show);
		broadcast(context, show, ACTION_FAIL_WHALE, null);
	}
	
	/**
	 * Broadcast that the chats server has deleted this account
	 */
	public static void broadcastKickedOut(final Context context, final boolean show) {
		Log.i(LOGTAG, "Kicked out: %s", show);
		broadcast(context, show, ACTION_DELETED, null);
	}
	
	/**
	 * Broadcast that the chats server has COPPA-locked this account
	 */
	public static void broadcastCoppaLock(final Context context, final boolean show) {
		Log.i(LOGTAG, "COPPA locked: %s", show);
		broadcast(context, show, ACTION_COPPA_LOCK, null);
	}
	
	/**
	 * Clears any possible state that relates to a specific user, to be called before user logs out
	 */
	public static void reset(final Context context) {
		// forget any dialogs that exist
		get().mDialog = null;
		
		// forget any persistent errors that were stored
		SessionPreferences.clearPersistentError(context, ACTION_DELETED);
		SessionPreferences.clearPersistentError(context, ACTION_FAIL_WHALE);
	}
	
	/**
	 * Extras go in first so the show flag always overrides any same-named key.
	 */
	private static void broadcast(final Context context, final boolean show, final String action, final Bundle extras) {
		final Intent i = new Intent(action);
		
		if(null != extras)
			i.putExtras(extras);
		
		i.putExtra(EXTRA_SHOW, show);
		// Limited to receivers holding this permission, matching register().
		context.sendBroadcast(i, "com.jaldelor.hookt.permission.SYNC_HOOKT_DATA");
	}
	
	/**
	 * Checks whether the given type can be assigned to the class of the input
	 */
	@SuppressWarnings("rawtypes")
	boolean instaceOf(final Object input, final Class<? extends DialogFragment> type) {
		// A null input is never considered an instance.
		if(null == input)
			return false;
		
		return input.getClass().isAssignableFrom(type);
	}
	
	/**
	 * Covers every ServerEvent, so adding an enum value is enough to receive its action.
	 */
	public static IntentFilter getRegistrationFilter() {
		final IntentFilter filter = new IntentFilter();
		for(final ServerEvent e : ServerEvent.values()) {
			filter.addAction(e.action);
		}
		return filter;
	}
}
