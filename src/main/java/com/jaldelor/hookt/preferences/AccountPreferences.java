package com.jaldelor.hookt.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Pair;

import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that encapsulates settings/preferences tied to the account of a user.
 * <p>
 * These settings are to be accessed via the individual "get/set Preference" API exposed by this class. The contract
 * is: always check the returned value to determine success or not (true = good, false = bad).  
 * <p>
 * The values for a user are persisted inside a JSON object that is stored as a string in the shared preferences file
 * ({@link AccountPreferences#ACCOUNT_PREFS_NAME}), keyed by the user ID.
 */
public class AccountPreferences {
	/**
	 * Preferences name for the account (user) preferences file
	 */
	public static final String ACCOUNT_PREFS_NAME = "hookt_user_prefs";
	/**
	 * Max number of account preferences stored in shared preferences file before the preferences are truncated.
	 */
	private static final int MAX_ACCOUNT_PREFS = 10;
	
	/**
	 * Max value of the find friends viewed count
	 */
	private static final int MAX_FIND_FRIENDS_SHOW = 1;
	
	/**
	 * Key used to ID the user that is currently using the app
	 */
	private static final String ACCOUNT_PREFS_KEY_CURRENT_USER_ID = "currentUserId";
	
	/**
	 * Account prefs key for timestamp of when account prefs were last initialized
	 */
	private static final String ACCOUNT_PREFS_KEY_INIT_TIMESTAMP = "initTimestamp";

	/**
	 * Per-user JSON key. It is cleared to false on every initialization and set to true by
	 * updateFindFriendsViewedCount.
	 */
	private static final String ACCOUNT_PREF_KEY_INVITE_DIALOG = "inviteDialog";
	
	/**
	 * Per-user JSON key. It defaults to the negation of the initial flag.
	 */
	private static final String ACCOUNT_PREF_KEY_TELL_A_FRIEND = "tellAFriend";
	
	/**
	 * Per-user JSON counter, compared against MAX_FIND_FRIENDS_SHOW.
	 */
	private static final String ACCOUNT_PREF_KEY_INVITE_DIALOG_COUNT = "inviteDialogCount";

	/**
	 * Top-level file key, shared by all users, holding the last alerted version.
	 */
	private static final String ACCOUNT_PREF_KEY_UPDATE_NOTIFIED= "updateNotified";

	/**
	 * Top-level file key, shared by all users, holding the update URL as a string.
	 */
	private static final String ACCOUNT_PREF_KEY_UPDATE_URL = "updateUrl";
	
	/**
	 * Retrieves the shared preference file (from the application context) that contains all account (user)
	 * preferences.
	 * <p>
	 * The file contains a json string with the account (user) preferences for each user that has logged into the
	 * app on the device.
	 * 
	 * @param context                  local application context
	 * @return preferences object      shared preference object wrapper for accessing the SharedPreferences object provided by the platform (SDK)
	 */
	protected static SharedPreferences getAccountPreferences(Context context) {
		// MODE_PRIVATE keeps the file readable only by this app. Every method in this class goes
		// through this one file.
		return context.getApplicationContext().getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Puts the default preferences in shared prefs associated with pref file/pref editor
	 * 
	 * @param context        local application context
	 * @param userId         user id associated with account being logged into
	 * @param timestamp      current time (in millis)
	 * @param initial        TRUE if the user is logging in for the very fist time in the app
	 */
	public static void initializeAccountPreferences(Context context, String userId, long timestamp, boolean initial) {
		SharedPreferences accountPreferences = getAccountPreferences(context);
		
		// Set the current user id
		setUserId(accountPreferences, userId);
		
		// An existing entry keeps all its stored values; only its init timestamp and the
		// inviteDialog flag are rewritten. The init timestamp written in either branch is what
		// truncateAccountPreferences sorts by, and an entry without one is never removed by
		// truncation.
		if(accountPreferences.contains(userId)) {
			// Preferences exists for the given user: set the initialize timestamp
			setAccountPreferenceLong(accountPreferences, userId, ACCOUNT_PREFS_KEY_INIT_TIMESTAMP, timestamp);
			// Clears inviteDialog on every initialization, so the flag starts each session as
			// false.
			setAccountPreferencesInitializeDefaults(accountPreferences, userId);
		} else if(createAccountPreferences(accountPreferences, userId, initial)) {
			// Preferences didn't already exist for the given user: set the preferences and initialize timestamp
			setAccountPreferenceLong(accountPreferences, userId, ACCOUNT_PREFS_KEY_INIT_TIMESTAMP, timestamp);
			setAccountPreferencesInitializeDefaults(accountPreferences, userId);
		} else {
			// Reached when the commit of the new entry fails. The current user id stays set to
			// userId anyway.
			airGLogger.e("Unable to create account preferences for user "+userId);
		}
	}
	
	/**
	 * Dumps account preferences to log
	 */
	public static void dumpAccountPreferences(Context context) {
		dumpAccountPreferences(getAccountPreferences(context));
	}
	
	/**
	 * Dumps shared preferences to log
	 * 
	 * @param accountPreferences     shared preferences whose entries are logged
	 */
	public synchronized static void dumpAccountPreferences(SharedPreferences accountPreferences)
	{
		// Logs every top-level key, including each user's full JSON string and the shared client
		// update keys.
		Map<String, ?> settingsMap = accountPreferences.getAll();
		Set<String> keys = settingsMap.keySet();
		
		String key;
		String value;
		Iterator<String> iter = keys.iterator();
		
		airGLogger.d("=====================================", new String[]{"AccountPreferences"});
		
		while(iter.hasNext()) {
			key = iter.next();
			// getString assumes every value is a string, which holds for every write in this
			// class. The platform throws ClassCastException for a value of any other type.
			value = accountPreferences.getString(key, "<UNDEFINED>");

			airGLogger.d("KEY: "+key, new String[]{"AccountPreferences"});
			airGLogger.d("VALUE: "+value, new String[]{"AccountPreferences"});

			if(iter.hasNext()) {
				airGLogger.d("-----------------------------", new String[]{"AccountPreferences"});
			}
		}
	}
	
	/**
	 * Sets the current user id to the given user id
	 * 
	 * @param accountPreferences     shared preferences object wrapper for accessing the SharedPreferences object provided by the platform (SDK)
	 * @param userId                 user id associated with account being logged into
	 * @return                       true if id set was successful
	 */
	private synchronized static boolean setUserId(SharedPreferences accountPreferences, String userId) {
		// commit writes synchronously. initializeAccountPreferences ignores the returned result.
		return accountPreferences.edit().putString(ACCOUNT_PREFS_KEY_CURRENT_USER_ID, userId).commit();
	}
	
	/**
	 * Retrieves the current user id. Null if not set.
	 * 
	 * @param accountPreferences     shared preferences object wrapper for accessing the SharedPreferences object provided by the platform (SDK)
	 * @return                       currently logged in user id or null if not set
	 */
	protected static String getUserId(SharedPreferences accountPreferences) {
		// Null until initializeAccountPreferences has run on this device. The Context-based
		// getters and setters pass this value on as the user id.
		return accountPreferences.getString(ACCOUNT_PREFS_KEY_CURRENT_USER_ID, null);
	}
	
	/**
	 * Retrieves a json object memory representation of the preferences associated with the current user performing
	 * operations on the system.
	 * 
	 * @param accountPreferences     shared preferences object wrapper for accessing the SharedPreferences object provided by the platform (SDK)
	 * @return                       json object representation of the preferences OR null if the preferences don't exist OR the current call is invaid (user ID not set)
	 */
	private static JSONObject getAccountPreferencesJSON(SharedPreferences accountPreferences) {
		return getAccountPreferencesJSON(accountPreferences, getUserId(accountPreferences));
	}
	
	/**
	 * Retrieves a json object memory representation of the preferences associated with the current user performing
	 * operations on the system.
	 * 
	 * @param accountPreferences     shared preferences object wrapper for accessing the SharedPreferences object provided by the platform (SDK)
	 * @param userId                 user id associated with account being logged into
	 * @return                       json object representation of the preferences OR null if the preferences don't exist OR the current call is invaid (user ID not set)
	 */
	private static JSONObject getAccountPreferencesJSON(SharedPreferences accountPreferences, String userId) {
		// Parses a fresh object on every call, so changes to the returned object reach the file
		// only through saveAccountPreferencesJSON. Returns null when the key is missing, when the
		// stored value is null, or when parsing fails; each case is logged.
		JSONObject jsonObj = null;
		
		// See if there is a record (collection) of account (user) prefs
		if(accountPreferences.contains(userId)) {
			String json = accountPreferences.getString(userId, null);
			if(json == null) {
				airGLogger.w("Account preferences string for user "+userId+" is null");
			} else {
				try {
					jsonObj = new JSONObject(json);
				} catch(JSONException je) {
					airGLogger.e("Unable to parse account preferences string "+json);
				}
			}
		} else {
			airGLogger.w("Account preferences string for user "+userId+" does not exist");
		}
		
		return jsonObj;
	}
	
	/**
	 * Creates the user preferences in SharedPreferences file. Returns FALSE if unable to create.
	 * If the preferences already exist, their default values are set again and saved.
	 * 
	 * @param accountPreferences     shared preferences object wrapper for accessing the SharedPreferences object provided by the platform (SDK)
	 * @param userId                 user id associated with account being logged into
	 * @param initial        TRUE if the user is logging in for the very fist time in the app
	 * @return boolean               TRUE if the preferences were created, else FALSE
	 */
	private static boolean createAccountPreferences(SharedPreferences accountPreferences, String userId, boolean initial) {
		// The defaults overwrite only tellAFriend and inviteDialogCount; any other keys of an
		// existing entry are kept. Truncation runs before the new entry is written, so the new
		// user's entry is neither counted nor removed by it.
		boolean result = false;
		
		JSONObject accountPreferencesJSON;
		
		if(accountPreferences.contains(userId)) {
			// Preferences for the given user already exist: get the json object
			accountPreferencesJSON = getAccountPreferencesJSON(accountPreferences);
		} else {
			// Truncate the account prefs if the max number is reached
			truncateAccountPreferences(accountPreferences);
			// Preferences for the given user did not exist: create new json object
			accountPreferencesJSON = new JSONObject();
		}

		// Set key/value pairs based on default account preference values
		setAccountPreferencesDefaults(accountPreferencesJSON, initial);
		
		result = saveAccountPreferencesJSON(accountPreferences, userId, accountPreferencesJSON);
		return result;
	}
	
	/**
	 * Makes room before a new user's JSON entry is added, and runs only when that user has no
	 * entry yet. Every key in the file counts toward MAX_ACCOUNT_PREFS, including the current user
	 * id key and the client update keys. Entries are removed only when that count is 11 or more.
	 * Returns false when nothing needed removing, otherwise the result of the commit.
	 */
	private synchronized static boolean truncateAccountPreferences(SharedPreferences accountPreferences) {
		Map<String, ?> settingsMap = accountPreferences.getAll();
		int numPrefs = settingsMap.size();
		
		// Check to see if we need to truncate the preferences
		if(numPrefs < MAX_ACCOUNT_PREFS+1) {
			// No need to truncate (none of the conditions to truncate were met) 
			return false;
		}
		
		// If we're here, we need to truncate the account preferences from shared prefs pref file
		Set<String> keys = settingsMap.keySet();
		Iterator<String> iter = keys.iterator();
		ArrayList<Pair<String, Long>> userAccountPreferences = new ArrayList<Pair<String, Long>>();
		
		String key;
		while(iter.hasNext()) {
			key = iter.next();
			
			// If the key is undefined. Log an error and skip the element
			if(!airGString.isDefined(key)) {
				airGLogger.e("Undefined user preference key");
				continue;
			}
			
			// Skip the user id reference
			if(key.equals(ACCOUNT_PREFS_KEY_CURRENT_USER_ID)) {
				continue;
			}
			
			// Get the timestamp of when the account prefs for the user were last initialized
			long timestamp = getAccountPreferenceLong(accountPreferences, key, ACCOUNT_PREFS_KEY_INIT_TIMESTAMP, -1);
			if(timestamp == -1) {
				airGLogger.e("Missing init timestamp set for user id "+key);
				continue;
			}
			
			// Each pair is built from a primitive long, so neither the pair nor its timestamp is
			// ever null in this list.
			userAccountPreferences.add(new Pair<String, Long>(key, timestamp));
		}
		
		// Sort the key list in descending order (most recent init timestamp to the least)
		Collections.sort(userAccountPreferences, new Comparator<Pair<String, Long>>(){
			@Override
			public int compare(Pair<String, Long> object1, Pair<String, Long> object2) {
				// Reverses Long.compareTo so larger, later init timestamps sort first. A null pair
				// sorts after a non-null one.
				int compareResult = 1;
				
				if((object1 == null) || (object2 == null)) {
					compareResult = (object1 == null)? 1:-1;
				} else {
					Long x = object1.second;
				    Long y = object2.second;

					if(x!=null){
						compareResult = x.compareTo(y) * -1;
					};
				}
				
				return compareResult;
			}
		});

		// Determine the number of prefs to remove from the back of the sorted list
		int numAccountPreferences = userAccountPreferences.size();
		// Worked number: with MAX_ACCOUNT_PREFS at 10 and numPrefs at 11, this gives 11 - 11 + 1 =
		// 1 entry to remove, computed as numPrefs - (MAX_ACCOUNT_PREFS+1) + 1. The loop below also
		// stops at the size of the sorted list, so it never reads past its end.
		int numAccountPreferencesToRemove = numPrefs - (MAX_ACCOUNT_PREFS+1) + 1;
		SharedPreferences.Editor preferencesEditor = accountPreferences.edit();
		// Removal starts at the back of the sorted list, so the entries with the smallest init
		// timestamps are removed first.
		for(int i = 0; (i < numAccountPreferencesToRemove) && (i < numAccountPreferences); i++) {
			preferencesEditor.remove(userAccountPreferences.get(numAccountPreferences - 1 - i).first);
		}
		
		// All removals are applied together in one synchronous commit.
		return preferencesEditor.commit();
	}
	
	/**
	 * Resets all account preferences for the given user id back to the default
	 * 
	 * @param context                local application context
	 * @param initial                true/false is default value for sticky value (true if the user is logging in for the very first time)
	 * @return                       true if reset success
	 */
	public static boolean resetAccountPreferences(Context context, boolean initial) {
		// Acts only on the current user, and returns false when that user has no readable entry.
		// Only the sticky keys are reset; all other keys keep their values.
		SharedPreferences accountPreferences = getAccountPreferences(context);

		// Retrieve the json object that represents the set of user prefs
		JSONObject accountPreferencesJSON = getAccountPreferencesJSON(accountPreferences);
		
		// If the json object is null, we can't reset
		if(accountPreferencesJSON == null) {
			return false;
		}
		
		// Set key/value pairs based on default account preference values
		setAccountPreferencesDefaults(accountPreferencesJSON, initial);
		
		return saveAccountPreferencesJSON(accountPreferences, getUserId(accountPreferences), accountPreferencesJSON);
	}
	
	/**
	 * Saves the user preferences to shared preferences file. Note: the shared preferences file contains an entry
	 * for each user that has used the app on the device. The account preference are
	 * keyed off the user id and the value for each is a string representation of the json object that contains
	 * that set of preferences.
	 * 
	 * @param accountPreferences     shared preferences object wrapper for accessing the SharedPreferences object provided by the platform (SDK)
	 * @param userId		         user id associated with account being logged into
	 * @param json                   json object representation of the preferences OR null if the preferences don't exist OR the current call is invaid (user ID not set)
	 * @return                       true if json object was successfully saved
	 */
	private synchronized static boolean saveAccountPreferencesJSON(SharedPreferences accountPreferences, String userId, JSONObject json) {		
		// Replaces the user's whole stored string with the serialized object, and a null json
		// throws NullPointerException here. commit writes synchronously and returns whether the
		// write succeeded.
		return accountPreferences.edit().putString(userId, json.toString()).commit();
	}
	
	/**
	 * Sets the given named property, boolean, for the curently logged in user.
	 * 
	 * @param context                local application context
	 * @param name                   name of the property to set value to 
	 * @param value                  value to set the named property to
	 * @return                       true if value setting was successful
	 */
	public synchronized static boolean setAccountPreferenceBoolean(Context context, String name, boolean value) {
		// Writes to whichever user initializeAccountPreferences last stored as current.
		SharedPreferences accountPreferences = getAccountPreferences(context);
		String userId = getUserId(accountPreferences);
		return setAccountPreferenceBoolean(accountPreferences, userId, name, value);
	}
	
	/**
	 * Sets the given named property, boolean, for the provided user.
	 * 
	 * @param accountPreferences     shared preferences object wrapper for accessing the SharedPreferences object provided by the platform (SDK)
	 * @param userId                 user id associated with account being logged into
	 * @param name                   name of the property to set value to 
	 * @param value                  value to set the named property to
	 * @return                       true if value setting was successful
	 */
	private synchronized static boolean setAccountPreferenceBoolean(SharedPreferences accountPreferences, String userId, String name, boolean value) {
		// This is a read-modify-write of the full JSON string, and the save happens only if the
		// put succeeded. The class lock keeps other synchronized methods of this class from
		// running between the read and the save.
		boolean result = false;
		JSONObject jsonObj = getAccountPreferencesJSON(accountPreferences, userId);
		if(setAccountPreferenceBoolean(jsonObj, name, value)) {
			result = saveAccountPreferencesJSON(accountPreferences, userId, jsonObj);
		}
		
		return result;
	}
	
	/**
	 * Sets the given named property, boolean, for the provided json object that represents the set of preferences
	 * for the current user.
	 * 
	 * @param jsonObj                json object representation of the preferences OR null if the preferences don't exist OR the current call is invaid (user ID not set)
	 * @param name                   name of the property to set value to 
	 * @param value                  value to set the named property to
	 * @return                       true if value setting was successful
	 */
	private synchronized static boolean setAccountPreferenceBoolean(JSONObject jsonObj, String name, boolean value) {
		// A null jsonObj, which the lookup returns when the user has no readable entry, is caught
		// here and reported as false.
		boolean result = false;
		try {
			jsonObj.put(name, value);
			result = true;
		} catch(JSONException je) {
			airGLogger.e(je.toString(), null);
		} catch(NullPointerException npe) {
			airGLogger.e(npe.toString(), null);
		}

		return result;
	}
	
	/**
	 * Retrieves the current value of the named preference for the curently logged in user.
	 * 
	 * @param context                local application context
	 * @param name                   name of the property whose value is being retrieved
	 * @param defaultValue           the default value returned if the value cannot be
	 *                               retrieved (most likely this api was invoked for a
	 *                               user that is not currently logged in). This value
	 *                               is also the value if a non-boolean representation was retrieved
	 * @return                       value of the named property
	 */
	public synchronized static boolean getAccountPreferenceBoolean(Context context, String name, boolean defaultValue) {
		SharedPreferences accountPreferences = getAccountPreferences(context);
		String userId = getUserId(accountPreferences);
		return getAccountPreferenceBoolean(accountPreferences, userId, name, defaultValue);
	}

	/**
	 * Retrieves the current value of the named preference for the curently logged in user.
	 * 
	 * @param accountPreferences     shared preferences object wrapper for accessing the SharedPreferences object provided by the platform (SDK)
	 * @param userId                 user id associated with account being logged into
	 * @param name                   name of the property whose value is being retrieved
	 * @param defaultValue           the default value returned if the value cannot be
	 *                               retrieved (most likely this api was invoked for a
	 *                               user that is not currently logged in). This value
	 *                               is also the value if a non-boolean representation was retrieved
	 * @return                       value of the named property
	 */
	private synchronized static boolean getAccountPreferenceBoolean(SharedPreferences accountPreferences, String userId, String name, boolean defaultValue) {
		// A missing key, or a value org.json can't convert to boolean, throws JSONException. The
		// exception is logged and defaultValue is returned.
		boolean result = defaultValue;
		
		JSONObject jsonObj = getAccountPreferencesJSON(accountPreferences, userId);
		if(jsonObj != null) {
			try {
				result = jsonObj.getBoolean(name);
			} catch(JSONException je) {
				airGLogger.e(je.toString(), null);
			}
		}
		
		return result;
	}
	
	/**
	 * Sets the given named property, double, for the curently logged in user.
	 * 
	 * @param context                local application context
	 * @param name                   name of the property to set value to 
	 * @param value                  value to set the named property to
	 * @return                       true if value setting was successful
	 */
	public synchronized static boolean setAccountPreferenceDouble(Context context, String name, double value) {
		SharedPreferences accountPreferences = getAccountPreferences(context);
		String userId = getUserId(accountPreferences);
		return setAccountPreferenceDouble(accountPreferences, userId, name, value);
	}
	
	/**
	 * Sets the given named property, double, for the provided user.
	 * 
	 * @param accountPreferences     shared preferences object wrapper for accessing the SharedPreferences object provided by the platform (SDK)
	 * @param userId                 user id associated with account being logged into
	 * @param name                   name of the property to set value to 
	 * @param value                  value to set the named property to
	 * @return                       true if value setting was successful
	 */
	private synchronized static boolean setAccountPreferenceDouble(SharedPreferences accountPreferences, String userId, String name, double value) {
		boolean result = false;
		JSONObject jsonObj = getAccountPreferencesJSON(accountPreferences, userId);
		if(setAccountPreferenceDouble(jsonObj, name, value)) {
			result = saveAccountPreferencesJSON(accountPreferences, userId, jsonObj);
		}
		
		return result;
	}
	
	/**
	 * Sets the given named property, double, for the provided json object that represents the set of preferences
	 * for the current user.
	 * 
	 * @param jsonObj                json object representation of the preferences OR null if the preferences don't exist OR the current call is invaid (user ID not set)
	 * @param name                   name of the property to set value to 
	 * @param value                  value to set the named property to
	 * @return                       true if value setting was successful
	 */
	private synchronized static boolean setAccountPreferenceDouble(JSONObject jsonObj, String name, double value) {
		boolean result = false;
		try {
			jsonObj.put(name, value);
			result = true;
		} catch(JSONException je) {
			airGLogger.e(je.toString(), null);
		} catch(NullPointerException npe) {
			airGLogger.e(npe.toString(), null);
		}

		return result;
	}
	
	/**
	 * Retrieves the current value of the named preference for the curently logged in user.
	 * 
	 * @param context                local application context
	 * @param name                   name of the property whose value is being retrieved
	 * @param defaultValue           the default value returned if the value cannot be
	 *                               retrieved (most likely this api was invoked for a
	 *                               user that is not currently logged in). The value is
	 *                               also the value if a non-double representation was retrieved
	 * @return                       value of the named property
	 */
	public synchronized static double getAccountPreferenceDouble(Context context, String name, double defaultValue) {
		SharedPreferences accountPreferences = getAccountPreferences(context);
		String userId = getUserId(accountPreferences);
		return getAccountPreferenceDouble(accountPreferences, userId, name, defaultValue);
	}
	
	/**
	 * Retrieves the current value of the named preference for the curently logged in user.
	 * 
	 * @param accountPreferences     shared preferences object wrapper for accessing the SharedPreferences object provided by the platform (SDK)
	 * @param userId                 user id associated with account being logged into
	 * @param name                   name of the property whose value is being retrieved
	 * @param defaultValue           the default value returned if the value cannot be
	 *                               retrieved (most likely this api was invoked for a
	 *                               user that is not currently logged in). The value is
	 *                               also the value if a non-double representation was retrieved
	 * @return                       value of the named property
	 */
	private synchronized static double getAccountPreferenceDouble(SharedPreferences accountPreferences, String userId, String name, double defaultValue) {
		double result = defaultValue;
		
		JSONObject jsonObj = getAccountPreferencesJSON(accountPreferences, userId);
		if(jsonObj != null) {
			try {
				result = jsonObj.getDouble(name);
			} catch(JSONException je) {
				airGLogger.e(je.toString(), null);
			}
		}
		
		return result;
	}
	
	/**
	 * Sets the given named property, integer, for the curently logged in user.
	 * 
	 * @param context                local application context
	 * @param name                   name of the property to set value to 
	 * @param value                  value to set the named property to
	 * @return                       true if value setting was successful
	 */
	public synchronized static boolean setAccountPreferenceInteger(Context context, String name, int value) {
		SharedPreferences accountPreferences = getAccountPreferences(context);
		String userId = getUserId(accountPreferences);
		return setAccountPreferenceInteger(accountPreferences, userId, name, value);
	}
	
	/**
	 * Sets the given named property, integer, for the provided user.
	 * 
	 * @param accountPreferences     shared preferences object wrapper for accessing the SharedPreferences object provided by the platform (SDK)
	 * @param userId                 user id associated with account being logged into
	 * @param name                   name of the property to set value to 
	 * @param value                  value to set the named property to
	 * @return                       true if value setting was successful
	 */
	private synchronized static boolean setAccountPreferenceInteger(SharedPreferences accountPreferences, String userId, String name, int value) {
		boolean result = false;
		JSONObject jsonObj = getAccountPreferencesJSON(accountPreferences, userId);
		if(setAccountPreferenceInteger(jsonObj, name, value)) {
			result = saveAccountPreferencesJSON(accountPreferences, userId, jsonObj);
		}
		
		return result;
	}
	
	/**
	 * Sets the given named property, integer, for the provided json object that represents the set of preferences
	 * for the current user.
	 * 
	 * @param jsonObj                json object representation of the preferences OR null if the preferences don't exist OR the current call is invaid (user ID not set)
	 * @param name                   name of the property to set value to 
	 * @param value                  value to set the named property to
	 * @return                       true if value setting was successful
	 */
	private synchronized static boolean setAccountPreferenceInteger(JSONObject jsonObj, String name, int value) {
		boolean result = false;
		try {
			jsonObj.put(name, value);
			result = true;
		} catch(JSONException je) {
			airGLogger.e(je.toString(), null);
		} catch(NullPointerException npe) {
			airGLogger.e(npe.toString(), null);
		}

		return result;
	}
	
	/**
	 * Retrieves the current value of the named preference for the curently logged in user.
	 * 
	 * @param context                local application context
	 * @param name                   name of the property whose value is being retrieved
	 * @param defaultValue           the default value returned if the value cannot be
	 *                               retrieved (most likely this api was invoked for a
	 *                               user that is not currently logged in). The value is
	 *                               also the value if a non-int representation was retrieved
	 * @return                       value of the named property
	 */
	public synchronized static int getAccountPreferenceInteger(Context context, String name, int defaultValue) {
		SharedPreferences accountPreferences = getAccountPreferences(context);
		String userId = getUserId(accountPreferences);
		return getAccountPreferenceInteger(accountPreferences, userId, name, defaultValue);
	}
	
	/**
	 * Retrieves the current value of the named preference for the curently logged in user.
	 * 
	 * @param accountPreferences     shared preferences object wrapper for accessing the SharedPreferences object provided by the platform (SDK)
	 * @param userId                 user id associated with account being logged into
	 * @param name                   name of the property whose value is being retrieved
	 * @param defaultValue           the default value returned if the value cannot be
	 *                               retrieved (most likely this api was invoked for a
	 *                               user that is not currently logged in). The value is
	 *                               also the value if a non-int representation was retrieved
	 * @return                       value of the named property
	 */
	private synchronized static int getAccountPreferenceInteger(SharedPreferences accountPreferences, String userId, String name, int defaultValue) {
		int result = defaultValue;
		
		JSONObject jsonObj = getAccountPreferencesJSON(accountPreferences, userId);
		if(jsonObj != null ) {
			try {
				// A stored number with a fraction is converted to int by org.json rather than
				// rejected. A missing key keeps defaultValue.
				result = jsonObj.getInt(name);
			} catch(JSONException je) {
				airGLogger.e(je.toString(), null);
			}
		}
		
		return result;
	}
	
	/**
	 * Sets the given named property, long, for the curently logged in user.
	 * 
	 * @param context                local application context
	 * @param name                   name of the property to set value to 
	 * @param value                  value to set the named property to
	 * @return                       true if value setting was successful
	 */
	public synchronized static boolean setAccountPreferenceLong(Context context, String name, long value) {
		SharedPreferences accountPreferences = getAccountPreferences(context);
		String userId = getUserId(accountPreferences);
		return setAccountPreferenceLong(accountPreferences, userId, name, value);
	}
	
	/**
	 * Sets the given named property, long, for the provided user.
	 * 
	 * @param accountPreferences     shared preferences object wrapper for accessing the SharedPreferences object provided by the platform (SDK)
	 * @param userId                 user id associated with account being logged into
	 * @param name                   name of the property to set value to 
	 * @param value                  value to set the named property to
	 * @return                       true if value setting was successful
	 */
	private synchronized static boolean setAccountPreferenceLong(SharedPreferences accountPreferences, String userId, String name, Long value) {
		boolean result = false;
		JSONObject jsonObj = getAccountPreferencesJSON(accountPreferences, userId);
		// Unboxes value, so a null Long throws here. Within this class it is only called with
		// values autoboxed from a long.
		if(setAccountPreferenceLong(jsonObj, name, value.longValue())) {
			result = saveAccountPreferencesJSON(accountPreferences, userId, jsonObj);
		}
		
		return result;
	}
	
	/**
	 * Sets the given named property, long, for the provided json object that represents the set of preferences
	 * for the current user.
	 * 
	 * @param jsonObj                json object representation of the preferences OR null if the preferences don't exist OR the current call is invaid (user ID not set)
	 * @param name                   name of the property to set value to 
	 * @param value                  value to set the named property to
	 * @return                       true if value setting was successful
	 */
	private synchronized static boolean setAccountPreferenceLong(JSONObject jsonObj, String name, long value) {
		boolean result = false;
		try {
			jsonObj.put(name, value);
			result = true;
		} catch(JSONException je) {
			airGLogger.e(je.toString(), null);
		} catch(NullPointerException npe) {
			airGLogger.e(npe.toString(), null);
		}

		return result;
	}
	
	/**
	 * Retrieves the current value of the named preference for the curently logged in user.
	 * 
	 * @param context                local application context
	 * @param name                   name of the property whose value is being retrieved
	 * @param defaultValue           the default value returned if the value cannot be
	 *                               retrieved (most likely this api was invoked for a
	 *                               user that is not currently logged in). The value is
	 *                               also the value if a non-long representation was retrieved
	 * @return                       value of the named property
	 */
	public synchronized static long getAccountPreferenceLong(Context context, String name, long defaultValue) {
		SharedPreferences accountPreferences = getAccountPreferences(context);
		String userId = getUserId(accountPreferences);
		return getAccountPreferenceLong(accountPreferences, userId, name, defaultValue);
	}
	
	/**
	 * Retrieves the current value of the named preference for the curently logged in user.
	 * 
	 * @param accountPreferences     shared preferences object wrapper for accessing the SharedPreferences object provided by the platform (SDK)
	 * @param userId                 user id associated with account being logged into
	 * @param name                   name of the property whose value is being retrieved
	 * @param defaultValue           the default value returned if the value cannot be
	 *                               retrieved (most likely this api was invoked for a
	 *                               user that is not currently logged in). The value is
	 *                               also the value if a non-long representation was retrieved
	 * @return                       value of the named property
	 */
	private synchronized static long getAccountPreferenceLong(SharedPreferences accountPreferences, String userId, String name, long defaultValue) {
		long result = defaultValue;
		
		JSONObject jsonObj = getAccountPreferencesJSON(accountPreferences, userId);
		if(jsonObj != null) {
			try {
				result = jsonObj.getLong(name);
			} catch(JSONException je) {
				airGLogger.e(je.toString(), null);
			}
		}
		
		return result;
	}
	
	/**
	 * Sets the given named property, string, for the curently logged in user.
	 * 
	 * @param context                local application context
	 * @param name                   name of the property to set value to 
	 * @param value                  value to set the named property to
	 * @return                       true if value setting was successful
	 */
	public synchronized static boolean setAccountPreferenceString(Context context, String name, String value) {
		SharedPreferences accountPreferences = getAccountPreferences(context);
		String userId = getUserId(accountPreferences);
		return setAccountPreferenceString(accountPreferences, userId, name, value);
	}
	
	/**
	 * Sets the given named property, string, for the provided user.
	 * 
	 * @param accountPreferences     shared preferences object wrapper for accessing the SharedPreferences object provided by the platform (SDK)
	 * @param userId                 user id associated with account being logged into
	 * @param name                   name of the property to set value to 
	 * @param value                  value to set the named property to
	 * @return                       true if value setting was successful
	 */
	private synchronized static boolean setAccountPreferenceString(SharedPreferences accountPreferences, String userId, String name, String value) {
		boolean result = false;
		JSONObject jsonObj = getAccountPreferencesJSON(accountPreferences, userId);
		if(setAccountPreferenceString(jsonObj, name, value)) {
			result = saveAccountPreferencesJSON(accountPreferences, userId, jsonObj);
		}
		
		return result;
	}
	
	/**
	 * Sets the given named property, string, for the provided json object that represents the set of preferences
	 * for the current user.
	 * 
	 * @param jsonObj                json object representation of the preferences OR null if the preferences don't exist OR the current call is invaid (user ID not set)
	 * @param name                   name of the property to set value to 
	 * @param value                  value to set the named property to
	 * @return                       true if value setting was successful
	 */
	private synchronized static boolean setAccountPreferenceString(JSONObject jsonObj, String name, String value) {
		boolean result = false;
		try {
			jsonObj.put(name, value);
			result = true;
		} catch(JSONException je) {
			airGLogger.e(je.toString(), null);
		} catch(NullPointerException npe) {
			airGLogger.e(npe.toString(), null);
		}

		return result;
	}
	
	/**
	 * Retrieves the current value of the named preference for the curently logged in user.
	 * 
	 * @param context                local application context
	 * @param name                   name of the property whose value is being retrieved
	 * @param defaultValue           the default value returned if the value cannot be
	 *                               retrieved (most likely this api was invoked for a
	 *                               user that is not currently logged in). The value is
	 *                               also the value if a non-string representation was retrieved
	 * @return                       value of the named property
	 */
	public synchronized static String getAccountPreferenceString(Context context, String name, String defaultValue) {
		SharedPreferences accountPreferences = getAccountPreferences(context);
		String userId = getUserId(accountPreferences);
		return getAccountPreferenceString(accountPreferences, userId, name, defaultValue);
	}
	
	/**
	 * Retrieves the current value of the named preference for the curently logged in user.
	 * 
	 * @param accountPreferences     shared preferences object wrapper for accessing the SharedPreferences object provided by the platform (SDK)
	 * @param userId                 user id associated with account being logged into
	 * @param name                   name of the property whose value is being retrieved
	 * @param defaultValue           the default value returned if the value cannot be
	 *                               retrieved (most likely this api was invoked for a
	 *                               user that is not currently logged in). The value is
	 *                               also the value if a non-string representation was retrieved
	 * @return                       value of the named property
	 */
	private synchronized static String getAccountPreferenceString(SharedPreferences accountPreferences, String userId, String name, String defaultValue) {
		String value = defaultValue;
		
		JSONObject jsonObj = getAccountPreferencesJSON(accountPreferences, userId);
		if(jsonObj != null) {
			try {
				value = jsonObj.getString(name);
			} catch(JSONException je) {
				airGLogger.e(je.toString(), null);
			}
		}
		
		return value;
	}
	
	/**
	 *  Sets account default values to the given json object
	 *  
	 *  @param jsonObj     json object representation of the preferences OR null if the preferences don't exist OR the current call is invaid (user ID not set)
	 * @param initial        TRUE if the user is logging in for the very fist time in the app
	 */
	private static void setAccountPreferencesDefaults(JSONObject jsonObj, boolean initial) {
		// Set the default values of the sticky account prefs
		setAccountPreferenceBoolean(jsonObj, ACCOUNT_PREF_KEY_TELL_A_FRIEND, !initial);
		// Worked values: initial true gives tellAFriend false and inviteDialogCount 0, while
		// initial false gives true and 1. With MAX_FIND_FRIENDS_SHOW at 1, a count of 1 already
		// stops updateFindFriendsViewedCount, and a true flag stops updateTellAFriendViewed.
		setAccountPreferenceInteger(jsonObj, ACCOUNT_PREF_KEY_INVITE_DIALOG_COUNT, !initial?1:0);
	}
	
	// Resets the invite dialog flag in the existing preferences of the given user and saves them.
	private static void setAccountPreferencesInitializeDefaults(SharedPreferences accountPreferences, String userId) {
		// Only inviteDialog is changed; all other keys are written back as they were read.
		JSONObject jsonObj = getAccountPreferencesJSON(accountPreferences, userId);
		setAccountPreferenceBoolean(jsonObj, ACCOUNT_PREF_KEY_INVITE_DIALOG, false);
		saveAccountPreferencesJSON(accountPreferences, userId, jsonObj);
	}
	
	/** updateFindFriendsViewedCount
	 * 
	 * Increments the 'inviteDialogCount" and sets 'inviteDialog' to true, if the invite dialog
	 * was not yet marked as shown.
	 * 
	 * @param context			Current context.
	 * @param forceUpdate		Force the updating of the preferences even if they were previously updated.
	 * @return					Returns true upon success.
	 */
	public static boolean updateFindFriendsViewedCount(Context context, boolean forceUpdate) {
		// Worked number: with MAX_FIND_FRIENDS_SHOW at 1, only a stored count of 0 passes the
		// check below, and it is stored as 1. A forced call starts from 1 and stores 2, so the
		// count can go past the max. A missing count reads as -1 and exits unless the call is
		// forced. Even when forced, nothing is written if inviteDialog is already true. Each get
		// and set below takes the class lock separately, so the whole sequence is not one atomic
		// step.
		boolean retVal = false;
		
		// Get the current invite dialog count.
		int inviteDialogCount = forceUpdate?	MAX_FIND_FRIENDS_SHOW:
												AccountPreferences.getAccountPreferenceInteger(context, ACCOUNT_PREF_KEY_INVITE_DIALOG_COUNT, -1);
		
		// Unless forced, exit if the count is missing or already at the max.
		if(!forceUpdate && (inviteDialogCount < 0 || inviteDialogCount >= MAX_FIND_FRIENDS_SHOW)) {
			return retVal;
		}
		
		// Get the sticky is the invite dialog shown value.
		boolean inviteShown = AccountPreferences.getAccountPreferenceBoolean(context, ACCOUNT_PREF_KEY_INVITE_DIALOG, false);

		// Has invite dialog not shown so update the appropriate preferences.
		if(inviteShown == false) {
			// Increment the invite dialog count.
			if(AccountPreferences.setAccountPreferenceInteger(context, ACCOUNT_PREF_KEY_INVITE_DIALOG_COUNT, ++inviteDialogCount)) {
				// Set the invite shown value to true.
				if(AccountPreferences.setAccountPreferenceBoolean(context, ACCOUNT_PREF_KEY_INVITE_DIALOG, true)) {
					// True only when both the count and the flag were committed. If the flag write
					// fails, the incremented count stays stored.
					retVal = true;
				}
			}
		}
		
		return retVal;
	}

	/** updateTellAFriendViewed
	 * 
	 * Sets the 'tellAFriend" value to true if it isn't already.
	 * 
	 * @param context			Current context.
	 * @return					Returns true upon successful update of the account preferences.
	 */
	public static boolean updateTellAFriendViewed(Context context) {
		// The default of true means a missing or unreadable value counts as already viewed, and
		// nothing is written.
		boolean retVal = false;
		
		// Get the sticky tell a friend value.
		boolean tellAFriend = AccountPreferences.getAccountPreferenceBoolean(context, ACCOUNT_PREF_KEY_TELL_A_FRIEND, true);

		// Tell a friend has not been viewed so update the appropriate preferences.
		if(tellAFriend == false) {
			// Set the tell a friend value to true.
			if(AccountPreferences.setAccountPreferenceBoolean(context, ACCOUNT_PREF_KEY_TELL_A_FRIEND, true)) {
				retVal = true;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Sets the latest displayed alert version for a client update
	 * 
	 * @param context				Current context
	 * @param alertVersion			Version alerted to the user
	 * @param updateURL				URL of the client update, stored if not null
	 * @return						true if the preferences were committed
	 */
	public static boolean setClientUpdateNotified(Context context, String alertVersion, Uri updateURL) {
		// These keys sit at the top level of the file, beside the per-user entries. They are
		// therefore shared by all users and count toward MAX_ACCOUNT_PREFS during truncation.
		SharedPreferences.Editor prefs = getAccountPreferences(context).edit();
		prefs.putString(ACCOUNT_PREF_KEY_UPDATE_NOTIFIED, alertVersion);
		// A null URL leaves any previously stored URL in place.
		if(updateURL != null) {
			prefs.putString(ACCOUNT_PREF_KEY_UPDATE_URL, updateURL.toString());
		}
		return prefs.commit();
	}
	
	/**
	 * Gets the stored client update URL, or null if none is stored
	 */
	public static Uri getClientUpdateUrl(Context context) {
		// Reads the shared top-level key, not the current user's JSON.
		String url = getAccountPreferences(context).getString(ACCOUNT_PREF_KEY_UPDATE_URL, null);
		return url != null ? Uri.parse(url) : null;
	}
	
	/**
	 * Compares a given alert version with the latest alert version stored. If they are equals, it means that 
	 * the user has already been notified about this version
	 * 
	 * @param context				Current context.
	 * @param alertVersion			Version alerted to the user
	 */
	public static boolean isClientUpdateNotified(Context context, String alertVersion) {
		String latestAlertedVersion = getAccountPreferences(context).getString(ACCOUNT_PREF_KEY_UPDATE_NOTIFIED, "");
		// alertVersion must be non-null, since equals is called on it.
		return alertVersion.equals(latestAlertedVersion);
	}
	
	/**
	 * Gets the last notified version of HookT
	 */
	public static String getlatestNotifiedVersion(Context context) {
		// Unlike isClientUpdateNotified, this returns null rather than a default string when
		// nothing is stored.
		return getAccountPreferences(context).getString(ACCOUNT_PREF_KEY_UPDATE_NOTIFIED, null);
	}
}
