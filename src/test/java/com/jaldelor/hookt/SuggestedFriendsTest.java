/*
 * Checks two ways a suggested friend from the address book is asked to be a friend: the suggested
 * friends screen behind Friends and Add friends, and the suggestion strip on the chat list. setUp
 * stores one contact and creates a server account with the same number in bare digits. It then
 * starts to the news feed and waits until the local user row is marked is_suggested, so each test
 * finds the contact already listed. Both tests tap the contact, call app.verify(), and wait for
 * the server to record the request and for the local row to show has_outgoing_request.
 */
package com.jaldelor.hookt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;

import com.jaldelor.hookt.activity.AddFriendsActivity;
import com.jaldelor.hookt.activity.ChatListActivity;
import com.jaldelor.hookt.activity.FriendsActivity;
import com.jaldelor.hookt.activity.SuggestedFriendsActivity;
import com.jaldelor.hookt.fragment.SuggestedFriendsFragment;
import com.jaldelor.hookt.stubserver.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: address-book matches from the inbox are suggested, and a tap asks them to be friends. */
@RunWith(RobolectricTestRunner.class)
public class SuggestedFriendsTest {

    private FriendsTestSupport app;
    private Account bob;
    private Activity feed;

    @Before
    public void setUp() throws Exception {
        app = new FriendsTestSupport();
        app.addressBook.add("Bob", "+1 212-555-0101", null);
        bob = app.server.createUser("12125550101");
        feed = app.startToNewsFeed();
        app.waitForUser(bob.uid, "is_suggested=1");
    }

    @After
    public void tearDown() {
        app.shutdown();
    }

    @Test
    public void suggestedFriendsScreenSendsARequest() throws Exception {
        shadowOf(app.openFriends(feed)).clickMenuItem(R.id.menu_add_friends);
        app.system.runUntil(AddFriendsActivity.class, 30000).findViewById(R.id.suggested_friends).performClick();
        final SuggestedFriendsActivity suggested = app.system.runUntil(SuggestedFriendsActivity.class, 30000);
        // The list fills asynchronously, so the app runs a while before the row is looked up.
        app.system.run(500);

        // Tapping the row only selects the contact; the separate add button then sends the
        // request.
        app.row(suggested.findViewById(R.id.hookt_list), "Bob").performClick();
        suggested.findViewById(R.id.action_add_friends).performClick();
        app.verify();
        app.system.runUntil(FriendsActivity.class, 30000);

        app.awaitRequest(bob);
        app.waitForUser(bob.uid, "has_outgoing_request=1");
    }

    @Test
    public void chatListStripSendsARequest() throws Exception {
        // The feed's first menu item leads to the chat list, as the runUntil below requires.
        shadowOf(feed).clickMenuItem(Menu.FIRST);
        final ChatListActivity chats = app.system.runUntil(ChatListActivity.class, 30000);
        app.system.run(500);

        final View strip = app.fragment(chats, SuggestedFriendsFragment.class).getView();
        // On the strip each suggestion carries its own add button, so no selection step is needed.
        app.row(strip, "Bob").findViewById(R.id.add).performClick();
        app.verify();

        app.awaitRequest(bob);
        app.waitForUser(bob.uid, "has_outgoing_request=1");
    }
}
