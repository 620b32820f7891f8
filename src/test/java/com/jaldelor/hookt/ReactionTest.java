/*
 * Checks reacting to a friend's post and the list of a post's reactions, both in the app's
 * provider tables and on the stub server. startWithAFriend starts the server, goes through the
 * first start to the feed and befriends another server user, and it sets the me and friend fields
 * that every test then uses. react opens the reaction drawer on a card, switches to the p1 tab and
 * taps the first item of its grid; row finds a listed reaction by user id. Each test posts as the
 * friend on the server and waits until the post or reaction reaches the local tables. It then acts
 * in the UI and checks the local rows, the server's stored copy of the post and, for a reaction,
 * the friend's pending inbox.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.gson.JsonObject;
import com.jaldelor.hookt.activity.CommentActivity;
import com.jaldelor.hookt.activity.NewsFeedActivity;
import com.jaldelor.hookt.activity.ReactionViewerActivity;
import com.jaldelor.hookt.activity.base.BaseHooktWallPostReactorActivity;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage.MessageReadState;
import com.jaldelor.hookt.provider.FeedColumns;
import com.jaldelor.hookt.provider.ReactionColumns;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.StubServer;
import com.jaldelor.hookt.ui.tags.NewsRow;
import com.jaldelor.hookt.ui.tags.ReactionRow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

/** J7: react to a post; J8: view a post's reactions and delete one's own. */
@RunWith(RobolectricTestRunner.class)
public class ReactionTest {

    /**
     * JUnit makes one instance per test method, so each test gets its own driver.
     */
    private final SystemDriver system = new SystemDriver(null);
    /**
     * Set only by startWithAFriend; tearDown's null check covers a test that ended before the
     * server started.
     */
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

    /**
     * Must run first in each test, since it starts the server and fills the me and friend fields.
     */
    private NewsFeedActivity startWithAFriend() throws Exception {
        server = StubServer.start(7000, 80);
        final NewsFeedActivity feed = FirstStart.toFeed(system);
        // The server's account for the user the app signed in as.
        me = server.account(AccountProvider.userId());
        friend = FeedSupport.otherUser(server);
        FeedSupport.befriend(system, server, friend);
        return feed;
    }

    @Test
    public void reactionFromTheFeedIsStoredShownAndReachesTheFriend() throws Exception {
        final NewsFeedActivity feed = startWithAFriend();
        final String wid = FeedSupport.post(server, friend, "Out for a walk");
        // Waits until exactly one local feed row has the post's id, so its card can be found.
        FeedSupport.awaitRows(system, FeedColumns.NEWS_CONTENT_URI, 1, "id=?", wid);
        final ListView list = FeedSupport.feedList(feed);
        // The card's tag holds the row's views, which react uses to tap React.
        react(feed, (NewsRow) FeedSupport.card(system, list, wid).getTag());

        // One's own reaction is stored already marked READ.
        FeedSupport.awaitRows(system, ReactionColumns.CONTENT_URI, 1, "target=? AND user=? AND read_state=?", wid, me.uid,
                String.valueOf(MessageReadState.READ.ordinal()));
        final List<JsonObject> sent = FeedSupport.stored(server, wid).reactions;
        assertEquals(1, sent.size());
        // The type the server received matches the one stored locally.
        assertEquals(sent.get(0).get("ty").getAsString(), FeedSupport.value(ReactionColumns.CONTENT_URI, "type", "target=?", wid));
        boolean reached = false;
        for (JsonObject item : server.pendingInbox(friend.uid)) {
            // Looks for an ra item whose wid is the post; |= keeps the result true once any item
            // matches.
            reached |= item.has("ra") && wid.equals(item.getAsJsonObject("ra").get("wid").getAsString());
        }
        assertTrue(reached);
        // the card is bound again after the reply
        FeedSupport.await(system, "the card showing the reaction", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((NewsRow) FeedSupport.card(system, list, wid).getTag()).MyReaction.getVisibility() == View.VISIBLE;
            }
        });
        // Once the reaction shows, the React target on the card is hidden.
        assertEquals(View.GONE, ((NewsRow) FeedSupport.card(system, list, wid).getTag()).ReactionClickTarget.getVisibility());
    }

    @Test
    public void reactionsOfAPostAreListedAndOnlyOnesOwnCanBeDeleted() throws Exception {
        final NewsFeedActivity feed = startWithAFriend();
        final String wid = FeedSupport.post(server, friend, "Out for a walk");
        // The friend reacts first, through the server, so the list later holds one reaction from
        // each user.
        server.call(friend, "POST", "wall/" + friend.uid + "/" + wid + "/react", "{\"ty\":\"p1_160\"}");
        FeedSupport.awaitRows(system, ReactionColumns.CONTENT_URI, 1, "target=? AND user=?", wid, friend.uid);

        final CommentActivity comments = FeedSupport.open(system, feed, wid);
        // Reacts from the comments screen's header, which uses the same NewsRow views as a feed
        // card.
        react(comments, FeedSupport.header(comments));
        FeedSupport.awaitRows(system, ReactionColumns.CONTENT_URI, 1, "target=? AND user=?", wid, me.uid);
        FeedSupport.pass(system, 100);
        // Tapping the count opens the viewer, which runUntil waits for.
        FeedSupport.header(comments).ReactionCount.performClick();
        final ReactionViewerActivity viewer = system.runUntil(ReactionViewerActivity.class, 30000);
        FeedSupport.pass(system, 100);

        // The viewer's first fragment is the ListFragment that lists the reactions.
        final ListView reactions = ((ListFragment) viewer.getSupportFragmentManager().getFragments().get(0)).getListView();
        FeedSupport.await(system, "both reactions listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                FeedSupport.pass(system, 20);
                return reactions.getChildCount() == 2;
            }
        });
        // someone else's reaction on someone else's post offers no delete
        final Object before = ShadowDialog.getLatestDialog();
        row(reactions, friend.uid).performLongClick();
        system.step();
        // The latest dialog is still the same one, so the long click opened none.
        assertSame(before, ShadowDialog.getLatestDialog());
        row(reactions, me.uid).performLongClick();
        system.step();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Only one's own row is gone: the friend's stays locally, and the server keeps only the
        // friend's reaction.
        FeedSupport.awaitRows(system, ReactionColumns.CONTENT_URI, 0, "target=? AND user=?", wid, me.uid);
        assertEquals(1, FeedSupport.count(ReactionColumns.CONTENT_URI, "target=? AND user=?", wid, friend.uid));
        final List<JsonObject> left = FeedSupport.stored(server, wid).reactions;
        assertEquals(1, left.size());
        assertEquals(friend.uid, left.get(0).get("uid").getAsString());
    }

    /** Taps React on the post's card, then the first reaction of the p1 pack in the drawer that opens. */
    private void react(BaseHooktWallPostReactorActivity screen, NewsRow card) {
        card.ReactionClickTarget.performClick();
        system.step();
        ((TabHost) screen.findViewById(R.id.fun_drawer).findViewById(android.R.id.tabhost)).setCurrentTabByTag("p1");
        FeedSupport.pass(system, 100);
        // The page is found among the activity's fragments by its pack argument; fragments with no
        // arguments are skipped.
        for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
            if (page.getArguments() != null && "p1".equals(page.getArguments().getString("pack"))) {
                final GridView grid = (GridView) page.getView().findViewById(R.id.grid);
                // performItemClick at position 0 acts as a tap on the first grid item.
                grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
                return;
            }
        }
        throw new AssertionError("no p1 reactions in the drawer");
    }

    /**
     * Searches only the list's current child views, matching the user id kept in each row's tag.
     */
    private static View row(ListView reactions, String uid) {
        for (int i = 0; i < reactions.getChildCount(); i++) {
            if (uid.equals(((ReactionRow) reactions.getChildAt(i).getTag()).userId)) {
                return reactions.getChildAt(i);
            }
        }
        throw new AssertionError("no reaction of " + uid + " listed");
    }
}
