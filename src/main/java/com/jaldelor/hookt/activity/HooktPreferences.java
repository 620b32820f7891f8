/*
 * Builds the settings screen from the preferences XML, then finds each notification preference by
 * its key string resource and wires listeners that keep each summary in step with its value. The
 * IM, friend and LED master checkboxes send their changes to onPreferenceChange, which passes the
 * pending value to updateAvailability. As a result, the ringtone, vibrate, duration and color
 * entries under each master are enabled only while that master is on. Ringtone summaries show the
 * tone title, and LED duration summaries are rebuilt from a value that must parse as an integer.
 * The reset-defaults entry restarts the activity so every value is reloaded, and an About entry is
 * appended after the XML items.
 */
package com.jaldelor.hookt.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.RingtonePreference;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.hookt.preferences.device.ColorPreference;
import com.jaldelor.hookt.preferences.device.EditIntPreference;
import com.jaldelor.hookt.preferences.device.ResetDefaultsPreference;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;

public class HooktPreferences extends BasePreferenceActivity implements OnPreferenceChangeListener{
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setHeaderTitle(R.string.settings);
                       
        // Must run before getPreferences, because every findPreference lookup below relies on this
        // inflated hierarchy; a key missing from the XML gives null and a NullPointerException at
        // its first use.
        addPreferencesFromResource(R.xml.preferences);
        
        getPreferences();
        // Added in code after the XML has been inflated, so it is appended after the XML entries.
        constructAboutPreferences();       
        initInChatValues();
    }
    
    /**
     * Sets the two in-chat sound checkboxes from DevicePreferences each time the screen is built,
     * so they show what DevicePreferences reports.
     */
    private void initInChatValues() {
    	final Resources res = getResources();
    	
    	String tmpKey = res.getString(R.string.DEVICE_PREF_KEY_INCHAT_SOUND_SEND);
    	
    	CheckBoxPreference pref = (CheckBoxPreference) findPreference(tmpKey);
    	pref.setChecked(DevicePreferences.inChatOnSendSoundEnabled(this));
    	
    	tmpKey = res.getString(R.string.DEVICE_PREF_KEY_INCHAT_SOUND_RECIEVE);
    	
    	CheckBoxPreference pref1 = (CheckBoxPreference) findPreference(tmpKey);
    	pref1.setChecked(DevicePreferences.inChatOnReceiveSoundEnabled(this));
    }
    
    /**
     * Wires the LED master checkbox and both duration fields, and keeps the color picker so
     * updateAvailability can enable or disable it. The duration summaries are first filled from
     * the persisted values (newVal null) and then refreshed on each edit.
     */
    private void initLEDNotify(final Resources res) {  
        String tmpKey = res.getString(R.string.DEVICE_PREF_KEY_NOTIFY_LED);        
        
        mLEDNotification = (CheckBoxPreference) findPreference(tmpKey);
        // Passing this as master makes every LED toggle also reach onPreferenceChange, which shows
        // the LED dialog and updates availability.
        mLEDNotification.setOnPreferenceChangeListener(new CheckboxPreferenceChangeListener(mLEDNotification, R.string.led_notify_on, R.string.led_notify_off,this));
        
        tmpKey = res.getString(R.string.DEVICE_PREF_KEY_NOTIFY_LED_OFF_DURATION);        
        mLedOffDuration = (EditIntPreference) findPreference(tmpKey);
        ledDurationChanged(mLedOffDuration, res,null, R.string.off);
        
        // Returning ledDurationChanged's result means a value that does not parse as an integer is
        // rejected, is not stored, and the old summary stays.
        mLedOffDuration.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {			
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				return ledDurationChanged((EditIntPreference) preference, res, (String)newValue, R.string.off);				
			}
		});
        
        tmpKey = res.getString(R.string.DEVICE_PREF_KEY_NOTIFY_LED_ON_DURATION);
        mLedOnDuration = (EditIntPreference) findPreference(tmpKey);
        ledDurationChanged(mLedOnDuration, res,null, R.string.on);        
        mLedOnDuration.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {  			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return ledDurationChanged((EditIntPreference) preference, res, (String)newValue, R.string.on);
			}
		});       
        
        tmpKey = res.getString(R.string.DEVICE_PREF_KEY_NOTIFY_LED_COLOR);  
        mLEDColor = (ColorPreference) findPreference(tmpKey);
    }
    
    private void initFriendNotify(final Resources res) {
        String tmpKey = res.getString(R.string.DEVICE_PREF_KEY_NOTIFY_NEW_FRIEND);
        
        mFriendNotification = (CheckBoxPreference) findPreference(tmpKey);
        // As with IM and LED, friend toggles are forwarded to onPreferenceChange so the friend
        // ringtone and vibrate entries follow the new state.
        mFriendNotification.setOnPreferenceChangeListener(new CheckboxPreferenceChangeListener(mFriendNotification, R.string.friend_notify_on, R.string.friend_notify_off,this));
                       
        tmpKey = res.getString(R.string.DEVICE_PREF_KEY_NOTIFY_NEW_STATUS);        

        tmpKey = res.getString(R.string.DEVICE_PREF_KEY_NOTIFY_FRIEND_VIBRATE);
        mFriendVibrate = (CheckBoxPreference) findPreference(tmpKey);
        
        // No master here: vibrate toggles only swap the summary and are always accepted.
        mFriendVibrate.setOnPreferenceChangeListener(new CheckboxPreferenceChangeListener(mFriendVibrate,R.string.vibrate_on, R.string.vibrate_off));
        
        tmpKey = res.getString(R.string.DEVICE_PREF_KEY_FRIEND_NOTIFY_SOUND_URI);        
        mFriendRingtone = (RingtonePreference) findPreference(tmpKey);
        mFriendRingtone.setOnPreferenceChangeListener(new RingtonePreferenceChangedListener());
        // The listener only fires on a change, so the summary is seeded from the stored URI here.
        mFriendRingtone.setSummary(getRingtoneName(DevicePreferences.getFriendSoundNotificationUri(this), this));
    }
    
    private void initIMNotify(final Resources res) {      
        String tmpKey = res.getString(R.string.DEVICE_PREF_KEY_NOTIFY_NEW_IM);
        mIMNotification = (CheckBoxPreference) findPreference(tmpKey);               
        mIMNotification.setOnPreferenceChangeListener(new CheckboxPreferenceChangeListener(mIMNotification, R.string.message_notify_on, R.string.message_notify_off,this));
               
        tmpKey = res.getString(R.string.DEVICE_PREF_KEY_IM_NOTIFY_SOUND_URI);        
        mIMRingtone = (RingtonePreference) findPreference(tmpKey);
        mIMRingtone.setOnPreferenceChangeListener(new RingtonePreferenceChangedListener());
        mIMRingtone.setSummary(getRingtoneName(DevicePreferences.getIMSoundNotificationUri(this), this));
        
        tmpKey = res.getString(R.string.DEVICE_PREF_KEY_NOTIFY_IM_VIBRATE);
        mIMVibrate = (CheckBoxPreference) findPreference(tmpKey);
        mIMVibrate.setOnPreferenceChangeListener(new CheckboxPreferenceChangeListener(mIMVibrate, R.string.vibrate_on, R.string.vibrate_off));
    }
    
    /**
     * Validates a duration, writes its summary and returns true when the value is accepted; with
     * newVal null the persisted string is used instead. Example: "500" parses, the x_for_y_millis
     * text is filled with the on/off string and "500", and its first character is upper-cased. A
     * non-numeric or null value makes Integer.valueOf throw, so the error is logged, the summary
     * is left as it was and false is returned.
     */
    private static boolean ledDurationChanged(EditIntPreference pref, final Resources res, String newVal, final int status) {
    	boolean ok = false;
    	
        if(null == newVal)
        	newVal = pref.getPersistedString(null);
        
    	try {
    		// Parsed only to validate; the number is discarded and the original text goes into the
    		// summary.
    		Integer.valueOf(newVal);    		
    		final String statusStr = airGString.getStringResource(res, status);
    		final StringBuffer summary = new
    				StringBuffer(airGString.getStringResource(res, R.string.x_for_y_millis, new String[] {statusStr, newVal}));
    		
    		// An empty formatted string would throw here too and be handled by the same catch.
    		summary.setCharAt(0, Character.toUpperCase(summary.charAt(0)));
    		pref.setSummary(summary);
    		
    		ok = true;
    	} catch(Exception e) {
    		airGLogger.e(e);
    	}
    	
    	return ok;
    }
    
    /**
     * The three notification setups must run before updateAvailability, because it uses fields
     * that each of them assigns. Availability is then set from the checkboxes' stored states.
     */
    private void getPreferences() {
        final Resources res = getResources();        
        initIMNotify(res);
        initLEDNotify(res);
        initFriendNotify(res);
        
        String tmpKey =  res.getString(R.string.DEVICE_PREF_KEY_RESET_DEFAULTS);
        mResetDefaults = (ResetDefaultsPreference) findPreference(tmpKey);
        mResetDefaults.setOnPreferenceChangeListener(this);

        tmpKey = res.getString(R.string.DEVICE_PREF_KEY_STATUS_COLLAPSE);
        mExpandStatus = (CheckBoxPreference) findPreference(tmpKey);
        mExpandStatus.setOnPreferenceChangeListener(this);       
        updateAvailability(mIMNotification.isChecked(),mFriendNotification.isChecked(),mLEDNotification.isChecked());
    }
    
    /**
     * Shared listener for reset-defaults, status-collapse and the three master notification
     * checkboxes; it always returns true, so every change is kept.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (mResetDefaults == preference) {
			airGLogger.d(preference.getTitle().toString());
			// Finishing and relaunching the same activity rebuilds the screen, so every summary
			// and checkbox shows the reset values.
			final Intent reload = new Intent(getApplicationContext() ,HooktPreferences.class);
			finish();
			startActivity(reload);
			
		} else if (mExpandStatus == preference) {
			// The new state is only reported here; nothing else on this screen changes.
			Flurry.expandStatus((Boolean)newValue);
		} else if (null != newValue) {
			final boolean checked =   (Boolean)newValue;
			// This runs before the new value is stored, so isChecked still gives the old state;
			// the preference being changed is therefore overridden with newValue below.
			boolean mIMNotify = mIMNotification.isChecked();
			boolean mFriendNotify = mFriendNotification.isChecked();
			boolean mLedNotify= mLEDNotification.isChecked();
			
			if (preference == mLEDNotification) {
			    mLedNotify = checked;
			    if (mLedNotify) {
	                // Shown only when LED notification is being switched on; switching it off
	                // shows nothing.
	                airGDialog.buildDialog(this, R.string.blink_led, R.string.led_support_check_manual, android.R.string.ok, false, true);     				
				}
			    
			} else if (preference == mIMNotification) {
			    mIMNotify = checked;
			    
			} else if (preference == mFriendNotification) {
			    mFriendNotify = checked;        
				
			}
			
			updateAvailability(mIMNotify,mFriendNotify,mLedNotify);
		} else
			airGLogger.e("Null value received for preference: %s", preference.getTitle());		
		
		return true;
	}

    /**
     * Each flag drives both enabled and selectable of its dependents: IM for the IM ringtone and
     * vibrate, friend for the friend ringtone and vibrate, LED for both durations and the color.
     */
    private void updateAvailability(boolean mIMNotify, boolean mFriendNotify, boolean mLedNotify){
        airGLogger.d("IM Nofity is %s",mIMNotify?"enabled":"disabled");		
        mIMRingtone.setEnabled(mIMNotify);
        mIMRingtone.setSelectable(mIMNotify);
        mIMVibrate.setEnabled(mIMNotify);
        mIMVibrate.setSelectable(mIMNotify);

        airGLogger.d("Friend Nofity is %s",mFriendNotify?"enabled":"disabled");
        mFriendRingtone.setEnabled(mFriendNotify);
        mFriendRingtone.setSelectable(mFriendNotify);
        mFriendVibrate.setEnabled(mFriendNotify);
        mFriendVibrate.setSelectable(mFriendNotify);
        
        airGLogger.d("LED Nofity is %s",mLedNotify?"enabled":"disabled");    
        mLedOffDuration.setEnabled(mLedNotify);
        mLedOffDuration.setSelectable(mLedNotify);
        mLedOnDuration.setEnabled(mLedNotify);
        mLedOnDuration.setSelectable(mLedNotify);        
        mLEDColor.setEnabled(mLedNotify);
        mLEDColor.setSelectable(mLedNotify);
    }
    
    /**
     * Keeps a checkbox summary matching its state, with one string for checked and one for
     * unchecked. An optional master receives every change after the summary is set and decides
     * whether the change is accepted; without a master every change is accepted.
     */
    public static class CheckboxPreferenceChangeListener implements OnPreferenceChangeListener {
        protected int mOnResId;
        protected int mOffResId;
        protected OnPreferenceChangeListener mMasterListener;
        
        public CheckboxPreferenceChangeListener(CheckBoxPreference preference, int onResId, int offResId) {
            mOnResId = onResId;
            mOffResId = offResId;
            
            // Sets the summary at construction, because the listener itself only runs on later
            // changes.
            setSummary(preference);
            mMasterListener = null;
        }
        
        public CheckboxPreferenceChangeListener(CheckBoxPreference preference, int onResId, int offResId, OnPreferenceChangeListener master) {
            this(preference, onResId, offResId);
            mMasterListener = master; 
        }
        
        private void setSummary(CheckBoxPreference preference) {
            preference.setSummary(preference.isChecked() ? mOnResId : mOffResId);
        }
        
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            preference.setSummary((Boolean)newValue ? mOnResId : mOffResId);
            // The return value tells the preference framework whether to store newValue; the
            // summary has already been changed either way.
            return mMasterListener == null ? true : mMasterListener.onPreferenceChange(preference, newValue);
        }
    }
    
    /**
     * Inner, not static, so it can call getRingtoneName on the enclosing activity.
     */
    private class RingtonePreferenceChangedListener implements OnPreferenceChangeListener {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            final String ringtone = (String) newValue;
            airGLogger.d("%s: '%s'", preference.getKey(), ringtone);
            preference.setSummary(getRingtoneName(ringtone, HooktPreferences.this));
            return true;
        }
    }
    
    /**
     * Turns a stored URI string into ringtone summary text: an undefined string gives the silent
     * label, and anything else is parsed and looked up by the Uri overload.
     */
    private String getRingtoneName(String ringtoneUri, Context context) 
    {
        final String retVal;
        
        if (!airGString.isDefined(ringtoneUri))
            retVal = airGString.getStringResource(getResources(), R.string.silent_ringtone);
        else        
        {
            final Uri uri = Uri.parse(ringtoneUri);
            retVal = getRingtoneName(uri, context);
        }
        
        return retVal;
    }
    
    private String getRingtoneName(Uri ringtoneUri, Context context) 
    {
        String retVal;
        
        // A URI with no path is treated as silent, the same as null.
        if (null == ringtoneUri || !airGString.isDefined(ringtoneUri.getPath()))
            retVal = airGString.getStringResource(getResources(), R.string.silent_ringtone);
        else
        {
            try
            {
                final Ringtone r = RingtoneManager.getRingtone(context, ringtoneUri);                            
                // When RingtoneManager returns no ringtone for the URI, the default label is
                // shown; a lookup that throws falls back to the silent label.
                retVal = null==r ? 
                                airGString.getStringResource(getResources(), R.string.default_ringtone)
                        : r.getTitle(context); 
            }
            catch (Exception ex)
            {
                airGLogger.e(ex);
                retVal = airGString.getStringResource(getResources(), R.string.silent_ringtone);
            }
        }
        
        return retVal;
    }
 
    /**
     * Clicking this entry starts AboutPreferences through its intent, so no listener is needed.
     */
    private void constructAboutPreferences(){
        Preference abouts = new Preference(this);
        abouts.setTitle(R.string.about_hookt);
        abouts.setIntent(new Intent(this, AboutPreferences.class));
        getPreferenceScreen().addPreference(abouts);
    }
    
	 /**
	  * All of these are assigned during onCreate by getPreferences and its init methods, and are
	  * used afterwards without null checks.
	  */
	 private CheckBoxPreference mIMNotification;
	    private CheckBoxPreference mFriendNotification;
	    private CheckBoxPreference mLEDNotification;
	    private CheckBoxPreference mExpandStatus;
	    private ResetDefaultsPreference mResetDefaults;
		private RingtonePreference mFriendRingtone;
		private RingtonePreference mIMRingtone;
		private CheckBoxPreference mFriendVibrate;
		private CheckBoxPreference mIMVibrate;
		private ColorPreference mLEDColor;
		private EditIntPreference mLedOnDuration;
		private EditIntPreference mLedOffDuration;

}
