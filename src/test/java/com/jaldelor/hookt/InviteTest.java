/*
 * Walks the invite-from-address-book screen from the feed, through friends and add friends. In the
 * first test, all three address book contacts are selected: a contact whose number belongs to a
 * server user gets a friend request, a phone-only contact gets an SMS through a chooser, and an
 * e-mail-only contact gets an e-mail started for a result. The app returns to the friends screen
 * once the e-mail comes back. In the second test, an empty address book leaves send disabled and
 * starts no chooser.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.jaldelor.hookt.activity.AddFriendsActivity;
import com.jaldelor.hookt.activity.FriendsActivity;
import com.jaldelor.hookt.activity.InviteFromAddressBookActivity;
import com.jaldelor.hookt.fragment.InviteFromAddressbookFragment;
import com.jaldelor.hookt.stubserver.Account;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/** J11: inviting from the address book: requests to users, SMS and e-mail to the others. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    /**
     * Created per test and shut down after each.
     */
    private FriendsTestSupport app;

    @After
    public void tearDown() {
        app.shutdown();
    }

    @Test
    public void selectedContactsGetARequestAnSmsAndAnEmail() throws Exception {
        app = new FriendsTestSupport();
        // The three contacts split the three paths: one phone number a server user holds, one
        // phone number no one holds, and one e-mail address only.
        app.addressBook.add("Bob", "+1 212-555-0101", null);
        app.addressBook.add("Dan", "+1 212-555-0199", null);
        app.addressBook.add("Erin", null, "erin@mail.example");
        // Created with the same digits as the first contact's number, so the app links that
        // contact to this user.
        final Account bob = app.server.createUser("12125550101");
        final Activity feed = app.startToNewsFeed();
        // A lookup key on the user's row shows the app matched the contact to the server user.
        app.waitForUser(bob.uid, "lookup_key NOT NULL");

        final InviteFromAddressBookActivity invite = openInvite(feed);
        final InviteFromAddressbookFragment list = app.fragment(invite, InviteFromAddressbookFragment.class);
        // the address book loads in the background
        FeedSupport.await(app.system, "the three contacts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // All three contacts, the registered one included, are listed.
                return ((ListView) list.getView().findViewById(android.R.id.list)).getAdapter().getCount() == 3;
            }
        });
        // the SMS takes the invite text that sign-in's system updates call stores
        FeedSupport.awaitSystemUpdates(app.system);
        invite.findViewById(R.id.action_select_all).performClick();
        invite.findViewById(R.id.action_add_friends).performClick();
        final Intent sms = app.awaitChooserFor(Intent.ACTION_SENDTO).getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the unregistered phone number gets an SMS; the registered contact gets a request
        // instead.
        assertEquals("smsto:+1 212-555-0199", sms.getDataString());
        // the server's invite text, with the inviter's download link
        assertEquals("Join me on Hookt: http://download.example/" + app.me().uid, sms.getStringExtra("sms_body"));
        // the e-mail app, started for a result, sends and comes back
        ShadowActivity.IntentForResult email;
        // Skips activities started without a result, which carry request code -1, until the e-mail
        // chooser started for a result.
        do {
            email = shadowOf(invite).getNextStartedActivityForResult();
        } while (email.requestCode == -1);
        final Intent mail = email.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("erin@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Reporting success back to the invite screen lets it go on to the friends screen.
        shadowOf(invite).callOnActivityResult(email.requestCode, Activity.RESULT_OK, null);
        app.verify();
        app.system.runUntil(FriendsActivity.class, 30000);

        app.awaitRequest(bob);
        // The local row must also record the outgoing request, not just the server.
        app.waitForUser(bob.uid, "has_outgoing_request=1");
    }

    @Test
    public void anEmptyAddressBookLeavesNothingToSend() throws Exception {
        app = new FriendsTestSupport();
        final InviteFromAddressBookActivity invite = openInvite(app.startToNewsFeed());
        final Button send = (Button) invite.findViewById(R.id.action_add_friends);
        final ListView list = (ListView) invite.findViewById(android.R.id.list);
        // the address book loads in the background
        FeedSupport.await(app.system, "the address book loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter stays null until the background load delivers, even when it delivers
                // nothing.
                return list.getAdapter() != null;
            }
        });

        assertEquals(0, list.getAdapter().getCount());
        invite.findViewById(R.id.action_select_all).performClick();
        // With no rows, selecting all leaves nothing to send, so the button stays disabled.
        assertFalse(send.isEnabled());
        // Neither an SMS nor an e-mail chooser was started.
        assertEquals(null, app.chooserFor(Intent.ACTION_SENDTO));
        assertEquals(null, app.chooserFor(Intent.ACTION_SEND));
    }

    /**
     * Goes from the feed to friends, then through the add-friends menu to the invite screen,
     * failing if any screen takes over 30 s.
     */
    private InviteFromAddressBookActivity openInvite(Activity feed) {
        final FriendsActivity friends = app.openFriends(feed);
        shadowOf(friends).clickMenuItem(R.id.menu_add_friends);
        app.system.runUntil(AddFriendsActivity.class, 30000).findViewById(R.id.invite_from_addressbook).performClick();
        final InviteFromAddressBookActivity invite = app.system.runUntil(InviteFromAddressBookActivity.class, 30000);
        // Lets the new screen settle for half a second before the caller touches it.
        app.system.run(500);
        return invite;
    }
}
