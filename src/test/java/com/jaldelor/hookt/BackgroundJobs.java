package com.jaldelor.hookt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.onboarding.OnboardingWizardActivity;
import com.jaldelor.hookt.provider.MessageColumns;
import com.jaldelor.hookt.serverapi.inbox.PollService;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.StubServer;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the background-job tests share: the stand-in server, the program started from the
 * launcher and registered, the user's few taps on the way, and waiting for what runs behind.
 */
final class BackgroundJobs {
    final SystemDriver system = new SystemDriver(null);
    final StubServer server;
    final Context context = RuntimeEnvironment.getApplication();

    BackgroundJobs() throws Exception {
        server = StubServer.start(7000, 80);
    }

    /**
     * Stops the stand-in first: a poll it still holds then ends at once, so no work of this test
     * is left running into the next one.
     */
    void shutdown() {
        server.stop();
        system.shutdown();
    }

    /** Starts the program from the launcher; the device registers and onboarding opens. */
    OnboardingWizardActivity register() {
        system.launch(Hookt.class);
        return system.runUntil(OnboardingWizardActivity.class, 30000);
    }

    /** From onboarding's first step, verifies the phone number as the user types it. */
    void verify(String phone) {
        system.current().findViewById(android.R.id.button1).performClick();
        system.run(300);
        ((EditText) system.current().findViewById(R.id.phone_number_edit)).setText(phone);
        system.current().findViewById(R.id.verify_button).performClick();
        await("verified", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountProvider.isVerified();
            }
        });
    }

    /** The user presses Back until no screen of the app is left: the app is in the background. */
    void leave() {
        while (system.current() != null) {
            system.current().onBackPressed();
            system.run(300);
        }
    }

    /**
     * The user leaves the app. A message from sender answers the poll still held meanwhile; the
     * poll then stops, as the app is in the background.
     */
    void background(Account sender) throws Exception {
        leave();
        message(sender, "are you there");
        awaitRows(MessageColumns.CONTENT_URI, "chat=? AND content=?", sender.uid, "are you there");
        // a push would not start a poll while that poll's run is still ending
        await("the poll ended", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final Object polls = ReflectionHelpers.getStaticField(PollService.class, "intentServiceHelper");
                return !ReflectionHelpers.<AtomicBoolean>getField(polls, "isRunning").get();
            }
        });
    }

    /** How many calls the stand-in got whose "METHOD path?query" contains part. */
    int calls(String part) {
        int n = 0;
        for (String call : server.requestLog()) {
            if (call.contains(part)) {
                n++;
            }
        }
        return n;
    }

    /** This device's account on the stand-in. */
    Account me() {
        return server.account(AccountProvider.userId());
    }

    /** Another user sends this one a chat message, from their own device. */
    void message(Account from, String text) throws Exception {
        server.call(from, "POST", "message/user/" + AccountProvider.userId(),
                JsonParser.parseString("{\"txt\":\"" + text + "\"}"));
    }

    /** A push as the system hands it to the app: collapse key, sender and message. */
    static RemoteMessage push(String collapseKey, String message) {
        final Bundle data = new Bundle();
        data.putString("collapse_key", collapseKey);
        data.putString("from", "1234567890");
        if (message != null) {
            data.putString("message", message);
        }
        return new RemoteMessage(data);
    }

    /** Runs the app until the rows are stored. */
    void awaitRows(final Uri uri, final String selection, final String... args) {
        await(uri + " " + selection, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return FeedSupport.count(uri, selection, args) > 0;
            }
        });
    }

    Notification notification(int id) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    void await(String what, Callable<Boolean> condition) {
        FeedSupport.await(system, what, condition);
    }
}
