package com.jaldelor.hookt;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jaldelor.hookt.activity.NewsFeedActivity;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.preferences.screens.HooktPreferences;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;

/**
 * Steps the settings tests share: the feed's Settings menu item, and tapping a row of a preference
 * screen.
 */
final class SettingsSupport {

    /** NewsFeedActivity's "Settings" menu item. */
    private static final int MENU_SETTINGS = Menu.FIRST + 3;

    private SettingsSupport() {}

    /** Taps Settings in the feed's menu. */
    static HooktPreferences openSettings(SystemDriver system) {
        shadowOf(system.current()).clickMenuItem(MENU_SETTINGS);
        return system.runUntil(HooktPreferences.class, 30000);
    }

    /** Taps the row with this title (or, where titles repeat, key) on the preference screen on top. */
    static void tapRow(SystemDriver system, String title) {
        final ListView list = ((PreferenceActivity) system.current()).getListView();
        final ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            final Object row = rows.getItem(i);
            if (row instanceof Preference && (title.equals(String.valueOf(((Preference) row).getTitle()))
                    || title.equals(((Preference) row).getKey()))) {
                list.performItemClick(null, i, rows.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row '" + title + "' on " + SystemDriver.describe(system.current()));
    }

    /**
     * A user on another device with this phone number sends this one a friend request; runs the app
     * until its inbox poll has stored it.
     */
    static void friendRequestArrives(SystemDriver system, StubServer server, String phone) throws InterruptedException {
        final int before = incomingRequests();
        server.call(server.createUser(phone), "POST", "contact/request",
                "{\"uid\":[\"" + AccountProvider.userId() + "\"]}");
        final long end = System.currentTimeMillis() + 30000;
        while (incomingRequests() == before && System.currentTimeMillis() < end) {
            system.run(100);
        }
    }

    private static int incomingRequests() {
        final Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(UserColumns.CONTENT_URI,
                null, UserColumns.HAS_INCOMING_REQUEST + "=1", null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
