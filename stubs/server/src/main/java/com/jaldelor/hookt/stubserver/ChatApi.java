// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// Chat: 1:1 and group messages, photo messages, receipts, removal, typing, and group
// conversations.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class ChatApi {
    private static final String[] TAGS = { "txt", "pho", "sti", "mr", "ut", "rm" };

    private final Store store;

    ChatApi(Store store) {
        this.store = store;
    }

    /** POST message/user/{uid} or message/conversation/{cid} with the inner msg object. */
    JsonElement send(Request r) {
        return send(r.caller, "conversation".equals(r.part(1)), r.part(2), r.object());
    }

    /** PUT photo/message/user/{uid} or photo/message/conversation/{cid} with the image bytes. */
    JsonElement sendPhoto(Request r) {
        return send(r.caller, "conversation".equals(r.part(2)), r.part(3), Json.of("pho", store.putPhoto(r.body)));
    }

    /**
     * Stores the message (typing excepted) and queues it for the recipient, or for the other
     * users of the conversation. 1:1 messages go out without "cid", since their chat is the
     * sender; the sender gets the envelope back with the chat as "cid".
     */
    private JsonObject send(Account a, boolean group, String chat, JsonObject msg) {
        if (!hasTag(msg)) {
            throw ApiError.badRequest("Unknown message " + msg);
        }
        final List<Account> to = new ArrayList<Account>();
        if (group) {
            final Conversation c = conversation(chat);
            if (!c.users.contains(a.uid)) {
                throw new ApiError(403, 403, "Forbidden", "Not in conversation " + chat);
            }
            for (String uid : c.users) {
                if (!uid.equals(a.uid) && store.accounts.containsKey(uid)) {
                    to.add(store.accounts.get(uid));
                }
            }
        } else {
            to.add(store.user(chat));
        }
        if (msg.has("rm")) {
            final Message target = find(Json.str(msg, "rm"));
            if (target == null || !target.from.equals(a.uid)) {
                throw ApiError.notFound("No message of yours " + Json.str(msg, "rm"));
            }
            target.removed = true;
        }
        if (msg.has("mr")) {
            final Message target = find(Json.str(msg, "mr"));
            if (target != null) {
                target.readBy.add(a.uid);
            }
        }
        final Message m = new Message(store.newId(), store.now(), a.uid, chat, group, msg);
        if (!msg.has("ut")) {
            store.messages.add(m);
        }
        for (Account recipient : to) {
            store.deliverMessage(recipient, m.envelope(group ? chat : null), m);
        }
        return m.envelope(chat);
    }

    private static boolean hasTag(JsonObject msg) {
        for (String tag : TAGS) {
            if (msg.has(tag)) {
                return true;
            }
        }
        return false;
    }

    private Message find(String mid) {
        for (Message m : store.messages) {
            if (m.mid.equals(mid)) {
                return m;
            }
        }
        return null;
    }

    /**
     * The reader's inbox acknowledged the message: the sender gets sys.mdn [mid, reader].
     */
    void delivered(Message m, Account reader) {
        final Account sender = store.accounts.get(m.from);
        if (m.isStorable() && m.deliveredTo.add(reader.uid) && sender != null) {
            final JsonArray mdn = new JsonArray();
            mdn.add(m.mid);
            mdn.add(reader.uid);
            store.deliverSystem(sender, Json.of("mdn", mdn));
        }
    }

    private Conversation conversation(String cid) {
        final Conversation c = store.conversations.get(cid);
        if (c == null) {
            throw ApiError.notFound("No conversation " + cid);
        }
        return c;
    }

    /** The Conversation object with the users' profiles as the viewer sees them. */
    JsonObject toJson(Conversation c, Account viewer) {
        final JsonArray pros = new JsonArray();
        for (String uid : c.users) {
            final Account u = store.accounts.get(uid);
            if (u != null) {
                pros.add(store.profileFor(u, viewer));
            }
        }
        return Json.of("cid", c.cid, "owner", c.owner, "users", Json.array(c.users), "pros", pros);
    }

    /**
     * POST conversation with an array of uids: the caller owns it, the others get sys.nc.
     * Unknown uids give 404/-1 naming them in d.uids.
     */
    JsonElement create(Request r) {
        return toJson(open(r), r.caller);
    }

    /** Makes the conversation of POST conversation (v3) or POST conversations (v2); see create. */
    Conversation open(Request r) {
        final Account a = r.caller;
        final Set<String> users = new LinkedHashSet<String>();
        users.add(a.uid);
        final List<String> unknown = new ArrayList<String>();
        for (String uid : Json.strings(r.array())) {
            if (store.accounts.containsKey(uid)) {
                users.add(uid);
            } else {
                unknown.add(uid);
            }
        }
        if (!unknown.isEmpty()) {
            throw new ApiError(404, -1, "NotFound", "Unknown users", unknown);
        }
        if (users.size() < 2) {
            throw ApiError.badRequest("A conversation needs someone else");
        }
        final Conversation c = new Conversation(store.newId(), a.uid, store.now(), users);
        store.conversations.put(c.cid, c);
        for (String uid : c.users) {
            if (!uid.equals(a.uid)) {
                final Account other = store.accounts.get(uid);
                store.deliverSystem(other, Json.of("nc", toJson(c, other)));
            }
        }
        return c;
    }

    /** GET conversation/{cid} */
    JsonElement get(Request r) {
        return toJson(conversation(r.part(1)), r.caller);
    }

    /**
     * DELETE conversation/{cid,cid,…}: the caller leaves each; the answer's keys are the cids
     * left. 404/-1 when the caller is in none of them.
     */
    JsonElement delete(Request r) {
        final JsonObject out = new JsonObject();
        for (String cid : r.part(1).split(",")) {
            final Conversation c = store.conversations.get(cid);
            if (c != null && c.users.contains(r.caller.uid)) {
                leave(c, r.caller);
                out.addProperty(cid, 1);
            }
        }
        if (out.size() == 0) {
            throw ApiError.notFound("No such conversation");
        }
        return out;
    }

    /** The others get a presence message {"ul":1} from the one who left. */
    private void leave(Conversation c, Account a) {
        c.users.remove(a.uid);
        final Message m = new Message(store.newId(), store.now(), a.uid, c.cid, true, Json.of("ul", 1));
        store.messages.add(m);
        for (String uid : c.users) {
            final Account other = store.accounts.get(uid);
            if (other != null) {
                store.deliverMessage(other, m.envelope(c.cid), m);
            }
        }
    }

    /** An account is deleted: it leaves its conversations. */
    void leaveAll(Account a) {
        for (Conversation c : new ArrayList<Conversation>(store.conversations.values())) {
            if (c.users.contains(a.uid)) {
                leave(c, a);
            }
        }
    }
}
