/*
 * Robolectric tests that fix the rules lower layers keep: how typed invite input is classified and
 * validated, how invite texts take the user's name, how account data and device settings are
 * stored and restored, how per-user preferences differ from the shared update notice, and how chat
 * names and system data are read back. Each test writes state through the app's own setters or
 * data helpers on the application context, then reads it back through AppHelper, the preference
 * classes or the data helpers and compares it with fixed values. The SIM country, set through the
 * TelephonyManager shadow, decides how numbers without a leading "+" are read. A SystemDriver is
 * made with each test instance and shut down after each test.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.jaldelor.hookt.config.airGConstant.InvalidInviteType;
import com.jaldelor.hookt.config.airGConstant.InviteType;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.datahelper.GlobalDataHelper;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.model.AccountData;
import com.jaldelor.hookt.model.Conversation;
import com.jaldelor.hookt.preferences.AccountPreferences;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.util.InviteStringExpansion.InviteKeyType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the older generations rest on, through the first commit's code that holds them: the
 * e-mail, phone and Hookt id checks of AppHelper's invite entry points, the account data and
 * settings of DevicePreferences, the per-user AccountPreferences, and the session, participant,
 * contact and system-data tables as AppHelper and the data helpers read them back.
 */
@RunWith(RobolectricTestRunner.class)
public class OldFoundationTest {

    /**
     * One driver per test instance, released in tearDown after each test.
     */
    private final SystemDriver system = new SystemDriver(null);
    /**
     * Every static helper under test is called with this application context, so all of them read
     * and write the same preferences and databases.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // JUnit runs this after every test, whether it passed or failed, so a failing test still
        // releases the driver.
        system.shutdown();
    }

    /** The device's SIM country, which numbers without "+" are read in. */
    private void simCountry(String iso) {
        // The cast gives the Robolectric shadow of the telephony service, which sets the SIM
        // country ISO code that local numbers are read against.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
    }

    @Test
    public void inviteInputIsTypedEmailFirstThenPhoneThenHooktId() {
        // With "us", "(201) 555-0123" below counts as a phone number, while "55512" is no valid
        // number there.
        simCountry("us");

        // A "+" tag and a dotted subdomain still make a valid e-mail address, and e-mail is
        // checked before the other types.
        assertEquals(InviteType.EMAIL, AppHelper.checkInviteType(app, "jane.doe+x@mail.example.com"));
        assertEquals(InviteType.PHONE_NUMBER, AppHelper.checkInviteType(app, "(201) 555-0123"));
        // A leading "+44" carries its own country, so the number is accepted even though the SIM
        // country is "us".
        assertEquals(InviteType.PHONE_NUMBER, AppHelper.checkInviteType(app, "+44 7400 123456"));
        // digits that are no number in the country can still be a Hookt id
        assertEquals(InviteType.HOOKT_CODE, AppHelper.checkInviteType(app, "55512"));
        // Mixed letters and digits can only be an app id.
        assertEquals(InviteType.HOOKT_CODE, AppHelper.checkInviteType(app, "Jane42"));
        // The "@" rules out an id, and the test expects an address whose domain has no dot to be
        // refused as e-mail, so the result is OTHER.
        assertEquals(InviteType.OTHER, AppHelper.checkInviteType(app, "jane@localhost"));
        // Two letters are classed as none of the three types.
        assertEquals(InviteType.OTHER, AppHelper.checkInviteType(app, "ab"));

        // while typing, only the shape counts
        assertEquals(InviteType.PHONE_NUMBER, AppHelper.checkPossibleInviteType("+1 (20"));
        // A bare "@" after a name already has the shape of an address.
        assertEquals(InviteType.EMAIL, AppHelper.checkPossibleInviteType("jane@"));
        assertEquals(InviteType.HOOKT_CODE, AppHelper.checkPossibleInviteType("Jane4"));
        // Two digits are too few for any shape, unlike "Jane4" above.
        assertEquals(InviteType.OTHER, AppHelper.checkPossibleInviteType("12"));
    }

    @Test
    public void inviteValidationRefusesTheUsersOwnAddressesAndBadFormats() {
        simCountry("us");
        // The user's own e-mail, number and id are stored first, because validation compares each
        // input against them.
        SessionPreferences.setUserEmail(app, "Jane@Example.com");
        SessionPreferences.setUserPhoneNumber(app, "+12015550123");
        SessionPreferences.setUserHooktId(app, "Jane42");

        assertEquals(InvalidInviteType.USER_EMAIL, AppHelper.validateInviteType(app, InviteType.EMAIL, " jane@example.COM "));
        // A domain with no dot fails the format check.
        assertEquals(InvalidInviteType.EMAIL_FORMAT, AppHelper.validateInviteType(app, InviteType.EMAIL, "bob@example"));
        assertEquals(InvalidInviteType.VALID, AppHelper.validateInviteType(app, InviteType.EMAIL, "Bob@Example.com"));

        // Read in the "us" country, "(201) 555-0123" becomes the same number as the stored
        // "+12015550123".
        assertEquals(InvalidInviteType.USER_PHONENUMBER, AppHelper.validateInviteType(app, InviteType.PHONE_NUMBER, "(201) 555-0123"));
        // Eight digits are too short for a US number.
        assertEquals(InvalidInviteType.PHONENUMBER_FORMAT, AppHelper.validateInviteType(app, InviteType.PHONE_NUMBER, "201 555 01"));
        assertEquals(InvalidInviteType.VALID, AppHelper.validateInviteType(app, InviteType.PHONE_NUMBER, "650-253-0000"));

        // Ids are compared without regard to case.
        assertEquals(InvalidInviteType.USER_IMID, AppHelper.validateInviteType(app, InviteType.HOOKT_CODE, "JANE42"));
        // A hyphen is not allowed in an id.
        assertEquals(InvalidInviteType.IMID_FORMAT, AppHelper.validateInviteType(app, InviteType.HOOKT_CODE, "ja-42"));
        assertEquals(InvalidInviteType.VALID, AppHelper.validateInviteType(app, InviteType.HOOKT_CODE, "bob77"));

        // Empty input is reported before any format check.
        assertEquals(InvalidInviteType.UNDEFINED_INPUT, AppHelper.validateInviteType(app, InviteType.EMAIL, ""));
    }

    @Test
    public void inviteTextsTakeTheUsersNameAsWritten() throws Exception {
        // The name holds "$" and "\", which have special meaning in Java regex replacement
        // strings; the expected text shows both copied unchanged.
        SessionPreferences.setUserDisplayName(app, "Ke$ha \\o/");
        // One SMS invite entry with an id and a value whose "$(MY_NAME)" placeholder is replaced
        // by the display name.
        SessionPreferences.setSMSInviteStrings(app, new JSONArray("[{\"id\":\"sms1\",\"value\":\"$(MY_NAME) invites you\"}]"));
        // The pair's second element is the expanded text.
        assertEquals("Ke$ha \\o/ invites you", SessionPreferences.getSMSInviteString(app, InviteKeyType.SINGLE).second);
    }

    @Test
    public void accountDataIsStoredNormalizedAndReadBack() {
        // With "gb", "07400 123456" is read as a UK number: the leading 0 is dropped and +44 is
        // added, giving "+447400123456".
        simCountry("gb");
        // the first read on a device finds nothing and no old encrypted value
        assertNull(DevicePreferences.getAccountData(app));

        // The last argument is the auto-password flag, read back by isAutoPassword.
        assertTrue(DevicePreferences.setAccountData(app, "07400 123456", " Jane@Example.COM ", "pw1", true));
        AccountData stored = DevicePreferences.getAccountData(app);
        assertEquals("+447400123456", stored.getPhoneNumber());
        // The e-mail is stored trimmed and lower-cased.
        assertEquals("jane@example.com", stored.getEmail());
        assertEquals("pw1", stored.getPassword());
        assertTrue(stored.isAutoPassword());

        // a password change keeps the number as stored
        assertTrue(DevicePreferences.setAccountData(app, stored.getPhoneNumber(), null, "pw2", false));
        stored = DevicePreferences.getAccountData(app);
        assertEquals("+447400123456", stored.getPhoneNumber());
        // A null e-mail replaces the earlier address instead of keeping it.
        assertNull(stored.getEmail());
        assertFalse(stored.isAutoPassword());

        // After the reset, the next read finds nothing, as on a new device.
        assertTrue(DevicePreferences.resetAccountData(app));
        assertNull(DevicePreferences.getAccountData(app));
    }

    @Test
    public void deviceDefaultsFillOnlyWhatTheSettingsScreenLeftUnsetAndResetRestoresThem() {
        // The keys come from string resources, so the edits below hit the same entries the
        // settings screen writes.
        final String friendKey = app.getString(R.string.DEVICE_PREF_KEY_NOTIFY_NEW_FRIEND);
        final String statusSoundKey = app.getString(R.string.DEVICE_PREF_KEY_STATUS_NOTIFY_SOUND_URI);
        final String imSoundKey = app.getString(R.string.DEVICE_PREF_KEY_IM_NOTIFY_SOUND_URI);
        final String ledOnKey = app.getString(R.string.DEVICE_PREF_KEY_NOTIFY_LED_ON_DURATION);

        // On empty preferences the first init fills every default checked below.
        assertTrue(DevicePreferences.initDevicePreferences(app, false));
        assertTrue(DevicePreferences.isIMNotificationEnabled(app));
        assertTrue(DevicePreferences.isFriendNotificationEnabled(app));
        assertTrue(DevicePreferences.isLEDNotificationEnabled(app));
        assertTrue(DevicePreferences.inChatOnReceiveSoundEnabled(app));
        assertFalse(DevicePreferences.isStatusVibrateNotificationEnabled(app));
        assertEquals(app.getResources().getInteger(R.integer.DEVICE_PREF_DEFAULT_NOTIFY_LED_ON_DURATION), DevicePreferences.getLEDOnDuration(app));
        assertEquals(app.getResources().getInteger(R.integer.DEVICE_PREF_DEFAULT_NOTIFY_LED_OFF_DURATION), DevicePreferences.getLEDOffDuration(app));
        assertEquals(app.getResources().getColor(R.color.DefaultLEDNotificationColor), DevicePreferences.getLEDColor(app));
        // The IM sound defaults to the system notification tone, while the status sound defaults
        // to none.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, DevicePreferences.getIMSoundNotificationUri(app));
        assertNull(DevicePreferences.getStatusSoundNotificationUri(app));

        // the settings screen writes the app's default preferences
        final Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // commit writes at once, so the next init already sees these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(friendKey, false).putString(statusSoundKey, tone.toString()).putInt(ledOnKey, 250)
                .putString(imSoundKey, tone.toString()).commit();

        // the next sign-in keeps the user's choices
        assertTrue(DevicePreferences.initDevicePreferences(app, false));
        assertFalse(DevicePreferences.isFriendNotificationEnabled(app));
        assertEquals(tone, DevicePreferences.getStatusSoundNotificationUri(app));
        assertEquals(tone, DevicePreferences.getIMSoundNotificationUri(app));
        assertEquals(250, DevicePreferences.getLEDOnDuration(app));

        // "reset to defaults"
        assertTrue(DevicePreferences.setDefaults(app));
        // setDefaults overwrites the user's choices, so the friend notice is on again and the LED
        // time is back to its resource default.
        assertTrue(DevicePreferences.isFriendNotificationEnabled(app));
        assertEquals(app.getResources().getInteger(R.integer.DEVICE_PREF_DEFAULT_NOTIFY_LED_ON_DURATION), DevicePreferences.getLEDOnDuration(app));
    }

    @Test
    public void accountPreferencesAreKeptPerUserAndTheUpdateNoticeForAll() {
        // the first sign-in ever: the friends list offers the invite dialog once, tell-a-friend once
        AccountPreferences.initializeAccountPreferences(app, "u1", 1000L, true);
        // The first call returns true and every later one returns false, so the dialog is offered
        // once.
        assertTrue(AccountPreferences.updateFindFriendsViewedCount(app, false));
        assertFalse(AccountPreferences.updateFindFriendsViewedCount(app, false));
        assertTrue(AccountPreferences.updateTellAFriendViewed(app));
        assertFalse(AccountPreferences.updateTellAFriendViewed(app));

        // another account that has signed in elsewhere before is offered neither
        AccountPreferences.initializeAccountPreferences(app, "u2", 2000L, false);
        assertFalse(AccountPreferences.updateFindFriendsViewedCount(app, false));
        assertFalse(AccountPreferences.updateTellAFriendViewed(app));

        // back to the first account: its count is kept; a forced showing counts once per session
        AccountPreferences.initializeAccountPreferences(app, "u1", 3000L, false);
        assertFalse(AccountPreferences.updateFindFriendsViewedCount(app, false));
        // With force set, one more showing counts as new, but only the first time.
        assertTrue(AccountPreferences.updateFindFriendsViewedCount(app, true));
        assertFalse(AccountPreferences.updateFindFriendsViewedCount(app, true));

        final Uri update = Uri.parse("http://www.hookt.example/update");
        // No version has been marked as notified yet.
        assertFalse(AccountPreferences.isClientUpdateNotified(app, "2.1"));
        assertTrue(AccountPreferences.setClientUpdateNotified(app, "2.1", update));
        // The notice survives a switch to another account, so it is kept for the whole device
        // rather than per user.
        AccountPreferences.initializeAccountPreferences(app, "u2", 4000L, false);
        assertTrue(AccountPreferences.isClientUpdateNotified(app, "2.1"));
        assertFalse(AccountPreferences.isClientUpdateNotified(app, "2.2"));
        // The latest notified version and its link are read back as stored.
        assertEquals("2.1", AccountPreferences.getlatestNotifiedVersion(app));
        assertEquals(update, AccountPreferences.getClientUpdateUrl(app));
    }

    @Test
    public void aChatIsNamedByItsNameOrElseByItsActiveParticipants() {
        // Both helpers are singletons over the app's databases and share the rows inserted below.
        final ContactDataHelper contacts = ContactDataHelper.getInstance(app);
        final IMSessionsDataHelper sessions = IMSessionsDataHelper.getInstance(app);
        // c1 is a friend; c2 and c3 are strangers the server named
        assertTrue(contacts.insertImContact("c1", "alice7", null, "Alice", null, null, null, false, null) > 0);
        assertTrue(sessions.batchInsertNewSessions(new ArrayList<Conversation>(Arrays.asList(
                new Conversation("s1", new String[] {"c1", "c2", "c3"}, null),
                new Conversation("s2", new String[] {"c1"}, "Lunch")))));
        assertTrue(sessions.batchInsertNewParticipants(new ArrayList<Pair<String, String>>(Arrays.asList(
                Pair.create("s1", "c1"), Pair.create("s1", "c2"), Pair.create("s1", "c3"), Pair.create("s2", "c1")))));
        // The count of participant rows updated: one name each for the two strangers.
        assertEquals(2L, sessions.batchUpdateParticipantsDisplayNames(new ArrayList<Pair<String, String>>(Arrays.asList(
                Pair.create("c2", "Bob"), Pair.create("c3", "Carl")))));
        // c3 stays a participant of s1 but is marked inactive.
        assertTrue(sessions.batchInactiveParticipants(new ArrayList<Pair<String, String>>(Collections.singletonList(
                Pair.create("s1", "c3")))));

        // A chat with no name of its own joins the active participants' names in order: c1's
        // contact name and c2's server-given name, leaving out the inactive c3.
        assertEquals("Alice, Bob", AppHelper.getIMSessionName(app, "s1"));
        assertEquals("Lunch", AppHelper.getIMSessionName(app, "s2"));
        // c1 and c2 are active, c3 is not.
        assertEquals(2, sessions.getActiveParticipantCount("s1"));
        assertFalse(sessions.isParticipantActive("s1", "c3"));

        // the friend's alias wins over the name the friend chose
        contacts.updateAliasNameById("c1", "Ally");
        // The alias now takes c1's place in the joined name.
        assertEquals("Ally, Bob", AppHelper.getIMSessionName(app, "s1"));

        // The call returns the number of rows changed; after it, the stored name beats the joined
        // one.
        assertEquals(1, sessions.updateConversationName("s1", "Weekend"));
        assertEquals("Weekend", AppHelper.getIMSessionName(app, "s1"));

        // s2 has c1 as its only participant, so it is c1's one-to-one chat.
        assertEquals(Collections.singletonList("s2"), sessions.getOneOneChatForContact("c1"));
        // The delete returns one row.
        assertEquals(1, sessions.deleteConversation("s2"));
        assertTrue(sessions.getOneOneChatForContact("c1").isEmpty());
        // A deleted chat gives an empty string, not null.
        assertEquals("", AppHelper.getIMSessionName(app, "s2"));
    }

    @Test
    public void systemDataKeepsOneValuePerName() {
        final GlobalDataHelper global = GlobalDataHelper.getInstance(app);
        // A name never written reads as null.
        assertNull(global.getSystemData("syncStatus"));
        assertTrue(global.setSystemData("syncStatus", "insync"));
        // A second write replaces the first value rather than adding a row.
        assertTrue(global.setSystemData("syncStatus", "done"));
        assertEquals("done", global.getSystemData("syncStatus"));
        // A null value is refused and leaves the stored value unchanged.
        assertFalse(global.setSystemData("syncStatus", null));
        assertEquals("done", global.getSystemData("syncStatus"));
    }
}
