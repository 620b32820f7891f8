/*
 * Sets up the main settings screen: on top of the XML items it appends an About entry that opens
 * AboutHooktPreferences, configures the address book sync item, and removes the auto-read items
 * below Honeycomb. The sync item is rate-limited through the last contact scan time kept in
 * SessionPreferences: a click stores the current time and starts FriendFinderService, and until
 * five minutes have passed since that time the item opens disabled.
 */
package com.jaldelor.hookt.preferences.screens;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktPreferenceActivity;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.syncadapter.FriendFinderService;

/**
 * User preferences.
 */
public final class HooktPreferences extends BaseHooktPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.main_preferences);

        PreferenceScreen ps = this.getPreferenceScreen();

        createAboutPreference(ps);
        // findPreference must find the ADDRESS_BOOK_SYNC item, since initAddressBookSyncPreference
        // uses the result without a null check.
        initAddressBookSyncPreference(findPreference(ADDRESS_BOOK_SYNC));
        hideAutoReadMaybe(ps);
    }

    private void hideAutoReadMaybe(PreferenceScreen ps) {
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT)
            return; // keep it

        // remove autoread related pref items on pre-Honeycomb devices

        final String[] keys = new String[] {
                KEY_AUTO_READ_DELAY,
                KEY_AUTO_READ_ENABLED
        };
        // Each key is looked up and removed only if present, so a layout lacking one of them is
        // skipped instead of failing.
        for (String key : keys) {
            final Preference pref = ps.findPreference(key);
            if (null == pref)
                continue;
            ps.removePreference(pref);
        }
    }

    private void createDebugPreferencesEntry(PreferenceScreen ps) {
        final Preference p = new Preference(this);
        p.setTitle("Debug Preferences");
        p.setSummary("Debugging preferences");
        p.setIntent(new Intent(this, DebugPreferences.class));
        ps.addPreference(p);
    }

    private void createAboutPreference(PreferenceScreen ps) {
        final Preference p = new Preference(this);
        p.setTitle(R.string.about_hookt);
        p.setIntent(new Intent(this, AboutHooktPreferences.class));
        ps.addPreference(p);
    }

    private void initAddressBookSyncPreference(Preference pref) {

        final long lastSync = SessionPreferences.getLastContactScan(this);
        final long now = System.currentTimeMillis();
        pref.setTitle(R.string.address_book_sync_pref_title);

        // Example: with a scan stored at time T, any now below T + 300000 ms, such as T + 120000,
        // disables the item; at T + 300000 or later it is enabled with the click listener. The
        // check runs only in onCreate, so the item stays disabled until the screen is created
        // again.
        if (now < lastSync + (FIVE_MINUTES)) {
            pref.setSummary(R.string.address_book_sync_pref_summary_disabled);
            pref.setEnabled(false);
        } else {
            pref.setEnabled(true);
            pref.setSummary(R.string.address_book_sync_pref_summary);
            pref.setOnPreferenceClickListener(new AddressBookPreferenceClickListener());
        }
    }

    private class AddressBookPreferenceClickListener implements Preference.OnPreferenceClickListener {

        public boolean onPreferenceClick(Preference preference) {
            // start the address book sync with force
            SessionPreferences.storeLastContactScan(HooktPreferences.this, System.currentTimeMillis());
            FriendFinderService.start(HooktPreferences.this, true);
            // Disabling the item here blocks a second click while this screen stays open.
            preference.setSummary(R.string.address_book_sync_pref_summary_in_progress);
            preference.setEnabled(false);
            return true;
        }
    }

    private static final long FIVE_MINUTES = 5 * 60 * 1000;
    public static final String ADDRESS_BOOK_SYNC = "address_book_sync";
    public static final String KEY_AUTO_READ_DELAY = "auto_read_delay";
    public static final String KEY_AUTO_READ_ENABLED = "auto_read_enabled";
}
