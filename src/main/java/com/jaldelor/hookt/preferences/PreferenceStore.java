/*
 * Reads and writes single keys in the app's default shared preferences through
 * SharedPreferenceWrapper. Every accessor builds a fresh wrapper with getStore, so the class
 * itself holds no state. Writers that return a boolean use commit() and report whether the write
 * reached disk, while void writers use apply(). JSON-valued entries, such as update info and
 * invite strings, are stored as text and parsed on read. A stored value that fails to parse is
 * removed with dumpInvalidPref, and the reader then returns null or a built-in default.
 */
package com.jaldelor.hookt.preferences;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.jaldelor.android.core.util.Device;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.model.InviteString;
import com.jaldelor.hookt.model.UpdateInfo;
import com.jaldelor.hookt.server.api.User;
import com.jaldelor.hookt.server.util.ServerHelpers;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keys stored in the Preference store.
 * 
 */
public final class PreferenceStore {
	/**
	 * Private constructor, so the class is used only through its static members.
	 */
	private PreferenceStore() { }
	
	private static final String LOGTAG = "Preferences";
		
	/**
	 * Wraps the default shared preferences on every call. The method is package-private, so other
	 * classes in this package can reach the same store.
	 */
	static SharedPreferenceWrapper getStore(Context context) {
		return new SharedPreferenceWrapper(context);
	}
	
	/**
	 * Each call opens a new editor. Changes staged on it are written only when that same editor's
	 * commit() or apply() runs, so every chain here ends with one of them.
	 */
	static SharedPreferenceWrapper.Editor edit(Context context) {
		return getStore(context).edit();
	}
	
	/**
	 * Removes every key in the default store. The notification flags below then read their true
	 * defaults, and the Boolean flags elsewhere read false.
	 */
	public static void freshStart(Context context) {
		edit(context).clear().apply();
	}

	/// Quick shortcuts.
	private static final String KEY_HOME_SHORTCUT = "shortcut";
	
	public static boolean hasCreatedHomeShortcut(final Context context) {
		return getStore(context).getBoolean(KEY_HOME_SHORTCUT, false);
	}
	
	/**
	 * Only ever writes true. Nothing in this class sets it back except freshStart. Returns the
	 * commit result.
	 */
	public static boolean setCreatedHomeShortcut(final Context context) {
		return edit(context).putBoolean(KEY_HOME_SHORTCUT, true).commit();
	}
	
	/// Push notifications enabled.
	private static final String KEY_PUSH_ENABLED = "push";
		
	/**
	 * Reads false when the key was never written.
	 */
	public static boolean isPushEnabled(final Context context) {
		return getStore(context).getBoolean(KEY_PUSH_ENABLED, false);
	}
	
	public static boolean setPushEnabled(final Context context, final boolean enabled) {
		return edit(context).putBoolean(KEY_PUSH_ENABLED, enabled).commit();
	}
		
	/// Push notification token.
	private static final String KEY_PUSH_TOKEN = "push_token";

	/**
	 * Null when no token has been stored.
	 */
	public static String getPushToken(final Context context) {
		return getStore(context).getString(KEY_PUSH_TOKEN, null);
	}

	/**
	 * Under the SharedPreferences contract, a null token removes the key, so getPushToken returns
	 * null afterwards.
	 */
	public static boolean storePushToken(final Context context, final String token) {
		return edit(context).putString(KEY_PUSH_TOKEN, token).commit();
	}

	/// Latest notification hash received.
	private static final String KEY_MESSAGE_NOTIFICATION_HASH = "msg_notify_hash";

	public static int getMsgNotificationHash(final Context context) {
		// A stored hash of 0 cannot be told apart from "nothing stored", because 0 is also the
		// default.
		return getStore(context).getInt(KEY_MESSAGE_NOTIFICATION_HASH, 0);
	}

	public static boolean setMsgNotificationHash(final Context context, final int hash) {
		return edit(context).putInt(KEY_MESSAGE_NOTIFICATION_HASH, hash).commit();
	}
		
	/// System invite token.
	private static final String KEY_SYSTEM_TOKEN = "sys";
	
	public static boolean storeSysToken(final Context context, final String token) {
		return edit(context).putString(KEY_SYSTEM_TOKEN, token).commit();
	}
	
	public static String getSysToken(final Context context) {
		return getStore(context).getString(KEY_SYSTEM_TOKEN, null);
	}
	
	/// Time of last system check.
	private static final String KEY_SYS_CHECK_TIME = "systime";
	
	public static boolean storeSystemCheckTime(final Context context) {
		// Records the current wall-clock time in milliseconds.
		return edit(context).putLong(KEY_SYS_CHECK_TIME, System.currentTimeMillis()).commit();
	}
	
	public static long getLastSystemCheckTime(final Context context) {
		// 0 means no check was ever stored.
		return getStore(context).getLong(KEY_SYS_CHECK_TIME, 0);
	}
	
	/// Viral level
	private static final String KEY_VIRAL_LEVEL = "sl";
	
	public static boolean storeViralLevel(final Context context, final int viralLevel) {
		return edit(context).putInt(KEY_VIRAL_LEVEL, viralLevel).commit();
	}
	
	public static int getViralLevel(final Context context) {
		// Reads 0 when no level was stored.
		return getStore(context).getInt(KEY_VIRAL_LEVEL, 0);
	}
		
	/// The last version we've notified the user about.
	private static final String KEY_LAST_NOTIFIED_VERSION = "last_notified";
	
	public static boolean setLastNotifiedVersion(final Context context, final String version) {
		return edit(context).putString(KEY_LAST_NOTIFIED_VERSION, version).commit();
	}
	
	public static String getLastNotifiedVersion(final Context context) {
		// Null until a version has been recorded.
		return getStore(context).getString(KEY_LAST_NOTIFIED_VERSION, null);
	}
		
	/// Update check info (JSON)
	private static final String KEY_UPDATE_JSON = "update";
	
	public static boolean storeUpdateInfo(final Context context, final JSONObject updateInfo) {
		// A null argument returns false without touching the key, so previously stored update info
		// is kept.
		if(null == updateInfo) {
			return false;
		}
		
		return edit(context).putString(KEY_UPDATE_JSON, updateInfo.toString()).commit();
	}
	
	public static UpdateInfo getUpdateInfo(final Context context) {
		// Returns null when the key is missing or empty. If the text is not valid JSON, the stack
		// trace is printed, the key is removed and null is returned, so later calls return null
		// without parsing again.
		final String json = getStore(context).getString(KEY_UPDATE_JSON, null);
		
		if(!TextUtils.isEmpty(json)) { 
			try {
				return new UpdateInfo(new JSONObject(json));
			}
			catch(final JSONException JEx) {
				JEx.printStackTrace();
				dumpInvalidPref(context, KEY_UPDATE_JSON);
			}
		}
				
		// no data
		return null;
	}

	/// Facebook invite string (JSON)
	private static final String KEY_FACEBOOK_INVITE = "fbi";
	/**
	 * Passed as idFallback when the Facebook, Meaction share or Meaction invite string falls back
	 * to its default.
	 */
	private static final String FB_FALLBACK_ID = "FD";
	
	public static boolean storeFacebookInviteString(final Context context, final JSONObject inviteString) {
		// The JSON object's text is stored under its own key. The argument must be non-null,
		// because storeInviteString calls toString on it with no check.
		return storeInviteString(context, inviteString, KEY_FACEBOOK_INVITE);
	}

	/// Meaction share string (JSON)
	private static final String KEY_MEACTION_SHARE = "mas";

	public static boolean storeMeactionShareString(final Context context, final JSONObject inviteString) {
		return storeInviteString(context, inviteString, KEY_MEACTION_SHARE);
	}

	/// Meaction invite string (JSON)
	private static final String KEY_MEACTION_INVITE = "mai";

	public static boolean storeMeactionInviteString(final Context context, final JSONObject inviteString) {
		return storeInviteString(context, inviteString, KEY_MEACTION_INVITE);
	}

	public static InviteString getFacebookInviteString(final Context context) {
		// Also serves getNativeShareInviteString, which delegates here.
		return getInviteString(context, KEY_FACEBOOK_INVITE, R.string.invite_via_share, 0, FB_FALLBACK_ID);
	}

	public static InviteString getMeactionShareString(final Context context) {
		// The Meaction share and invite strings share the same default body resource and the
		// Facebook fallback id. They differ only in the key they read.
		return getInviteString(context, KEY_MEACTION_SHARE, R.string.meaction_invite, 0, FB_FALLBACK_ID);
	}

	public static InviteString getMeactionInviteString(final Context context) {
		return getInviteString(context, KEY_MEACTION_INVITE, R.string.meaction_invite, 0, FB_FALLBACK_ID);
	}

	/// Twitter invite string (JSON)
	private static final String KEY_TWITTER_INVITE = "tti";
	private static final String TWITTER_FALLBACK_ID = "TD";
	
	public static boolean storeTwitterInviteString(final Context context, final JSONObject inviteString) {
		return storeInviteString(context, inviteString, KEY_TWITTER_INVITE);
	}
	
	public static InviteString getTwitterInviteString(final Context context) {
		// Uses the same default body as Facebook. Only the fallback id differs.
		return getInviteString(context, KEY_TWITTER_INVITE, R.string.invite_via_share, 0, TWITTER_FALLBACK_ID);
	}
	
	/// SMS invite string (JSON)
	private static final String KEY_SMS_INVITE = "smsi";
	private static final String SMS_FALLBACK_ID = "SD";
	
	public static boolean storeSMSInviteString(final Context context, final JSONObject inviteString) {
		return storeInviteString(context, inviteString, KEY_SMS_INVITE);
	}
	
	public static InviteString getSMSInviteString(final Context context) {
		// No default subject is passed (0), so the fallback InviteString gets a null subject.
		return getInviteString(context, KEY_SMS_INVITE, R.string.sms_invite_body, 0, SMS_FALLBACK_ID);
	}
	
	/// Email invite string (JSON)
	private static final String KEY_EMAIL_INVITE = "emi";
	private static final String EMAIL_FALLBACK_ID = "ED";
	
	public static boolean storeEmailInviteString(final Context context, final JSONObject inviteString) {
		return storeInviteString(context, inviteString, KEY_EMAIL_INVITE);
	}
	
	public static InviteString getEmailInviteString(final Context context) {
		// The only invite string whose default includes a subject resource.
		return getInviteString(context, KEY_EMAIL_INVITE, R.string.email_invite_body, R.string.email_friend_request_subject, EMAIL_FALLBACK_ID);
	}
	
	/**
	 * Get the native share string.
	 */
	public static InviteString getNativeShareInviteString(final Context context) {
		// uses the facebook invite string
		return getFacebookInviteString(context);
	}
	
	/**
	 * Unlike storeUpdateInfo, there is no null check here, so inviteString must be non-null.
	 */
	private static boolean storeInviteString(final Context context, final JSONObject inviteString, final String prefKey) {
		return edit(context).putString(prefKey, inviteString.toString()).commit();
	}
	
	/**
	 * Retrieves the invite string.
	 * @param context
	 * @param prefKey The shared preference key in which an invite string is/should be stored.
	 * @param defBody Default body string resource ID.
	 * @param defSubject Default subject string resource ID (optional, pass 0 if not needed).
	 * @param idFallback The params we request from the server to fallback to if the invite string is invalid/not set.
	 */
	private static InviteString getInviteString(final Context context, final String prefKey, final int defBody, final int defSubject, final String idFallback) {
		// Traced through getSMSInviteString: with nothing stored, the result is a new InviteString
		// built from the sms_invite_body text, a null subject and "SD". With a valid JSON object
		// stored, the object is passed to the InviteString constructor. With unparsable text
		// stored, the key is removed and the same default is returned.
		final String inviteJSON = getStore(context).getString(prefKey, null);
		if(!TextUtils.isEmpty(inviteJSON)) {
			// we actually have a stored value
			try {
				final JSONObject jsonInvite = new JSONObject(inviteJSON);
				return new InviteString(jsonInvite);
			}
			catch(final JSONException JEx) {
				JEx.printStackTrace();
				// Removing the bad value means later reads go straight to the default without
				// another parse failure.
				dumpInvalidPref(context, prefKey);
			}
		}
		
		// return a default invite string
		return new InviteString(context.getString(defBody), defSubject != 0 ? context.getString(defSubject) : null, idFallback);
	}
	
	private static boolean dumpInvalidPref(final Context context, final String prefKey) {
		// Returns the commit result, which both callers ignore.
		return edit(context).remove(prefKey).commit();
	}
	
	private static Uri getUri(final Context context, final String prefKey) {
		// A missing or empty value gives null. Otherwise the text is passed to Uri.parse as-is.
		final String stored = getStore(context).getString(prefKey, null);
		
		if(!TextUtils.isEmpty(stored)) {
			return Uri.parse(stored);
		}
		
		return null;
	}
	
	public static Uri getMessageNotificationSound(final Context context) {
		// The sound keys are literal strings rather than constants. Null means no sound URI is
		// stored.
		return getUri(context, "notify_message_sound");
	}
	
	public static Uri getFriendNotificationSound(final Context context) {
		return getUri(context, "notify_friend_sound");
	}
	
	public static boolean getMessageNotify(final Context context) {
		// These notification flags all default to true, so they read as enabled until something
		// writes false.
		return getStore(context).getBoolean("notify_message", true);
	}
	
	public static boolean getFriendNotify(final Context context) {
		return getStore(context).getBoolean("notify_friend", true);
	}
	
	public static boolean getMessageVibrate(final Context context) {
		return getStore(context).getBoolean("notify_message_vibrate", true);
	}
	
	public static boolean getFriendVibrate(final Context context) {
		return getStore(context).getBoolean("notify_friend_vibrate", true);
	}
	
	public static boolean getMessageLED(final Context context) {
		return getStore(context).getBoolean("notify_message_light", true);
	}
	
	public static boolean getFriendLED(final Context context) {
		return getStore(context).getBoolean("notify_friend_light", true);
	}
	
	public static boolean getOtherNotify(final Context context) {
		return getStore(context).getBoolean("notify_other", true);
	}
	
	private static final String KEY_DIAGNOSTICS_ENABLE = "diagnostics_enable";
	/**
	 * Reads false when the key is absent.
	 */
	public static boolean isDiagnosticsReportEnabled(final Context context) {
		return getStore(context).getBoolean(KEY_DIAGNOSTICS_ENABLE, false);
	}
	
	private static final String KEY_COR_PULLBACK_DISABLED = "cor_disabled";
	public static void setCORDisabled(final Context context) {
		// Uses apply, so the method returns before the write reaches disk and reports no result.
		edit(context).putBoolean(KEY_COR_PULLBACK_DISABLED, true).apply();
	}
	
	public static boolean hasDisabledCOR(final Context context) {
		return getStore(context).getBoolean(KEY_COR_PULLBACK_DISABLED, false);
	}
	
	private static final String KEY_DONT_REMIND_REPLACED_MEACTION = "meaction_dont_remind";
	public static boolean shouldShowMeactionReplaceReminder(final Context context) {
		// Inverted flag: returns true until dontDisplayMeactionReplaceReminder has stored true.
		return !getStore(context).getBoolean(KEY_DONT_REMIND_REPLACED_MEACTION, false);
	}
	
	public static void dontDisplayMeactionReplaceReminder(final Context context) {
		edit(context).putBoolean(KEY_DONT_REMIND_REPLACED_MEACTION, true).apply();
	}
	
	/**
	 * The last version of Hook.t that was installed.
	 */
	private static final String KEY_LAST_EXECUTED_VERSION = "last_ver_executed";
	
	public static int getLastExecutedVersion(final Context context, final int defaultValue) {
		// The caller supplies the default, so it can pick a value that marks "never recorded".
		return getStore(context).getInt(KEY_LAST_EXECUTED_VERSION, defaultValue);
	}

	public static void setLastExecutedVersion(final Context context) {
		// -1 is passed as the default for getInstalledVersionCode. If -1 comes back, nothing is
		// written, and any previously stored code stays.
		final int versionCode = Device.getInstalledVersionCode(context, -1);
		if(-1 == versionCode) {
			Log.d(LOGTAG, "Not storing invalid version code %d", versionCode);
			return;
		}

		edit(context).putInt(KEY_LAST_EXECUTED_VERSION, versionCode).apply();
	}
	
	private static final String KEY_ACK_ID = "ACK_ID";
	private static final String KEY_ACK_ID_RECEIVED_AT_LEAST_ONCE = "ACK_ID_RECEIVED_AT_LEAST_ONCE";

	public static void setAckId(final Context context, final String ackId) {
		// The id and the received-once flag go in one editor, so they are written together.
		edit(context).putString(KEY_ACK_ID, ackId).putBoolean(KEY_ACK_ID_RECEIVED_AT_LEAST_ONCE, true).apply();
	}
	
	public static void deleteAckId(final Context context) {
		// Removes only the id and leaves the received-once flag set, which changes what getAckId
		// returns afterwards.
		edit(context).remove(KEY_ACK_ID).apply();
	}

	public static String getAckId(final Context context) {
		// Worked cases: never set gives "0"; set to "abc" gives "abc"; set and then deleted gives
		// "", because the flag is still true.
		final String fallback = getStore(context).getBoolean(KEY_ACK_ID_RECEIVED_AT_LEAST_ONCE, false) ? "" : "0";
		return getStore(context).getString(KEY_ACK_ID, fallback);
	}

	private static final String KEY_MEACTION_SHARE_URL = "meaction_share_url";

	public static void storeMeactionShareUrl(final Context context, final String shareUrl) {
		edit(context).putString(KEY_MEACTION_SHARE_URL, shareUrl).apply();
	}

	public static String getShareUrl(final Context context) {
		// Reads the key written by storeMeactionShareUrl. Null when none is stored.
		return getStore(context).getString(KEY_MEACTION_SHARE_URL, null);
	}
	
	public static boolean isAutoReadEnabled(final Context context) {
		// Defaults to enabled.
		return getStore(context).getBoolean("auto_read_enabled", true);
	}
	
	private final static int DEFAULT_AUTO_READ_DELAY = 3;
	public static int getAutoReadDelay(final Context context) {
		// Stored in seconds and returned in milliseconds. The default 3 gives 3000, and a stored 5
		// gives 5000.
		return getStore(context).getInt("auto_read_delay", DEFAULT_AUTO_READ_DELAY) * 1000;
	}

	//
	// indicates whether or not invite count should be sent to flurry events (default: true)
	//
	private final static String KEY_SEND_INVITE_COUNT_TO_FLURRY = "send_invite_count_to_flurry";
	public static boolean shouldGetInviteCountForFlurry(final Context context) {
		// Defaults to true, so the invite count is requested until
		// setShouldGetInviteCountForFlurry(false) is called.
		return getStore(context).getBoolean(KEY_SEND_INVITE_COUNT_TO_FLURRY, true);
	}
	
	public static void setShouldGetInviteCountForFlurry(final Context context, final boolean bShouldGetInviteCount) {
		edit(context).putBoolean(KEY_SEND_INVITE_COUNT_TO_FLURRY, bShouldGetInviteCount).apply();
	}
	
	/**
	 * Tabs seen by user.
	 */
	private static final String KEY_SEEN_REACTION_TABS = "seen_reaction_tabs";
	public static Set<String> getSeenReactionsTabs(final Context context) {
		// These defaults come back when nothing is stored or the stored set is unreadable.
		final Set<String> defaults = new HashSet<String>();
		// A new set is built on each call, so a caller changing the returned defaults does not
		// affect later calls.
		defaults.add("ma");
		defaults.add("p1");
		defaults.add("p2");
		return getStore(context).getStringSet(KEY_SEEN_REACTION_TABS, defaults);
	}
	
	public static void setSeenReactionsTabs(final Context context, final Set<String> reactions) {
		// Stored through the wrapper as JSON array text, not as a platform string set.
		edit(context).putStringSet(KEY_SEEN_REACTION_TABS, reactions).apply();
	}

	/**
	 * Legacy account status.
	 */

	private static final String KEY_LEGACY_ACCOUNT_STATUS = "ACCOUNT_STATUS";

	/**
	 * Retrieve any legacy status we've got from setup status store.
	 * @param context
	 * @return The legacy account info, or null if none is stored.
	 */
	public static User.AccountInfo legacyGetAccountStatus(final Context context) {
		final String infoJson = getStore(context).getString(KEY_LEGACY_ACCOUNT_STATUS, null);
		// Null only when the key is absent. Any other text, even an empty string, goes to
		// ServerHelpers.fromJson.
		if(null == infoJson) {
			// none set
			return null;
		}

		// Unlike the invite strings, text that does not parse is not removed here.
		return ServerHelpers.fromJson(infoJson, User.AccountInfo.class);
	}

	/**
	 * Whether account details have been marked as saved to DB.
	 * @param context
	 */

	private static final String KEY_ACCOUNT_INFO_IN_DB = "account_in_db";
	public static boolean isAccountInDB(final Context context) {
		// False until accountSaved or deleteLegacyAccountInfo has run.
		return getStore(context).getBoolean(KEY_ACCOUNT_INFO_IN_DB, false);
	}

	/**
	 * Mark account info as saved to DB.
	 * @param context
	 */
	public static void accountSaved(final Context context) {
		edit(context).putBoolean(KEY_ACCOUNT_INFO_IN_DB, true).apply();
	}

	/**
	 * Delete legacy account information.
	 * @param context
	 */
	public static void deleteLegacyAccountInfo(Context context) {
		// Also sets the in-DB flag in the same edit, so isAccountInDB reads true afterwards even
		// if accountSaved was never called.
		edit(context).putBoolean(KEY_ACCOUNT_INFO_IN_DB, true).remove(KEY_LEGACY_ACCOUNT_STATUS).apply();
	}

	/**
	 * Message draft functions.
	 */
	public static void storeMessageDraft(final Context context, final String conversationId, final String message) {
		// One key per conversation: conversation "42" is stored under "message_42".
		edit(context).putString("message_" + conversationId, message).apply();
	}

	public static String getMessageDraft(final Context context, final String conversationId) {
		// Returns "" rather than null when no draft exists.
		return getStore(context).getString("message_" + conversationId, "");
	}

	public static void clearMessageDraft(final Context context, final String conversationId) {
		edit(context).remove("message_" + conversationId).apply();
	}

	private static final String KEY_CLOCK_DRIFT = "clock_drift";

	/**
	 * Amount of time in millis user's clock is wrong, in relation to server.
	 * @param context
	 * @return Time drift in milliseconds.
	 */
	public static long getClockDrift(Context context) {
		// 0 when no drift has been stored.
		return getStore(context).getLong(KEY_CLOCK_DRIFT, 0);
	}

	/**
	 * Store the amount of millis the user's clock is wrong.
	 * @param context
	 * @param drift Time drift in milliseconds.
	 */
	public static void setClockDrift(Context context, long drift) {
		edit(context).putLong(KEY_CLOCK_DRIFT, drift).apply();
	}
}
