/*
 * Settings screen for message, friend and LED notifications, in-chat sounds, an About entry and
 * sign-out. onCreate loads the XML preferences, then getPreferences looks up each notification
 * control, sets its summary from its stored value and attaches change listeners. Three flags
 * mirror the master notification checkboxes, and updateAvailability uses them to enable or disable
 * the ringtone, vibrate, LED duration and colour entries that depend on each one.
 * onPreferenceChange updates those flags as the checkboxes change, and its null-value case
 * restarts the screen.
 */
package com.jaldelor.hookt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceCategory;
import android.preference.RingtonePreference;
import android.view.View;
import android.view.ViewGroup;

import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.hookt.preferences.device.ColorPreference;
import com.jaldelor.hookt.preferences.device.EditIntPreference;
import com.jaldelor.hookt.preferences.device.ResetDefaultsPreference;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;

public class HooktPreferences extends BasePreferenceActivity implements OnPreferenceChangeListener {

	/**
	 * These fields are filled by the init methods and stay null until getPreferences has run.
	 */
	private ColorPreference mLEDColor;
	private ResetDefaultsPreference mResetDefaults;
	private RingtonePreference mFriendRingtone;
	private RingtonePreference mIMRingtone;
	private EditIntPreference mLedOnDuration;
	private EditIntPreference mLedOffDuration;
	
	private CheckBoxPreference mIMNotification;
	private CheckBoxPreference mFriendNotification;
	private CheckBoxPreference mLEDNotification;
	
	/**
	 * Copies of the three master checkboxes' states. updateAvailability reads these copies rather
	 * than the checkboxes themselves.
	 */
	private boolean mIMNotify;
	private boolean mFriendNotify;
	private boolean mLedNotify;
	private CheckBoxPreference mFriendVibrate;
	private CheckBoxPreference mIMVibrate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHeaderTitle(R.string.settings);
		addPreferencesFromResource(R.xml.preferences);
		
		// This must run before the About and Sign-out entries are appended, because it needs the
		// XML preferences already in place.
		getPreferences();
		constructAboutPreferences();
		constructSignOut();
		initInChatValues();
	}

	/**
	 * Sets the two in-chat sound checkboxes from DevicePreferences each time the screen is
	 * created, rather than from their own stored values.
	 */
	private void initInChatValues()
	{

		Resources res = getResources();
		String tmpKey = res.getString(R.string.DEVICE_PREF_KEY_INCHAT_SOUND_SEND);
		CheckBoxPreference pref = (CheckBoxPreference) this.findPreference(tmpKey);
		pref.setChecked(DevicePreferences.inChatOnSendSoundEnabled(this));

		tmpKey = res.getString(R.string.DEVICE_PREF_KEY_INCHAT_SOUND_RECIEVE);
		CheckBoxPreference soundReceivePref = (CheckBoxPreference) this.findPreference(tmpKey);
		soundReceivePref.setChecked(DevicePreferences.inChatOnReceiveSoundEnabled(this));

	}
	
	/**
	 * Passing null as the new value makes each summary come from the current state. Later edits go
	 * through listeners that reuse the same summary builders.
	 */
	private void initLEDNotify(Resources res){
		
		String tmpKey = res.getString(R.string.DEVICE_PREF_KEY_NOTIFY_LED);
		mLEDNotification = (CheckBoxPreference) this.findPreference(tmpKey);
		checkboxSettingChanged(mLEDNotification, res, null, R.string.led_notifies_are_x);
		mLEDNotification.setOnPreferenceChangeListener(this);

		tmpKey = res.getString(R.string.DEVICE_PREF_KEY_NOTIFY_LED_OFF_DURATION);
		mLedOffDuration = (EditIntPreference) this.findPreference(tmpKey);
		ledDurationChanged(mLedOffDuration, res, null, R.string.off);
		mLedOffDuration.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return ledDurationChanged((EditIntPreference)preference, res, (String)newValue, R.string.off);
			}
		});

		tmpKey = res.getString(R.string.DEVICE_PREF_KEY_NOTIFY_LED_ON_DURATION);
		mLedOnDuration = (EditIntPreference) this.findPreference(tmpKey);
		ledDurationChanged(mLedOnDuration, res, null, R.string.on);
		mLedOnDuration.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return ledDurationChanged((EditIntPreference)preference, res, (String)newValue, R.string.on);
			}
		});

		tmpKey = res.getString(R.string.DEVICE_PREF_KEY_NOTIFY_LED_COLOR);
		// The colour entry gets no listener here. Only its enabled state changes, in
		// updateAvailability.
		mLEDColor = (ColorPreference) this.findPreference(tmpKey);
	}

	private void initFriendNotify(Resources res){
		String tmpKey;

		tmpKey = res.getString(R.string.DEVICE_PREF_KEY_NOTIFY_NEW_FRIEND);
		mFriendNotification = (CheckBoxPreference) this.findPreference(tmpKey);
		checkboxSettingChanged(mFriendNotification, res, null, R.string.friend_notifies_are_x);
		mFriendNotification.setOnPreferenceChangeListener(this);
		
		tmpKey = res.getString(R.string.DEVICE_PREF_KEY_NOTIFY_FRIEND_VIBRATE);
		mFriendVibrate = (CheckBoxPreference) this.findPreference(tmpKey);
		checkboxSettingChanged(mFriendVibrate, res, null, R.string.vibration_is_x);
		mFriendVibrate.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return checkboxSettingChanged((CheckBoxPreference) preference, res, (Boolean)newValue, R.string.vibration_is_x);
			}
		});
		
		tmpKey = res.getString(R.string.DEVICE_PREF_KEY_FRIEND_NOTIFY_SOUND_URI);
		mFriendRingtone = (RingtonePreference) this.findPreference(tmpKey);
		mFriendRingtone.setOnPreferenceChangeListener(new RingtonePreferenceChangedListener());
		// The summary is taken from DevicePreferences, because a RingtonePreference does not show
		// the chosen title by itself.
		mFriendRingtone.setSummary(getRingtoneName(DevicePreferences.getFriendSoundNotificationUri(this), this));
	}

	/**
	 * Builds the summary for an LED duration entry. A null newVal means "use the persisted value",
	 * which is how the first summary is set. Integer.valueOf only checks that the text is a whole
	 * number. For example, "500" passes, and status and "500" are formatted into x_for_y_millis.
	 * Text such as "abc", or a null stored value, throws. The error is logged and the method
	 * returns false, and false from a change listener makes Android reject the edit.
	 */
	private static boolean ledDurationChanged(EditIntPreference pref, Resources res, String newVal, int status){
		if(newVal==null){
			newVal = pref.getPersistedString(null);
		}
		boolean result;
		try{
			Integer.valueOf(newVal);
			String statusStr = airGString.getStringResource(res, status);
			StringBuffer summary = new StringBuffer(airGString.getStringResource(res, R.string.x_for_y_millis, new String[] {statusStr, newVal}));
			
			// uppercase the first character so it looks more like a sentence   
			summary.setCharAt(0, Character.toUpperCase(summary.charAt(0)));
			pref.setSummary(summary);
			result = true;
		} catch (Exception ex){
			airGLogger.e(ex);
			result = false;
		}
		
		return result;
	}

	/**
	 * A null newVal falls back to the checkbox's current state, so the same code serves both the
	 * first display and later changes. It returns true every time, so a listener that returns its
	 * result never blocks a checkbox change.
	 */
	private static boolean checkboxSettingChanged(CheckBoxPreference pref, Resources res, Boolean newVal, int format){
		String status = airGString.getStringResource(res, (newVal == null ? pref.isChecked() : newVal) ? R.string.on : R.string.off);

		StringBuffer summary = new StringBuffer();
		summary.append(airGString.getStringResource(res, format, new String[] {status}));

		// An empty formatted string cannot be capitalised, so it is logged and set as an empty
		// summary instead.
		if(summary.length()>0){
			// uppercase the first character so it looks more like a sentence   
			summary.setCharAt(0, Character.toUpperCase(summary.charAt(0)));
		} else {
			airGLogger.w("Checkbox: %s\nSummary: %s", pref.getTitle(), summary);
		}

		pref.setSummary(summary);
		return true;
	}
	
	private void initIMNotify(Resources res){
		String tmpKey;
		
		tmpKey = res.getString(R.string.DEVICE_PREF_KEY_NOTIFY_NEW_IM);
		mIMNotification = (CheckBoxPreference) this.findPreference(tmpKey);
		checkboxSettingChanged(mIMNotification, res, null, R.string.message_notifies_are_x);
		mIMNotification.setOnPreferenceChangeListener(this);
		
		tmpKey = res.getString(R.string.DEVICE_PREF_KEY_IM_NOTIFY_SOUND_URI);
		mIMRingtone = (RingtonePreference) this.findPreference(tmpKey);
		mIMRingtone.setOnPreferenceChangeListener(new RingtonePreferenceChangedListener());
		mIMRingtone.setSummary(getRingtoneName(DevicePreferences.getIMSoundNotificationUri(this), this));
		
		
		tmpKey = res.getString(R.string.DEVICE_PREF_KEY_NOTIFY_IM_VIBRATE);
		mIMVibrate = (CheckBoxPreference) this.findPreference(tmpKey);
		checkboxSettingChanged(mIMVibrate, res, null, R.string.vibration_is_x);
		mIMVibrate.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return checkboxSettingChanged((CheckBoxPreference) preference, res, (Boolean)newValue, R.string.vibration_is_x);
			}
		});
	}
	
	/**
	 * The init calls must come before the flags are read and before updateAvailability, which
	 * touches every dependent preference.
	 */
	private void getPreferences() {

		Resources res = getResources();
		initIMNotify(res);
		initLEDNotify(res);
		initFriendNotify(res);
		
		String tmpKey = res.getString(R.string.DEVICE_PREF_KEY_RESET_DEFAULTS);
		mResetDefaults=(ResetDefaultsPreference) this.findPreference(tmpKey);
		// The reset-defaults entry reports to the same onPreferenceChange as the master
		// checkboxes.
		mResetDefaults.setOnPreferenceChangeListener(this);
        
		mIMNotify = mIMNotification.isChecked();
		mFriendNotify = mFriendNotification.isChecked();
		mLedNotify = mLEDNotification.isChecked();
		updateAvailability();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Resources res = getResources();
		Boolean val = (Boolean) newValue;
		
		// a null value reloads this screen
		if (newValue == null) {
			// Starting a fresh copy of this screen runs onCreate again, so every summary and
			// enabled state is rebuilt from the stored values.
			final Intent reload = new Intent(getApplicationContext(), HooktPreferences.class);
			this.finish();
			startActivity(reload);
		}
		
		if(preference == mIMNotification){
			checkboxSettingChanged(mIMNotification, res, val, R.string.message_notifies_are_x);    		
			mIMNotify = val;
		}
		if(preference == mFriendNotification){
			checkboxSettingChanged(mFriendNotification, res, val, R.string.friend_notifies_are_x);    		
			mFriendNotify = val;
		}
		if(preference == mLEDNotification){
			checkboxSettingChanged(mLEDNotification, res, val, R.string.led_notifies_are_x);
			mLedNotify = val; 
			// Turning LED alerts on shows a one-button informational dialog. Turning them off
			// shows nothing.
			if(mLedNotify){
				airGDialog.buildDialog(this, R.string.blink_led, R.string.led_support_check_manual, android.R.string.ok, false, true);
			}
		}
		updateAvailability();
		return true;
	}
	
	/**
	 * Each flag drives both setEnabled and setSelectable of its dependents. Message alerts control
	 * the message ringtone and vibrate. Friend alerts control the friend ringtone and vibrate. LED
	 * alerts control both durations and the colour.
	 */
	private void updateAvailability(){

		airGLogger.d("IM Nofity is %s", mIMNotify?"enabled":"disabled");
		mIMRingtone.setEnabled(mIMNotify);
		mIMRingtone.setSelectable(mIMNotify);
		mIMVibrate.setEnabled(mIMNotify);
		mIMVibrate.setSelectable(mIMNotify);
		
		airGLogger.d("Friend Nofity is %s", mFriendNotify?"enabled":"disabled");
		mFriendRingtone.setEnabled(mFriendNotify);
		mFriendRingtone.setSelectable(mFriendNotify);
		mFriendVibrate.setEnabled(mFriendNotify);
		mFriendVibrate.setSelectable(mFriendNotify);
		
		airGLogger.d("LED Nofity is %s", mLedNotify?"enabled":"disabled");
		mLedOffDuration.setEnabled(mLedNotify);
		mLedOffDuration.setSelectable(mLedNotify);
		mLedOnDuration.setEnabled(mLedNotify);
		mLedOnDuration.setSelectable(mLedNotify);
		mLEDColor.setEnabled(mLedNotify);
		mLEDColor.setSelectable(mLedNotify);
	}

	/**
	 * Shared by both ringtone entries. The new value is the chosen ringtone's URI as a string. The
	 * summary shows that ringtone's title, and the change is always accepted.
	 */
	private class RingtonePreferenceChangedListener implements OnPreferenceChangeListener {
	
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			final String ringtone = (String)newValue;
			airGLogger.d("%s: '%s'", preference.getKey(), ringtone);
			
			preference.setSummary(getRingtoneName(ringtone, HooktPreferences.this));
			return true;
		}
	}
	
	/**
	 * A string that airGString.isDefined rejects is shown as the silent-ringtone label, without
	 * being parsed.
	 */
	private String getRingtoneName(String ringtoneUri, Context context) {
		if (airGString.isDefined(ringtoneUri)) {
			final Uri uri = Uri.parse(ringtoneUri);            
			return getRingtoneName(uri, context);
		}
		return airGString.getStringResource(getResources(), R.string.silent_ringtone);
	}
	
	private String getRingtoneName(Uri ringtoneUri, Context context) {
		final String title;
		
		// A null URI, or one whose path isDefined rejects, is shown as the silent label.
		if (ringtoneUri != null && airGString.isDefined(ringtoneUri.getPath())) {
			Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
			
			// If RingtoneManager cannot resolve the URI, the default-ringtone label is shown
			// instead of a title.
			if (ringtone == null) {   
				title = airGString.getStringResource(getResources(), R.string.default_ringtone); 
			} else {   
				title = ringtone.getTitle(context);
			}   
		} else {
			title = airGString.getStringResource(getResources(), R.string.silent_ringtone);
		} 
	
		return title;
	}

	private void constructAboutPreferences(){
		final Preference abouts = new Preference(this);
		abouts.setTitle(R.string.about_hookt);
		// The attached intent makes a click open AboutPreferencesScreen, with no click listener
		// needed.
		abouts.setIntent(new Intent(this, AboutPreferencesScreen.class));
		getPreferenceScreen().addPreference(abouts);
	}
	
	private void constructSignOut() {
		final PreferenceCategory signOutCategory = new PreferenceCategory(this);
		signOutCategory.setTitle(R.string.sign_out);
		getPreferenceScreen().addPreference(signOutCategory);
		
		// The title and button labels are set in onCreateView, before the entry's view is built.
		final DialogPreference signoutPref = new DialogPreference(this, null) {
			@Override
			protected View onCreateView(ViewGroup parent) {
				setTitle(R.string.sign_out);
				setPositiveButtonText(R.string.yes);
				setNegativeButtonText(R.string.no);
				
				return super.onCreateView(parent);
			}

			@Override
			protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
				builder.setTitle(R.string.sign_out);
				builder.setMessage(R.string.sign_out_confirm);
			}

			@Override
			protected void onDialogClosed(boolean positiveResult) {
				// On "yes", sign-out is recorded with Flurry. This screen is then closed and the
				// Hookt activity is started with the SIGN_OUT extra set to true. On "no", nothing
				// happens.
				if (positiveResult) {
					Flurry.signedOut();
					Intent signout = new Intent(getApplicationContext(), Hookt.class);
					signout.putExtra(Hookt.SIGN_OUT, true);
					
					finish() ;
					startActivity(signout);
				}
			}
		};
		getPreferenceScreen().addPreference(signoutPref);
	}
}
