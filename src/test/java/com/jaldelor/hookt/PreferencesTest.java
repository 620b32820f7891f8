/*
 * Drives the app's settings screens under Robolectric and checks both what a tap stores in the
 * default shared preferences and what the app does next. A fresh stub server is started before
 * each test and stopped after it. Each test reaches the feed through FirstStart, opens settings
 * through SettingsSupport and taps rows by their titles, with the SystemDriver advancing the app
 * between steps. Results are read from three places: the stored preferences, the notifications
 * held by the shadowed NotificationManager, and the unread rows of the feed table. Waits on
 * background work poll in short runs and stop after 30 seconds of wall-clock time.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import com.jaldelor.hookt.activity.NewsFeedActivity;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.preferences.screens.AboutHooktPreferences;
import com.jaldelor.hookt.preferences.screens.NotificationPreferences;
import com.jaldelor.hookt.provider.FeedColumns;
import com.jaldelor.hookt.stubserver.StubServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J26 and J27: the settings the feed's menu opens. Notifications (J26); the address-book sync row,
 * the auto-read delay and About (J27).
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Handed back as the picked tone; only its string form is compared with the stored value.
     */
    private static final Uri TONE = Uri.parse("content://media/internal/audio/media/7");

    /**
     * JUnit makes a new instance for each test method, so each test gets its own driver.
     */
    private final SystemDriver system = new SystemDriver(null);
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences a PreferenceActivity row writes under its key, so the asserts
     * read what a tap stored without going through the UI.
     */
    private final SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(app);
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Started before every test so that no test sees another's server state.
        server = StubServer.start(7000, 80);
    }

    @After
    public void tearDown() {
        // the server first: a call cut off by it then fails on a thread the shutdown has not
        // interrupted yet (an interrupted thread fails its host name look-up, which the JVM remembers)
        server.stop();
        system.shutdown();
    }

    @Test
    public void theFriendSwitchDecidesWhetherARequestNotifies() throws Exception {
        openNotificationSettings();
        SettingsSupport.tapRow(system, "Friend notifications");
        // Reading with a fallback of true means the assert passes only if the tap stored false,
        // not if the key was simply left unset.
        assertFalse(stored.getBoolean("notify_friend", true));
        SettingsSupport.friendRequestArrives(system, server, "16045550001");
        // A fixed one-second run gives the request time to be handled, and with the switch off
        // nothing may be posted in that time.
        system.run(1000);
        assertTrue(notifications().isEmpty());

        // A second tap turns the switch back on, and the next request comes from another number.
        SettingsSupport.tapRow(system, "Friend notifications");
        SettingsSupport.friendRequestArrives(system, server, "16045550002");
        // Polls in 100 ms runs until a notification appears or 30 s of wall-clock time pass. If
        // the deadline hits, the assert below fails with a size of 0 instead of the loop hanging.
        final long end = System.currentTimeMillis() + 30000;
        while (notifications().isEmpty() && System.currentTimeMillis() < end) {
            system.run(100);
        }

        // The count must be exactly one, not merely non-empty as the loop waited for.
        assertEquals(1, notifications().size());
    }

    @Test
    public void aPickedToneIsStoredAndShown() {
        openNotificationSettings();
        // The row is looked up by the same key the picked URI is stored under below.
        final Preference tone = ((PreferenceActivity) system.current()).findPreference("notify_friend_sound");
        // Before any pick the summary reads Silent.
        assertEquals("Silent", String.valueOf(tone.getSummary()));
        SettingsSupport.tapRow(system, "Friend tone");
        // the system's tone picker answers with the tone the user picked
        final Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // receiveResult delivers the answer to the current activity as onActivityResult, with the
        // URI in the extra the picker uses.
        shadowOf(system.current()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, TONE));
        // One step lets the result be handled before the stored value and the summary are read.
        system.step();

        assertEquals(TONE.toString(), stored.getString("notify_friend_sound", null));
        // the test system has no tone titles: a tone it cannot open shows as the default one
        assertEquals("Default ringtone", String.valueOf(tone.getSummary()));
    }

    @Test
    public void aForcedAddressBookSyncUploadsANewContact() throws Exception {
        // Installed before the first start, and still empty through the first second of running,
        // so there is nothing to upload at that point.
        final AddressBookProvider addressBook = AddressBookProvider.install();
        FirstStart.toFeed(system);
        final String uid = AccountProvider.userId();
        system.run(1000);
        assertTrue(server.account(uid).phonebook.isEmpty());
        // Added only after the empty phonebook was checked, so the upload checked at the end
        // follows the tap on the sync row.
        addressBook.add("Ann", "+1 604 555 0001", null);

        SettingsSupport.openSettings(system);
        SettingsSupport.tapRow(system, "Sync address book");
        system.step();
        final Preference row = ((PreferenceActivity) system.current()).findPreference("address_book_sync");
        // Checked right after the tap and before the poll below runs: the row is disabled and
        // shows the syncing summary.
        assertFalse(row.isEnabled());
        assertEquals("Syncing your address book...", String.valueOf(row.getSummary()));
        final long end = System.currentTimeMillis() + 30000;
        // The same bounded poll as in the friend test, this time on the server's copy of the
        // phonebook.
        while (server.account(uid).phonebook.isEmpty() && System.currentTimeMillis() < end) {
            system.run(100);
        }

        // One entry, for the one contact added.
        assertEquals(1, server.account(uid).phonebook.size());
    }

    @Test
    public void theAutoReadDelayDecidesWhenFeedPostsTurnRead() {
        FirstStart.toFeed(system);
        // Counted before the delay is changed, and compared with the count after the feed is shown
        // again.
        final int unread = unreadPosts();
        SettingsSupport.openSettings(system);
        SettingsSupport.tapRow(system, "Mark read after");
        system.step();
        // a drag that is cancelled leaves the row at the stored delay
        ((SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.progress)).setProgress(5);
        // android.R.id.button2 is the dialog's negative button, so the moved slider is dropped.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOn(android.R.id.button2);
        system.step();
        // 3 is the stored delay this run starts with, unchanged by the cancelled drag.
        assertEquals("3", String.valueOf(((PreferenceActivity) system.current()).findPreference("auto_read_delay").getSummary()));
        SettingsSupport.tapRow(system, "Mark read after");
        system.step();
        final ShadowAlertDialog slider = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // the slider runs from 1 s: position 9 is 10 s
        ((SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.progress)).setProgress(9);
        // android.R.id.button1 is the positive button, which saves the slider's value.
        slider.clickOn(android.R.id.button1);
        system.step();
        // Read with a fallback of 0, so an unset key fails instead of matching.
        assertEquals(10, stored.getInt("auto_read_delay", 0));
        system.current().onBackPressed();
        // Back leaves settings, and runUntil waits up to 30 s for the feed to be the current
        // screen again.
        system.runUntil(NewsFeedActivity.class, 30000);

        // the posts on screen turn read 10 s after they were shown
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        system.run(500);
        // 5 s of main-looper time plus a short run is still under the 10 s delay, so no post may
        // have turned read yet.
        assertEquals(unread, unreadPosts());
        // Six more seconds bring the looper clock to 11 s, past the 10 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // the read state is written in the background
        FeedSupport.await(system, "a post read", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return unreadPosts() < unread;
            }
        });
    }

    @Test
    public void aboutShowsTheVersion() {
        FirstStart.toFeed(system);
        SettingsSupport.openSettings(system);
        SettingsSupport.tapRow(system, "About Hookt");
        final AboutHooktPreferences about = system.runUntil(AboutHooktPreferences.class, 30000);

        // The Version row is searched only among the screen's top-level rows.
        assertEquals("1.03.00", String.valueOf(findByTitle(about, "Version").getSummary()));
    }

    /**
     * Shared start for the notification tests: the feed, then settings, then the Notifications
     * row, returning once that screen is current.
     */
    private void openNotificationSettings() {
        FirstStart.toFeed(system);
        SettingsSupport.openSettings(system);
        SettingsSupport.tapRow(system, "Notifications");
        system.runUntil(NotificationPreferences.class, 30000);
    }

    private List<Notification> notifications() {
        // Every notification the shadowed NotificationManager holds.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private int unreadPosts() {
        // Counts feed rows whose read_state is anything but READ's ordinal, because the state is
        // stored as the enum's position.
        final Cursor c = app.getContentResolver().query(FeedColumns.CONTENT_URI, null, "read_state<>?",
                new String[] {String.valueOf(AbstractHooktChatMessage.MessageReadState.READ.ordinal())}, null);
        // The cursor is closed even if getCount throws.
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Looks only at the direct children of the screen's root, so a row nested in a category is not
     * found. A title that is missing fails the test with an AssertionError naming it.
     */
    private static Preference findByTitle(PreferenceActivity screen, String title) {
        for (int i = 0; i < screen.getPreferenceScreen().getPreferenceCount(); i++) {
            final Preference p = screen.getPreferenceScreen().getPreference(i);
            if (title.equals(String.valueOf(p.getTitle()))) {
                return p;
            }
        }
        throw new AssertionError("no " + title);
    }
}
