package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.gson.JsonObject;
import com.jaldelor.hookt.activity.NewsFeedActivity;
import com.jaldelor.hookt.activity.Start;
import com.jaldelor.hookt.fragment.AccountDeletedDialogFragment;
import com.jaldelor.hookt.fragment.CoppaLockDialogFragment;
import com.jaldelor.hookt.fragment.FailWhaleDialogFragment;
import com.jaldelor.hookt.model.ServerEventsReceiver;
import com.jaldelor.hookt.onboarding.OnboardingWizardActivity;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.stubserver.StubServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J31: what the server forces on the app: the overload dialog (503 with code -4), the COPPA lock
 * (403 with code 212), the account-deleted dialog and a forced update.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerForcedStatesTest {

    /** The tag ServerEventsReceiver shows its dialogs under. */
    private static final String SERVER_EVENT_DIALOG = "com.jaldelor.hookt.Dialog";

    private final SystemDriver system = new SystemDriver(null);
    private StubServer server;

    @Before
    public void setUp() throws Exception {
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
    public void anOverloadShowsTheFailWhaleUntilTheServerAnswersAgain() throws Exception {
        final NewsFeedActivity feed = FirstStart.toFeed(system);
        server.failNext("GET", "inbox", 503, -4);
        server.failNext("GET", "inbox", 503, -4);
        // the poll held open returns with the request; the next one finds the server overloaded
        SettingsSupport.friendRequestArrives(system, server, "16045550001");
        // a first overload only starts the whale's 15 seconds; the retry after them meets it again
        FeedSupport.await(system, "the first overload met", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feed.getSharedPreferences("hookt.session", 0).getLong("fail_whale_timer", 0) != 0;
            }
        });
        assertNull(serverEventDialog(feed));
        Thread.sleep(SessionPreferences.ms_per_15s);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        FeedSupport.await(system, "the fail whale", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return serverEventDialog(feed) != null;
            }
        });

        final DialogFragment whale = serverEventDialog(feed);
        assertTrue(whale instanceof FailWhaleDialogFragment);
        assertFalse(whale.isCancelable());

        // the poll retries after its back-off and is answered with the next request: the dialog goes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        SettingsSupport.friendRequestArrives(system, server, "16045550002");
        system.run(500);
        assertFalse(whale.isAdded());
        assertNull(SessionPreferences.getPersistentError(feed));
    }

    @Test
    public void theCoppaLockCannotBeDismissed() {
        // the system updates call at sign-in is the first to meet the lock
        server.failNext("GET", "system/updates", 403, 212);
        system.launch(Hookt.class);
        final OnboardingWizardActivity wizard = system.runUntil(OnboardingWizardActivity.class, 30000);

        // the update check that sign-in started may end after the wizard shows
        FeedSupport.await(system, "the lock", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return serverEventDialog(wizard) instanceof CoppaLockDialogFragment;
            }
        });
        final DialogFragment lock = serverEventDialog(wizard);
        lock.getDialog().onBackPressed();
        system.step();
        assertTrue(lock.getDialog().isShowing());

        ((AlertDialog) lock.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Constants.COPPA_URL, info.getData());
    }

    @Test
    public void aKickedOutAccountIsToldItWasDeleted() {
        final NewsFeedActivity feed = FirstStart.toFeed(system);
        // nothing in the app sends this broadcast; it is sent here the way the app's receiver expects
        ServerEventsReceiver.broadcastKickedOut(feed, true);
        system.step();

        final DialogFragment deleted = serverEventDialog(feed);
        assertTrue(deleted instanceof AccountDeletedDialogFragment);
        assertFalse(deleted.isCancelable());
        ((AlertDialog) deleted.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent faq = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Constants.HOOKT_FAQ_URL, faq.getData());
    }

    @Test
    public void aForcedUpdateOffersOnlyToUpdate() {
        final JsonObject update = new JsonObject();
        update.addProperty("tit", "Update");
        update.addProperty("txt", "This version no longer works.");
        update.addProperty("ok", "Update now");
        update.addProperty("ccl", "Later");
        update.addProperty("url", "https://support.example/update");
        update.addProperty("version", "9.0.0");
        update.addProperty("frc", 1);
        server.setUpdateInfo(update);
        system.launch(Hookt.class);
        final OnboardingWizardActivity wizard = system.runUntil(OnboardingWizardActivity.class, 30000);
        // the user is still on the first page when the sign-in's system/updates answer is stored
        final long end = System.currentTimeMillis() + 30000;
        while (PreferenceStore.getUpdateInfo(wizard) == null && System.currentTimeMillis() < end) {
            system.run(100);
        }
        wizard.onBackPressed();
        final Start start = system.runUntil(Start.class, 30000);

        final DialogFragment popup = (DialogFragment) start.getSupportFragmentManager().findFragmentByTag("update_available");
        final AlertDialog dialog = (AlertDialog) popup.getDialog();
        assertEquals("Update now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE) == null
                || dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://support.example/update", String.valueOf(store.getData()));
    }

    private static DialogFragment serverEventDialog(FragmentActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SERVER_EVENT_DIALOG);
    }
}
