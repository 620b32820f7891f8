/*
 * Shows the chosen ringtone name as the summary of the message and friend sound preferences and
 * keeps it current when the user picks another. The stored value is a ringtone URI string read
 * from the preferences' SharedPreferences; getRingtoneName turns it into a title, using the silent
 * label for an empty value or a URI with no path, the default label when RingtoneManager returns
 * no ringtone, and the silent label again if the lookup throws.
 */
package com.jaldelor.hookt.preferences.screens;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.RingtonePreference;
import android.text.TextUtils;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktPreferenceActivity;

public final class NotificationPreferences extends BaseHooktPreferenceActivity {

    public static final String KEY_NOTIFY_FRIEND_VIBRATE = "notify_friend_vibrate";
    public static final String KEY_NOTIFY_MESSAGE_VIBRATE = "notify_message_vibrate";
    public static final String KEY_NOTIFY_FRIEND_LIGHT = "notify_friend_light";
    public static final String KEY_NOTIFY_MESSAGE_LIGHT = "notify_message_light";
    public static final String KEY_NOTIFY_FRIEND_SOUND = "notify_friend_sound";
    public static final String KEY_NOTIFY_MESSAGE_SOUND = "notify_message_sound";
    public static final String KEY_NOTIFY_FRIEND = "notify_friend";
    public static final String KEY_NOTIFY_MESSAGE = "notify_message";
    public static final String KEY_NOTIFY_OTHER = "notify_other";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.notification_preferences);
        // Both sound items are cast and used without a null check, so notification_preferences
        // must declare them as RingtonePreferences under these keys.
        mMessageTone = (RingtonePreference) getPreferenceScreen().findPreference(KEY_NOTIFY_MESSAGE_SOUND);
        mMessageTone.setOnPreferenceChangeListener(new RingtonePreferenceChangedListener());
        SharedPreferences sp = mMessageTone.getPreferenceManager().getSharedPreferences();
        // A null default covers a value that was never stored, which getRingtoneName shows as
        // silent.
        String befUriS = sp.getString(KEY_NOTIFY_MESSAGE_SOUND, null);
        mMessageTone.setSummary(getRingtoneName(befUriS, this));
        
        mFriendTone = (RingtonePreference) getPreferenceScreen().findPreference(KEY_NOTIFY_FRIEND_SOUND);
        mFriendTone.setOnPreferenceChangeListener(new RingtonePreferenceChangedListener());
        sp = mFriendTone.getPreferenceManager().getSharedPreferences();
        befUriS = sp.getString(KEY_NOTIFY_FRIEND_SOUND, null);
        mFriendTone.setSummary(getRingtoneName(befUriS, this));
    }
    
    private String getRingtoneName(String ringtoneName, Context context) {
        if(TextUtils.isEmpty(ringtoneName)) {
            return context.getString(R.string.notify_silent_ringtone);
        }
        else {
            return getRingtoneName(Uri.parse(ringtoneName), context);
        }
    }
    
    private String getRingtoneName(Uri ringtone, Context context) {
        if(null == ringtone || TextUtils.isEmpty(ringtone.getPath())) {
            return context.getString(R.string.notify_silent_ringtone);
        }
        else {
			try {
				Ringtone r = RingtoneManager.getRingtone(context, ringtone);
				if (null == r) {
					return context.getString(R.string.notify_default_ringtone);
				} else {
					return r.getTitle(context);
				}
			} catch (Exception e) {
				LOG.e(e);
				return context.getString(R.string.notify_silent_ringtone);
			}
        }
    }

    private class RingtonePreferenceChangedListener implements Preference.OnPreferenceChangeListener {

        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // A RingtonePreference supplies the new value as a URI string, which is empty when
            // silent is chosen, so the summary then shows the silent label.
            String name = (String)newValue;
        
            LOG.d("%s: '%s'", preference.getKey(), name);            
            preference.setSummary(getRingtoneName(name, NotificationPreferences.this));
            // Returning true lets the preference save the new URI after its summary has been
            // updated.
            return true;
        }
        
    }
    
    private RingtonePreference mMessageTone;
    private RingtonePreference mFriendTone;
}
