/*
 * Tests comments through the comment screen against StubServer. Each test starts the server, runs
 * the app's first start to the news feed, looks up its own account and befriends another user
 * through FeedSupport. Posts and friend comments are created on the server directly, then the
 * comment screen is opened from the feed. Assertions check the app's content provider, the
 * server's stored post, and for a sent comment the friend's pending inbox.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.jaldelor.hookt.activity.CommentActivity;
import com.jaldelor.hookt.activity.NewsFeedActivity;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage.MessageReadState;
import com.jaldelor.hookt.provider.CommentColumns;
import com.jaldelor.hookt.provider.FeedColumns;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.StubServer;
import com.jaldelor.hookt.ui.tags.CommentRow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** J9: comment on a post; delete a comment or one's own post. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

    /**
     * The server starts only inside startWithAFriend, so tearDown checks it for null.
     */
    private final SystemDriver system = new SystemDriver(null);
    private StubServer server;
    private Account me;
    private Account friend;

    @After
    public void tearDown() {
        // the server first, so that the app's held poll ends before its process does
        if (server != null) {
            server.stop();
        }
        system.shutdown();
    }

    private NewsFeedActivity startWithAFriend() throws Exception {
        // The server is started before FirstStart.toFeed, so the app's registration at first start
        // can reach it.
        server = StubServer.start(7000, 80);
        final NewsFeedActivity feed = FirstStart.toFeed(system);
        me = server.account(AccountProvider.userId());
        friend = FeedSupport.otherUser(server);
        FeedSupport.befriend(system, server, friend);
        return feed;
    }

    @Test
    public void commentsOfAFriendsPostAreLoadedAndOnesOwnIsSentToTheFriend() throws Exception {
        final NewsFeedActivity feed = startWithAFriend();
        final String wid = FeedSupport.post(server, friend, "Out for a walk");
        // The friend comments before the screen opens, so the comment must be fetched when the
        // post is shown.
        server.call(friend, "POST", "wall/" + friend.uid + "/" + wid + "/comment", "{\"txt\":\"Join me\"}");

        final CommentActivity comments = FeedSupport.open(system, feed, wid);
        assertEquals("Out for a walk", FeedSupport.header(comments).Message.getText().toString());
        // The feed row must reach pull_comments=0 and the text "Join me" must show before the menu
        // is checked.
        FeedSupport.awaitRows(system, FeedColumns.CONTENT_URI, 1, "id=? AND pull_comments=0", wid);
        FeedSupport.awaitShown(system, comments, "Join me");
        // only the owner may delete the post
        assertFalse(shadowOf(comments).getOptionsMenu().findItem(R.id.menu_delete).isVisible());

        // an empty comment can't be sent
        final View send = comments.findViewById(R.id.send);
        // With empty input the send button is disabled, and a forced click still leaves the
        // server's post with its one comment.
        assertFalse(send.isEnabled());
        send.performClick();
        system.run(300);
        assertEquals(1, FeedSupport.stored(server, wid).comments.size());

        final EditText input = (EditText) comments.findViewById(R.id.message_input);
        input.setText("On my way");
        send.performClick();
        // The own comment must be stored as already read, using the READ ordinal for read_state.
        FeedSupport.awaitRows(system, CommentColumns.CONTENT_URI, 1, "target=? AND user=? AND content=? AND read_state=?", wid,
                me.uid, "On my way", String.valueOf(MessageReadState.READ.ordinal()));
        assertEquals("", input.getText().toString());
        // Index 1, because the friend's "Join me" comes first.
        assertEquals("On my way", FeedSupport.stored(server, wid).comments.get(1).get("txt").getAsString());
        boolean reached = false;
        // Any item of the friend's inbox may carry the "wc" holding the text, so the results are
        // ORed together.
        for (JsonObject item : server.pendingInbox(friend.uid)) {
            reached |= item.has("wc") && "On my way".equals(item.getAsJsonObject("wc").get("txt").getAsString());
        }
        assertTrue(reached);
    }

    @Test
    public void ownerDeletesAFriendsCommentAndThenThePost() throws Exception {
        final NewsFeedActivity feed = startWithAFriend();
        // The post is this user's own, so the delete menu item is available to it.
        final String wid = FeedSupport.post(server, me, "Back home");
        server.call(friend, "POST", "wall/" + me.uid + "/" + wid + "/comment", "{\"txt\":\"Welcome back\"}");
        // The screen is opened only after the friend's comment is stored locally.
        FeedSupport.awaitRows(system, CommentColumns.CONTENT_URI, 1, "target=? AND user=?", wid, friend.uid);

        final CommentActivity comments = FeedSupport.open(system, feed, wid);
        final ListView list = (ListView) comments.findViewById(android.R.id.list);
        // Long-clicks every row tagged with a CommentRow and skips the post's header. With one
        // comment that is one long click, which opens one dialog.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getTag() instanceof CommentRow) {
                list.getChildAt(i).performLongClick();
            }
        }
        // A step lets the dialog show before confirm reads the latest one.
        system.step();
        confirm();
        FeedSupport.awaitRows(system, CommentColumns.CONTENT_URI, 0, "target=?", wid);
        assertTrue(FeedSupport.stored(server, wid).comments.isEmpty());

        // The menu item deletes the post. After confirming, the app returns to the feed with the
        // post gone both locally and on the server.
        shadowOf(comments).clickMenuItem(R.id.menu_delete);
        system.step();
        confirm();
        system.runUntil(NewsFeedActivity.class, 30000);
        assertEquals(0, FeedSupport.count(FeedColumns.CONTENT_URI, "id=?", wid));
        assertNull(FeedSupport.stored(server, wid));
    }

    @Test
    public void commentOnAPostDeletedMeanwhileTellsSoAndRemovesIt() throws Exception {
        final NewsFeedActivity feed = startWithAFriend();
        final String wid = FeedSupport.post(server, friend, "Out for a walk");
        final CommentActivity comments = FeedSupport.open(system, feed, wid);
        // The post is deleted on the server after the screen has opened, so the app learns of it
        // only when the comment is sent.
        server.call(friend, "DELETE", "wall/" + wid, null);

        ((EditText) comments.findViewById(R.id.message_input)).setText("Where?");
        comments.findViewById(R.id.send).performClick();
        final String told = comments.getString(R.string.deleted_post_dialog_title);
        // The wait passes only for an AlertDialog whose title equals the deleted-post title.
        // Confirming it returns to the feed and drops the local post.
        FeedSupport.await(system, "the post-deleted dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final Object dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof AlertDialog && told.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
            }
        });
        confirm();
        system.runUntil(NewsFeedActivity.class, 30000);
        assertEquals(0, FeedSupport.count(FeedColumns.CONTENT_URI, "id=?", wid));
    }

    /** Taps the positive button of the dialog on top. */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A step lets the click's handler run before the test goes on.
        system.step();
    }
}
