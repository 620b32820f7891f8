/*
 * Deletes the account through Settings against StubServer. setUp registers, records the uid and
 * walks to Delete account. Accepting the warning leaves the dialog that asks for the confirmation
 * text as the latest one. Each test types into that dialog through confirm: the right text removes
 * the server account, unregisters the app and clears its own user rows, and the OK on "Account
 * deleted" leads to a fresh registration. The wrong text must leave everything as it was.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;

import com.jaldelor.hookt.activity.Start;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.onboarding.OnboardingWizardActivity;
import com.jaldelor.hookt.preferences.screens.AccountPreferences;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J29: Settings -> Account -> Delete account -> the typed confirmation -> POST user/del -> the
 * local wipe -> "New identity" -> Start registers a new account.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountTest {

    private final SystemDriver system = new SystemDriver(null);
    private StubServer server;
    /**
     * The first account's uid, read before anything is deleted, so the tests can compare it with
     * the new identity.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(7000, 80);
        FirstStart.toFeed(system);
        uid = AccountProvider.userId();
        SettingsSupport.openSettings(system);
        SettingsSupport.tapRow(system, "Account");
        system.runUntil(AccountPreferences.class, 30000);
        SettingsSupport.tapRow(system, "Delete account");
        // A step lets the warning dialog show before its button is clicked.
        system.step();
        // the warning, then the dialog that asks for the confirmation text
        click(DialogInterface.BUTTON_POSITIVE);
    }

    @After
    public void tearDown() {
        // the server first: a call cut off by it then fails on a thread the shutdown has not
        // interrupted yet (an interrupted thread fails its host name look-up, which the JVM remembers)
        server.stop();
        system.shutdown();
    }

    @Test
    public void deletingTheAccountWipesItAndStartsANewIdentity() {
        confirm("remove me");
        assertEquals("Account deleted", title(FeedSupport.awaitDialog(system, "Account deleted")));

        // The server has no account for the old uid, the app is unregistered and no user row is
        // marked is_system=1.
        assertNull(server.account(uid));
        assertFalse(AccountProvider.isRegistered());
        assertEquals(0, selfRows());

        // The OK on "Account deleted" must lead through Start to onboarding, which registers anew.
        click(DialogInterface.BUTTON_POSITIVE);
        system.runUntil(Start.class, 30000);
        system.runUntil(OnboardingWizardActivity.class, 30000);

        // The old account is gone, so the only account left on the server is the new one, with a
        // different uid now held by the app.
        assertEquals(1, server.accounts().size());
        final String newUid = server.accounts().get(0).uid;
        assertNotEquals(uid, newUid);
        assertEquals(newUid, AccountProvider.userId());
        assertEquals(1, selfRows());
    }

    @Test
    public void aWrongConfirmationDeletesNothing() {
        // This differs from the accepted "remove me" only in case, and it is rejected.
        confirm("Remove me");
        // A second of running gives the app time to send any request before the server's log is
        // checked.
        system.run(1000);

        assertEquals("Invalid text", title(ShadowAlertDialog.getLatestAlertDialog()));
        assertNotNull(server.account(uid));
        assertFalse(server.requestLog().toString().contains("user/del"));
        assertTrue(AccountProvider.isRegistered());
    }

    private void confirm(String text) {
        // The confirmation dialog's text field has the id android.R.id.edit.
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        system.step();
    }

    /**
     * String.valueOf gives "null" for a missing title, so the assertions fail on the value instead
     * of throwing.
     */
    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** The stored user rows marked as the account's own. */
    private static int selfRows() {
        // Counts the user rows with is_system=1. The cursor is closed in finally even if counting
        // throws.
        final Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(UserColumns.CONTENT_URI,
                null, "is_system=1", null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
