/*
 * Runs the news feed against a StubServer started inside the test, checking that a friend's posts
 * reach the feed table by two routes and that a post kept on screen becomes read. It posts as the
 * other user on the server, befriends, waits on rows queried through FeedColumns URIs, then
 * inspects the card's NewsRow tag and the stored read state.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.jaldelor.hookt.activity.NewsFeedActivity;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage.MessageReadState;
import com.jaldelor.hookt.provider.FeedColumns;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.StubServer;
import com.jaldelor.hookt.ui.tags.NewsRow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** J5: the news feed. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {

    private final SystemDriver system = new SystemDriver(null);
    private StubServer server;

    @After
    public void tearDown() {
        // the server first, so that the app's held poll ends before its process does
        if (server != null) {
            server.stop();
        }
        system.shutdown();
    }

    @Test
    public void feedShowsTheIntroCardsAndAFriendsPostsAndShowingAPostMarksItRead() throws Exception {
        server = StubServer.start(7000, 80);
        final NewsFeedActivity feed = FirstStart.toFeed(system);
        // The intro share card must be on screen before any friend is involved.
        FeedSupport.awaitShown(system, feed, feed.getString(R.string.share_card_title));

        // posted before they were friends: the wall fetch brings it; posted after: the inbox
        final Account friend = FeedSupport.otherUser(server);
        final String before = FeedSupport.post(server, friend, "Before we met");
        FeedSupport.befriend(system, server, friend);
        // Each wait looks for one row in the news view matched by post id and author uid.
        FeedSupport.awaitRows(system, FeedColumns.NEWS_CONTENT_URI, 1, "id=? AND user=?", before, friend.uid);
        final String after = FeedSupport.post(server, friend, "Out for a walk");
        FeedSupport.awaitRows(system, FeedColumns.NEWS_CONTENT_URI, 1, "id=? AND user=?", after, friend.uid);

        // The card's tag holds its NewsRow, which gives direct access to its message and unread
        // views.
        final NewsRow card = (NewsRow) FeedSupport.card(system, FeedSupport.feedList(feed), after).getTag();
        assertEquals("Out for a walk", card.Message.getText().toString());
        assertEquals(View.VISIBLE, card.UnreadIndicator.getVisibility());

        // shown for the auto-read delay, the post counts as read
        FeedSupport.pass(system, 3100);
        // read_state holds the enum's ordinal, so reordering MessageReadState changes the stored
        // number; this checks CONTENT_URI, not the news view.
        FeedSupport.awaitRows(system, FeedColumns.CONTENT_URI, 1, "id=? AND read_state=?", after,
                String.valueOf(MessageReadState.READ.ordinal()));
        // The card's unread indicator must turn non-visible after the read state has been stored.
        FeedSupport.await(system, "the unread mark gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return card.UnreadIndicator.getVisibility() != View.VISIBLE;
            }
        });
    }
}
