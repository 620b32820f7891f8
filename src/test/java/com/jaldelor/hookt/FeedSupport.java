package com.jaldelor.hookt;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.jaldelor.hookt.activity.CommentActivity;
import com.jaldelor.hookt.activity.NewsFeedActivity;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.provider.FeedColumns;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.Post;
import com.jaldelor.hookt.stubserver.StubServer;
import com.jaldelor.hookt.ui.tags.NewsRow;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * What the feed tests share: a friend on the stand-in, finding and tapping cards, waiting on the
 * app, and reading the stored rows.
 */
final class FeedSupport {

    private FeedSupport() {
    }

    /** A second user of the stand-in, on a device of its own. */
    static Account otherUser(StubServer server) {
        return server.createUser("16045559876");
    }

    /** The app's user asks the other user, who accepts; waits until the app knows its new friend. */
    static void befriend(SystemDriver system, StubServer server, Account friend) throws InterruptedException {
        final Account me = server.account(AccountProvider.userId());
        server.call(me, "POST", "contact/request", "{\"uid\":[\"" + friend.uid + "\"]}");
        server.call(friend, "DELETE", "contact/request/" + me.uid + "?accept=1", null);
        awaitRows(system, UserColumns.CONTENT_URI, 1, "id=? AND is_friend=1", friend.uid);
    }

    /** The user posts a status text through the stand-in; returns the post's id. */
    static String post(StubServer server, Account as, String text) throws InterruptedException {
        server.call(as, "POST", "status", "{\"sts\":\"" + text + "\"}");
        return newest(server, as).wid;
    }

    /** The user's newest post on the stand-in. */
    static Post newest(StubServer server, Account owner) {
        Post newest = null;
        for (Post p : server.posts()) {
            if (p.uid.equals(owner.uid)) {
                newest = p;
            }
        }
        return newest;
    }

    /** The post on the stand-in, or null once deleted. */
    static Post stored(StubServer server, String wallId) {
        for (Post p : server.posts()) {
            if (p.wid.equals(wallId)) {
                return p;
            }
        }
        return null;
    }

    static ListView feedList(NewsFeedActivity feed) {
        return ((ListFragment) feed.getSupportFragmentManager().findFragmentByTag("news_feed")).getListView();
    }

    /** Scrolls the list to the card of that wall item and returns it, once the list shows it. */
    static View card(SystemDriver system, ListView list, String wallId) {
        final long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                list.setSelection(i);
                pass(system, 20);
                for (int c = 0; c < list.getChildCount(); c++) {
                    final Object tag = list.getChildAt(c).getTag();
                    if (tag instanceof NewsRow && wallId.equals(((NewsRow) tag).WallId)) {
                        return list.getChildAt(c);
                    }
                }
            }
            system.run(100);
        }
        throw new AssertionError("no card for " + wallId);
    }

    /** Taps the card of that wall item in the news feed. */
    static void tap(SystemDriver system, NewsFeedActivity feed, String wallId) {
        final ListView list = feedList(feed);
        final View card = card(system, list, wallId);
        final int position = list.getPositionForView(card);
        list.performItemClick(card, position, list.getItemIdAtPosition(position));
    }

    /** Opens the post from its card in the news feed. */
    static CommentActivity open(final SystemDriver system, NewsFeedActivity feed, String wallId) {
        awaitRows(system, FeedColumns.NEWS_CONTENT_URI, 1, "id=?", wallId);
        tap(system, feed, wallId);
        final CommentActivity comments = system.runUntil(CommentActivity.class, 30000);
        final ListView list = (ListView) comments.findViewById(android.R.id.list);
        await(system, "the post on its comment screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                pass(system, 20);
                return list.getChildCount() > 0 && ((NewsRow) list.getChildAt(0).getTag()).WallId != null;
            }
        });
        return comments;
    }

    /** The post's card at the top of its comment screen. */
    static NewsRow header(CommentActivity comments) {
        return (NewsRow) ((ListView) comments.findViewById(android.R.id.list)).getChildAt(0).getTag();
    }

    /** Lets time pass on the main looper (delayed work, layout), as it does on a device. */
    static void pass(SystemDriver system, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        system.step();
    }

    /** Runs the app until the query gives that many rows, or fails after 30 s. */
    static void awaitRows(SystemDriver system, final Uri uri, final int rows, final String where, final String... args) {
        await(system, rows + " rows in " + uri + " where " + where, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(uri, where, args) == rows;
            }
        });
    }

    /** Runs the app until the screen shows the text (lists load in the background), or fails after 30 s. */
    static void awaitShown(final SystemDriver system, final Activity screen, final String text) {
        await(system, "\"" + text + "\" shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                pass(system, 20);
                return SystemDriver.describe(screen).contains(text);
            }
        });
    }

    /** Runs the app until sign-in's system updates call has stored all it brings (invite strings, token). */
    static void awaitSystemUpdates(SystemDriver system) {
        await(system, "the system updates stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PreferenceStore.getLastSystemCheckTime(RuntimeEnvironment.getApplication()) != 0;
            }
        });
    }

    /** Runs the app until the dialog on top shows this title or message, and returns it. */
    static AlertDialog awaitDialog(SystemDriver system, final String text) {
        await(system, "a dialog saying " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && (text.equals(String.valueOf(shadowOf(dialog).getTitle()))
                        || text.equals(String.valueOf(shadowOf(dialog).getMessage())));
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Runs the app until the condition holds, or fails after 30 s. */
    static void await(SystemDriver system, String what, Callable<Boolean> condition) {
        final long end = System.currentTimeMillis() + 30000;
        while (true) {
            Exception notYet = null;
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                // what the condition reads may not be there yet, such as a list's adapter
                notYet = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected " + what, notYet);
            }
            system.run(50);
        }
    }

    static int count(Uri uri, String where, String... args) {
        final Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, args, null);
        assertNotNull(c);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** A column of the first row the query gives, or null. */
    static String value(Uri uri, String column, String where, String... args) {
        final Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {column}, where, args, null);
        assertNotNull(c);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
