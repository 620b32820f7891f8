/*
 * Runs the app under Robolectric against a StubServer started fresh for each test, revokes the
 * account's API key on the server, and follows the app back through Start. A verified account gets
 * its key back and returns to the feed. An unverified account has its data wiped behind a
 * confirmation dialog and then reaches the feed. In both cases the server still holds a single
 * account afterwards.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.jaldelor.hookt.activity.NewsFeedActivity;
import com.jaldelor.hookt.activity.Start;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J2: a key the server no longer takes (401 with code 201) is recovered on the way through Start.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRecoveryTest {

    /**
     * Shared by both tests; tearDown shuts it down before stopping the server.
     */
    private final SystemDriver system = new SystemDriver(null);
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(7000, 80);
    }

    @After
    public void tearDown() {
        system.shutdown();
        server.stop();
    }

    @Test
    public void revokedKeyIsRecoveredAndTheFeedShowsAgain() throws Exception {
        FirstStart.toFeed(system);
        final Account account = server.accounts().get(0);

        // After the server rejects the stored key, the app's next call is what sends it back to
        // Start, so the test only waits for that screen.
        server.revokeApiKey(account.uid);
        system.runUntil(Start.class, 30000);
        system.runUntil(NewsFeedActivity.class, 30000);

        // A single account shows that recovery reused the existing account instead of creating a
        // second one.
        assertEquals(1, server.accounts().size());
        assertArrayEquals(new String[] {account.uid, "16045551234", "3", account.apiKey, "0"}, FirstStart.storedAccount());
    }

    @Test
    public void failedRecoveryWipesTheDataAndRegistersAgain() throws Exception {
        // a guest has no verified number to recover its key with
        FirstStart.toVerification(system);
        final Account account = server.accounts().get(0);

        server.revokeApiKey(account.uid);
        // The expected text is read from the Start activity's resources, so the dialog title is
        // compared with exactly what the app shows.
        final String told = system.runUntil(Start.class, 30000).getString(R.string.hookt_wiped);
        final AlertDialog wiped = FeedSupport.awaitDialog(system, told);
        assertEquals(told, shadowOf(wiped).getTitle().toString());
        // Confirming the dialog is what lets the app continue past the wipe.
        wiped.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the wizard's progress went with the wipe, so it does not resume at verification
        system.runUntil(NewsFeedActivity.class, 30000);
        assertEquals(1, server.accounts().size());
        // The phone field is null here, since this account never verified a number.
        assertArrayEquals(new String[] {account.uid, null, "0", account.apiKey, "1"}, FirstStart.storedAccount());
    }
}
