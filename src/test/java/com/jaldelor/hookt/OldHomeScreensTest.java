/*
 * End-to-end Robolectric tests of the friends tab, adding friends, the contact profile and the
 * invite screens, each going from HomeTab through the app's service to a local StubServer. Each
 * test starts the server, fills the address book provider, then signs in with OldSignIn or signs
 * up on CreateAccount, and acts on views as a user would. Because the app works asynchronously,
 * results are checked by polling with await until the server's records, the contact table or the
 * screen reach the expected state. The helpers at the end find rows, header buttons, dialogs and
 * logged requests. The shadows named in @Config are in force for every test.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaldelor.hookt.activity.AddFriend;
import com.jaldelor.hookt.activity.ContactProfile;
import com.jaldelor.hookt.activity.CreateAccount;
import com.jaldelor.hookt.activity.FindFriendsScreen;
import com.jaldelor.hookt.activity.FriendsList;
import com.jaldelor.hookt.activity.HomeTab;
import com.jaldelor.hookt.activity.MassInviteList;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * O5 and O9 on the older generation's home screens, each from activity/HomeTab (started as the
 * launcher or the start screen starts it) through CommunicationService and API v2 on the stand-in:
 * the friends tab (FriendsList) with the server's friends and the address book's other contacts,
 * adding a friend (AddFriend), blocking, unblocking and deleting one (ContactProfile), and inviting
 * by SMS or e-mail (FindFriendsScreen, MassInviteList).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Embedded.class, RealTabs.Group.class, RealTabs.Activity.class, RealTabs.Host.class,
        RealTabs.Spec.class, RealTabs.Sandbox.class, PhoneSms.class})
public class OldHomeScreensTest {

    // Drives the app's activities and main loop; shut down after the server in tearDown.
    private final SystemDriver system = new SystemDriver(null);
    private final Context context = RuntimeEnvironment.getApplication();
    // Installed once per test instance; book.add puts contacts into the address book the app
    // reads.
    private final AddressBookProvider book = AddressBookProvider.install();
    // Set in setUp, so every test gets a fresh server.
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so accounts, friendships and the request log start empty.
        server = StubServer.start(7000, 80);
    }

    @After
    public void tearDown() {
        // The server stops before the driver shuts down.
        server.stop();
        system.shutdown();
    }

    @Test
    public void theFriendsTabShowsTheServersFriendsAndTheAddressBooksOtherContactsWithSearch() throws Exception {
        // Two contacts with numbers and one with only an e-mail address.
        book.add("Bob Brown", "+1 604 253 9876", null);
        book.add("Cara Cole", "+1 604 555 0111", null);
        book.add("Dan Dee", null, "dan@mail.example");
        // The friend's account has the same number as the first address book entry, so the app can
        // link the two.
        final Account bob = server.createUserV2("16042539876", null, "Bob");
        final Account me = OldSignIn.signIn(system, server, "16042531234", "Ann");
        // Bob adds Ann; the tube brings it, and the service finds Bob in the address book
        befriend(bob, me);
        // Polls until exactly one address book contact has been linked to an app contact.
        await("Bob found in the address book", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ContactDataHelper.getInstance(context).getAllContactAndroidId().size() == 1;
            }
        });

        // The friend appears once under the friends heading, so the "all contacts" heading counts
        // only the other two entries.
        final FriendsList friends = openFriendsTab();
        // Bob's entry in the address book is the Hookt friend, not one more contact to invite
        assertEquals(Arrays.asList(context.getString(R.string.hookt_friends) + " (1)", "Bob",
                context.getString(R.string.all_contacts) + " (2)", "Cara Cole", "Dan Dee"), names(friends));

        // the search in the header
        tapHeaderAction(friends, R.drawable.selector_header_btn_search);
        ((EditText) friends.getParent().findViewById(R.id.header_search_field)).setText("co");
        // Lets the app run a little so the filtered list is rebuilt before the rows are read.
        system.run(100);
        // "co" matches only "Cara Cole"; headings are left out because contacts() keeps only rows
        // tagged with a contact.
        assertEquals(Arrays.asList("Cara Cole"), contacts(friends));
        ((EditText) friends.getParent().findViewById(R.id.header_search_field)).setText("b");
        system.run(100);
        // "b" matches only the friend's row: the address book entry with the same number does not
        // show up again.
        assertEquals(Arrays.asList("Bob"), contacts(friends));
    }

    @Test
    public void addingAFriendByHooktIdMakesThemFriendsOnTheServerAndListsThem() throws Exception {
        final Account bob = server.createUserV2("16042539876", null, "Bob");
        final Account me = OldSignIn.signIn(system, server, "16042531234", "Ann");
        final FriendsList friends = openFriendsTab();

        final AddFriend add = openAddFriend(friends);
        ((EditText) add.findViewById(R.id.addFriendTextInput)).setText(server.v2User(bob.uid).hooktId);
        add.findViewById(R.id.addFriendDoneButton).performClick();

        // The result dialog's message carries the added friend's name.
        awaitDialog(context.getString(R.string.x_added_to_friends, "Bob"));
        // A successful add closes the screen.
        assertTrue(add.isFinishing());
        assertTrue(server.account(me.uid).friends.contains(bob.uid));
        // The friend also reaches the local contact table, from which the list row below is built.
        assertNotNull(ContactDataHelper.getInstance(context).getHooktContactById(bob.uid));
        awaitRow(friends, "Bob");
    }

    @Test
    public void addingAFriendByPhoneNumberFindsTheirAccount() throws Exception {
        final Account bob = server.createUserV2("16042539876", null, "Bob");
        final Account me = OldSignIn.signIn(system, server, "16042531234", "Ann");
        final AddFriend add = openAddFriend(openFriendsTab());
        ((EditText) add.findViewById(R.id.addFriendTextInput)).setText("(604) 253-9876");
        add.findViewById(R.id.addFriendDoneButton).performClick();

        awaitDialog(context.getString(R.string.x_added_to_friends, "Bob"));
        assertTrue(server.account(me.uid).friends.contains(bob.uid));
        // The friendship is recorded for both accounts.
        assertTrue(server.account(bob.uid).friends.contains(me.uid));
    }

    @Test
    public void aMalformedOrUnknownFriendIsRefusedWithTheScreensMessage() throws Exception {
        final Account me = OldSignIn.signIn(system, server, "16042531234", "Ann");
        final AddFriend add = openAddFriend(openFriendsTab());
        final EditText input = (EditText) add.findViewById(R.id.addFriendTextInput);

        // not an e-mail address: refused before anything is sent
        input.setText("ann@");
        // The input is rejected before any request is made.
        add.findViewById(R.id.addFriendDoneButton).performClick();
        awaitDialog(context.getString(R.string.confirm_email_correctness));
        // No "/friends" request appears in the server's log.
        assertFalse(server.requestLog().toString().contains("/friends"));
        // The message is closed before the next try.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // a well-formed Hookt id nobody has: the server finds no one
        input.setText("zz9999");
        add.findViewById(R.id.addFriendDoneButton).performClick();
        awaitDialog(context.getString(R.string.confirm_imid_correctness));
        // A well-formed id does reach the server, and only the empty reply brings up the message.
        assertTrue(called("POST /2/contacts/" + me.uid + "/friends"));
        assertTrue(server.account(me.uid).friends.isEmpty());
        // A refused add leaves the user on the add-friend screen.
        assertTrue(system.current() instanceof AddFriend);
    }

    @Test
    public void blockingAndUnblockingFromTheProfileReachTheServer() throws Exception {
        final Account bob = server.createUserV2("16042539876", null, "Bob");
        final Account me = OldSignIn.signIn(system, server, "16042531234", "Ann");
        befriend(bob, me);
        final ContactProfile profile = openProfile(openFriendsTab(), "Bob");

        // Blocking asks for confirmation first, and the positive button sends the request.
        profile.findViewById(R.id.block).performClick();
        tapDialogButton(context.getString(R.string.block_q), DialogInterface.BUTTON_POSITIVE);
        await("Bob blocked on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the server's ignore list and the local contact flag must show the block.
                return server.v2User(me.uid).ignores.contains(bob.uid) && ContactDataHelper.getInstance(context).isBlocked(bob.uid);
            }
        });
        await("the block shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the box checks itself on the tap; the overlay comes with the service's reply
                final android.graphics.drawable.Drawable overlay = profile.findViewById(R.id.profileScreenPhotoImage_blockedOverlay).getBackground();
                return ((android.widget.CheckBox) profile.findViewById(R.id.block)).isChecked()
                        && overlay != null && shadowOf(overlay).getCreatedFromResId() == R.drawable.blocked_overlay;
            }
        });

        // A second tap unblocks; this test taps no confirmation dialog for it.
        profile.findViewById(R.id.block).performClick();
        await("Bob unblocked on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.v2User(me.uid).ignores.contains(bob.uid) && !ContactDataHelper.getInstance(context).isBlocked(bob.uid);
            }
        });
        // Unblocking keeps the friendship on the server.
        assertTrue(server.account(me.uid).friends.contains(bob.uid));
    }

    @Test
    public void deletingFromTheProfileEndsTheFriendship() throws Exception {
        final Account bob = server.createUserV2("16042539876", null, "Bob");
        final Account me = OldSignIn.signIn(system, server, "16042531234", "Ann");
        befriend(bob, me);
        final FriendsList friends = openFriendsTab();
        final ContactProfile profile = openProfile(friends, "Bob");

        // The delete is chosen from the profile's options menu.
        assertTrue(shadowOf(profile).clickMenuItem(R.id.menuDeleteFriend));
        await("Bob no friend on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.account(me.uid).friends.contains(bob.uid);
            }
        });
        // The profile closes and HomeTab comes back on top.
        system.runUntil(HomeTab.class, 30000);
        // The profile hands RESULT_OK back to its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        await("Bob gone from the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !contacts(friends).contains("Bob");
            }
        });
        // The friend's row is also removed from the local contact table.
        assertNull(ContactDataHelper.getInstance(context).getHooktContactById(bob.uid));
    }

    @Test
    public void invitingAllFromFindFriendsSendsTheAddressBooksNumbersThroughTheServer() throws Exception {
        // With the SIM country set to "us", the screen offers "invite all".
        shadowOf((android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        book.add("Cara Cole", "+1 604 555 0111", null);
        book.add("Dan Dee", null, "dan@mail.example");
        // Signs up the "16042531234" account; it is looked up by number below.
        final FindFriendsScreen find = signUpAndFindFriends();

        final View inviteAll = find.findViewById(R.id.invite_all);
        assertEquals(View.VISIBLE, inviteAll.getVisibility());
        inviteAll.performClick();
        final Account me = server.accountByPhone("16042531234");
        await("the invite on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.v2User(me.uid).invites.isEmpty();
            }
        });
        final JsonObject invite = server.v2User(me.uid).invites.get(0);
        // Only the contact with a phone number is invited, and its number is sent as
        // "+16045550111"; the e-mail-only contact is left out.
        assertEquals("[\"+16045550111\"]", invite.get("phonenumbers").toString());
        // the server's SMS invite text, for Ann
        assertTrue(invite.get("inviteString").getAsString(), invite.get("inviteString").getAsString().startsWith("Ann invites you to Hookt: "));
        system.runUntil(HomeTab.class, 30000);
        // After sending, the app returns to HomeTab and shows the "SMS invites sent" toast.
        assertTrue(ShadowToast.showedToast(context.getString(R.string.sms_invites_sent)));
    }

    @Test
    public void invitingByEmailFromTheMassInviteListOpensTheEmailAppWithTheAddresses() throws Exception {
        book.add("Cara Cole", "+1 604 555 0111", null);
        book.add("Dan Dee", null, "dan@mail.example");
        book.add("Eve East", null, "eve@mail.example");
        OldSignIn.signIn(system, server, "16042531234", "Ann");
        final FriendsList friends = openFriendsTab();

        // "Tell a friend" at the end of the list, then "E-mail"
        tapRowButton(friends, R.id.send_invites);
        // Item index 1 of the invite dialog is the e-mail choice.
        tapDialogItem(context.getString(R.string.invite_friends), 1);
        final MassInviteList invite = system.runUntil(MassInviteList.class, 30000);
        // Only contacts with an e-mail address are offered for an e-mail invite.
        assertEquals(Arrays.asList("Dan Dee", "Eve East"), contacts(invite));
        // "Deselect all" under a filter that matches no one leaves the screen open
        ((EditText) invite.findViewById(R.id.contactsFilterInput)).setText("zzz");
        invite.findViewById(R.id.mass_invite_button_select_all).performClick();
        assertFalse(invite.isFinishing());
        // After a second tap on the same button and clearing the filter, both addresses are chosen
        // for the invite, as the recipients checked below show.
        invite.findViewById(R.id.mass_invite_button_select_all).performClick();
        ((EditText) invite.findViewById(R.id.contactsFilterInput)).setText("");
        invite.findViewById(R.id.mass_invite_button_invite).performClick();

        await("the e-mail app asked for", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The driver records intents meant for other apps instead of starting them.
                return !system.otherApps.isEmpty();
            }
        });
        final Intent chooser = system.otherApps.get(0);
        // The app wraps its send intent in a chooser, so the e-mail intent sits in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        final List<String> to = Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(2, to.size());
        // Both e-mail contacts are recipients; the order is not checked.
        assertTrue(to.containsAll(Arrays.asList("dan@mail.example", "eve@mail.example")));
        assertEquals(context.getString(R.string.email_invite_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(context.getString(R.string.email_invite_body), email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void invitingBySmsFromTheMassInviteListTextsTheChosenNumbers() throws Exception {
        book.add("Cara Cole", "+1 604 555 0111", null);
        book.add("Dan Dee", null, "dan@mail.example");
        final FindFriendsScreen find = signUpAndFindFriends();

        // no "invite all" outside the US: the screen offers picking friends by hand
        assertEquals(View.GONE, find.findViewById(R.id.invite_all).getVisibility());
        find.findViewById(R.id.findFriendsManuallyButton).performClick();
        final MassInviteList invite = system.runUntil(MassInviteList.class, 30000);
        // For SMS, only the contact with a phone number is listed.
        assertEquals(Arrays.asList("Cara Cole"), contacts(invite));
        invite.findViewById(R.id.mass_invite_button_invite).performClick();
        // The send is confirmed in a dialog before any text goes out.
        tapDialogButton(context.getString(R.string.sms_invite), DialogInterface.BUTTON_POSITIVE);

        // The SmsManager shadow records multipart texts instead of sending them.
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        await("the text sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sms.getLastSentMultipartTextMessageParams() != null;
            }
        });
        final ShadowSmsManager.TextMultipartParams text = sms.getLastSentMultipartTextMessageParams();
        // The destination is the number exactly as it appears in the address book, not rewritten
        // as "+16045550111".
        assertEquals("+1 604 555 0111", text.getDestinationAddress());
        // Multipart texts are split, so the parts are joined before the start of the text is
        // checked.
        assertTrue(String.join("", text.getParts()).startsWith("Ann invites you to Hookt: "));
        // a moment later the radio reports each part sent
        system.run(500);
        for (PendingIntent sent : text.getSentIntents()) {
            // Each part's sent intent is fired with RESULT_OK, as the radio would do, which lets
            // the invite screen finish.
            sent.send(Activity.RESULT_OK);
        }
        await("the invites done", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return system.current() instanceof HomeTab;
            }
        });
        assertTrue(ShadowToast.showedToast(context.getString(R.string.sms_invites_sent)));
        // The invite screen returns RESULT_OK to the screen that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(invite).getResultCode());
    }

    // ----- helpers -----

    /** Bob adds Ann on his phone; the server tells Ann's tube. */
    private void befriend(Account bob, Account me) throws InterruptedException {
        // The friend's own request adds the user; the JSON body is {"userId": <user's uid>}.
        server.callV2(bob, "POST", "contacts/" + bob.uid + "/friends", JsonParser.parseString("{\"userId\":\"" + me.uid + "\"}"));
    }

    /** Starts HomeTab as the launcher would and taps its friends tab. */
    private FriendsList openFriendsTab() {
        system.launch(HomeTab.class);
        final HomeTab home = system.runUntil(HomeTab.class, 30000);
        // The tab's index in the widget is the enum constant's ordinal, so the enum's order must
        // match the tab order.
        home.getTabWidget().getChildAt(HomeTab.Tabs.FRIENDS_LIST.ordinal()).performClick();
        // One step lets the tab host switch to the new tab before its activity is read.
        system.step();
        // The tab's screen is an activity embedded in the tab host, so the caller gets that inner
        // activity.
        return (FriendsList) home.getCurrentActivity();
    }

    /**
     * Signs up on the old CreateAccount screen, then starts HomeTab on the friends tab with what
     * the sign-up found, as the start screen does for a new account; the friends tab opens the
     * find-friends screen.
     */
    private FindFriendsScreen signUpAndFindFriends() {
        system.launch(CreateAccount.class);
        final CreateAccount signUp = system.runUntil(CreateAccount.class, 30000);
        ((EditText) signUp.findViewById(R.id.createAccountEditTextFieldDisplayName)).setText("Ann");
        ((EditText) signUp.findViewById(R.id.createAccountEditTextFieldPhoneNumber)).setText("+16042531234");
        signUp.findViewById(R.id.createNewAccountButton).performClick();
        await("the sign-up done", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The sign-up screen finished, and the driver shows no activity on top.
                return system.current() == null;
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        // the sync after the sign-up stores the server's SMS invite text, then its hash
        await("the invite text stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The hash is stored after the text, so a non-null hash means the text is already
                // there.
                return SessionPreferences.getSMSInvitesHash(context) != null;
            }
        });
        final Intent home = new Intent(context, HomeTab.class).putExtra("showFriendsTab", true)
                .putExtras(shadowOf(signUp).getResultIntent());
        system.launch(home);
        // For a new account, the friends tab moves on to the find-friends screen.
        return system.runUntil(FindFriendsScreen.class, 30000);
    }

    private AddFriend openAddFriend(FriendsList friends) {
        // The add-friend button is known only by its picture.
        tapHeaderAction(friends, R.drawable.selector_header_btn_add_friend);
        return system.runUntil(AddFriend.class, 30000);
    }

    /** Taps the profile part of the contact's row. */
    private ContactProfile openProfile(FriendsList friends, String name) {
        awaitRow(friends, name);
        // Only the row's profile part opens the profile.
        row(friends, name).findViewById(R.id.profileItem).performClick();
        return system.runUntil(ContactProfile.class, 30000);
    }

    /** Taps the header button showing this picture (the header is the tab host's). */
    private void tapHeaderAction(Activity screen, int drawable) {
        // A tab's embedded screen draws no header of its own, so the header is looked up in the
        // parent tab host when there is one.
        final Activity window = screen.getParent() != null ? screen.getParent() : screen;
        final ViewGroup actions = (ViewGroup) window.findViewById(R.id.headerActionsContainer);
        for (int i = 0; i < actions.getChildCount(); i++) {
            final ImageView image = (ImageView) actions.getChildAt(i).findViewById(R.id.headerActionImage);
            // Buttons are matched by the drawable resource their image was created from.
            if (shadowOf(image.getDrawable()).getCreatedFromResId() == drawable) {
                actions.getChildAt(i).performClick();
                system.step();
                return;
            }
        }
        // No button in the header shows that picture.
        throw new AssertionError("no header button " + drawable);
    }

    /** Taps the view with this id in the first list row that has it. */
    private void tapRowButton(Activity screen, int id) {
        final ListView list = (ListView) screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built anew by the adapter with no view to reuse; the first row whose
            // layout holds the id is used.
            final View button = list.getAdapter().getView(i, null, list).findViewById(id);
            if (button != null) {
                button.performClick();
                system.step();
                return;
            }
        }
        throw new AssertionError("no row with " + id);
    }

    /** The list's rows as the adapter makes them. */
    private static List<View> rows(Activity screen) {
        final ListView list = (ListView) screen.findViewById(android.R.id.list);
        final ListAdapter adapter = list.getAdapter();
        final List<View> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            final View row = adapter.getView(i, null, list);
            // Rows the adapter hides are left out, so they count as absent.
            if (row.getVisibility() == View.VISIBLE) {
                out.add(row);
            }
        }
        return out;
    }

    /** The shown row whose name is this. */
    private static View row(Activity screen, String name) {
        for (View row : rows(screen)) {
            if (name.equals(name(row))) {
                return row;
            }
        }
        // The failure message lists the names that were shown.
        throw new AssertionError("no row " + name + " in " + names(screen));
    }

    /** The names the rows show (headings with their counts), in order. */
    private static List<String> names(Activity screen) {
        final List<String> out = new ArrayList<>();
        for (View row : rows(screen)) {
            final String name = name(row);
            // Rows that hold none of the three text views are skipped.
            if (name != null) {
                out.add(name);
            }
        }
        return out;
    }

    /** The names of the contacts' rows, in order. */
    private static List<String> contacts(Activity screen) {
        final List<String> out = new ArrayList<>();
        for (View row : rows(screen)) {
            // Contact rows carry their contact as the view tag; heading rows do not.
            if (row.getTag() instanceof com.jaldelor.hookt.model.BaseContact) {
                out.add(name(row));
            }
        }
        return out;
    }

    private static String name(View row) {
        // Tries friend name, heading and contact name in that order; a heading count is appended
        // after a space, so a heading whose count view shows "(1)" reads as its title plus " (1)".
        for (int id : new int[] {R.id.friendlist_item_friend_name_txt, R.id.heading_title, R.id.contact_name}) {
            final TextView text = (TextView) row.findViewById(id);
            if (text != null) {
                final TextView count = (TextView) row.findViewById(R.id.heading_count);
                return text.getText() + (count != null ? " " + count.getText() : "");
            }
        }
        // The row shows no name at all.
        return null;
    }

    private void awaitRow(final Activity screen, final String name) {
        await("a row " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // True once the named row appears among the shown rows.
                return names(screen).contains(name);
            }
        });
    }

    /** Runs the app until the dialog on top shows this title or message. */
    private AlertDialog awaitDialog(final String text) {
        // Waits through FeedSupport, using the same driver the tests run.
        return FeedSupport.awaitDialog(system, text);
    }

    private void tapDialogButton(String text, int button) {
        // Presses the given button of the matching dialog, then steps once so its handler runs.
        awaitDialog(text).getButton(button).performClick();
        system.step();
    }

    private void tapDialogItem(String title, int item) {
        awaitDialog(title);
        // Items are picked by index on the newest dialog, which is the one matched above.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        system.step();
    }

    /** Whether the stand-in answered a request that starts so. */
    private boolean called(String request) {
        for (String call : server.requestLog()) {
            // A prefix match, so one request such as "POST /2/contacts/<uid>/friends" matches
            // whatever follows it in the log entry.
            if (call.startsWith(request)) {
                return true;
            }
        }
        return false;
    }

    private void await(String what, Callable<Boolean> condition) {
        // Fails with this description if the condition never holds.
        FeedSupport.await(system, what, condition);
    }
}
