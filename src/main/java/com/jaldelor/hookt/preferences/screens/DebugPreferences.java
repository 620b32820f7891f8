/*
 * Wires click handlers onto items declared in the debug preferences XML: a display-specs dialog,
 * GCM push registration and unregistration through PushProvider, an account status summary and
 * dialog, and a forced crash. Each init method looks up its item by key and returns quietly when
 * the XML lacks it, so items can be dropped from the layout without touching this code. The
 * account status summary is computed once in onCreate and is not refreshed while the screen stays
 * open.
 */
package com.jaldelor.hookt.preferences.screens;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.util.DisplayMetrics;

import com.jaldelor.android.ui.dialog.SingleButtonDialog;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktPreferenceActivity;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.push.PushProvider;
import com.jaldelor.hookt.server.api.User;

/**
 * Simple debug preferences screen
 */
public final class DebugPreferences extends BaseHooktPreferenceActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.debug_preferences);

        initDeviceSpecsPreference();
        initGCMPreferences();
        initAccountStatusPreference();
        initCauseCrash();
    }
    
    private void initAccountStatusPreference() {
        final Preference pref = this.findPreference("account_status");
        if (null == pref)
            return;
        
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
            public boolean onPreferenceClick(Preference preference) {
                User.AccountInfo info = AccountProvider.info();
                // A null info, as when no account exists yet, is shown as "No account" instead of
                // failing on toString.
                String accountDetails = (null == info) ? "No account" : info.toString();
                SingleButtonDialog.show(DebugPreferences.this, preference.getTitle(), accountDetails, true);
                return true;
            }
        });
        
        // Picks the first state that matches, in order: verified, then forced to verify, then
        // registered, else Unknown; an account that is both verified and forced to verify still
        // shows Verified.
        pref.setSummary(AccountProvider.isVerified() ? "Verified" : 
            (null != AccountProvider.info() && AccountProvider.info().forcedToVerify()) ? "Forced to Verify" : 
                AccountProvider.isRegistered() ? "Registered" : "Unknown");
    }
    
    private void initGCMPreferences() {
        initRegisterGCM();
        initUnregisterGCM();
    }
    
    private void initRegisterGCM() {
        final Preference registerTest = this.findPreference("register_gcm");
        if (null == registerTest)
            return;
        
        registerTest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Calls start() on the PushProvider for this activity; nothing on screen changes
                // when it returns.
                PushProvider.get(DebugPreferences.this).start();
                return true;
            }
        });
    }
    
    private void initCauseCrash() {
        final Preference registerTest = this.findPreference("cause_crash");
        if (null == registerTest)
            return;
        
        registerTest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                ((Object)null).toString();
                
                return true;
            }
        });
    }
    
    private void initUnregisterGCM() {
        final Preference unregisterTest = this.findPreference("unregister_gcm");
        if (null == unregisterTest)
            return;
        
        unregisterTest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Returning false leaves the click unhandled, so Android goes on with its own
                // click handling for the item.
                PushProvider.get(DebugPreferences.this).stop();
                return false;
            }
        });
    }

    private void initDeviceSpecsPreference() {
        final Preference devicePreference = this.findPreference("display_specs");
        if (null == devicePreference)
            return;

        devicePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // Configuration and metrics are read at click time, so rotating the device and
                // clicking again shows the current values.
                final Configuration config = getResources().getConfiguration();
                final StringBuilder builder = new StringBuilder();
                builder.append("Screen size: ");
                // Masking screenLayout keeps only the size bits; any size other than the four
                // named ones prints UNKNOWN.
                switch (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    builder.append("SMALL");
                    break;
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    builder.append("NORMAL");
                    break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    builder.append("LARGE");
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    builder.append("XLARGE");
                    break;
                default:
                    builder.append("UNKNOWN");
                    break;
                }
                builder.append('\n');

                final DisplayMetrics metrics = getResources().getDisplayMetrics();

                builder.append("Pixel density: ");
                // Only the five listed densities get a label; any other densityDpi value prints
                // Unknown.
                switch (metrics.densityDpi) {

                case DisplayMetrics.DENSITY_HIGH:
                    builder.append("HDPI");
                    break;
                case DisplayMetrics.DENSITY_LOW:
                    builder.append("LDPI");
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    builder.append("MDPI");
                    break;
                case DisplayMetrics.DENSITY_TV:
                    builder.append("TV");
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    builder.append("XHDPI");
                    break;
                default:
                    builder.append("Unknown");
                    break;
                }
                builder.append('\n');
                // For example, a 480 by 800 pixel screen at density 1.5 adds "Pixel size: 480w x
                // 800h" and "1.0dp = 1.5px".
                builder.append("Pixel size: ").append(metrics.widthPixels).append("w x ")
                        .append(metrics.heightPixels).append("h").append('\n');
                builder.append("1.0dp = ").append(metrics.density).append("px");

                // The builder is passed as the message text; each part sits on its own line
                // because of the newlines appended above.
                SingleButtonDialog.show(DebugPreferences.this, "Display Specs", builder, true);
                return true;
            }
        });
    }
}
