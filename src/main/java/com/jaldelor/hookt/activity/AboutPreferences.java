/*
 * Builds the About screen as one preference list made in code, with headers and entries for
 * version, build number, update status and the FAQ link, plus a server entry on Stage builds only.
 * onCreate adds each item to the screen in display order, and each header sits before the entries
 * added after it. The update entry reads the last notified version from account preferences and
 * links to the update intent only when that version is newer than the installed one.
 */
package com.jaldelor.hookt.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.model.UpdateInfo;
import com.jaldelor.hookt.preferences.AccountPreferences;
import com.jaldelor.hookt.preferences.device.AboutPreference;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGString;

public class AboutPreferences extends BasePreferenceActivity {
	private Resources mResources = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHeaderTitle(R.string.about_hookt);
		// This must be set before updatePreference and faqPreference run, because both read string
		// resources through this field.
		mResources = getResources();
		PreferenceScreen infoScreen = getPreferenceManager().createPreferenceScreen(this);
		infoScreen.addPreference(aboutHooktCategory());
		infoScreen.addPreference(versionPreference());
		infoScreen.addPreference(revisionPreference());
		infoScreen.addPreference(hooktUpdatesCategory());
		infoScreen.addPreference(updatePreference());
		infoScreen.addPreference(hooktSupportCategory());
		infoScreen.addPreference(faqPreference());
		Preference dev = null;
		// Only a Stage build yields a server entry. Every other build type leaves dev null, so
		// neither the server header nor the entry is added.
		switch (airGConfig.getBuildType()) {
		case Stage:
			dev = stagePreference();
			break;
		default:
			break;
		}
		if (null != dev) {
			infoScreen.addPreference(serverInfoCategory());
			infoScreen.addPreference(dev);
		}
		setPreferenceScreen(infoScreen);
	}
	
	private PreferenceCategory aboutHooktCategory() {
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(R.string.about_hookt);
		return category;
	}
	
	private PreferenceCategory hooktUpdatesCategory() {
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(R.string.hookt_updates);
		return category;
	}
	
	private PreferenceCategory hooktSupportCategory() {
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(R.string.hookt_support);
		return category;
	}
	
	private PreferenceCategory serverInfoCategory() {
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle("Hookt Server");
		return category;
	}
	
	private AboutPreference updatePreference() {
		AboutPreference update = new AboutPreference(this);
		String latestVersion = AccountPreferences.getlatestNotifiedVersion(this);
		// If no notified version is stored, or the installed normalized version compares equal to
		// or above it, the entry says there are no updates and carries no intent, so tapping it
		// does nothing.
		if (null == latestVersion 
				|| UpdateInfo.compareVersions(AppHelper.getNormalizedVersion(this), latestVersion) >= 0) {
			update.setTitle(R.string.no_updates_available);
		} else {
			update.setTitle(R.string.update_available);
			update.setSummary(airGString.getStringResource(mResources, R.string.update_to_version_x, new String[] { latestVersion}));
			// Attaching the intent makes a tap on this entry launch the update flow.
			Intent intent = airGAndroidOS.getUpdateIntent(this);
			update.setIntent(intent);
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
		rev.setSummary("50000");
		return rev;
	}
	
	private AboutPreference faqPreference() {
		AboutPreference faq = new AboutPreference(this);
		faq.setTitle(R.string.faq);
		String url = airGString.getStringResource(mResources, R.string.hookt_faq_url);
		faq.setSummary(url);
		// The same URL is shown as the summary and is opened with ACTION_VIEW when the entry is
		// tapped.
		faq.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return faq;
	}
	
	private AboutPreference stagePreference() {
		AboutPreference dev = new AboutPreference(this);
		dev.setTitle("Development Server");
		dev.setSummary("Using the development server");
		return dev;
	}
}
