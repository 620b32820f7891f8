/*
 * Robolectric tests that drive the app's older notification manager and several list and grid
 * adapters, then read back what was posted or bound. Posted notifications are read through
 * Robolectric's shadow of the system NotificationManager, looked up by id. Adapter rows are built
 * with getView against one shared ListView parent and checked by view id. Device preferences are
 * set up before each test, and single preference keys are later turned off to check that entries
 * are suppressed or removed. Small helpers turn notification extras and row views into plain
 * strings so assertions compare text.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldelor.android.core.util.ArrayHash;
import com.jaldelor.hookt.activity.HomeTab;
import com.jaldelor.hookt.adapter.MassInviteListSimpleAdapter;
import com.jaldelor.hookt.adapter.MultiSourceAdapter;
import com.jaldelor.hookt.config.airGConstant.IMNotificationType;
import com.jaldelor.hookt.config.airGConstant.InviteType;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.immessage.IMImageMessage;
import com.jaldelor.hookt.immessage.IMPresenceMessage;
import com.jaldelor.hookt.immessage.IMSessionMessage;
import com.jaldelor.hookt.immessage.IMTextMessage;
import com.jaldelor.hookt.model.AndroidContact;
import com.jaldelor.hookt.model.BaseContact;
import com.jaldelor.hookt.model.HooktContact;
import com.jaldelor.hookt.model.Participant;
import com.jaldelor.hookt.model.ParticipantViewTag;
import com.jaldelor.hookt.model.Status;
import com.jaldelor.hookt.notification.FriendNotification;
import com.jaldelor.hookt.notification.HooktNotificationManager;
import com.jaldelor.hookt.notification.MessageNotification;
import com.jaldelor.hookt.notification.PresenceNotification;
import com.jaldelor.hookt.notification.StatusNotification;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.hookt.provider.HooktContactProvider;
import com.jaldelor.hookt.provider.IContactProvider;
import com.jaldelor.hookt.util.EmoteManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The older generation's notifications as the service posts them (HooktNotificationManager with
 * the *Notification classes: grouping by chat, ids and texts) and the rows its adapters bind.
 */
@RunWith(RobolectricTestRunner.class)
public class OldNotificationsAndAdaptersTest {

    /**
     * Shut down in tearDown after every test; it is built here with a null argument and is not
     * otherwise used by the tests.
     */
    private final SystemDriver system = new SystemDriver(null);
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the real system notification service: getNotification(id) returns what is
     * currently posted under that id, or null once it is cancelled, and size() counts the entries
     * currently posted.
     */
    private final ShadowNotificationManager posted =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * Passed as the parent to every getView call so inflated rows have a real container for their
     * layout params.
     */
    private final ListView parent = new ListView(app);

    @Before
    public void setUp() {
        // as at sign-in
        DevicePreferences.initDevicePreferences(app, false);
    }

    @After
    public void tearDown() {
        // Runs after each test, including failed ones.
        system.shutdown();
    }

    private static String title(Notification notification) {
        // String.valueOf turns a missing title into the text "null" instead of throwing, so a
        // wrong entry shows up as a readable assertion mismatch.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static Intent opens(Notification notification) {
        // Reads the Intent stored in the notification's content PendingIntent, so tests can check
        // which activity a tap opens and with which extras.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** A received message as the service hands it on: named after its sender. */
    private static <M extends IMSessionMessage> M from(String name, M message) {
        // Returns the same message typed as its own subclass, so it can be passed straight into a
        // notification constructor that expects that type.
        message.setParticipantName(name);
        return message;
    }

    private void turnOff(int key) {
        // Writes false under the key named by the string resource; commit is synchronous, so the
        // very next notify or flush already sees the change.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(key), false).commit();
    }

    @Test
    public void chatMessagesAddUpInOneEntryPerChatAndOneForSeveralChats() {
        // The session s1 and its participant Bob are stored first, so the notifications below
        // refer to a chat that exists in the data helper.
        final IMSessionsDataHelper sessions = IMSessionsDataHelper.getInstance(app);
        sessions.insertIMSession("s1");
        sessions.insertParticipant("s1", "c2", "Bob", true);
        final HooktNotificationManager manager = HooktNotificationManager.getInstance(app);
        // Every chat message notification is posted under this one id, so the test always reads
        // the single shared entry.
        final int id = R.integer.notify_message;

        // The second argument is added to the entry's message count: here 2, so the title reads
        // two messages from Bob.
        manager.notify(new MessageNotification(from("Bob", new IMTextMessage("s1", "m1", false, "c2", "1000", "hi")), 2));
        // With false the entry plays the default sound (checked below); the flush with true
        // further down posts it with no sound.
        manager.flushNotifications(false);
        Notification entry = posted.getNotification(id);
        assertEquals(app.getString(R.string.notify_im_single, 2, "Bob"), title(entry));
        assertEquals(app.getString(R.string.notify_im_message, "Bob", "hi"), text(entry));
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, entry.sound);
        Intent intent = opens(entry);
        assertEquals(HomeTab.class.getName(), intent.getComponent().getClassName());
        // A single chat yields the CONVERSATION type plus the session id, so a tap opens that chat
        // directly.
        assertEquals(IMNotificationType.CONVERSATION.ordinal(), intent.getIntExtra("imNotificationType", -1));
        assertEquals("s1", intent.getStringExtra("sessionId"));

        // a long message in the same chat: the count adds up and the text is cut short
        final String longText = "0123456789012345678901234567890123456789012345678901234567890";
        // Adding 1 to the earlier 2 gives 3. The text is 61 characters long, and the entry shows
        // only its first 49, wrapped in the truncation string.
        manager.notify(new MessageNotification(from("Bob", new IMTextMessage("s1", "m2", false, "c2", "1001", longText)), 1));
        manager.flushNotifications(false);
        entry = posted.getNotification(id);
        assertEquals(app.getString(R.string.notify_im_single, 3, "Bob"), title(entry));
        assertEquals(app.getString(R.string.notify_im_message, "Bob",
                app.getString(R.string.msg_notifiaction_truncate, longText.substring(0, 49))), text(entry));

        // a photo in another chat, while the app runs: one entry for both chats, quiet
        manager.notify(new MessageNotification(from("Carl", new IMImageMessage("s2", "m3", false, "c3", "1002", "p.jpg")), 1));
        // True here posts the entry quietly, as while the app is running; the null sound below
        // checks this.
        manager.flushNotifications(true);
        // Still one entry: the second chat joins the first one's entry instead of getting its own
        // id.
        assertEquals(1, posted.size());
        entry = posted.getNotification(id);
        // 2 + 1 + 1 gives 4 messages across the 2 chats s1 and s2, so the title switches to the
        // several-chats form.
        assertEquals(app.getString(R.string.notify_im_multiple, 4, 2), title(entry));
        // The body shows the newest message, which here is a photo, so it uses the shared-photo
        // text with the sender's name.
        assertEquals(app.getString(R.string.x_shared_photo, "Carl"), text(entry));
        assertNull(entry.sound);
        // With more than one chat there is no single session to open, so the tap goes to the
        // ACTIVE_IM view instead.
        assertEquals(IMNotificationType.ACTIVE_IM.ordinal(), opens(entry).getIntExtra("imNotificationType", -1));

        // opening the second chat leaves the first one's entry
        manager.clearSessionMessages("s2");
        // Clearing s2 removes its one message, leaving 3 messages in one chat, so the title goes
        // back to the single-chat form for Bob.
        assertEquals(app.getString(R.string.notify_im_single, 3, "Bob"), title(posted.getNotification(id)));

        // with IM notifications turned off the entry goes
        turnOff(R.string.DEVICE_PREF_KEY_NOTIFY_NEW_IM);
        // The flush reads the preference again; with it off, the shared entry is cancelled rather
        // than re-posted.
        manager.flushNotifications(false);
        assertNull(posted.getNotification(id));
    }

    @Test
    public void friendStatusAndPresenceNotificationsHaveTheirOwnEntriesAndTexts() {
        final HooktNotificationManager manager = HooktNotificationManager.getInstance(app);

        // Friend, status and presence entries are checked straight after notify with no flush, so
        // these kinds are posted at once.
        manager.notify(new FriendNotification(app, "Dana", "c4"));
        // A friend entry's id is the hash of the contact id, so each new friend gets its own
        // entry.
        Notification friend = posted.getNotification("c4".hashCode());
        assertEquals(app.getString(R.string.notify_new_friend_title), title(friend));
        assertEquals(app.getString(R.string.notify_new_friend_text, "Dana"), text(friend));
        assertEquals(IMNotificationType.CONVERSATION_BY_CONTACT.ordinal(), opens(friend).getIntExtra("imNotificationType", -1));
        assertEquals("c4", opens(friend).getStringExtra("contactId"));

        // statuses share one entry: the newest replaces the last
        manager.notify(new StatusNotification(app, "Dana", "c4", "At the beach"));
        manager.notify(new StatusNotification(app, "Eve", "c5", "Gone fishing"));
        // Both status notifications use the one notify_status id, so only Eve's later status is
        // left, and it opens her contact.
        final Notification status = posted.getNotification(R.integer.notify_status);
        assertEquals(app.getString(R.string.notify_status, "Eve", "Gone fishing"), text(status));
        assertEquals("c5", opens(status).getStringExtra("contactId"));

        manager.notify(new PresenceNotification(from("Finn", new IMPresenceMessage("s1", "m9", false, "c6", "1003", true))));
        // A presence entry's id is the hash of the session id; the final true on the message
        // yields the has-joined text.
        final Notification presence = posted.getNotification("s1".hashCode());
        assertEquals(app.getString(R.string.x_has_joined, "Finn"), text(presence));
        assertEquals("s1", opens(presence).getStringExtra("sessionId"));
        // Three entries: the friend entry for c4, the one shared status entry, and the presence
        // entry for s1. Chat messages are not part of this test.
        assertEquals(3, posted.size());

        turnOff(R.string.DEVICE_PREF_KEY_NOTIFY_NEW_FRIEND);
        manager.notify(new FriendNotification(app, "Gus", "c7"));
        // With friend notifications turned off, notify posts nothing for c7, so its hash id stays
        // empty.
        assertNull(posted.getNotification("c7".hashCode()));
    }

    @Test
    public void chatListRowsShowUnreadCountsNamesAndEditMode() {
        final HashMap<String, String> bob = new HashMap<String, String>();
        bob.put("sessionId", "s1");
        bob.put("sessionName", "Ally, Bob");
        bob.put("unread", "3");
        bob.put("contactId", "c2");
        bob.put("msg", "see you");
        bob.put("msgType", "TEXT");
        bob.put("postDate", "10:42");
        final HashMap<String, String> lunch = new HashMap<String, String>();
        lunch.put("sessionId", "s2");
        lunch.put("sessionName", "Lunch");
        // Lunch has no unread count, no post date and no contact id, so its row covers the
        // missing-value cases.
        lunch.put("contactId", null);
        lunch.put("msg", app.getString(R.string.x_shared_photo, "Me"));
        lunch.put("msgType", "IMAGE");
        // ActiveIMSimpleAdapter is used unqualified, so it lives in this test's own package. The
        // list holds the two map objects themselves, so later edits to a map reach the adapter.
        final ActiveIMSimpleAdapter adapter = new ActiveIMSimpleAdapter(app, new ArrayList<HashMap<String, String>>(
                Arrays.asList(bob, lunch)), R.layout.activeim_list_item, EmoteManager.getInstance(app, 20), null);

        final View row = adapter.getView(0, null, parent);
        // An unread count of 3 makes the badge visible and puts the number in it.
        assertEquals(View.VISIBLE, row.findViewById(R.id.activeIMNotificationTab).getVisibility());
        assertEquals("3", textOf(row, R.id.activeIMNotificationTabCount));
        assertEquals("Ally, Bob", textOf(row, R.id.name_text));
        assertEquals("10:42", textOf(row, R.id.date_text));
        assertEquals("see you", textOf(row, R.id.message_text));
        assertFalse(italic(row));
        // The profile image background is tagged with the session id, so a tap on it can find its
        // chat.
        assertEquals("s1", row.findViewById(R.id.ProfileImageBackground).getTag());
        // Outside edit mode the check box is hidden entirely (GONE), not just made invisible.
        assertEquals(View.GONE, row.findViewById(R.id.active_im_check_box).getVisibility());

        // the same row view recycled for the other chat
        assertSame(row, adapter.getView(1, row, parent));
        // No unread count hides the badge but keeps its space (INVISIBLE).
        assertEquals(View.INVISIBLE, row.findViewById(R.id.activeIMNotificationTab).getVisibility());
        assertEquals("Lunch", textOf(row, R.id.name_text));
        assertEquals("", textOf(row, R.id.date_text));
        // Lunch's message type is IMAGE, so its text is shown in italics; the check on row 0 later
        // shows the style is cleared again for TEXT.
        assertTrue(italic(row));
        assertEquals("s2", row.findViewById(R.id.ProfileImageBackground).getTag());

        adapter.setEditMode(true);
        // The flag is put into the map that the adapter already holds, and it is read on the next
        // getView.
        lunch.put("selected", "1");
        adapter.getView(1, row, parent);
        final ImageView check = (ImageView) row.findViewById(R.id.active_im_check_box);
        assertEquals(View.VISIBLE, check.getVisibility());
        assertEquals(R.drawable.checkbox_checked, shadowOf(check.getDrawable()).getCreatedFromResId());
        // The check box is tagged with the row's own map, so a click handler can flip that map's
        // selected entry.
        assertSame(lunch, check.getTag());
        adapter.getView(0, row, parent);
        // Bob's map has no selected entry, so the same recycled check box switches back to the
        // unchecked drawable.
        assertEquals(R.drawable.checkbox_unchecked, shadowOf(check.getDrawable()).getCreatedFromResId());
        assertFalse(italic(row));
    }

    private static String textOf(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean italic(View row) {
        final Typeface typeface = ((TextView) row.findViewById(R.id.message_text)).getTypeface();
        // A null typeface counts as not italic; otherwise only the ITALIC bit of the style is
        // tested.
        return typeface != null && (typeface.getStyle() & Typeface.ITALIC) != 0;
    }

    @Test
    public void chatParticipantGalleryShowsActiveParticipantsWithoutTheSystemUserInColumns() {
        final ArrayHash<String, Participant> participants = new ArrayHash<String, Participant>();
        // Five entries: the system user 0000, three active participants (one with no name, one
        // blocked) and Dan, who is inactive. Only the three active non-system ones should appear.
        participants.put("0000", participant("0000", "Hookt", false, true, false));
        participants.put("c2", participant("c2", "Bob", true, true, false));
        participants.put("c3", participant("c3", null, false, true, false));
        participants.put("c4", participant("c4", "Dan", true, false, false));
        participants.put("c5", participant("c5", "Eve", true, true, true));
        final ConversationParticipantGalleryAdapter gallery = new ConversationParticipantGalleryAdapter(app, participants);
        // Called after the map has been built; the counts below are read only after this call.
        gallery.notifyDataSetChanged();

        // portrait: two rows; three active participants fill the top row's three columns
        assertEquals(3, gallery.getActiveParticipantNum());
        // Two rows and three columns: getCount is the number of columns, and each column view
        // holds a top and a bottom cell.
        assertEquals(2, gallery.getRowNum());
        assertEquals(3, gallery.getCount());
        final View first = gallery.getView(0, null, parent);
        final RelativeLayout bob = (RelativeLayout) first.findViewById(R.id.participant_gallery_item_top);
        assertEquals("Bob", textOf(bob, R.id.conversation_gallery_profile_name));
        assertEquals("c2", ((ParticipantViewTag) bob.getTag()).mContactId);
        assertEquals(View.GONE, bob.findViewById(R.id.conversation_gallery_blocked_overlay).getVisibility());
        // Three participants fill just the top row, so each column's bottom cell is hidden.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.participant_gallery_item_bottom).getVisibility());

        final View second = gallery.getView(1, first, parent);
        assertSame(first, second);
        // A participant with no display name falls back to the platform's unknown-name string.
        assertEquals(app.getString(android.R.string.unknownName), textOf(bob, R.id.conversation_gallery_profile_name));
        assertEquals("c3", ((ParticipantViewTag) bob.getTag()).mContactId);

        gallery.getView(2, second, parent);
        assertEquals("Eve", textOf(bob, R.id.conversation_gallery_profile_name));
        // The blocked participant Eve gets the blocked overlay, which was GONE for Bob in the same
        // recycled cell.
        assertEquals(View.VISIBLE, bob.findViewById(R.id.conversation_gallery_blocked_overlay).getVisibility());
    }

    /**
     * Builds a participant with its five fields set, in the order the gallery test reads them.
     */
    private static Participant participant(String id, String name, boolean contact, boolean active, boolean blocked) {
        final Participant participant = new Participant(id);
        participant.setDisplayName(name);
        participant.setIsContact(contact);
        participant.setIsActive(active);
        participant.setIsBlocked(blocked);
        return participant;
    }

    @Test
    public void friendGridRowsAreSortedByAliasShowBlockedFriendsAndEndInTheInviteTile() {
        // In this constructor the fourth argument is the alias and the eighth marks the contact as
        // blocked, as the assertions below show for Ally and bob.
        final HooktContact carl = new HooktContact("c3", "Carl", "carl9", null, null, new Status(), true, false, null, null);
        final HooktContact alice = new HooktContact("c1", "Alice", "alice7", "Ally", null, new Status(), true, false, null, null);
        final HooktContact bob = new HooktContact("c2", "bob", "bob8", null, null, new Status(), true, true, null, null);
        // A one-element array, so the anonymous click listener can set a flag that the test reads
        // afterwards.
        final boolean[] invited = {false};
        final FriendsListAdapter adapter = new FriendsListAdapter(app, Collections.<HooktContact>emptyList(), R.layout.friendlist_item,
                2, 2, null, null, null, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        invited[0] = true;
                    }
                });
        // The names sort as Ally, bob, Carl regardless of case, with the invite tile fourth: 2 × 2
        // cells, so 4 items make exactly 1 page.
        adapter.setNewData(Arrays.asList(carl, alice, bob));
        assertEquals(4, adapter.getCount());
        assertEquals(1, adapter.getPageCount());

        // The arguments are page, row and column; cell (0, 0, 0) is Alice, shown by her alias.
        final View first = adapter.getView(0, 0, 0, null, parent);
        assertEquals("Ally", textOf(first, R.id.friendlist_item_friend_name_txt));
        assertEquals("c1", first.getTag());
        assertEquals(app.getResources().getColor(R.color.ContactListTextColor),
                ((TextView) first.findViewById(R.id.friendlist_item_friend_name_txt)).getCurrentTextColor());
        // An unblocked friend's overlay is a fully transparent ColorDrawable (color 0), so the
        // picture shows through.
        assertEquals(0, ((ColorDrawable) first.findViewById(R.id.friendlist_item_profile_pic_blocked_overlay).getBackground()).getColor());

        final View blocked = adapter.getView(0, 0, 1, first, parent);
        assertEquals("bob", textOf(blocked, R.id.friendlist_item_friend_name_txt));
        assertEquals(app.getResources().getColor(R.color.ContactListBlockedTextColor),
                ((TextView) blocked.findViewById(R.id.friendlist_item_friend_name_txt)).getCurrentTextColor());
        // For blocked bob the overlay is some other drawable, and his name uses the blocked text
        // color.
        assertFalse(blocked.findViewById(R.id.friendlist_item_profile_pic_blocked_overlay).getBackground() instanceof ColorDrawable);

        assertEquals("Carl", textOf(adapter.getView(0, 1, 0, null, parent), R.id.friendlist_item_friend_name_txt));
        // Cell (0, 1, 1) is the fourth item, the invite tile; clicking it calls the listener
        // passed to the constructor.
        adapter.getView(0, 1, 1, null, parent).performClick();
        assertTrue(invited[0]);

        // the server renamed Carl's alias: the list sorts again
        adapter.updateData(Collections.singletonList(
                new HooktContact("c3", "Carl", "carl9", "Aaron", null, new Status(), true, false, null, null)));
        // With alias Aaron, Carl now sorts first at flat position 0, and the count stays 4 because
        // the update replaces his entry instead of adding one.
        assertEquals("c3", adapter.getView(0, null, parent).getTag());
        assertEquals(4, adapter.getCount());

        adapter.setRowsCols(1, 3);
        // One row of three columns gives 3 cells per page, so 4 items need 2 pages, with 1 item on
        // the second.
        assertEquals(2, adapter.getPageCount());
        assertEquals(1, adapter.getPageItemCount(1));
        adapter.showInviteTile(false);
        // Without the invite tile only the 3 friends are left, which fit on 1 page.
        assertEquals(1, adapter.getPageCount());
    }

    @Test
    public void massInviteRowsShowFavoritesUnderTheirHeadingWithTheFirstAddressAndTheSelection() {
        final AndroidContact ann = new AndroidContact("1", "Ann", list("ann@mail.example", "ann2@mail.example"),
                list("+16045550101"));
        final AndroidContact ben = new AndroidContact("2", "Ben", list(), list("+16045550102"));
        final AndroidContact nameless = new AndroidContact("3", null, list("x@mail.example"), list());
        final MassInviteListSimpleAdapter adapter = new MassInviteListSimpleAdapter(app,
                new ArrayList<AndroidContact>(Arrays.asList(ann, ben, nameless)), null, InviteType.EMAIL);
        // One favourite means headings at positions 0 and 2: favourites, Ann, other contacts, Ben,
        // the nameless contact. That is 3 contacts plus 2 headings, 5 rows.
        adapter.setFavouriteCount(1);
        adapter.addSelectedContact(ann);

        assertEquals(5, adapter.getCount());
        assertEquals(app.getString(R.string.favorites), textOf(adapter.getView(0, null, parent), R.id.chat_invite_heading_text));
        final View annRow = adapter.getView(1, null, parent);
        assertEquals("Ann", textOf(annRow, R.id.contact_name));
        // For e-mail invites the credential line shows the contact's first address.
        assertEquals("ann@mail.example", textOf(annRow, R.id.contact_credential));
        assertTrue(((CheckBox) annRow.findViewById(R.id.check_box)).isChecked());
        // The row is tagged with the contact object itself, and Ann is checked because she was
        // added to the selection.
        assertSame(ann, annRow.getTag());
        assertEquals(app.getString(R.string.other_contacts), textOf(adapter.getView(2, annRow, parent), R.id.chat_invite_heading_text));

        // Ann's row view recycled for Ben, who has no e-mail address and is not selected
        assertSame(annRow, adapter.getView(3, annRow, parent));
        assertEquals("Ben", textOf(annRow, R.id.contact_name));
        // Ben has no e-mail address, so the credential line is a single space, and the recycled
        // check box is cleared because he is not selected.
        assertEquals(" ", textOf(annRow, R.id.contact_credential));
        assertFalse(((CheckBox) annRow.findViewById(R.id.check_box)).isChecked());

        final View namelessRow = adapter.getView(4, null, parent);
        assertEquals(app.getString(android.R.string.unknownName), textOf(namelessRow, R.id.contact_name));

        final MassInviteListSimpleAdapter bySms = new MassInviteListSimpleAdapter(app,
                new ArrayList<AndroidContact>(Arrays.asList(ann, ben)), null, InviteType.PHONE_NUMBER);
        // With no favourite count set there are no headings, so 2 contacts give exactly 2 rows,
        // and the phone invite shows the first number.
        assertEquals(2, bySms.getCount());
        assertEquals("+16045550101", textOf(bySms.getView(0, null, parent), R.id.contact_credential));
    }

    @Test
    public void contactPickerListsStoredFriendsUnderHeadingsWithoutExcludedOrBlockedOnes() {
        final ContactDataHelper contacts = ContactDataHelper.getInstance(app);
        contacts.insertImContact("c1", "alice7", null, "Alice", null, null, null, false, null);
        // The eighth argument marks Bob as blocked; Carl's id c3 goes into the exclusion set
        // passed to the adapter below.
        contacts.insertImContact("c2", "bob8", null, "Bob", null, null, null, true, null);
        contacts.insertImContact("c3", "carl9", null, "Carl", null, null, null, false, null);
        final HooktContactProvider friends = new HooktContactProvider(app, null, false);
        friends.setTag("Friends");
        final HooktContactProvider everyone = new HooktContactProvider(app, null, true);
        everyone.setTag("Everyone");
        final List<String> rows = new ArrayList<String>();
        // One extra row follows the first provider's contacts and none the second's. The first
        // list leaves out blocked Bob, while the second, built with true, still lists him;
        // excluded Carl appears in neither.
        final MultiSourceAdapter adapter = new MultiSourceAdapter(app, new IContactProvider[] {friends, everyone},
                new int[] {1, 0}, new MultiSourceAdapter.IContactViewHandler() {
                    @Override
                    public View getContactView(BaseContact contact, View convertView) {
                        return row(contact.getDisplayName("?"));
                    }

                    @Override
                    public View getEmptyListItemView(View convertView, int idx) {
                        return row("empty");
                    }

                    @Override
                    public View getHeading(Object tag, View convertView) {
                        return row("# " + tag);
                    }

                    @Override
                    public View getExtra(int idx, View convertView) {
                        return row("extra " + idx);
                    }
                }, new HashSet<String>(Collections.singletonList("c3")), true);

        assertEquals(Arrays.asList("# Friends", "Alice", "extra 1", "# Everyone", "Alice", "Bob"), texts(adapter));

        // a provider's contacts folded away, as the friends tab's toggle does: heading and extras stay
        adapter.setShowProvider(0, false);
        // Hiding provider 0 removes only its contact rows; its heading and its extra row stay in
        // place.
        assertEquals(Arrays.asList("# Friends", "extra 1", "# Everyone", "Alice", "Bob"), texts(adapter));
        adapter.setShowProvider(0, true);

        adapter.setSearchFilter("B");
        // The filter B leaves only Bob; the friends section keeps its heading and extra row even
        // though it is now empty of contacts.
        assertEquals(Arrays.asList("# Friends", "extra 1", "# Everyone", "Bob"), texts(adapter));
        adapter.setSearchFilter(null);

        // a new friend (shown by its alias) and a friend blocked and removed, as the service reports them
        contacts.insertImContact("c4", "dora4", "Dee", "Dora", null, null, null, false, null);
        // Dora is stored with the alias Dee, and after this one call she appears in both sections.
        adapter.onContactAdded("c4", "Everyone");
        assertEquals(Arrays.asList("# Friends", "Alice", "extra 1", "# Everyone", "Alice", "Bob", "Dee"), texts(adapter));
        contacts.updateBlockStatus("c1", true);
        adapter.onContactBlocked("c1", true, "Friends", "Alice");
        // Once Alice is blocked she leaves the friends section but stays in the one that includes
        // blocked contacts, and getCount for that tag counts only Dee.
        assertEquals(Arrays.asList("# Friends", "Dee", "extra 1", "# Everyone", "Alice", "Bob", "Dee"), texts(adapter));
        assertEquals(1, adapter.getCount("Friends"));
    }

    private static ArrayList<String> list(String... items) {
        // Returns a mutable list; called with no arguments it gives an empty list, as for Ben's
        // missing e-mail address.
        return new ArrayList<String>(Arrays.asList(items));
    }

    private View row(String text) {
        // Every handler callback ignores convertView and returns a new TextView, so each row's
        // label can be read back as text.
        final TextView view = new TextView(app);
        view.setText(text);
        return view;
    }

    private List<String> texts(MultiSourceAdapter adapter) {
        final List<String> texts = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each position is built with a null convertView, so the list gives the adapter's
            // flattened order of headings, contacts and extras.
            texts.add(((TextView) adapter.getView(i, null, parent)).getText().toString());
        }
        return texts;
    }
}
