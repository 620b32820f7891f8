/*
 * Runs a one-to-one chat with a friend through the app's own screens against StubServer. setUp
 * builds a ChatStand, adds Bob as an address-book contact who is also a server user, registers,
 * befriends him and opens a chat with him, so each test begins inside ChatActivity. The tests act
 * on views and menu items and then wait, because the app does its work off the test thread. They
 * wait on two things: rows in the app's content provider, and the server's own list of messages.
 * The private helpers at the end wrap those waits, find the sent message on the server and find
 * the view a step needs.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jaldelor.hookt.activity.ChatActivity;
import com.jaldelor.hookt.activity.ChatListActivity;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.provider.ChatColumns;
import com.jaldelor.hookt.provider.MessageColumns;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** J16: a 1:1 chat with a friend, and the sends that fail or have nothing to send. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The values of the message row's state column that the tests select on. A sent message
     * reaches COMPLETE together with the server's mid as its id, while the failed send below stays
     * FAILED with no id.
     */
    private static final String COMPLETE = "4";
    private static final String FAILED = "3";

    /**
     * Rebuilt for each test by setUp and released by tearDown through ChatStand.shutdown.
     */
    private ChatStand app;
    private Account bob;
    private ChatActivity chat;

    @Before
    public void setUp() throws Exception {
        app = new ChatStand();
        // The phone number is given without a plus: ChatStand stores it in the address book as
        // "+16045550001".
        bob = app.contact("Bob Friend", "16045550001");
        final ChatListActivity list = app.startWithFriends(bob);
        // The name must equal the exact text of Bob's row in the start-chat list, because
        // startChat finds rows by an equals match on a shown TextView.
        chat = app.startChat(list, "Bob Friend");
    }

    @After
    public void tearDown() {
        app.shutdown();
    }

    @Test
    public void chatWithAFriend() throws Exception {
        // Opening the chat must have stored exactly one chat row keyed by Bob's uid, and that row
        // must not be server-generated.
        assertEquals(1, FeedSupport.count(ChatColumns.CONTENT_URI, "id=? AND is_server_generated=0", bob.uid));

        type("hello bob");
        chat.findViewById(R.id.send).performClick();
        // This waits until the server holds a "txt" message from this user, so the click above
        // reached it.
        final Message hello = sent("txt");
        assertEquals("hello bob", hello.msg.get("txt").getAsString());
        assertEquals(bob.uid, hello.chat);
        // The local row counts as sent only when it carries the server's mid and the COMPLETE
        // state.
        waitForRow("id=? AND state=" + COMPLETE, hello.mid);
        // Bob posts an "mr" naming the message, and the app must then mark that row with
        // read_state=1.
        app.server.call(bob, "POST", "message/user/" + app.me.uid, "{\"mr\":\"" + hello.mid + "\"}");
        waitForRow("id=? AND read_state=1", hello.mid);

        shadowOf(chat).clickMenuItem(R.id.action_sticker_emoticon);
        final GridView stickers = stickers("p1");
        // The first cell of pack p1 is expected to send the sticker id "p1_100".
        stickers.performItemClick(stickers.getChildAt(0), 0, 0);
        final Message sticker = sent("sti");
        assertEquals("p1_100", sticker.msg.get("sti").getAsString());
        waitForRow("id=? AND state=" + COMPLETE, sticker.mid);

        // The mid comes from the server's JSON answer to Bob's post, so it can be matched against
        // both the server's list and the local rows.
        final String reply = app.server.call(bob, "POST", "message/user/" + app.me.uid, "{\"txt\":\"hi there\"}")
                .getAsJsonObject().get("mid").getAsString();
        // The chat with Bob is open, so the app must report the reply as read: the server's readBy
        // for that message must come to hold this user's uid.
        app.waitFor("the read receipt", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Message m : app.server.messages()) {
                    if (m.mid.equals(reply)) {
                        return m.readBy.contains(app.me.uid);
                    }
                }
                return false;
            }
        });
        waitForRow("id=? AND chat=? AND read_state=1", reply, bob.uid);
        app.waitForRow(messages(), "hi there");

        // A long click opens the context menu as a dialog. Each run(100) lets the next dialog show
        // before ShadowDialog.getLatestDialog is read. The positive button confirms the delete.
        app.waitForRow(messages(), "hello bob").performLongClick();
        app.system.run(100);
        clickMenuItem((AlertDialog) ShadowDialog.getLatestDialog(), chat.getString(R.string.delete));
        app.system.run(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // hello is the server's own Message object, so its removed flag can flip while this polls.
        // The local row must be gone as well.
        app.waitFor("the removal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hello.removed && FeedSupport.count(MessageColumns.CONTENT_URI, "id=?", hello.mid) == 0;
            }
        });

        // Leaving with text in the input must keep it as a draft keyed by Bob's uid.
        type("see you");
        chat.onBackPressed();
        app.system.runUntil(ChatListActivity.class, 30000);
        assertEquals("see you", PreferenceStore.getMessageDraft(RuntimeEnvironment.getApplication(), bob.uid));

        // With the chat closed, a new message from Bob must show a count of "1" in the combined
        // notification.
        app.server.call(bob, "POST", "message/user/" + app.me.uid, "{\"txt\":\"are you there?\"}");
        app.waitFor("the message notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1".equals(notified(R.id.new_message_count));
            }
        });

        // The first key of each "msg" object in Bob's pending inbox names the kind of message he
        // received. Every kind the steps above caused must be there, and extra kinds are allowed.
        final List<String> bobGot = new ArrayList<>();
        for (JsonObject item : app.server.pendingInbox(bob.uid)) {
            if (item.has("msg")) {
                bobGot.add(item.getAsJsonObject("msg").keySet().iterator().next());
            }
        }
        assertTrue(bobGot.toString(), bobGot.containsAll(Arrays.asList("ut", "txt", "sti", "mr", "rm")));
    }

    @Test
    public void aFailedSendShowsFailedAndIsSentAgainFromItsRow() throws Exception {
        // Typing alone already posts to Bob, as the typing signal. Waiting for that post first
        // keeps failNext below from being used up by the signal instead of by the send.
        type("lost words");
        app.waitFor("the typing signal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.server.requestLog().contains("POST message/user/" + bob.uid);
            }
        });
        app.server.failNext("POST", "message/user/.*", 500, 0);
        chat.findViewById(R.id.send).performClick();
        // The failed send keeps a row matched by its content, with no server id, and the server
        // stores nothing.
        waitForRow("content=? AND state=" + FAILED + " AND id IS NULL", "lost words");
        assertTrue(app.server.messages().isEmpty());

        app.waitFor("the resend button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final View row = ChatStand.row(messages(), "lost words");
                return row != null && row.findViewById(R.id.resend).getVisibility() == View.VISIBLE;
            }
        });
        // Resending from the row's button must produce one COMPLETE message. The total of one row
        // shows the failed row was reused and not copied.
        ChatStand.row(messages(), "lost words").findViewById(R.id.resend).performClick();
        final Message lost = sent("txt");
        assertEquals("lost words", lost.msg.get("txt").getAsString());
        waitForRow("id=? AND state=" + COMPLETE, lost.mid);
        assertEquals(1, FeedSupport.count(MessageColumns.CONTENT_URI, null));
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        // One tap with empty input, then one with only spaces. The one-second run gives either tap
        // time to store or send something.
        chat.findViewById(R.id.send).performClick();
        type("   ");
        chat.findViewById(R.id.send).performClick();
        app.system.run(1000);

        assertEquals(0, FeedSupport.count(MessageColumns.CONTENT_URI, null));
        assertTrue(app.server.messages().isEmpty());
    }

    /** The text of that view in the combined notification, or null. */
    private static String notified(int viewId) {
        // Returns null when no notification has the id notification_combo. Otherwise its
        // RemoteViews are inflated into a throwaway FrameLayout so the view's text can be read,
        // and a hidden view also gives null.
        final Context context = RuntimeEnvironment.getApplication();
        final Notification combo = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.notification_combo);
        if (combo == null) {
            return null;
        }
        final View shown = combo.contentView.apply(context, new FrameLayout(context));
        final TextView text = (TextView) shown.findViewById(viewId);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** Taps the item of the context menu's dialog that shows the title. */
    private void clickMenuItem(AlertDialog menu, String title) {
        // The items in the context menu's adapter are MenuItems, so each title is compared as a
        // string and the match is clicked by its index. An AssertionError names the title when no
        // item matches.
        final ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no " + title + " in the menu");
    }

    private void type(String text) {
        ((EditText) chat.findViewById(R.id.message_input)).setText(text);
        // Running the driver briefly lets the app react to the new text before the next step.
        app.system.run(100);
    }

    private ListView messages() {
        return (ListView) chat.findViewById(android.R.id.list);
    }

    /** The fun drawer's tab of that sticker pack, tapped, and its grid once it shows. */
    private GridView stickers(final String pack) throws Exception {
        // Tabs are clicked in order and the loop stops once the current tag equals the pack. If no
        // tab carries that tag, every tab is clicked and the wait below times out.
        final TabHost tabs = (TabHost) chat.findViewById(R.id.fun_drawer).findViewById(android.R.id.tabhost);
        for (int i = 0; i < tabs.getTabWidget().getTabCount() && !pack.equals(tabs.getCurrentTabTag()); i++) {
            tabs.getTabWidget().getChildTabViewAt(i).performClick();
        }
        // A one-element array, so the anonymous Callable can hand the grid back to this method.
        final GridView[] grid = new GridView[1];
        app.waitFor("the sticker pack " + pack, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment page : chat.getSupportFragmentManager().getFragments()) {
                    // Only a fragment whose "pack" argument matches and whose view exists is used.
                    // The grid must also have children, which shows it has been laid out and
                    // filled.
                    if (page.getArguments() != null && pack.equals(page.getArguments().getString("pack")) && page.getView() != null) {
                        grid[0] = (GridView) page.getView().findViewById(R.id.grid);
                    }
                }
                return grid[0] != null && grid[0].getChildCount() > 0;
            }
        });
        return grid[0];
    }

    /** The last message of that kind this user sent, once the server has it. */
    private Message sent(final String type) throws Exception {
        // The whole list is scanned and later matches overwrite earlier ones, so the last such
        // message in the server's list wins.
        final Message[] found = new Message[1];
        app.waitFor("a sent " + type, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Message m : app.server.messages()) {
                    if (m.from.equals(app.me.uid) && m.type().equals(type)) {
                        found[0] = m;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private void waitForRow(final String selection, final String... args) throws Exception {
        app.waitFor("message row " + selection, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one matching row is required, so a duplicate keeps this waiting just as
                // a missing row does.
                return FeedSupport.count(MessageColumns.CONTENT_URI, selection, args) == 1;
            }
        });
    }
}
