/*
 * Drives a group chat end to end between the app and the server. The app creates the conversation
 * from its chat list, stores the chat and its three participants, and names the chat after the two
 * others. The server tells both others, and a sent message reaches the server and is then marked
 * in its local row. Each other member then leaves through the server: the chat name shrinks, a
 * "left" row shows, and at last the input is disabled. A second conversation started by another
 * member arrives, and deleting the first chat from its menu removes only that chat's rows. Every
 * step that depends on background work polls through app.waitFor.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.jaldelor.hookt.activity.ChatActivity;
import com.jaldelor.hookt.provider.ChatColumns;
import com.jaldelor.hookt.provider.MessageColumns;
import com.jaldelor.hookt.provider.ParticipantColumns;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.Conversation;
import com.jaldelor.hookt.stubserver.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

/** J18: a group chat made from the chat list, heard of by the others, left by one, and left. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    /**
     * The harness holding the app, the server and the accounts. Each test builds it and tearDown
     * shuts it down.
     */
    private ChatStand app;

    @After
    public void tearDown() {
        app.shutdown();
    }

    @Test
    public void groupChat() throws Exception {
        // A fresh harness per test, so the server's conversation and message lists start empty and
        // index 0 below is this test's.
        app = new ChatStand();
        final Account bob = app.contact("Bob Friend", "16045550001");
        final Account carol = app.contact("Carol Friend", "16045550002");
        // Starts a chat with both contacts from the chat list and returns its screen once it shows
        // both names.
        final ChatActivity chat = app.startChat(app.startWithFriends(bob, carol), "Bob Friend", "Carol Friend");

        // Exactly one conversation on the server: the app created the group once, not once per
        // member.
        assertEquals(1, app.server.conversations().size());
        final Conversation group = app.server.conversations().get(0);
        assertEquals(app.me.uid, group.owner);
        assertTrue(group.users.containsAll(Arrays.asList(app.me.uid, bob.uid, carol.uid)));
        // The local row matches on server id, server-generated flag and owner together, so a chat
        // kept only locally or owned by another would count 0.
        assertEquals(1, FeedSupport.count(ChatColumns.CONTENT_URI, "id=? AND is_server_generated=1 AND owner=?", group.cid, app.me.uid));
        // Three rows: this user plus the two friends.
        assertEquals(3, FeedSupport.count(ParticipantColumns.CONTENT_URI, "chat=?", group.cid));
        waitForName(group.cid, "Bob Friend", "Carol Friend");
        // Both others must have the new-conversation item waiting in their inboxes, not just one
        // of them.
        assertTrue(heardOf(bob, group.cid) && heardOf(carol, group.cid));
        // the chat's loader tells the screen it is a group chat, which shows the participants
        app.waitFor("the participants shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chat.findViewById(android.R.id.candidatesArea).getVisibility() == View.VISIBLE;
            }
        });

        ((EditText) chat.findViewById(R.id.message_input)).setText("hi all");
        chat.findViewById(R.id.send).performClick();
        app.waitFor("the group message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app.server.messages().isEmpty();
            }
        });
        // The only message so far, so index 0 is the one just sent.
        final Message hi = app.server.messages().get(0);
        assertTrue(hi.group);
        assertEquals(group.cid, hi.chat);
        assertEquals("hi all", hi.msg.get("txt").getAsString());
        app.waitFor("the sent row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The local row must carry the server's message id in this chat; a count other
                // than 1 keeps the wait going.
                return FeedSupport.count(MessageColumns.CONTENT_URI, "id=? AND chat=? AND state=4", hi.mid, group.cid) == 1;
            }
        });

        // The first friend leaves through the server as themselves, and the app learns of it only
        // by polling.
        app.server.call(bob, "DELETE", "conversation/" + group.cid, null);
        app.waitFor("bob leaving", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A participant who leaves keeps a row, marked inactive, rather than losing it, so
                // the earlier count of 3 would still hold.
                return FeedSupport.count(ParticipantColumns.CONTENT_URI, "chat=? AND user=? AND is_active=0", group.cid, bob.uid) == 1;
            }
        });
        // The name now lists only the friend still active.
        waitForName(group.cid, "Carol Friend");
        app.waitForRow((ListView) chat.findViewById(android.R.id.list), chat.getString(R.string.x_left_conversation, "Bob Friend"));
        // Carol leaves too: with no one else left, the input is disabled
        app.server.call(carol, "DELETE", "conversation/" + group.cid, null);
        app.waitFor("the input disabled", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !chat.findViewById(R.id.message_input).isEnabled();
            }
        });

        // The second friend creates a separate conversation with this user and the first friend;
        // its cid comes from the server's JSON reply.
        final String other = app.server.call(carol, "POST", "conversation", "[\"" + app.me.uid + "\",\"" + bob.uid + "\"]")
                .getAsJsonObject().get("cid").getAsString();
        waitForName(other, "Bob Friend", "Carol Friend");
        // Three participants again: the creator plus the two named in the request.
        assertEquals(3, FeedSupport.count(ParticipantColumns.CONTENT_URI, "chat=?", other));

        shadowOf(chat).clickMenuItem(R.id.action_delete);
        app.waitFor("leaving", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Index 0 is still the first conversation, so this waits until the server no
                // longer lists this user in it.
                return !app.server.conversations().get(0).users.contains(app.me.uid);
            }
        });
        // Gives the local delete time to finish after the server call before the rows are counted.
        app.system.run(300);
        assertEquals(0, FeedSupport.count(ChatColumns.CONTENT_URI, "id=?", group.cid));
        assertEquals(0, FeedSupport.count(MessageColumns.CONTENT_URI, "chat=?", group.cid));
        assertEquals(0, FeedSupport.count(ParticipantColumns.CONTENT_URI, "chat=?", group.cid));
        // The other conversation's chat survives, so the delete reaches only the chat it was made
        // from.
        assertEquals(1, FeedSupport.count(ChatColumns.CONTENT_URI, "id=?", other));
    }

    /** Waits until ChatNamer has named the chat after these others, in whatever order. */
    private void waitForName(final String cid, final String... names) throws Exception {
        // The label names the chat and the expected names so a timeout says which wait failed.
        app.waitFor("chat " + cid + " named " + Arrays.toString(names), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Null while the chat row or its name is not yet stored, which keeps the wait
                // going.
                final String name = FeedSupport.value(ChatColumns.CONTENT_URI, "name", "id=?", cid);
                // Splitting on ", " and comparing sets ignores order: "B, A" matches names A and
                // B. Repeated names collapse, so "A, A" would match a single A.
                return name != null && new HashSet<>(Arrays.asList(name.split(", "))).equals(new HashSet<>(Arrays.asList(names)));
            }
        });
    }

    /** Whether the user's inbox holds the new conversation (sys.nc). */
    private boolean heardOf(Account user, String cid) {
        // Scans every item waiting in that user's inbox on the server; an empty inbox gives false.
        for (JsonObject item : app.server.pendingInbox(user.uid)) {
            // Only a system item holding a new-conversation entry for this exact cid counts; items
            // for other conversations are skipped.
            if (item.has("sys") && item.getAsJsonObject("sys").has("nc")
                    && cid.equals(item.getAsJsonObject("sys").getAsJsonObject("nc").get("cid").getAsString())) {
                return true;
            }
        }
        return false;
    }
}
