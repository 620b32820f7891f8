/*
 * Checks the friends list from start to finish. Bob is in the address book and is made a friend
 * through FriendsTestSupport.befriend, so he shows as a named row. Tapping the row's message view
 * opens ChatActivity with his uid as chat_id, and Back returns to the friends screen. A long press
 * shows a dialog whose first item removes him, which is checked in the stored row, the list and
 * both server Account records.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.jaldelor.hookt.activity.ChatActivity;
import com.jaldelor.hookt.activity.FriendsActivity;
import com.jaldelor.hookt.fragment.FriendsFragment;
import com.jaldelor.hookt.stubserver.Account;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J10: the friends list, chatting with a friend from it and removing the friend. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    private FriendsTestSupport app;

    @After
    public void tearDown() {
        app.shutdown();
    }

    @Test
    public void friendsListOpensAChatAndRemovesAFriend() throws Exception {
        app = new FriendsTestSupport();
        app.addressBook.add("Bob", "+1 212-555-0101", null);
        final Account bob = app.server.createUser("12125550101");
        final android.app.Activity feed = app.startToNewsFeed();
        app.befriend(bob);
        final FriendsActivity friends = app.openFriends(feed);

        final View list = app.fragment(friends, FriendsFragment.class).getView();
        app.row(list, "Bob").findViewById(android.R.id.message).performClick();
        final ChatActivity chat = app.system.runUntil(ChatActivity.class, 30000);
        assertEquals(bob.uid, chat.getIntent().getStringExtra("chat_id"));
        // The friends screen must be on top again before the same list view is used for the long
        // press.
        chat.onBackPressed();
        app.system.runUntil(FriendsActivity.class, 30000);

        app.row(list, "Bob").performLongClick();
        // This lets the long-press dialog show before getLatestAlertDialog reads it.
        app.system.run(300);
        // Item 0 is taken as the removal choice, and the checks below depend on that.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        app.waitForUser(bob.uid, "is_friend=0");
        app.awaitGone(list, "Bob");

        assertFalse(app.me().friends.contains(bob.uid));
        assertFalse(bob.friends.contains(app.me().uid));
    }
}
