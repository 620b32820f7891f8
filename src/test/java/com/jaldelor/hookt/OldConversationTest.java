/*
 * Runs the older chat screens against a StubServer holding two v2 accounts: setUp signs the device
 * in as me and creates bob on the server, with external storage reported as mounted. The other
 * users act by calling the server's v2 API directly through callV2, and the test reads what
 * reached them from their tubes with awaitTube. On the device side the helpers read the chat list
 * by building each adapter row afresh and flattening its visible text, and read the
 * IMMessagesDataHelper table through cursors for sending and read states. openFromChatsTab is the
 * common entry: it launches HomeTab, waits for exactly one listed chat and opens it.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaldelor.hookt.activity.Conversation;
import com.jaldelor.hookt.activity.CreateConversation;
import com.jaldelor.hookt.activity.HomeTab;
import com.jaldelor.hookt.activity.ImagePreview;
import com.jaldelor.hookt.activity.LocationShareMap;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.StubServer;
import com.jaldelor.hookt.ui.LocationShareMapOverlay;
import com.jaldelor.hookt.util.StickerManager;
import com.jaldelor.hookt.util.StorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * O6 on the older generation's chat screens (activity/Conversation, CreateConversation, ImagePreview,
 * LocationShareMap), opened from the chats tab of activity/HomeTab, through CommunicationService and
 * API v2 on the stand-in; the other users act through the stand-in and read their tubes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Embedded.class, RealTabs.Group.class, RealTabs.Activity.class, RealTabs.Host.class,
        RealTabs.Spec.class, RealTabs.Sandbox.class})
public class OldConversationTest {

    private final SystemDriver system = new SystemDriver(null);
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    // The signed-in device account; its uid identifies own messages and conversation membership on
    // the server.
    private Account me;
    // A second server account that writes to the device user and reads her messages through its
    // tube.
    private Account bob;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(7000, 80);
        // a phone with its SD card in: chat photos are kept there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        me = OldSignIn.signIn(system, server, "16042531234", "Ann");
        bob = server.createUserV2("16042539876", null, "Bob");
    }

    @After
    public void tearDown() {
        server.stop();
        system.shutdown();
    }

    @Test
    public void aChatWithBobCarriesTextStickerAndPhotoBothWaysIsRenamedWidenedAndLeft() throws Exception {
        final Account cara = server.createUserV2("16042535555", null, "Cara");
        // The third account adds the device user as a friend, which is what lists it when
        // participants are added.
        server.callV2(cara, "POST", "contacts/" + cara.uid + "/friends", JsonParser.parseString("{\"userId\":\"" + me.uid + "\"}"));
        final String cid = chatFromBob("hi ann");
        // Taken right after chatFromBob, when bob's only message is that one, so it is that
        // message's id.
        final String hiAnn = lastMessageId(bob);

        // Ann opens the chat from her chats tab: Bob's message shows and is read
        final Activity chat = openFromChatsTab();
        // Rows read as time, sender and text; hasRow matches the sender and text at the end of a
        // row.
        assertTrue(hasRow(chat, "Bob hi ann"));
        // Opening the chat must send bob a read receipt for that id, and the local row's read
        // column must read READ.
        awaitTube(bob, "messageIsRead", hiAnn);
        assertEquals("READ", column(cid, hiAnn, IMMessagesDataHelper.MESSAGE_COLUMN_READ));

        // she sends a text, a sticker and a photo; Bob's tube brings him each (and her typing)
        type(chat, "hello bob");
        chat.findViewById(R.id.btnSend).performClick();
        sendSticker(chat, "SMILE");
        sendPhoto(chat);
        // Each awaitTube scans the whole tube, so the order of these waits does not matter; the
        // photo item is kept because its id and photo are used below.
        final JsonObject photo = awaitTube(bob, "photo", null);
        awaitTube(bob, "text", "hello bob");
        awaitTube(bob, "sticker", "SMILE");
        // Typing the text also sent bob a typing notice with value "1".
        awaitTube(bob, "userIsTyping", "1");
        // The photo id in the tube message must name bytes the server stored.
        assertTrue(server.photo(photo.getAsJsonObject("msg").get("photo").getAsString()).length > 0);

        // Bob types, answers and reads all she sent
        assertFalse(chat.findViewById(R.id.headerStatusIcon).isShown());
        server.callV2(bob, "POST", "messages/" + cid, JsonParser.parseString("{\"userIsTyping\":\"1\"}"));
        awaitShown(chat.findViewById(R.id.headerStatusIcon), true);
        server.callV2(bob, "POST", "messages/" + cid, JsonParser.parseString("{\"text\":\"nice\"}"));
        // One read receipt for the last message sent, the photo, is expected to mark all three own
        // messages read.
        server.callV2(bob, "POST", "messages/" + cid, JsonParser.parseString("{\"messageIsRead\":\"" + photo.get("id").getAsString() + "\"}"));
        awaitRow(chat, "Bob nice");
        awaitShown(chat.findViewById(R.id.headerStatusIcon), false);
        await("her messages read", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Checks both the table, oldest first, and the list, where three own rows must
                // show the active read drawable.
                return ownStates(cid).equals(Arrays.asList("READ", "READ", "READ")) && readMarks(chat) == 3;
            }
        });

        // she renames the chat
        shadowOf(chat).clickMenuItem(R.id.menuRenameChat);
        // One step lets the rename dialog open before it is taken as the latest dialog.
        system.step();
        final AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.inputDialogInputField)).setText("Weekend");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the new name", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The new name must reach both the server's conversation and the chat's header.
                return "Weekend".equals(server.v2ConversationName(cid)) && "Weekend".equals(title(chat));
            }
        });

        // adds Cara: the chat opens again with her in it
        shadowOf(chat).clickMenuItem(R.id.menuAddParticipants);
        final CreateConversation pick = system.runUntil(CreateConversation.class, 30000);
        final ListView contacts = (ListView) pick.findViewById(R.id.create_conversation_contact_list);
        // The third account must be the first contact offered, its row's visible text being just
        // the name.
        assertEquals("Cara", texts(contacts.getChildAt(0)));
        contacts.getChildAt(0).performClick();
        pick.findViewById(R.id.create_conversation_done_button).performClick();
        await("Cara in the chat", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Adding a participant opens the chat again as a new Conversation, which must show
                // the join notice, while the server's first conversation lists the added uid.
                return server.conversations().get(0).users.contains(cara.uid) && system.current() instanceof Conversation
                        && hasRow(system.current(), context.getString(R.string.x_has_joined, "Cara"));
            }
        });
        // The chat opened before is replaced, so it is finishing or already destroyed.
        assertTrue(chat.isFinishing() || chat.isDestroyed());

        // and leaves it
        shadowOf(system.current()).clickMenuItem(R.id.menuDeleteChat);
        system.step();
        // The delete menu opens a list dialog whose first choice is the delete entry; its view is
        // built from the adapter both to read it and to click it.
        final ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(context.getString(R.string.delete_conversation), texts(choices.getAdapter().getView(0, null, choices)));
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        system.runUntil(HomeTab.class, 30000);
        // Leaving removes only the device user from the server conversation; the third account
        // stays, and the local session for cid is deleted.
        assertFalse(server.conversations().get(0).users.contains(me.uid));
        assertTrue(server.conversations().get(0).users.contains(cara.uid));
        assertFalse(IMSessionsDataHelper.getInstance(context).doesSessionExist(cid));
    }

    @Test
    public void anEmptyMessageIsNotSentAndAFailedOneIsSentAgainByTappingItsMark() throws Exception {
        // One stored message from bob, so the table counts below start at 1.
        final String cid = chatFromBob("hi ann");
        final Activity chat = openFromChatsTab();

        // typing blanks tells Bob she types, but Send sends nothing
        type(chat, "   ");
        chat.findViewById(R.id.btnSend).performClick();
        awaitTube(bob, "userIsTyping", "1");
        // After 300 ms the table still holds only bob's message and the input keeps the blanks.
        system.run(300);
        assertEquals(1, messages(cid).size());
        assertEquals("   ", ((EditText) chat.findViewById(R.id.conversationMessageInput)).getText().toString());
        // No server message from the device user may carry a txt field.
        for (com.jaldelor.hookt.stubserver.Message m : server.messages()) {
            assertFalse(m.from.equals(me.uid) && m.msg.has("txt"));
        }

        // a picture on the web is refused with the screen's notice, and not sent
        pick(chat, Uri.parse("http://pictures.example/beach.png"));
        await("the notice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return context.getString(R.string.share_local_only).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Still only bob's message after the refusal.
        assertEquals(1, messages(cid).size());

        // the server fails her next message (her typing is not sent again within 5 s)
        server.failNextV2("POST", "messages/.*", 500, -1);
        // failNextV2 makes the next matching POST answer 500, so this message is stored with
        // sending state FAILED.
        type(chat, "still there?");
        chat.findViewById(R.id.btnSend).performClick();
        await("the failed message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ownStates(cid).equals(Arrays.asList("FAILED"));
            }
        });
        // the chat learns of the failure after the database does, and a tap resends only then
        await("the failed mark", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The mark's tag is the row's data map, whose sendingState must read FAILED before
                // the tap.
                final View mark = ownRowMark(chat);
                return mark != null && "FAILED".equals(((Map<?, ?>) mark.getTag()).get("sendingState"));
            }
        });
        // Tapping the failed mark resends; failNextV2 covered one request, so bob's tube receives
        // the text and the row turns SENT.
        ownRowMark(chat).performClick();
        awaitTube(bob, "text", "still there?");
        await("the message sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ownStates(cid).equals(Arrays.asList("SENT"));
            }
        });
    }

    @Test
    public void aReceivedPhotoOpensFullSizeAndIsSavedToTheGallery() throws Exception {
        final String cid = chatFromBob("look");
        // bob uploads the PNG to the existing conversation as a photo message.
        server.callV2(bob, "PUT", "photos/messages/" + cid, ChatStand.PNG);
        final Activity chat = openFromChatsTab();
        final ImageView picture = (ImageView) awaitRowView(chat, R.id.im_picture_message);
        // The row's picture must decode at the stored width of 4 pixels.
        assertEquals(4, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        picture.performClick();
        final ImagePreview preview = system.runUntil(ImagePreview.class, 30000);
        // The preview shows the same image width and offers the save button.
        assertEquals(4, ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.imagePreviewImage)).getDrawable()).getBitmap().getWidth());
        assertTrue(preview.findViewById(R.id.imagePreviewSaveButton).isShown());
        preview.findViewById(R.id.imagePreviewSaveButton).performClick();
        await("the saved notice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return context.getString(R.string.image_saved).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The preview receives its image as the "uri" string extra; the saved copy must keep that
        // file name in the gallery directory and have the same length.
        final File shown = new File(Uri.parse(preview.getIntent().getStringExtra("uri")).getPath());
        final File saved = new File(StorageManager.getInstance(context).getDirectory("__gallery__"), shown.getName());
        assertTrue(saved.exists());
        assertEquals(shown.length(), saved.length());
    }

    @Test
    public void aPhotoRowThatCannotBeShownLeavesAnEmptyRowAndItsViewServesTheNextRow() throws Exception {
        final String cid = chatFromBob("look");
        server.callV2(bob, "PUT", "photos/messages/" + cid, ChatStand.PNG);
        // a photo stored under a path that is no valid URI (a space)
        IMMessagesDataHelper.getInstance(context).createImageMessage(cid, bob.uid, String.valueOf(System.currentTimeMillis() + 60000),
                "file:///sdcard/Hookt/my photo.png", null, "m-photo-2", IMMessagesDataHelper.MessageSendingState.SENT, false);
        final Activity chat = openFromChatsTab();
        awaitRowView(chat, R.id.im_picture_message);

        // The list is scanned by its data maps: the IMAGE row whose uri holds a space is the
        // broken one, the other IMAGE row the shown one.
        final ListView list = (ListView) chat.findViewById(android.R.id.list);
        final ListAdapter adapter = list.getAdapter();
        int shown = -1;
        int broken = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            final Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
            if ("IMAGE".equals(row.get("type"))) {
                if (String.valueOf(row.get("uri")).contains(" ")) {
                    broken = i;
                } else {
                    shown = i;
                }
            }
        }
        // Built fresh, the broken row must still return a view rather than null.
        assertNotNull(adapter.getView(broken, null, list));
        // the list hands the shown photo's view to the broken row, and that view on to the next
        final View reused = adapter.getView(broken, adapter.getView(shown, null, list), list);
        // The view handed on from the broken row must still contain the picture view when reused
        // for the shown row.
        assertNotNull(adapter.getView(shown, reused, list).findViewById(R.id.im_picture_message));
    }

    @Test
    public void aLocationInTheChatOpensTheMapOnIt() throws Exception {
        // The location message is put in the table directly, as the existing comment says the
        // service would.
        final String cid = chatFromBob("here I am");
        // as the service stores a location message of Bob's
        IMMessagesDataHelper.getInstance(context).createLocationMessage(cid, bob.uid, String.valueOf(System.currentTimeMillis()),
                "-123.1207", "49.2827", "m-location", IMMessagesDataHelper.MessageSendingState.SENT, false);
        final Activity chat = openFromChatsTab();

        awaitRowView(chat, R.id.location).performClick();
        final LocationShareMap map = system.runUntil(LocationShareMap.class, 30000);
        final MapView view = (MapView) map.findViewById(R.id.mapview);
        assertEquals(49282700, view.getMapCenter().getLatitudeE6());
        assertEquals(-123120700, view.getMapCenter().getLongitudeE6());
        // The map opens at zoom 16 with one overlay item at the same point.
        assertEquals(16, view.getZoomLevel());
        final LocationShareMapOverlay marks = (LocationShareMapOverlay) view.getOverlays().get(0);
        assertEquals(1, marks.size());
        assertEquals(49282700, marks.getItem(0).getPoint().getLatitudeE6());
    }

    // ----- helpers -----

    /** Bob starts a chat with Ann and writes in it; returns it once her phone has stored the message. */
    private String chatFromBob(final String text) throws Exception {
        // The server answers with the new conversation's id under conversationId.
        final String cid = server.callV2(bob, "POST", "conversations", JsonParser.parseString("[\"" + me.uid + "\"]"))
                .getAsJsonObject().get("conversationId").getAsString();
        server.callV2(bob, "POST", "messages/" + cid, JsonParser.parseString("{\"text\":\"" + text + "\"}"));
        await("the message stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one stored message is awaited, so this fits a fresh conversation only; a
                // second call on the same one would never match.
                return messages(cid).size() == 1;
            }
        });
        return cid;
    }

    /** Starts HomeTab as the launcher would and taps the chat on its chats tab (the first tab). */
    private Activity openFromChatsTab() {
        system.launch(HomeTab.class);
        final HomeTab home = system.runUntil(HomeTab.class, 30000);
        // getCurrentActivity is the tab on show, the chats tab, whose list is found by
        // android.R.id.list.
        final ListView chats = (ListView) home.getCurrentActivity().findViewById(android.R.id.list);
        await("the chat listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one chat must be listed; each test starts just one.
                return chats.getAdapter().getCount() == 1;
            }
        });
        // The row view is built from the adapter and passed to performItemClick as the tapped
        // view.
        chats.performItemClick(chats.getAdapter().getView(0, null, chats), 0, 0);
        final Conversation chat = system.runUntil(Conversation.class, 30000);
        await("the chat loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the chat shows at least one row, so callers can read rows at once.
                return !rowTexts(chat).isEmpty();
            }
        });
        return chat;
    }

    // Only sets the input text; callers tap send themselves.
    private static void type(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.conversationMessageInput)).setText(text);
    }

    /** Opens the drawer by the input bar, shows its stickers and taps one. */
    private void sendSticker(Activity chat, String id) {
        // The step after the emoticon button lets the drawer open before its sticker tab is
        // tapped.
        chat.findViewById(R.id.conversationEmoticonButton).performClick();
        system.step();
        chat.findViewById(R.id.stickerTab).performClick();
        final Gallery stickers = (Gallery) chat.findViewById(R.id.stickerContent);
        assertTrue(stickers.isShown());
        // The id must be in StickerManager.STICKER_IDS, or indexOf yields -1; its index is passed
        // as both position and id.
        final int position = Arrays.asList(StickerManager.STICKER_IDS).indexOf(id);
        stickers.performItemClick(stickers.getAdapter().getView(position, null, stickers), position, position);
        system.step();
    }

    /** Taps the photo button and picks a picture in the gallery the app asks for. */
    private void sendPhoto(Activity chat) throws Exception {
        // PNG bytes are written into the app's external files directory and then offered as a file
        // URI.
        final File picked = new File(context.getExternalFilesDir(null), "beach.png");
        final FileOutputStream out = new FileOutputStream(picked);
        out.write(ChatStand.PNG);
        out.close();
        pick(chat, Uri.fromFile(picked));
    }

    /** Taps the photo button; the gallery the app asks for hands back that picture. */
    private void pick(Activity chat, Uri picture) {
        chat.findViewById(R.id.conversationPhotoSharingButton).performClick();
        system.step();
        // The last intent sent outside the app must be a chooser wrapping an ACTION_PICK.
        final Intent chooser = system.otherApps.get(system.otherApps.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The result is addressed to the chooser intent, since that is the request the app
        // started.
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /** The id of the user's newest message on the stand-in. */
    private String lastMessageId(Account from) {
        // Keeps the last matching id in the order server.messages() returns them; null if the user
        // sent none.
        String id = null;
        for (com.jaldelor.hookt.stubserver.Message m : server.messages()) {
            if (m.from.equals(from.uid)) {
                id = m.mid;
            }
        }
        return id;
    }

    /** Waits until the user's tube holds a message whose msg has the key (with the value, unless null). */
    private JsonObject awaitTube(final Account user, final String key, final String value) {
        // A one-element array lets the anonymous callable hand its match out, since captured
        // locals must be final.
        final JsonObject[] found = new JsonObject[1];
        await(key + " in the tube of " + user.uid, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (JsonObject item : server.v2TubeItems(user.uid)) {
                    final JsonObject msg = item.getAsJsonObject("msg");
                    // With value null any message holding the key matches; otherwise the key's
                    // string value must equal it.
                    if (msg != null && msg.has(key) && (value == null || value.equals(msg.get(key).getAsString()))) {
                        found[0] = item;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** The old message table's rows of the conversation, as column=value texts. */
    private List<String> messages(String cid) {
        final List<String> rows = new ArrayList<>();
        final Cursor c = IMMessagesDataHelper.getInstance(context).getAllMessages(cid, -1);
        try {
            while (c.moveToNext()) {
                final StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Each row becomes "column=value " for every column; callers only count the
                    // rows.
                    row.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
                }
                rows.add(row.toString());
            }
        } finally {
            c.close();
        }
        return rows;
    }

    /** The sending states of the user's own messages in the table, oldest first. */
    private List<String> ownStates(String cid) {
        final List<String> states = new ArrayList<>();
        final Cursor c = IMMessagesDataHelper.getInstance(context).getAllMessages(cid, -1);
        try {
            while (c.moveToNext()) {
                // A row with a null contact id is the device user's own message.
                if (c.isNull(c.getColumnIndexOrThrow(IMMessagesDataHelper.MESSAGE_COLUMN_CONTACT_ID))) {
                    states.add(c.getString(c.getColumnIndexOrThrow(IMMessagesDataHelper.MESSAGE_COLUMN_SENDING_STATE)));
                }
            }
        } finally {
            c.close();
        }
        return states;
    }

    /** A column of the table's row of that message. */
    private String column(String cid, String messageId, String column) {
        final Cursor c = IMMessagesDataHelper.getInstance(context).getAllMessages(cid, -1);
        try {
            while (c.moveToNext()) {
                // Returns the first row with that message id, or null; finally closes the cursor
                // on either path.
                if (messageId.equals(c.getString(c.getColumnIndexOrThrow(IMMessagesDataHelper.MESSAGE_COLUMN_MESSAGE_ID)))) {
                    return c.getString(c.getColumnIndexOrThrow(column));
                }
            }
            return null;
        } finally {
            c.close();
        }
    }

    /** The rows the chat's list shows, each as the texts a person reads on it. */
    private static List<String> rowTexts(Activity chat) {
        final List<String> out = new ArrayList<>();
        // Flattens every adapter row with texts, in list order.
        for (View row : rows(chat)) {
            out.add(texts(row));
        }
        return out;
    }

    /** Whether a row of the chat reads the text after its time (a name and message, or a notice). */
    private static boolean hasRow(Activity chat, String text) {
        for (String row : rowTexts(chat)) {
            // Matches the whole row or its end after a space: a row "12:00 Sender hello" matches
            // "Sender hello" and "hello", but not "ello".
            if (row.equals(text) || row.endsWith(" " + text)) {
                return true;
            }
        }
        return false;
    }

    /** The chat's rows, each as its adapter builds it for the list. */
    private static List<View> rows(Activity chat) {
        final ListView list = (ListView) chat.findViewById(android.R.id.list);
        final ListAdapter adapter = list.getAdapter();
        final List<View> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built with no view to reuse, so every adapter item is listed whatever
            // the list has laid out.
            out.add(adapter.getView(i, null, list));
        }
        return out;
    }

    /** How many of the user's own rows show the read mark. */
    private static int readMarks(Activity chat) {
        int n = 0;
        for (View row : rows(chat)) {
            final ImageView mark = (ImageView) row.findViewById(R.id.im_message_send_indicator);
            if (mark != null && mark.getVisibility() == View.VISIBLE
                    && shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.read_icon_active) {
                n++;
            }
        }
        return n;
    }

    /** The sending mark of the user's one own row. */
    private static View ownRowMark(Activity chat) {
        for (View row : rows(chat)) {
            final View mark = row.findViewById(R.id.im_message_send_indicator);
            // Returns the first row whose indicator is visible; callers rely on only one such row
            // being in the chat.
            if (mark != null && mark.getVisibility() == View.VISIBLE) {
                return mark;
            }
        }
        return null;
    }

    private void awaitRow(final Activity chat, final String text) {
        await("a row " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hasRow(chat, text);
            }
        });
    }

    /** Waits for a row holding a view with the id, and returns that view. */
    private View awaitRowView(final Activity chat, final int id) {
        final View[] found = new View[1];
        await("a row with " + context.getResources().getResourceEntryName(id), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (View row : rows(chat)) {
                    final View view = row.findViewById(id);
                    // An ImageView counts only once it has a drawable, so the wait covers the
                    // picture loading; other views count as soon as present.
                    if (view != null && (!(view instanceof ImageView) || ((ImageView) view).getDrawable() != null)) {
                        found[0] = view;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    private void awaitShown(final View view, final boolean shown) {
        await(shown ? "shown" : "hidden", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // isShown is only true when the view and all its parents are visible.
                return view.isShown() == shown;
            }
        });
    }

    private static String title(Activity chat) {
        return ((TextView) chat.findViewById(R.id.headerTitleText)).getText().toString();
    }

    private static String texts(View view) {
        // A TextView yields its text; a group joins the non-empty texts of its VISIBLE children
        // with single spaces, depth first; any other view yields an empty string.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        final StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View child = group.getChildAt(i);
                // INVISIBLE or GONE children are left out, so hidden labels never reach the
                // string.
                if (child.getVisibility() == View.VISIBLE) {
                    final String t = texts(child);
                    if (!t.isEmpty()) {
                        s.append(s.length() == 0 ? "" : " ").append(t);
                    }
                }
            }
        }
        return s.toString();
    }

    private void await(String what, Callable<Boolean> condition) {
        // Routes every wait through FeedSupport.await with this test's driver.
        FeedSupport.await(system, what, condition);
    }
}
