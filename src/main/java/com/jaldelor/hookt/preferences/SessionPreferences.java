package com.jaldelor.hookt.preferences;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.model.Status;
import com.jaldelor.hookt.serverapi.GetUserSummaryAdapter;
import com.jaldelor.hookt.util.InviteStringExpansion;
import com.jaldelor.hookt.util.InviteStringExpansion.InviteKeyType;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
	public final static long ms_per_15s = (1000 * 15);
	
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
		if(0 != lastWhale && diff >= ms_per_15s) {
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
	 *  {@link SessionPreferences#ms_per_15s} )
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
		if(diff  >= ms_per_15s) {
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
	
	/*
	 * Account session of the older screens and CommunicationService.
	 */
	private final static String KEY_USER_ID = "user_id";
	private final static String KEY_API_TOKEN = "api_token";
	private final static String KEY_TUBE = "tube";
	private final static String KEY_USER_DISPLAY_NAME = "user_display_name";
	// the user's IM id, which is also the hookt id
	private final static String KEY_USER_IM_ID = "user_im_id";
	private final static String KEY_USER_EMAIL = "user_email";
	private final static String KEY_USER_PHONE_NUMBER = "user_phone_number";
	private final static String KEY_USER_RESTORE_EMAIL = "user_restore_email";
	private final static String KEY_USER_RESTORE_PHONE_NUMBER = "user_restore_phone_number";
	private final static String KEY_EMAIL_PENDING_SINCE = "email_pending_since";
	private final static String KEY_PHONE_PENDING_SINCE = "phone_pending_since";
	private final static String KEY_FACEBOOK_ID = "facebook_id";
	private final static String KEY_AUTO_PASSWORD = "auto_password";
	private final static String KEY_USER_PROFILE_PHOTO_ID = "user_profile_photo_id";
	private final static String KEY_USER_PROFILE_PHOTO_URL = "user_profile_photo_url";
	private final static String KEY_USER_PROFILE_PHOTO_URI = "user_profile_photo_uri";
	private final static String KEY_IMAGE_MANAGER_HOSTNAME = "image_manager_hostname";
	
	/**
	 * Stores the credentials and name of a new session.
	 * @return True if data successfully stored.
	 */
	public static boolean initSessionPreferences(final Context context, final String tube, final String apiToken,
			final String displayName, final String userId) {
		return edit(getStore(context))
				.putString(KEY_TUBE, tube)
				.putString(KEY_API_TOKEN, apiToken)
				.putString(KEY_USER_DISPLAY_NAME, displayName)
				.putString(KEY_USER_ID, userId)
				.commit();
	}
	
	/**
	 * The stored session under the keys "userId", "apiToken", "tube" and "displayName"; a value is
	 * null when not stored.
	 */
	public static HashMap<String, String> getSessionPreferencesHashMap(final Context context) {
		final SharedPreferenceWrapper prefs = getStore(context);
		final HashMap<String, String> session = new HashMap<String, String>();
		session.put("userId", prefs.getString(KEY_USER_ID, null));
		session.put("apiToken", prefs.getString(KEY_API_TOKEN, null));
		session.put("tube", prefs.getString(KEY_TUBE, null));
		session.put("displayName", prefs.getString(KEY_USER_DISPLAY_NAME, null));
		return session;
	}
	
	/**
	 * Clears the whole session store, as when the account is deleted.
	 * @return True if the store was cleared.
	 */
	public static boolean clearSessionPreferences(final Context context) {
		return edit(getStore(context)).clear().commit();
	}
	
	private static String getString(final Context context, final String key) {
		return getStore(context).getString(key, null);
	}
	
	/**
	 * A null value removes the key.
	 */
	private static boolean setString(final Context context, final String key, final String value) {
		return edit(getStore(context)).putString(key, value).commit();
	}
	
	private static boolean remove(final Context context, final String key) {
		return edit(getStore(context)).remove(key).commit();
	}
	
	public static String getUserId(final Context context) {
		return getString(context, KEY_USER_ID);
	}
	
	public static String getUserDisplayName(final Context context) {
		return getString(context, KEY_USER_DISPLAY_NAME);
	}
	
	public static boolean setUserDisplayName(final Context context, final String displayName) {
		return setString(context, KEY_USER_DISPLAY_NAME, displayName);
	}
	
	public static String getUserIMId(final Context context) {
		return getString(context, KEY_USER_IM_ID);
	}
	
	/**
	 * Stores the value getUserIMId returns.
	 */
	public static boolean setUserHooktId(final Context context, final String hooktId) {
		return setString(context, KEY_USER_IM_ID, hooktId);
	}
	
	public static String getUserEmail(final Context context) {
		return getString(context, KEY_USER_EMAIL);
	}
	
	public static boolean setUserEmail(final Context context, final String email) {
		return setString(context, KEY_USER_EMAIL, email);
	}
	
	public static String getUserPhoneNumber(final Context context) {
		return getString(context, KEY_USER_PHONE_NUMBER);
	}
	
	public static boolean setUserPhoneNumber(final Context context, final String phoneNumber) {
		return setString(context, KEY_USER_PHONE_NUMBER, phoneNumber);
	}
	
	/**
	 * The email to restore when a pending email change is not confirmed in time.
	 */
	public static String getUserRestoreEmail(final Context context) {
		return getString(context, KEY_USER_RESTORE_EMAIL);
	}
	
	public static boolean setUserRestoreEmail(final Context context, final String email) {
		return setString(context, KEY_USER_RESTORE_EMAIL, email);
	}
	
	/**
	 * The phone number to restore when a pending number change is not confirmed in time.
	 */
	public static String getUserRestorePhoneNumber(final Context context) {
		return getString(context, KEY_USER_RESTORE_PHONE_NUMBER);
	}
	
	public static boolean setUserRestorePhoneNumber(final Context context, final String phoneNumber) {
		return setString(context, KEY_USER_RESTORE_PHONE_NUMBER, phoneNumber);
	}
	
	/**
	 * Time (ms since epoch) of the unconfirmed email change, 0 when none is pending.
	 */
	public static long getEmailPendingSince(final Context context) {
		return getStore(context).getLong(KEY_EMAIL_PENDING_SINCE, 0);
	}
	
	public static boolean setEmailPendingSince(final Context context, final long since) {
		return edit(getStore(context)).putLong(KEY_EMAIL_PENDING_SINCE, since).commit();
	}
	
	public static boolean clearEmailPendingSince(final Context context) {
		return remove(context, KEY_EMAIL_PENDING_SINCE);
	}
	
	/**
	 * Time (ms since epoch) of the unconfirmed phone number change, 0 when none is pending.
	 */
	public static long getPhonePendingSince(final Context context) {
		return getStore(context).getLong(KEY_PHONE_PENDING_SINCE, 0);
	}
	
	public static boolean setPhonePendingSince(final Context context, final long since) {
		return edit(getStore(context)).putLong(KEY_PHONE_PENDING_SINCE, since).commit();
	}
	
	public static boolean clearPhonePendingSince(final Context context) {
		return remove(context, KEY_PHONE_PENDING_SINCE);
	}
	
	public static String getFacebookId(final Context context) {
		return getString(context, KEY_FACEBOOK_ID);
	}
	
	public static boolean setFacebookId(final Context context, final String facebookId) {
		return setString(context, KEY_FACEBOOK_ID, facebookId);
	}
	
	/**
	 * The password of an automatically created account, until it moves to the device account data.
	 */
	public static String getAutoPassword(final Context context) {
		return getString(context, KEY_AUTO_PASSWORD);
	}
	
	public static boolean resetAutoPassword(final Context context) {
		return remove(context, KEY_AUTO_PASSWORD);
	}
	
	public static String getUserProfilePhotoId(final Context context) {
		return getString(context, KEY_USER_PROFILE_PHOTO_ID);
	}
	
	public static boolean setUserProfilePhotoId(final Context context, final String photoId) {
		return setString(context, KEY_USER_PROFILE_PHOTO_ID, photoId);
	}
	
	/**
	 * The server URL the profile photo was downloaded from.
	 */
	public static String getUserProfilePhotoUrl(final Context context) {
		return getString(context, KEY_USER_PROFILE_PHOTO_URL);
	}
	
	/**
	 * The local copy of the profile photo.
	 */
	public static String getUserProfilePhotoUri(final Context context) {
		return getString(context, KEY_USER_PROFILE_PHOTO_URI);
	}
	
	/**
	 * Stores the photo id with the URL and local URI of its copy; null clears a value.
	 */
	public static boolean setUserProfilePhoto(final Context context, final String photoId, final String photoUrl,
			final String photoUri) {
		return edit(getStore(context))
				.putString(KEY_USER_PROFILE_PHOTO_ID, photoId)
				.putString(KEY_USER_PROFILE_PHOTO_URL, photoUrl)
				.putString(KEY_USER_PROFILE_PHOTO_URI, photoUri)
				.commit();
	}
	
	public static String getImageMangerHostname(final Context context) {
		return getString(context, KEY_IMAGE_MANAGER_HOSTNAME);
	}
	
	/**
	 * A null hostname clears it, so the next lookup asks the server.
	 */
	public static boolean setImageMangerHostname(final Context context, final String hostname) {
		return setString(context, KEY_IMAGE_MANAGER_HOSTNAME, hostname);
	}
	
	/*
	 * Sync tokens: each one is the server's marker of the data this client already holds.
	 */
	private final static String KEY_MESSAGE_SYNC_TOKEN = "message_sync_token";
	private final static String KEY_PROFILE_SYNC_TOKEN = "profile_sync_token";
	private final static String KEY_CONTACT_SYNC_TOKEN = "contact_sync_token";
	private final static String KEY_SESSION_SYNC_TOKEN = "session_sync_token";
	private final static String KEY_STATUS_TOKEN = "status_token";
	private final static String KEY_STATUS_IGNORES_TOKEN = "status_ignores_token";
	
	public static String getMessageSyncToken(final Context context) {
		return getString(context, KEY_MESSAGE_SYNC_TOKEN);
	}
	
	public static boolean setMessageSyncToken(final Context context, final String token) {
		return setString(context, KEY_MESSAGE_SYNC_TOKEN, token);
	}
	
	public static String getProfileSyncToken(final Context context) {
		return getString(context, KEY_PROFILE_SYNC_TOKEN);
	}
	
	public static boolean setProfileSyncToken(final Context context, final String token) {
		return setString(context, KEY_PROFILE_SYNC_TOKEN, token);
	}
	
	public static String getContactSyncToken(final Context context) {
		return getString(context, KEY_CONTACT_SYNC_TOKEN);
	}
	
	public static boolean setContactSyncToken(final Context context, final String token) {
		return setString(context, KEY_CONTACT_SYNC_TOKEN, token);
	}
	
	public static String getSessionSyncToken(final Context context) {
		return getString(context, KEY_SESSION_SYNC_TOKEN);
	}
	
	public static boolean setSessionSyncToken(final Context context, final String token) {
		return setString(context, KEY_SESSION_SYNC_TOKEN, token);
	}
	
	public static String getStatusToken(final Context context) {
		return getString(context, KEY_STATUS_TOKEN);
	}
	
	public static boolean setStatusToken(final Context context, final String token) {
		return setString(context, KEY_STATUS_TOKEN, token);
	}
	
	public static String getStatusIgnoresToken(final Context context) {
		return getString(context, KEY_STATUS_IGNORES_TOKEN);
	}
	
	public static boolean setStatusIgnoresToken(final Context context, final String token) {
		return setString(context, KEY_STATUS_IGNORES_TOKEN, token);
	}
	
	/*
	 * Invite strings from the server, each a JSON array, with the hash the server sent them under.
	 */
	private final static String KEY_SMS_INVITE_STRINGS = "sms_invite_strings";
	private final static String KEY_SMS_INVITES_HASH = "sms_invites_hash";
	private final static String KEY_TWITTER_INVITE_STRINGS = "twitter_invite_strings";
	private final static String KEY_TWITTER_INVITES_HASH = "twitter_invites_hash";
	
	public static boolean setSMSInviteStrings(final Context context, final JSONArray inviteStrings) {
		return setString(context, KEY_SMS_INVITE_STRINGS, inviteStrings != null ? inviteStrings.toString() : null);
	}
	
	public static String getSMSInvitesHash(final Context context) {
		return getString(context, KEY_SMS_INVITES_HASH);
	}
	
	public static boolean setSMSInvitesHash(final Context context, final String hash) {
		return setString(context, KEY_SMS_INVITES_HASH, hash);
	}
	
	public static boolean setTwitterInviteStrings(final Context context, final JSONArray inviteStrings) {
		return setString(context, KEY_TWITTER_INVITE_STRINGS, inviteStrings != null ? inviteStrings.toString() : null);
	}
	
	public static String getTwitterInvitesHash(final Context context) {
		return getString(context, KEY_TWITTER_INVITES_HASH);
	}
	
	public static boolean setTwitterInvitesHash(final Context context, final String hash) {
		return setString(context, KEY_TWITTER_INVITES_HASH, hash);
	}
	
	/*
	 * C2DM push registration.
	 */
	private final static String KEY_C2DM_ID = "c2dm_id";
	private final static String KEY_C2DM_ID_RECEIVED_TIME = "c2dm_id_received_time";
	private final static String KEY_POSTED_C2DM_ID = "posted_c2dm_id";
	private final static String KEY_HAS_C2DM_REQ = "has_c2dm_req";
	private final static String KEY_C2DM_REGISTER_BACKOFF = "c2dm_register_backoff";
	private final static String KEY_C2DM_POST_BACKOFF = "c2dm_post_backoff";
	private final static String KEY_PUSH_STATUS_CHECK_FAILED = "push_status_check_failed";
	/**
	 * The first retry waits 4000 ms.
	 */
	private final static long C2DM_DEFAULT_BACKOFF = 4000L;
	
	public static String getC2DMId(final Context context) {
		return getString(context, KEY_C2DM_ID);
	}
	
	/**
	 * Stores the registration id together with the time it was received.
	 */
	public static boolean setC2DMId(final Context context, final String c2dmId) {
		return edit(getStore(context))
				.putString(KEY_C2DM_ID, c2dmId)
				.putLong(KEY_C2DM_ID_RECEIVED_TIME, System.currentTimeMillis())
				.commit();
	}
	
	/**
	 * Time (ms since epoch) the registration id was stored, 0 when never.
	 */
	public static long getC2DMIdReceivedTime(final Context context) {
		return getStore(context).getLong(KEY_C2DM_ID_RECEIVED_TIME, 0);
	}
	
	/**
	 * The registration id last posted to the server successfully.
	 */
	public static String getPostedC2DMId(final Context context) {
		return getString(context, KEY_POSTED_C2DM_ID);
	}
	
	public static boolean setPostedC2DMId(final Context context, final String c2dmId) {
		return setString(context, KEY_POSTED_C2DM_ID, c2dmId);
	}
	
	public static boolean clearPostedC2DMId(final Context context) {
		return remove(context, KEY_POSTED_C2DM_ID);
	}
	
	public static boolean hasPostedC2DMId(final Context context) {
		return !TextUtils.isEmpty(getPostedC2DMId(context));
	}
	
	/**
	 * True while a registration request is outstanding.
	 */
	public static boolean getHasC2dmReq(final Context context) {
		return getStore(context).getBoolean(KEY_HAS_C2DM_REQ, false);
	}
	
	public static boolean setHasC2dmReq(final Context context, final boolean hasRequest) {
		return edit(getStore(context)).putBoolean(KEY_HAS_C2DM_REQ, hasRequest).commit();
	}
	
	public static long getC2DMRegisterBackoff(final Context context) {
		return getStore(context).getLong(KEY_C2DM_REGISTER_BACKOFF, C2DM_DEFAULT_BACKOFF);
	}
	
	public static boolean setC2DMRegisterBackoff(final Context context, final long backoffMs) {
		return edit(getStore(context)).putLong(KEY_C2DM_REGISTER_BACKOFF, backoffMs).commit();
	}
	
	public static long getC2DMPostBackoff(final Context context) {
		return getStore(context).getLong(KEY_C2DM_POST_BACKOFF, C2DM_DEFAULT_BACKOFF);
	}
	
	public static boolean setC2DMPostBackoff(final Context context, final long backoffMs) {
		return edit(getStore(context)).putLong(KEY_C2DM_POST_BACKOFF, backoffMs).commit();
	}
	
	/**
	 * Removes the registration id, its time, the posted id, the request flag and both backoffs.
	 */
	public static boolean clearC2DMData(final Context context) {
		return edit(getStore(context))
				.remove(KEY_C2DM_ID)
				.remove(KEY_C2DM_ID_RECEIVED_TIME)
				.remove(KEY_POSTED_C2DM_ID)
				.remove(KEY_HAS_C2DM_REQ)
				.remove(KEY_C2DM_REGISTER_BACKOFF)
				.remove(KEY_C2DM_POST_BACKOFF)
				.commit();
	}
	
	public static boolean getPushStatusCheckFailed(final Context context) {
		return getStore(context).getBoolean(KEY_PUSH_STATUS_CHECK_FAILED, false);
	}
	
	public static boolean setPushStatusCheckFailed(final Context context, final boolean failed) {
		return edit(getStore(context)).putBoolean(KEY_PUSH_STATUS_CHECK_FAILED, failed).commit();
	}
	
	private final static String KEY_LAST_HANDLED_NOTIFICATION_TIME = "last_handled_notification_time";
	
	/**
	 * Time of the last notification that was handled, 0 when none.
	 */
	public static long getLastHandledNotificationTime(final Context context) {
		return getStore(context).getLong(KEY_LAST_HANDLED_NOTIFICATION_TIME, 0);
	}
	
	public static boolean setLastHandledNotificationTime(final Context context, final long notificationTime) {
		return edit(getStore(context)).putLong(KEY_LAST_HANDLED_NOTIFICATION_TIME, notificationTime).commit();
	}
	
	private final static String KEY_DO_NOT_REMIND_BG_DATA_OFF = "do_not_remind_bg_data_off";
	
	/**
	 * True when the user asked not to be reminded that background data is off.
	 */
	public static boolean getDoNotRemindBgDatOff(final Context context) {
		return getStore(context).getBoolean(KEY_DO_NOT_REMIND_BG_DATA_OFF, false);
	}
	
	public static boolean setDoNotRemindBgDatOff(final Context context, final boolean doNotRemind) {
		return edit(getStore(context)).putBoolean(KEY_DO_NOT_REMIND_BG_DATA_OFF, doNotRemind).commit();
	}
	
	/*
	 * App rating prompt.
	 */
	private final static String KEY_NEVER_SHOW_RATE_DIALOG = "never_show_rate_dialog";
	private final static String KEY_LAUNCH_COUNT = "launch_count";
	private final static String KEY_FIRST_LAUNCH = "first_launch";
	
	public static boolean getNeverShowRateDialog(final Context context) {
		return getStore(context).getBoolean(KEY_NEVER_SHOW_RATE_DIALOG, false);
	}
	
	public static boolean setNeverShowRateDialog(final Context context) {
		return edit(getStore(context)).putBoolean(KEY_NEVER_SHOW_RATE_DIALOG, true).commit();
	}
	
	/**
	 * Counts one more launch.
	 * @return The launch count including this one.
	 */
	public static long incrementLaunchCount(final Context context) {
		final SharedPreferenceWrapper prefs = getStore(context);
		final long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
		edit(prefs).putLong(KEY_LAUNCH_COUNT, launchCount).commit();
		return launchCount;
	}
	
	/**
	 * Time (ms since epoch) the rating clock started, 0 when not yet recorded.
	 */
	public static long getFirstLaunch(final Context context) {
		return getStore(context).getLong(KEY_FIRST_LAUNCH, 0);
	}
	
	public static boolean setFirstLaunch(final Context context, final long firstLaunch) {
		return edit(getStore(context)).putLong(KEY_FIRST_LAUNCH, firstLaunch).commit();
	}
	
	private final static String KEY_USER_STATUS = "user_status";
	
	/**
	 * The user's own status; an empty Status when none is stored.
	 */
	public static Status getUserStatus(final Context context) {
		return Status.fromJSONString(getString(context, KEY_USER_STATUS));
	}
	
	public static boolean setUserStatus(final Context context, final Status status) {
		final JSONObject statusJSON = (status != null) ? status.toJson() : null;
		return setString(context, KEY_USER_STATUS, (statusJSON != null) ? statusJSON.toString() : null);
	}
	
	/**
	 * The string id of an invite text that did not come from the server.
	 */
	private final static String DEFAULT_INVITE_STRING_ID = "default";
	
	/**
	 * A stored SMS invite string, or the built-in one when none is stored, as (string id, text)
	 * with the text expanded for the user.
	 */
	public static Pair<String, String> getSMSInviteString(final Context context, final InviteKeyType type) {
		Pair<String, String> invite = pickInviteString(context, KEY_SMS_INVITE_STRINGS);
		if (invite == null) {
			invite = new Pair<String, String>(DEFAULT_INVITE_STRING_ID, context.getString(R.string.sms_invite_body));
		}
		return expandInvitePair(context, invite, type);
	}
	
	/**
	 * The built-in email invite as (string id, text), expanded for the user.
	 */
	public static Pair<String, String> getEmailInviteString(final Context context, final InviteKeyType type) {
		return expandInvitePair(context,
				new Pair<String, String>(DEFAULT_INVITE_STRING_ID, context.getString(R.string.email_invite_body)), type);
	}
	
	/**
	 * A stored Twitter invite string expanded for sharing, as (string id, text); null when none is
	 * stored.
	 */
	public static Pair<String, String> getShareInviteString(final Context context) {
		final Pair<String, String> invite = pickInviteString(context, KEY_TWITTER_INVITE_STRINGS);
		return (invite != null) ? expandInvitePair(context, invite, InviteKeyType.SHARE) : null;
	}
	
	/**
	 * Fills the user's hookt id, display name and download link into the text of a (string id,
	 * text) pair; the string id stays.
	 */
	public static Pair<String, String> expandInvitePair(final Context context, final Pair<String, String> invite,
			final InviteKeyType type) {
		final HashMap<String, String> userData = new HashMap<String, String>();
		final String imId = getUserIMId(context);
		final String displayName = getUserDisplayName(context);
		userData.put(InviteStringExpansion.KEY_HOOKT_ID, (imId != null) ? imId : "");
		userData.put(InviteStringExpansion.KEY_MY_NAME, (displayName != null) ? displayName : "");
		return new Pair<String, String>(invite.first,
				InviteStringExpansion.expand(userData, invite.second, invite.first, type));
	}
	
	/**
	 * One of the invite strings stored under key, picked at random, as (string id, text). Each
	 * entry is an object of the v2 summary's strings, holding the string id under "id" and the
	 * text under "value" (GetUserSummaryAdapter). Null when none is stored or the stored array
	 * does not parse.
	 */
	private static Pair<String, String> pickInviteString(final Context context, final String key) {
		final String stored = getString(context, key);
		if (!TextUtils.isEmpty(stored)) {
			try {
				final JSONArray inviteStrings = new JSONArray(stored);
				if (inviteStrings.length() > 0) {
					final JSONObject invite = inviteStrings.getJSONObject(new Random().nextInt(inviteStrings.length()));
					return new Pair<String, String>(invite.getString(GetUserSummaryAdapter.JSON_INVITE_ID), invite.getString(GetUserSummaryAdapter.JSON_INVITE_VALUE));
				}
			}
			catch (final JSONException JEx) {
				JEx.printStackTrace();
			}
		}
		return null;
	}
}
