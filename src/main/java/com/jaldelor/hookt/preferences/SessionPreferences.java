package com.jaldelor.hookt.preferences;

import android.content.Context;
import android.text.TextUtils;

/**
 * This class manages specific items stored in the session store.
 */
public final class SessionPreferences {
	private SessionPreferences() {
		
	}
	
	/**
	 * This is a separate private preferences file; PreferenceStore.freshStart does not clear it.
	 */
	private final static String SESSION = "hookt.session";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms.
	 */
	public final static long ms_per_day = (1000 * 60 * 60 * 24);
	
	private static SharedPreferenceWrapper getStore(final Context context) {
		return new SharedPreferenceWrapper(SESSION, context);
	}
	
	static SharedPreferenceWrapper.Editor edit(final SharedPreferenceWrapper prefs) {
		return prefs.edit();
	}
	
	public static void freshStart(final Context context) {
		getStore(context).edit().clear().apply();
	}
	
	private final static String KEY_LAST_FLURRY_BATCH = "flurry_batch_timer";
	
	/**
	 * Retrieves the time of the last flurry update
	 */
	public static long getLastFlurryUpdate(final Context context) {
		// With nothing stored, the default is now minus one day, so a missing timestamp reads as
		// exactly one day old.
		return getStore(context).getLong(KEY_LAST_FLURRY_BATCH, (System.currentTimeMillis() - ms_per_day));
	}
	
	/**
	 * Stores the time of the last flurry update.
	 * @param context
	 * @param lastUpdateTimestamp
	 * @return True if data successfully stored.
	 */
	public static boolean storeLastFlurryUpdate(final Context context, final long lastUpdateTimestamp) {
		return edit(getStore(context)).putLong(KEY_LAST_FLURRY_BATCH, lastUpdateTimestamp).commit();
	}
	
	/*
	 * Persistent error retrieval.
	 */
	private final static String KEY_PERSISTENT_ERROR = "persistent_error";
	
	/**
	 * Stores a persistent error for later display.
	 * Store the key of the error, and then the time the persistent error was received.
	 * @param context
	 * @param key The string key of the error (to match to error message).
	 * @return True if data successfully stored.
	 */
	public static boolean setPersistentError(final Context context, final String key) {
		// The error key itself becomes a preference key holding the receive time. Error keys must
		// therefore not clash with other keys in this store, such as "fail_whale_timer".
		return edit(getStore(context)).putString(KEY_PERSISTENT_ERROR, key).putLong(key, System.currentTimeMillis()).commit();
	}
	
	public static String getPersistentError(final Context context) {
		return getStore(context).getString(KEY_PERSISTENT_ERROR, null);
	}
	
	/**
	 * Clears the persistent error, if it is the one that caused the original persistent error state.
	 * @param context
	 * @param key
	 * @return True if the error was cleared.
	 */
	public static boolean clearPersistentError(final Context context, final String key) {
		final SharedPreferenceWrapper prefs = getStore(context);
		
		// Only the currently stored error can clear the state. A different or empty key leaves
		// both entries in place and returns false.
		if(!TextUtils.isEmpty(key) && key.equals(prefs.getString(KEY_PERSISTENT_ERROR, ""))) {
			// proper key to reset error state
			return edit(prefs)
					.remove(KEY_PERSISTENT_ERROR)
					.remove(key)
					.commit();
		}
	
		return false;
	}
	
	/**
	 * Fail whale timer, which rate limits fail whale.
	 * Only allows us to show a fail whale every 15000ms
	 */
	private final static String KEY_FAIL_WHALE_TIMER = "fail_whale_timer";
	private final static String KEY_FAIL_WHALE_HIDE_TIMER = "fail_whale_hide_timer";
	/**
	 * 1000 * 15 = 15000 ms, the window used by both fail whale timers.
	 */
	public final static long ms_per_10s = (1000 * 15);
	
	/**
	 * Returns one of the following:
	 * 	- True if we should show a fail whale
	 *  - False if a fail whale is snoozing (the first call only starts the timer)
	 *  
	 *  Also resets the fail whale hide timer.
	 * @param context
	 */
	public static boolean shouldShowFailWhale(final Context context) {
		final SharedPreferenceWrapper prefs = getStore(context);
		
		// With the hide timer at 0, the next clearFailWhale call measures from 0, so its diff is
		// the full current time.
		edit(prefs).putLong(KEY_FAIL_WHALE_HIDE_TIMER, 0).apply();
	
		final long timeNow = System.currentTimeMillis();
		final long lastWhale = prefs.getLong(KEY_FAIL_WHALE_TIMER, 0);
		final long diff = timeNow - lastWhale;
		
		// This method never moves the start time forward. Once 15000 ms have passed, it keeps
		// returning true until clearFailWhale zeroes the timer.
		if(diff >= ms_per_10s) {
			return true;
		} else {
			// diff equals timeNow only when the stored timer is 0, meaning it is unset or was
			// reset by clearFailWhale.
			if(diff == timeNow) { 
				// no timer stored yet, start it
				edit(prefs).putLong(KEY_FAIL_WHALE_TIMER, timeNow).apply();
			}
			return false;
		}
	}
	
	/**
	 * Clears the fail whale IF it is not asleep (i.e. fail whale has been shown and not removed for
	 *  {@link SessionPreferences#ms_per_10s} )
	 *  
	 *  If the timer has expired (only during first call) we store the time, and then the next call to this
	 *   timer will clear the fail whale.  This is important <b>because</b> of our assumption that activities will
	 *   stop before two calls to the same activity display.  If this proves to not be the case, then we'll need to 
	 *   log fail whale display against <tt>Activity.hashCode()</tt>.
	 *  
	 * @param context
	 * @return True if the fail whale has been cleared, otherwise false.  This does NOT mean that the fail whale
	 *  was visible - just that it should be cleared.
	 */
	public static boolean clearFailWhale(final Context context) {
		final SharedPreferenceWrapper prefs = getStore(context);
		final SharedPreferenceWrapper.Editor editor = edit(prefs);
		
		final long timeNow = System.currentTimeMillis();
		final long lastFail = prefs.getLong(KEY_FAIL_WHALE_HIDE_TIMER, 0);
		final long diff = timeNow - lastFail;
		
		// Both timers go back to 0 together, so the next shouldShowFailWhale call starts a fresh
		// 15000 ms window.
		if(diff  >= ms_per_10s) {
			// reset the timer
			editor.putLong(KEY_FAIL_WHALE_TIMER, 0).putLong(KEY_FAIL_WHALE_HIDE_TIMER, 0).apply();
			return true;
		}
		else {
			if(0 == lastFail) { // initial fail whale
				// not set yet
				editor.putLong(KEY_FAIL_WHALE_HIDE_TIMER, timeNow).apply();
			}
			
			// not clearing yet
			return false;
		}
	}
	
	/**
	 * Last time contact scan was performed.
	 */
	private final static String KEY_LAST_CONTACT_SCAN = "last_contact_scan";
	
	/**
	 * Retrieve the last time the phone was scanned for contacts (ms since epoch).
	 * @param context
	 */
	public static long getLastContactScan(final Context context) {
		return getStore(context).getLong(KEY_LAST_CONTACT_SCAN, 0);
	}
	
	/**
	 * Stores the time for the last contact scan (ms since epoch).
	 * @param context
	 * @param scanTimeEpoch
	 * @return True if data successfully stored.
	 */
	public static boolean storeLastContactScan(final Context context, final long scanTimeEpoch) {
		return edit(getStore(context)).putLong(KEY_LAST_CONTACT_SCAN, scanTimeEpoch).commit();
	}
	
	private final static String KEY_IS_HASH_DIFF = "is_hash_diff";
	
	/**
	 * Returns the stored hash-diff flag.
	 * @param context
	 * @return 
	 * 	 - TRUE if the flag was already set
	 *   - FALSE if it was not set yet; the flag is then set for later calls
	 */
	public static boolean isHashDiff(final Context context) {
		final SharedPreferenceWrapper prefs = getStore(context);
		final boolean result = prefs.getBoolean(KEY_IS_HASH_DIFF, false);
		// The first call after the store is cleared returns false and sets the flag; every later
		// call returns true.
		if(!result) {
			final SharedPreferenceWrapper.Editor editor = edit(prefs);
			editor.putBoolean(KEY_IS_HASH_DIFF, true).apply();
		}
		return result;
	}
}
