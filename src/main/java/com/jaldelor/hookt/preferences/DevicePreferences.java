/*
 * Stores and reads this app's device settings in one private SharedPreferences file: notification
 * switches, LED colour and timing, sound URIs, saved account credentials and a few UI flags. Most
 * keys come from string resources, a few from the constants below. initDevicePreferences fills in
 * resource defaults through setDefaults. The per-setting getters fall back to their own defaults
 * when a key is absent. getAccountData moves credentials out of the older encrypted form once,
 * through removeCryptoCreds, and records that in a flag; setAccountData stores plain JSON and sets
 * the same flag. Most methods are static synchronized and so share the class lock.
 */
package com.jaldelor.hookt.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.model.AccountData;
import com.jaldelor.hookt.util.DeprecatedCrypto;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGPhoneNumber;
import com.jaldelor.hookt.util.airGString;

public class DevicePreferences {    
    /**
     * Every method reads and writes this one file, so resource keys and the constant keys below
     * share a single namespace and must not collide.
     */
    private static final String PREFS_FILE_NAME = "com.jaldelor.hookt_preferences";
    private static final String KEY_CAN_HAZ_SOUP = "icanhazsoup";
    private static final String KEY_NO_SOUP_MSG = "nosoupforyou";
    /**
     * Once true, account data is read as plain JSON; while false or absent, getAccountData runs
     * the one-time move out of the old encrypted form.
     */
    private static final String KEY_CRYPTO_REMOVED = "decrypto";
    private static final String MAGIC_STRING = "gOing123BybYE-3242124";
    private static final String KEY_REMEMBER_ME = "rememberMe";
    private static final String STATUS_CHANGED = "status_changed";
    private static final String STATUS_COLLAPSE = "statusCollapse";
    
    /**
     * Opened in private mode on each call instead of being cached, so any Context of the app
     * reaches the same file.
     */
    private static SharedPreferences getDevicePreferences(Context c){
        return c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Logs every key named in the three resource arrays, grouped by the type each array promises.
     */
    public static void dumpPrefs(final Context c){
        final Resources res = c.getResources();
        final SharedPreferences prefs = getDevicePreferences(c);

        airGLogger.d("Preference dump:");

        // A missing array resource ends the dump at that point; lines already logged for earlier
        // arrays stay in the log.
        try{
            String[] tmp = res.getStringArray(R.array.PREFS_BOOLS);
            for(int i = 0; i < tmp.length; i++){
                airGLogger.d("%s: %s", tmp[i], prefs.getBoolean(tmp[i], false));
            }

            tmp = res.getStringArray(R.array.PREFS_INTEGERS);
            for(int i = 0; i < tmp.length; i++){
                // Unset integers read as -1 and log as "0xffffffff (-1)", since
                // Integer.toHexString prints the two's-complement bits.
                int val = prefs.getInt(tmp[i], -1);
                airGLogger.d("%s: 0x%s (%d)", tmp[i], Integer.toHexString(val), val);
            }

            tmp = res.getStringArray(R.array.PREFS_STRINGS);
            for(int i = 0; i < tmp.length; i++){                
                airGLogger.d("%s: %s", tmp[i], prefs.getString(tmp[i], "<unset>"));
            }
        }catch(Resources.NotFoundException e){
            airGLogger.e(e);
        }        
    }
    
    /**
     * With forceDefaults false, only keys that are not yet present get a default, so existing user
     * choices survive.
     */
    public static boolean initDevicePreferences(Context c, boolean forceDefaults){        
        final SharedPreferences prefs = getDevicePreferences(c);
         
        // setup the editor
        final SharedPreferences.Editor edit = prefs.edit();
         
        // we need to set it all with defaults
        return setDefaults(c, prefs, edit, forceDefaults);
    }

    /**
     * Threadsafe set of the device preferences with "standardized" values
     * @param forceDefault If false, only defaults that are not set will be set
     * @return true if written to disk, false otherwise
     */
    private static synchronized boolean setDefaults(Context c, SharedPreferences prefs, SharedPreferences.Editor edit, boolean forceDefault){
        // Every default is staged on the single editor and written by one commit at the end, so
        // the file either gets all the new defaults or none.
        final Resources res = c.getResources();
        // first, set the default device preferences to the program        
        String []defaultTrueKeys = res.getStringArray(R.array.PREFS_BOOLS);
        
        // Boolean                       
        for(int i = 0; i < defaultTrueKeys.length; i++){
            // Every key listed in PREFS_BOOLS is stored as true. After this runs, those keys no
            // longer use the fallback values passed to getBoolean in the getters below.
            if(forceDefault || !prefs.contains(defaultTrueKeys[i])){
                edit.putBoolean(defaultTrueKeys[i], true);
            }            
        }

        // set the led on duration
        String key = res.getString(R.string.DEVICE_PREF_KEY_NOTIFY_LED_ON_DURATION);
        if(forceDefault || !prefs.contains(key)){
            int value = res.getInteger(R.integer.DEVICE_PREF_DEFAULT_NOTIFY_LED_ON_DURATION);
            edit.putInt(key, value);
        }
        
        // set the LED off duration
        key = res.getString(R.string.DEVICE_PREF_KEY_NOTIFY_LED_OFF_DURATION);
        if(forceDefault || !prefs.contains(key)){
            int value = res.getInteger(R.integer.DEVICE_PREF_DEFAULT_NOTIFY_LED_OFF_DURATION);
            edit.putInt(key, value);
        }
        
        // set the default notification led color
        key = res.getString(R.string.DEVICE_PREF_KEY_NOTIFY_LED_COLOR);
        if(forceDefault || !prefs.contains(key)){
            int value = res.getColor(R.color.DefaultLEDNotificationColor);
            edit.putInt(key, value);
        }
                
        // set the URIs for the ringtones
        String []uris = res.getStringArray(R.array.PREFS_NOTIFICATION_URIS);
        for(int i = 0; i < uris.length; i++){            
            if(forceDefault || !prefs.contains(uris[i])){
                // Stores the platform's default notification sound URI as a string; the URI
                // getters parse it back with Uri.parse.
                edit.putString(uris[i], Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            }
        }
        
        return edit.commit();
    }

    /**
     * Overwrites every default-managed key, including values the user has already changed, and
     * reports whether the commit succeeded.
     */
    public static boolean setDefaults(Context c){
    	SharedPreferences prefs = getDevicePreferences(c);
    	SharedPreferences.Editor edit = prefs.edit();

    	return setDefaults(c, prefs, edit, true );
    }

    public static synchronized boolean isIMVibrateNotificationEnabled(Context c){
        String key = c.getResources().getString(R.string.DEVICE_PREF_KEY_NOTIFY_IM_VIBRATE);        
        return getDevicePreferences(c).getBoolean(key, true);
    }
    public static synchronized boolean isFriendVibrateNotificationEnabled(Context c){
        String key = c.getResources().getString(R.string.DEVICE_PREF_KEY_NOTIFY_FRIEND_VIBRATE);        
        return getDevicePreferences(c).getBoolean(key, true);
    }
    public static synchronized boolean isStatusVibrateNotificationEnabled(Context c){
        String key = c.getResources().getString(R.string.DEVICE_PREF_KEY_NOTIFY_STATUS_VIBRATE);        
        // Unlike the other switches, this one falls back to false when the key is absent.
        return getDevicePreferences(c).getBoolean(key, false);
    }    
    public static synchronized boolean inChatOnSendSoundEnabled(Context c) {
        String key = c.getResources().getString(R.string.DEVICE_PREF_KEY_INCHAT_SOUND_SEND);        
        return getDevicePreferences(c).getBoolean(key, true);
    }
    public static synchronized boolean inChatOnReceiveSoundEnabled(Context c) {
        String key = c.getResources().getString(R.string.DEVICE_PREF_KEY_INCHAT_SOUND_RECIEVE);        
        return getDevicePreferences(c).getBoolean(key, true);
    }
    public static synchronized boolean isIMNotificationEnabled(Context c){
        String key = c.getResources().getString(R.string.DEVICE_PREF_KEY_NOTIFY_NEW_IM);
        return getDevicePreferences(c).getBoolean(key, true);
    }
    public static synchronized boolean isStatusNotificationEnabled(Context c){
        String key = c.getResources().getString(R.string.DEVICE_PREF_KEY_NOTIFY_NEW_STATUS);
        return getDevicePreferences(c).getBoolean(key, true);
    }
    public static synchronized boolean isFriendNotificationEnabled(Context c){
        String key = c.getResources().getString(R.string.DEVICE_PREF_KEY_NOTIFY_NEW_FRIEND);
        return getDevicePreferences(c).getBoolean(key, true);
    }
    
    public static synchronized Uri getIMSoundNotificationUri(Context c){
        String key = c.getResources().getString(R.string.DEVICE_PREF_KEY_IM_NOTIFY_SOUND_URI);
        // A stored value is parsed as it is; only a missing key falls back to the platform default
        // notification sound.
        String uriStr = getDevicePreferences(c).getString(key, null);
        if(uriStr == null){
            return Settings.System.DEFAULT_NOTIFICATION_URI;
        }
        return Uri.parse(uriStr);
    }
    public static synchronized Uri getFriendSoundNotificationUri(Context c){
        String key = c.getResources().getString(R.string.DEVICE_PREF_KEY_FRIEND_NOTIFY_SOUND_URI);
        String uriStr = getDevicePreferences(c).getString(key, null);
        if(uriStr == null){
            return Settings.System.DEFAULT_NOTIFICATION_URI;
        }
        return Uri.parse(uriStr);
    }
    public static synchronized Uri getStatusSoundNotificationUri(Context c){
        String key = c.getResources().getString(R.string.DEVICE_PREF_KEY_STATUS_NOTIFY_SOUND_URI);
        String uriStr = getDevicePreferences(c).getString(key, null);
        // Unlike the IM and friend getters, a missing key here yields null instead of the platform
        // default.
        if(uriStr == null){            
            return null;
        }
        return Uri.parse(uriStr);
    }
    
    public static synchronized boolean isLEDNotificationEnabled(Context c){
        String key = c.getResources().getString(R.string.DEVICE_PREF_KEY_NOTIFY_LED);
        return getDevicePreferences(c).getBoolean(key, true);
    }

    public static synchronized int getLEDColor(Context c){
        Resources res = c.getResources();
        String key = res.getString(R.string.DEVICE_PREF_KEY_NOTIFY_LED_COLOR);

        // The fallback colour is read from resources on each call, so it matches the value
        // setDefaults would store.
        int defaultColor = res.getColor(R.color.DefaultLEDNotificationColor);
        
        return getDevicePreferences(c).getInt(key, defaultColor);
    }
    
    public static synchronized int getLEDOnDuration(Context c){
        Resources res = c.getResources();
        String key = res.getString(R.string.DEVICE_PREF_KEY_NOTIFY_LED_ON_DURATION);

        int duration = res.getInteger(R.integer.DEVICE_PREF_DEFAULT_NOTIFY_LED_ON_DURATION);
        
        return getDevicePreferences(c).getInt(key, duration);
    }
    
    public static synchronized int getLEDOffDuration(Context c){
        Resources res = c.getResources();
        String key = c.getResources().getString(R.string.DEVICE_PREF_KEY_NOTIFY_LED_OFF_DURATION);

        int duration = res.getInteger(R.integer.DEVICE_PREF_DEFAULT_NOTIFY_LED_OFF_DURATION);
        
        return getDevicePreferences(c).getInt(key, duration);
    }
    
    /**
     * Sets the can-haz-soup flag to false and saves the message in one commit; nothing in this
     * class sets the flag back to true. Not synchronized, unlike most setters here.
     */
    public static final boolean setNoSoupForYou(Context c, String msg){

        airGLogger.e("Deprecated: %s", msg);
        
        return getDevicePreferences(c).edit()
                .putBoolean(KEY_CAN_HAZ_SOUP, false)
                .putString(KEY_NO_SOUP_MSG, msg)
                .commit();
    }
    
    /**
     * Defaults to true, so a fresh install reads as allowed until setNoSoupForYou has run.
     */
    public static boolean canHazSoup(Context c){
        return getDevicePreferences(c).getBoolean(KEY_CAN_HAZ_SOUP, true);
    }
    
    public static String getNoSoupForYouString(Context c){
        return getDevicePreferences(c).getString(KEY_NO_SOUP_MSG, null);
    }
    
    /**
     * Reads any key from the same file, for callers whose key is not covered by a dedicated
     * getter.
     */
    public static synchronized int getInt(Context c, String key, int defValue){
        return getDevicePreferences(c).getInt(key, defValue);
    }
    
    public static synchronized String getString(Context c, String key, String defValue){
        return getDevicePreferences(c).getString(key, defValue);
    }
    
    public static synchronized boolean getBoolean(Context c, String key, boolean defValue){
        return getDevicePreferences(c).getBoolean(key, defValue);
    }
    
    /**
     * Removes only the account entry; the crypto-removed flag stays set, so the next
     * getAccountData takes the plain-JSON path, finds no value and returns null.
     */
    public static synchronized boolean resetAccountData(Context c){
        String keyAccData = c.getResources().getString(R.string.DEVICE_PREF_KEY_ACC_DATA);

        SharedPreferences.Editor editor = getDevicePreferences(c).edit();
        
        editor.remove(keyAccData);
        
        return editor.commit();
    }
    
    public static synchronized boolean setAccountData(Context c, String mobile, String email, String password, boolean isAutoPassword){
        // At least one of email or mobile must be defined, or an unchecked exception is thrown
        // before anything is written.
        if (!airGString.isDefined(email) && !airGString.isDefined(mobile)){
            throw new RuntimeException("Set account data: invalide credential");
        }
        
        if (airGString.isDefined(email)) {
            email = email.trim().toLowerCase();
        }

        // Mobile is passed through normalization whether or not it is defined; only email is
        // guarded by the isDefined check.
        mobile = airGPhoneNumber.normalize(c, mobile);
        
        AccountData accData = new AccountData(mobile, email, password);
        accData.setIsAutoPassword(isAutoPassword);
        
        String keyAccData = c.getResources().getString(R.string.DEVICE_PREF_KEY_ACC_DATA);
        // a plain value: the move from the old encrypted storage must not take it for an old one
        return getDevicePreferences(c).edit().putString(keyAccData, accData.toJsonString()).putBoolean(KEY_CRYPTO_REMOVED, true).commit();
    }

    public static synchronized AccountData getAccountData(Context c){
        AccountData data = null;
        
        String keyAccData = c.getResources().getString(R.string.DEVICE_PREF_KEY_ACC_DATA);
        
        SharedPreferences pref = getDevicePreferences(c);
        
        // The flag is false when absent, so an install that never had the move run goes through
        // removeCryptoCreds first, and the value it returns is parsed directly.
        if(pref.getBoolean(KEY_CRYPTO_REMOVED, false) == false){
            airGLogger.w("Must remove corrupted crypto");
            // convert, commit
            String decrypted = removeCryptoCreds(pref, keyAccData);
            
            // An empty or null result, from a missing old entry or a failed decrypt, leaves data
            // null.
            if(TextUtils.isEmpty(decrypted) == false){
                data = AccountData.fromJsonString(decrypted);
            }
        }else {            
            String json = pref.getString(keyAccData, null);        		
        
        	if(json != null){
        		data = AccountData.fromJsonString(json);
        	}
        }
        
        return data;
    }
    
    /**
     * Reads the old value, deletes it, decrypts it and writes the plain text back under the same
     * key. The crypto-removed flag is then set in the finally block.
     */
    private static String removeCryptoCreds(final SharedPreferences pref, final String key){
        String decrypt = null;
        
        try {
            final String oldEncryption = pref.getString(key, null);
            
            // delete old entry
            if(pref.edit().remove(key).commit() == false){
                airGLogger.d("Failed to delete old encrypted value");
            }
            
            if(TextUtils.isEmpty(oldEncryption)){
                airGLogger.d("Old encrypted value not found");
            }else{                
                decrypt = DeprecatedCrypto.decrypt( MAGIC_STRING, oldEncryption );
                
                airGLogger.d("Decrypted old str");
                
                // The decrypted string is written back as plain text, so later reads through the
                // plain-JSON branch find it.
                if(pref.edit().putString(key, decrypt).commit()){
                    airGLogger.d("Successfully stored value with new encryption");
                }
            }
        } catch (Exception e) {
            airGLogger.e(e);
            e.printStackTrace();
        } finally {
            // Runs even after an exception, so the move is attempted only once; later calls never
            // retry the decrypt.
            if(pref.edit().putBoolean(KEY_CRYPTO_REMOVED, true).commit()){
                airGLogger.d("Corrupted crypto removed");
            }
        }
        
        return decrypt;
    }
    
    public static synchronized boolean setRememberMe(Context c, boolean bchecked){
        SharedPreferences.Editor prefs = getDevicePreferences(c).edit();
        prefs.putBoolean(KEY_REMEMBER_ME, bchecked);
        return prefs.commit();
    }
    public static synchronized boolean getRememberMe(Context c){
        // Defaults to true when the user has never set it.
        return getDevicePreferences(c).getBoolean(KEY_REMEMBER_ME, true);
    }	    

    public static synchronized boolean getStatusChanged(Context c){
        return getDevicePreferences(c).getBoolean(STATUS_CHANGED, false);
    }
    /**
     * Can only set the flag to true; nothing in this class clears it back to false.
     */
    public static synchronized boolean setStatusChanged(Context c){
        SharedPreferences.Editor prefs = getDevicePreferences(c).edit();
        prefs.putBoolean(STATUS_CHANGED, true);
        return prefs.commit();
    }
    /**
     * Returns the boolean stored under STATUS_COLLAPSE, false when absent; not synchronized,
     * unlike the neighbouring getters.
     */
    public static boolean getStatusExpand(Context c) {
        return getDevicePreferences(c).getBoolean(STATUS_COLLAPSE, false);
    }
}
