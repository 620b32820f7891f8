/*
 * Builds the About settings screen once, in onCreate, as a flat list of rows: app version and
 * build number, update status, support contacts, and a server row that appears only in Development
 * or Staging builds. Each row comes from a small private factory method. The tappable rows carry
 * an intent: an update intent when a newer version was recorded, an email chooser for support, and
 * a browser view for the FAQ. The order of the addPreference calls is the display order.
 * mResources must be set before the factories that read strings through it are called.
 */
package com.jaldelor.hookt;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.model.UpdateInfo;
import com.jaldelor.hookt.preferences.AccountPreferences;
import com.jaldelor.hookt.preferences.device.AboutPreference;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGString;

public class AboutPreferencesScreen extends BasePreferenceActivity {

    private Resources mResources;

    private static final String SEPARATOR_LINE = "----------";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHeaderTitle(R.string.about_hookt);
        // Cached here, before any row is built, because updatePreference, supportEmailPreference,
        // faqPreference and constructEmailBody all read strings through it; moving this below the
        // addPreference calls would hand them a null Resources.
        mResources = getResources();

        // The screen is flat, so each category header is added just before the rows meant to sit
        // under it; reordering these calls moves rows between sections.
        PreferenceScreen prefs = getPreferenceManager().createPreferenceScreen(this);

        prefs.addPreference(aboutHooktCategory());
        prefs.addPreference(versionPreference());
        prefs.addPreference(revisionPreference());

        prefs.addPreference(hooktUpdatesCategory());
        prefs.addPreference(updatePreference());

        prefs.addPreference(hooktSupportCategory());
        prefs.addPreference(supportEmailPreference());
        prefs.addPreference(faqPreference());

        // Stays null for any build type other than Development or Staging. The server section is
        // then skipped entirely, and the category header is added only together with a row, so no
        // empty header is shown.
        Preference server = null;

        switch(airGConfig.getBuildType())
        {
            case Development:
                server = devPreference();
                break;
            case Staging:
                server = stagingPreference();
                break;
            default:
                break;
        }

        if(null != server)
        {
            prefs.addPreference(serverInfoCategory());
            prefs.addPreference(server);
        }

        setPreferenceScreen(prefs);
    }

    private PreferenceCategory aboutHooktCategory() {
        PreferenceCategory about = new PreferenceCategory(this);
        about.setTitle(R.string.about_hookt);
        return about;
    }

    private PreferenceCategory hooktUpdatesCategory() {
        PreferenceCategory updates = new PreferenceCategory(this);
        updates.setTitle(R.string.hookt_updates);
        return updates;
    }

    private PreferenceCategory hooktSupportCategory() {
        PreferenceCategory about = new PreferenceCategory(this);
        about.setTitle(R.string.hookt_support);
        return about;
    }

    private PreferenceCategory serverInfoCategory() {
        PreferenceCategory about = new PreferenceCategory(this);
        // A literal title, unlike the other categories, which use string resources.
        about.setTitle("Hookt Server");
        return about;
    }

    private AboutPreference updatePreference() {

        AboutPreference update = new AboutPreference(this);

        // Null when no newer version has been recorded, which leads to the no-update branch.
        String latestNotified = AccountPreferences.getlatestNotifiedVersion(this);

        // The update row appears only when a version was recorded and the running normalized
        // version compares lower than it. A null value or a comparison of zero or more shows the
        // no-update title with no intent, so tapping that row does nothing.
        if ((null != latestNotified) && (UpdateInfo.compareVersions(AppHelper.getNormalizedVersion(this), latestNotified) < 0)) {
            update.setTitle(R.string.update_available);
            // The recorded version string is substituted into the formatted resource as its single
            // argument.
            update.setSummary(airGString.getStringResource(mResources, R.string.update_to_version_x, new String[]{latestNotified}));
            update.setIntent(airGAndroidOS.getUpdateIntent(this));
        } else {
            update.setTitle(R.string.no_updates_available);
        }

        return update;
    }

    private AboutPreference versionPreference() {
        AboutPreference version = new AboutPreference(this);
        version.setTitle(R.string.hookt_version);
        version.setSummary(airGConfig.getVersionName(this));
        return version;
    }

    private AboutPreference revisionPreference() {
        AboutPreference rev = new AboutPreference(this);
        rev.setTitle(R.string.build_number);
        // A fixed literal, not read from airGConfig as the version name is.
        rev.setSummary("42600");
        return rev;
    }

    private AboutPreference supportEmailPreference()
    {
        AboutPreference email = new AboutPreference(this);
        email.setTitle(R.string.support_email_label);
        String emailAddress = airGString.getStringResource(mResources, R.string.support_email);
        email.setSummary(emailAddress);

        // ACTION_SEND with text/plain lets any app that accepts shared plain text take the
        // message; the chooser below makes the user pick one on each tap.
        final Intent sendMailIntent = new Intent(Intent.ACTION_SEND);
        sendMailIntent.setType("text/plain");
        final String[] recipients = { emailAddress, "" };
        sendMailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        sendMailIntent.putExtra(Intent.EXTRA_SUBJECT, airGString.getStringResource(mResources, R.string.support_email_subject));
        // The body, including the user agent, is built once when the screen is created, not at the
        // time of tapping.
        sendMailIntent.putExtra(Intent.EXTRA_TEXT, constructEmailBody(mResources));

        String title = airGString.getStringResource(mResources, R.string.email_hookt_support);
        final Intent emailIntent = Intent.createChooser(sendMailIntent, title);
        email.setIntent(emailIntent);

        return email;
    }

    private String constructEmailBody(Resources res) {
        // The leading blank lines leave room for the user to type above the marker. The result is
        // two newlines, the write-above text, then a line such as "\n---------- <user agent label>
        // ----------\n", then the user agent string.
        final StringBuffer buf = new StringBuffer("\n\n");

        buf.append(airGString.getStringResource(res, R.string.write_above_this_line));
        buf.append(String.format("\n%s %s %s\n", SEPARATOR_LINE, airGString.getStringResource(res, R.string.user_agent), SEPARATOR_LINE));
        buf.append(AppHelper.getUserAgentString(this));

        return buf.toString();
    }

    private AboutPreference faqPreference() {
        AboutPreference faq = new AboutPreference(this);
        faq.setTitle(R.string.faq);
        String url = airGString.getStringResource(mResources, R.string.hookt_faq_url);
        faq.setSummary(url);
        // The same string is shown as the summary and opened with ACTION_VIEW, so it must be a
        // full URL that Uri.parse accepts.
        faq.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return faq;
    }

    private AboutPreference stagingPreference() {
        AboutPreference staging = new AboutPreference(this);
        staging.setTitle("Staging Server");
        staging.setSummary("Using the staging server");
        return staging;
    }

    private AboutPreference devPreference() {
        AboutPreference dev = new AboutPreference(this);
        dev.setTitle("Development Server");
        dev.setSummary("Using the development server");
        return dev;
    }
}
