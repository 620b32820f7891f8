/*
 * Watches the diagnostics checkbox and passes each change to HttpTraceClient, so HTTP tracing
 * follows the setting as soon as it is toggled.
 */
package com.jaldelor.hookt.preferences.screens;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.jaldelor.hookt.HooktApplication;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktPreferenceActivity;
import com.jaldelor.hookt.serverapi.HttpTraceClient;

public final class DiagnosticPreferences extends BaseHooktPreferenceActivity {
    
    public static final String DIAGNOSTICS_ENABLE = "diagnostics_enable";
    public static final String DIAGNOSTICS_SEND = "diagnostics_send";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.diagnostic_preferences);
        
        final CheckBoxPreference enablePreference = (CheckBoxPreference)this.findPreference(DIAGNOSTICS_ENABLE);
        if (null == enablePreference)
            return;
        
        enablePreference.setOnPreferenceChangeListener(new DiagnosticsEnablePreferenceChangedListener());
    }
    
    private class DiagnosticsEnablePreferenceChangedListener implements Preference.OnPreferenceChangeListener {

        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The cast holds because the listener is set only on a CheckBoxPreference, whose new
            // value is a Boolean.
            final boolean enabled = (Boolean)newValue;
            if (enabled) {
                // Only enabling calls contextualizeLogger, and it runs before tracing is switched
                // on; turning diagnostics off skips it.
                HooktApplication.contextualizeLogger();
            }
            HttpTraceClient.setIsDiagnosticsEnabled(enabled);
            
            // Returning true lets the checkbox store the new value.
            return true;
        }
        
    }
}
