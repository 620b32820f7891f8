/*
 * Checks what the app does with each inbox poll. Messages, contact requests and new group
 * conversations are stored, a profile fetch runs for a new sender, and items are counted into one
 * combined notification. Other tests check that turning off message notifications leaves requests
 * still notifying, that a failed first poll is retried after a back-off while Start keeps waiting,
 * and how the badges split new friends from feed updates. Each test builds a BackgroundJobs
 * harness, registers the device, makes server users act, and then waits on provider rows, the
 * server's request log or the posted notification.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.jaldelor.hookt.activity.Start;
import com.jaldelor.hookt.onboarding.OnboardingWizardActivity;
import com.jaldelor.hookt.provider.ChatColumns;
import com.jaldelor.hookt.provider.FeedColumns;
import com.jaldelor.hookt.provider.MessageColumns;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.stubserver.Account;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class InboxPollTest {

    /**
     * Built per test and shut down after each.
     */
    private BackgroundJobs app;

    @After
    public void tearDown() {
        app.shutdown();
    }

    @Test
    public void pollStoresWhatArrivesRunsTheFetchersAndNotifiesOnce() throws Exception {
        app = new BackgroundJobs();
        // The address book names are the ones the group chat's stored name is built from.
        final AddressBookProvider book = AddressBookProvider.install();
        book.add("Bea Baker", "+1 604 555 0111", null);
        book.add("Cal Cole", "+1 604 555 0122", null);
        final Account bea = app.server.createUser("16045550111");
        final Account cal = app.server.createUser("16045550122");
        app.register();
        final String me = app.me().uid;

        // One poll's worth of three kinds of item: a contact request, a new group conversation and
        // a message, all from the same sender.
        app.server.call(bea, "POST", "contact/request", JsonParser.parseString("{\"uid\":[\"" + me + "\"]}"));
        app.server.call(bea, "POST", "conversation", JsonParser.parseString("[\"" + me + "\",\"" + cal.uid + "\"]"));
        app.message(bea, "hello");

        app.awaitRows(MessageColumns.CONTENT_URI, "chat=? AND content=?", bea.uid, "hello");
        app.awaitRows(UserColumns.CONTENT_URI, "id=? AND has_incoming_request=1", bea.uid);
        // The group is owned by the sender and named after both of its other members, this user
        // excluded.
        app.awaitRows(ChatColumns.CONTENT_URI, "owner=? AND is_server_generated=1 AND name=?", bea.uid, "Bea Baker, Cal Cole");
        app.await("profile and wall of the new sender fetched", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.server.requestLog().contains("GET profile/" + bea.uid);
            }
        });
        app.await("combined notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A single notification counts both kinds: one message and one request, not two
                // separate notifications.
                return "1 message, 1 request".equals(comboTitle());
            }
        });
    }

    @Test
    public void notificationFollowsTheNotifyPreferences() throws Exception {
        app = new BackgroundJobs();
        final Account bea = app.server.createUser("16045550111");
        app.register();
        // commit writes at once, so the preference is off before the message arrives.
        PreferenceManager.getDefaultSharedPreferences(app.context).edit().putBoolean("notify_message", false).commit();

        app.message(bea, "hello");
        app.awaitRows(MessageColumns.CONTENT_URI, "chat=? AND content=?", bea.uid, "hello");
        // Runs the app another second so a notification, had one been due, would already be
        // posted; the null check would mean nothing without this.
        app.system.run(1000);
        assertNull(app.notification(R.id.notification_combo));

        // A request still notifies while only the message preference is off.
        app.server.call(bea, "POST", "contact/request", JsonParser.parseString("{\"uid\":[\"" + app.me().uid + "\"]}"));
        app.await("combined notification for the request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return comboTitle() != null;
            }
        });
    }

    @Test
    public void failedFirstPollIsRetriedAfterBackOffWhileStartWaits() throws Exception {
        app = new BackgroundJobs();
        // Makes the next inbox GET fail with status 500, so the first poll fails.
        app.server.failNext("GET", "inbox", 500, -1);
        app.system.launch(Hookt.class);
        app.await("retry scheduled after the failed first poll", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Positive once the failed poll has left a delayed retry on the main looper.
                return retryDue() > 0;
            }
        });
        // at least the golden ratio times the 1 s minimum
        final long backOff = retryDue();
        assertTrue("back-off " + backOff, backOff >= 1618);
        // One second is less than the back-off of at least 1618 ms, so the retry has not fired
        // yet: Start still shows and only one poll was made.
        app.system.run(1000);
        assertTrue(app.system.current() instanceof Start);
        assertEquals(1, app.calls("GET inbox?ackId=0"));

        // Advancing the main looper by exactly the back-off runs the retry, so the second poll
        // follows and Start moves on to onboarding.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(backOff));
        app.system.runUntil(OnboardingWizardActivity.class, 30000);
        assertEquals(2, app.calls("GET inbox?ackId=0"));
    }

    @Test
    public void newFriendsBesideAnUpdateCountInTheFriendBadge() throws Exception {
        app = new BackgroundJobs();
        final Account bea = app.server.createUser("16045550111");
        final Account cal = app.server.createUser("16045550122");
        app.register();
        // Bea accepts this user's request and posts a status; then Cal accepts too. Her earlier
        // post comes, read, with the wall fetched for a new friend: once stored, that fetch is done
        final String earlier = FeedSupport.post(app.server, bea, "Hi");
        // Accepting triggers a wall fetch that stores the earlier post already read, so that post
        // is left out of the counts below.
        accepts(bea);
        app.awaitRows(FeedColumns.CONTENT_URI, "id=?", earlier);
        // Only this post, stored after the first friendship, counts as an update.
        final String post = FeedSupport.post(app.server, bea, "Hello all");
        app.awaitRows(FeedColumns.CONTENT_URI, "id=?", post);
        accepts(cal);
        app.await("combined notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // "3 updates" is 2 new friends plus 1 unread post, matching the two badge counts
                // checked next.
                return "3 updates".equals(comboTitle());
            }
        });
        // Inflates the notification's RemoteViews into a real view so its badges can be read.
        final View shown = app.notification(R.id.notification_combo).contentView.apply(app.context, null);
        assertEquals("2", ((TextView) shown.findViewById(R.id.new_friend_count)).getText().toString());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.new_friend_count).getVisibility());
        assertEquals("1", ((TextView) shown.findViewById(R.id.news_item_count)).getText().toString());
    }

    /** The other user accepts this one's request; runs the app until the inbox made them friends. */
    private void accepts(Account other) throws Exception {
        // Waits until the new-friend feed item for that user is stored, so the next step starts
        // from a settled feed.
        FeedSupport.befriend(app.system, app.server, other);
        app.awaitRows(FeedColumns.CONTENT_URI, "id=?", FeedColumns.FEED_ID_PREFIX_NEW_FRIEND + other.uid);
    }

    /** How long until the main thread's next delayed task, 0 when none is waiting. */
    private static long retryDue() {
        // The next task time minus the current uptime is the remaining delay. For example, next at
        // 5000 ms with uptime at 3382 ms gives 1618; an overdue task clamps to 0.
        return Math.max(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
    }

    /** The title the combined notification shows, or null while there is none. */
    private String comboTitle() {
        final Notification combo = app.notification(R.id.notification_combo);
        // Inflates the content view and reads its title view.
        return combo == null ? null
                : ((TextView) combo.contentView.apply(app.context, null).findViewById(android.R.id.title)).getText().toString();
    }
}
