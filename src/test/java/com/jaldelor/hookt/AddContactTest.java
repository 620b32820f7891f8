/*
 * Exercises adding a friend by a typed phone number. Each test opens Add Friends from the Friends
 * screen and waits until the contacts adapter exists. It then types a number that matches no
 * contact, saves it through the add-contact dialog and lands on the invite screen. A number
 * belonging to a server user is looked up by its hash and gets a friend request. A number the
 * server does not know, once selected, is sent through an SMS chooser. Each test builds its own
 * FriendsTestSupport, which tearDown shuts down.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.jaldelor.hookt.activity.AddFriendsActivity;
import com.jaldelor.hookt.activity.FriendsActivity;
import com.jaldelor.hookt.activity.InviteActivity;
import com.jaldelor.hookt.stubserver.Account;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** J13: adding a friend by phone number: a new contact, the on-Hookt lookup, then the invite. */
@RunWith(RobolectricTestRunner.class)
public class AddContactTest {

    /**
     * Assigned inside each test rather than in a setup method, so tearDown depends on the test
     * having created it.
     */
    private FriendsTestSupport app;

    @After
    public void tearDown() {
        app.shutdown();
    }

    @Test
    public void aNewContactOnHooktGetsAFriendRequest() throws Exception {
        app = new FriendsTestSupport();
        final Account bob = app.server.createUser("12125550101");
        final AddFriendsActivity add = openAddFriends();

        final InviteActivity invite = addContact(add, "2125550101", "Bob");
        // The lookup reaches the server as the hash of the number, and it must match the hash the
        // server computes for that account.
        assertTrue(app.server.requestLog().contains("GET hashes/" + bob.hash()));
        // The ten digits typed are stored in the contact with the +1 prefix added.
        assertEquals("+12125550101", app.addressBook.numberOf("Bob"));
        invite.findViewById(R.id.action_send_requests).performClick();
        app.verify();
        app.system.runUntil(FriendsActivity.class, 30000);

        app.awaitRequest(bob);
    }

    @Test
    public void onlyNumbersCanBeAddedAndANumberNotOnHooktGetsAnSms() throws Exception {
        app = new FriendsTestSupport();
        final AddFriendsActivity add = openAddFriends();

        ((EditText) add.findViewById(R.id.auto_complete)).setText("Bob's cell");
        // Text that is not a number matches no contact, yet the option to add it as a new contact
        // stays hidden.
        awaitVisible(add, R.id.no_matches);
        assertEquals(View.GONE, add.findViewById(R.id.no_matches_add).getVisibility());

        final InviteActivity invite = addContact(add, "2125550199", "Dan");
        ((ListView) invite.findViewById(android.R.id.list)).getChildAt(0).performClick();
        invite.findViewById(R.id.action_send_requests).performClick();
        // The SMS intent arrives wrapped in a chooser; its smsto target is read from the chooser's
        // EXTRA_INTENT.
        final Intent sms = app.awaitChooserFor(Intent.ACTION_SENDTO).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("smsto:+12125550199", sms.getDataString());
    }

    private AddFriendsActivity openAddFriends() {
        final FriendsActivity friends = app.openFriends(app.startToNewsFeed());
        shadowOf(friends).clickMenuItem(R.id.menu_add_friends);
        final AddFriendsActivity add = app.system.runUntil(AddFriendsActivity.class, 30000);
        // typing filters the contacts only once they have loaded
        FeedSupport.await(app.system, "the contacts loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A non-null adapter is the only sign that the contacts have finished loading.
                return ((AutoCompleteTextView) add.findViewById(R.id.auto_complete)).getAdapter() != null;
            }
        });
        return add;
    }

    /** Types a number that matches no contact, saves it as a new contact and waits for the invite screen. */
    private InviteActivity addContact(AddFriendsActivity add, String number, String name) {
        ((EditText) add.findViewById(R.id.auto_complete)).setText(number);
        awaitVisible(add, R.id.no_matches_add);
        // The add action is the button1 view inside the no-matches view.
        add.findViewById(R.id.no_matches_add).findViewById(android.R.id.button1).performClick();
        final AlertDialog dialog = app.addContactDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final InviteActivity invite = app.system.runUntil(InviteActivity.class, 30000);
        // Runs the app a little longer after the invite screen opens, before callers read its list
        // or tap send.
        app.system.run(300);
        return invite;
    }

    /** Runs the app until the view shows: the typed text is filtered in the background. */
    private void awaitVisible(final AddFriendsActivity add, final int id) {
        // The resource entry name serves only to make a timeout message readable.
        FeedSupport.await(app.system, "view " + add.getResources().getResourceEntryName(id) + " shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return add.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }
}
