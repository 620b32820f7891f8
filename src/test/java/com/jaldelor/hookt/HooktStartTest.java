/*
 * Checks the launch path. The launcher activity hands over to Start. On a first start with the
 * server running, the device registers one account, stores it, polls the inbox once, fetches the
 * system updates, reaches onboarding and stores a user row for itself.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.jaldelor.hookt.activity.Start;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.onboarding.OnboardingWizardActivity;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HooktStartTest {

    /**
     * Shared by both tests and shut down after each one.
     */
    private final SystemDriver system = new SystemDriver(null);
    private StubServer server;

    @After
    public void tearDown() {
        system.shutdown();
        // The launcher test never starts a server, so this stays null there.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void launcherForwardsToStart() {
        system.launch(Hookt.class);

        // Reaching Start needs no server, which is why this test starts none.
        system.runUntil(Start.class, 30000);
    }

    @Test
    public void firstStartRegistersTheDeviceAndGoesOnToOnboarding() throws Exception {
        server = StubServer.start(7000, 80);

        system.launch(Hookt.class);
        system.runUntil(OnboardingWizardActivity.class, 30000);

        // Registration made exactly one account on the server.
        assertEquals(1, server.accounts().size());
        final Account account = server.accounts().get(0);
        assertTrue(AccountProvider.isRegistered());
        assertEquals(account.uid, AccountProvider.info().userId());
        // The stored record must hold the server's uid and api key at the positions
        // FirstStart.storedAccount returns them.
        assertArrayEquals(new String[] {account.uid, null, "0", account.apiKey, "0"}, FirstStart.storedAccount());
        // the account listener fetched the system updates; Start waited for the first poll
        assertTrue(server.requestLog().contains("GET inbox?ackId=0&timeout=1"));
        // The update fetch can finish after onboarding shows, so this waits instead of checking
        // once.
        FeedSupport.await(system, "the system updates fetched", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.requestLog().contains("GET system/updates");
            }
        });
        final Cursor self = RuntimeEnvironment.getApplication().getContentResolver().query(UserColumns.CONTENT_URI,
                null, UserColumns.ID + "=?", new String[] {account.uid}, null);
        // Closes the cursor in finally so a failed count still releases it.
        try {
            assertEquals(1, self.getCount());
        } finally {
            self.close();
        }
    }
}
