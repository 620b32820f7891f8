/*
 * Checks what the app does with a pushed pullback notification, and the pullback flags it keeps on
 * the server. Each test builds a fresh BackgroundJobs, which supplies the server, the driven
 * system, the context and the polling helpers, and tearDown shuts it down. A push is fed straight
 * into a FirebaseService built by Robolectric. The posted notification is then looked up by its
 * id, and its content intent is either checked or sent. The flags are read back from the server's
 * account for the signed-in user, with awaitFlag polling until the expected value appears.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.widget.EditText;

import com.jaldelor.hookt.activity.CommentActivity;
import com.jaldelor.hookt.activity.NewsFeedActivity;
import com.jaldelor.hookt.activity.UserProfileActivity;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.provider.CommentColumns;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.stubserver.Account;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PullbackTest {

    /**
     * Set at the start of each test and shut down by tearDown.
     */
    private BackgroundJobs app;

    @After
    public void tearDown() {
        app.shutdown();
    }

    @Test
    public void pullbackOpensItsScreenAndPendingFriendChangesReachTheServer() throws Exception {
        app = new BackgroundJobs();
        AddressBookProvider.install().add("Bea Baker", "+1 604 555 0111", null);
        final Account bea = app.server.createUser("16045550111");
        app.register();
        app.verify("16045550100");
        // The contact is in the address book and Bea has an account before sign-up, so after
        // verify her user row turns up marked as suggested.
        app.awaitRows(UserColumns.CONTENT_URI, "id=? AND is_suggested=1", bea.uid);

        // The tit in the payload becomes the title checked below, and its uid becomes the
        // profile's user_id.
        Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(BackgroundJobs.push("nt",
                "{\"nt\":{\"tit\":\"Bea is on Hookt\",\"body\":\"Say hi\"},\"lo\":2,\"p\":{\"uid\":\"" + bea.uid + "\"}}"));
        final Notification pullback = app.notification(R.id.notification_pullback);
        assertEquals("Bea is on Hookt", pullback.extras.getString(Notification.EXTRA_TITLE));
        // send() fires the PendingIntent as a tap would, and runUntil then waits for the profile
        // screen.
        pullback.contentIntent.send();
        final UserProfileActivity profile = app.system.runUntil(UserProfileActivity.class, 30000);
        assertEquals(bea.uid, profile.getIntent().getStringExtra("user_id"));

        profile.findViewById(R.id.add).performClick();
        // Tapping add is expected to set pfr to 1 on the server.
        awaitFlag("pfr", 1);
        // Bea answers the request through the server's API, after which the user row turns friend
        // and pfr returns to 0.
        app.server.call(bea, "DELETE", "contact/request/" + app.me().uid + "?accept=1", null);
        app.awaitRows(UserColumns.CONTENT_URI, "id=? AND is_friend=1", bea.uid);
        awaitFlag("pfr", 0);
    }

    @Test
    public void pullbackToAScreenThisVersionLacksOpensTheApp() throws Exception {
        app = new BackgroundJobs();
        app.register();

        Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(BackgroundJobs.push("nt",
                "{\"nt\":{\"tit\":\"Hookt has news\",\"body\":\"Come and see\"},\"lo\":13}"));
        final Notification pullback = app.notification(R.id.notification_pullback);
        assertEquals("Hookt has news", pullback.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent reads the intent wrapped in the PendingIntent without sending it.
        assertEquals(Hookt.class.getName(), shadowOf(pullback.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void onlyTheFirstCommentTurnsTheCommentPullbackOff() throws Exception {
        app = new BackgroundJobs();
        final NewsFeedActivity feed = FirstStart.toFeed(app.system);
        final Account bea = FeedSupport.otherUser(app.server);
        FeedSupport.befriend(app.system, app.server, bea);
        // Befriending leaves pfr at 0, which is waited for before the first comment.
        awaitFlag("pfr", 0);
        final CommentActivity comments = FeedSupport.open(app.system, feed, FeedSupport.post(app.server, bea, "Out for a walk"));

        comment(comments, "Nice");
        awaitFlag("cor", 0);
        // After the first comment, cor goes to 0 on the server and the local store records the
        // comment pullback as disabled.
        app.await("comment pullback off", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PreferenceStore.hasDisabledCOR(app.context);
            }
        });
        // The number of POST user/spam calls so far; the second comment must add none.
        final int flagsSent = app.calls("POST user/spam");
        comment(comments, "Really nice");
        app.awaitRows(CommentColumns.CONTENT_URI, "content=?", "Really nice");
        // Once the second comment is stored locally, half a second more gives a late flag call
        // time to reach the server.
        app.system.run(500);
        assertEquals(flagsSent, app.calls("POST user/spam"));
    }

    /**
     * Types the text and taps send, stepping once so the click is handled.
     */
    private void comment(CommentActivity comments, String text) {
        ((EditText) comments.findViewById(R.id.message_input)).setText(text);
        comments.findViewById(R.id.send).performClick();
        app.system.step();
    }

    private void awaitFlag(final String flag, final int value) {
        app.await("user/spam " + flag + "=" + value, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A missing key counts as not yet set, so the poll keeps waiting instead of
                // throwing.
                return app.me().pullbacks.has(flag) && app.me().pullbacks.get(flag).getAsInt() == value;
            }
        });
    }
}
