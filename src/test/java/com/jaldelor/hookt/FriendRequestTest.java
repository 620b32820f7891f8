/*
 * Checks how the app answers incoming friend requests. Each test builds a fresh FriendsTestSupport
 * and creates users on the StubServer. It starts the app to the news feed, has those users send
 * requests, and waits until the stored user rows show the requests before it opens the requests
 * tab of the friends screen. Answers go through a row's buttons or through the sender's profile.
 * Results are checked in the stored user rows, the server's Account records, the address book and
 * the visible views.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.jaldelor.hookt.activity.FriendsActivity;
import com.jaldelor.hookt.activity.UserProfileActivity;
import com.jaldelor.hookt.fragment.FriendRequestsFragment;
import com.jaldelor.hookt.stubserver.Account;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** J14: answering friend requests from the friends screen's requests tab or the sender's profile. */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestTest {

    /**
     * Each test must assign this before anything else, because tearDown calls shutdown on it.
     */
    private FriendsTestSupport app;

    @After
    public void tearDown() {
        app.shutdown();
    }

    @Test
    public void acceptingMakesBothFriendsAndIgnoringDropsTheRequest() throws Exception {
        app = new FriendsTestSupport();
        // Carol is in the address book and Bob is not, which decides how accepting each of them
        // goes.
        app.addressBook.add("Carol", "+1 212-555-0102", null);
        final Account bob = app.server.createUser("12125550101");
        final Account carol = app.server.createUser("12125550102");
        final android.app.Activity feed = app.startToNewsFeed();
        app.requestFrom(bob);
        app.requestFrom(carol);
        app.waitForUser(bob.uid, "has_incoming_request=1");
        // Carol's wait also needs lookup_key set, linking her row to the address-book entry, so
        // her row can later be found by the name "Carol" rather than by her number.
        app.waitForUser(carol.uid, "has_incoming_request=1 AND lookup_key NOT NULL");
        final FriendsActivity friends = app.openFriends(feed);
        final View requests = app.fragment(friends, FriendRequestsFragment.class).getView();

        // Bob is not in the address book: accepting asks for a name and saves him first
        app.row(requests, "12125550101").findViewById(android.R.id.button1).performClick();
        // Accepting counts as a social action, so the app first shows the verification prompt;
        // verify types MY_PHONE and waits until the account is verified.
        app.verify();
        final AlertDialog addContact = app.addContactDialog();
        ((EditText) addContact.findViewById(android.R.id.edit)).setText("Bob");
        addContact.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitForUser(bob.uid, "is_friend=1 AND has_incoming_request=0");
        assertTrue(app.me().friends.contains(bob.uid));
        assertTrue(bob.friends.contains(app.me().uid));
        // The number is saved with a leading plus, "+12125550101", although Bob was created on the
        // server as "12125550101".
        assertEquals("+12125550101", app.addressBook.numberOf("Bob"));
        // the new friend's profile is fetched in the background
        FeedSupport.await(app.system, "Bob's profile fetched", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // requestLog entries have the form "METHOD path", so this matches the profile
                // fetch for Bob's uid.
                return app.server.requestLog().contains("GET profile/" + bob.uid);
            }
        });

        // Carol's request is ignored from her profile
        app.row(requests, "Carol").performClick();
        final UserProfileActivity profile = app.system.runUntil(UserProfileActivity.class, 30000);
        // The close button on the profile ignores the request; the database wait that follows
        // shows the ignore went through.
        profile.findViewById(android.R.id.closeButton).performClick();
        app.waitForUser(carol.uid, "has_incoming_request=0 AND is_friend=0");
        assertFalse(app.me().requestsFrom.containsKey(carol.uid));
        // the profile hears of the reply after the database
        FeedSupport.await(app.system, "the request gone from the profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The profile hears of the reply only after the database changes, so it needs its
                // own wait.
                return profile.findViewById(R.id.friend_request).getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void anExpiredRequestIsReportedOnAcceptAndClearedOnIgnore() throws Exception {
        app = new FriendsTestSupport();
        app.addressBook.add("Bob", "+1 212-555-0101", null);
        app.addressBook.add("Carol", "+1 212-555-0102", null);
        final Account bob = app.server.createUser("12125550101");
        final Account carol = app.server.createUser("12125550102");
        final android.app.Activity feed = app.startToNewsFeed();
        app.requestFrom(bob);
        app.requestFrom(carol);
        app.waitForUser(bob.uid, "has_incoming_request=1 AND lookup_key NOT NULL");
        app.waitForUser(carol.uid, "has_incoming_request=1 AND lookup_key NOT NULL");
        final View requests = app.fragment(app.openFriends(feed), FriendRequestsFragment.class).getView();

        // The next DELETE on Bob's request path answers 404, which the app reports as an expired
        // request.
        app.server.failNext("DELETE", "contact/request/" + bob.uid, 404, -1);
        app.row(requests, "Bob").findViewById(android.R.id.button1).performClick();
        app.verify();
        FeedSupport.await(app.system, "the expired request reported", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast("This friend request has expired.");
            }
        });
        // After the failed accept, Bob still has exactly one row with the request open and no
        // friendship, so a 404 on accept keeps the request.
        assertEquals(1, FriendsTestSupport.userCount(bob.uid, "has_incoming_request=1 AND is_friend=0"));

        app.server.failNext("DELETE", "contact/request/" + carol.uid, 404, -1);
        // button2 is the ignore button, while button1 accepts.
        app.row(requests, "Carol").findViewById(android.R.id.button2).performClick();
        app.waitForUser(carol.uid, "has_incoming_request=0");
        // The same 404 on ignore still clears Carol's request and removes her row instead of
        // reporting it.
        app.awaitGone(requests, "Carol");
    }

}
