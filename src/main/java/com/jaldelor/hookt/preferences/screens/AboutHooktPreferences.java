/*
 * Builds an about screen: after loading the XML preferences it appends three rows in order, the
 * app version read from the package manager, a build number from Config, and a help entry that
 * opens a web link. Each row is a plain Preference added to the root screen, so the rows appear
 * after the XML items in the order the create methods run.
 */
package com.jaldelor.hookt.preferences.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.jaldelor.hookt.Config;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktPreferenceActivity;

public final class AboutHooktPreferences extends BaseHooktPreferenceActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.about_preferences);
        final PreferenceScreen ps = this.getPreferenceScreen();

        // Each create method adds its own row, so a failure to read the version drops only that
        // row and the other two still appear.
        createVersionPreference(ps);
        createBuildNumberPreference(ps);
        createHelpLinkPreference(ps);
    }

    private void createVersionPreference(final PreferenceScreen ps) {
        String versionName;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e(e);
            return;
        }

        final Preference versionPreference = new Preference(this);
        versionPreference.setTitle(R.string.version);
        versionPreference.setSummary(versionName);

        ps.addPreference(versionPreference);
    }

    private void createBuildNumberPreference(final PreferenceScreen ps) {
        final Preference p = new Preference(this);
        p.setTitle(R.string.build_number);
        p.setSummary(Config.formattedBuildNumber());

        ps.addPreference(p);
    }

    private void createHelpLinkPreference(final PreferenceScreen ps) {
        final Preference p = new Preference(this);
        p.setTitle(R.string.help);
        final Activity activity = this;
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // ACTION_VIEW on the parsed URL string hands it to whatever app handles that link;
                // returning true marks the click as handled.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(activity.getString(R.string.verify_help_url)));
                activity.startActivity(intent);
                return true;
            }
        });

        ps.addPreference(p);
    }

}
