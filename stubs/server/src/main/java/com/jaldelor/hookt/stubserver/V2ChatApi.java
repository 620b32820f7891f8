// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// API v2 chat: conversations (start, get, rename, add users, leave), messages and photo messages.
// Every v2 chat is a Store Conversation and its messages are Store messages, so v3 sees them too.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class V2ChatApi {
    /** v2 keys of the inner "msg" object and the v3 tags they are stored under. */
    private static final String[][] TAGS = { { "text", "txt" }, { "photo", "pho" }, { "sticker", "sti" },
            { "messageIsRead", "mr" }, { "userIsTyping", "ut" }, { "userHasJoined", "uj" }, { "userHasLeft", "ul" } };
    /** v2 keys of the messages a client posts (photos go by PUT); location needs both coordinates. */
    private static final String[] POSTABLE = { "text", "sticker", "userId", "userIsTyping", "messageIsRead",
            "latitude" };

    private final Store store;
    private final V2Tubes tubes;
    private final ChatApi chats;

    V2ChatApi(Store store, V2Tubes tubes, ChatApi chats) {
        this.store = store;
        this.tubes = tubes;
        this.chats = chats;
    }

    // ----- message forms -----

    /** The inner object with v2 keys renamed to v3 tags; keys v3 has no tag for are kept. */
    static JsonObject toV3(JsonObject v2) {
        return rename(v2, 0, 1);
    }

    static JsonObject toV2(JsonObject v3) {
        return rename(v3, 1, 0);
    }

    private static JsonObject rename(JsonObject in, int from, int to) {
        final JsonObject out = new JsonObject();
        for (String key : in.keySet()) {
            String name = key;
            for (String[] tag : TAGS) {
                if (tag[from].equals(key)) {
                    name = tag[to];
                }
            }
            out.add(name, in.get(key).deepCopy());
        }
        return out;
    }

    /** True when every key of the stored inner object is a v3 tag, so a v3 client may get it. */
    private static boolean isV3(JsonObject msg) {
        for (String key : msg.keySet()) {
            boolean known = false;
            for (String[] tag : TAGS) {
                known |= tag[1].equals(key);
            }
            if (!known) {
                return false;
            }
        }
        return true;
    }

    /** The v2 message {"conversationId","id","userId","created","msg"}. */
    static JsonObject toJson(Message m) {
        return Json.of("conversationId", m.chat, "id", m.mid, "userId", m.from, "created", m.ct, "msg", toV2(m.msg));
    }

    /**
     * A stored message v2 shows the user: one of a conversation the user is in, neither removed nor
     * a removal (v3 "rm", which v2 does not have).
     */
    static boolean visibleTo(Store store, Message m, String uid) {
        if (!m.group || m.removed || m.msg.has("rm")) {
            return false;
        }
        final Conversation c = store.conversations.get(m.chat);
        return c != null && c.users.contains(uid);
    }

    /** Text, photo, sticker, location or contact: what a conversation shows and counts as unread. */
    private static boolean isContent(Message m) {
        for (String control : new String[] { "mr", "ut", "uj", "ul", "rm" }) {
            if (m.msg.has(control)) {
                return false;
            }
        }
        return !m.removed;
    }

    // ----- conversations -----

    private Conversation conversation(String cid, Account caller) {
        final Conversation c = store.conversations.get(cid);
        if (c == null) {
            throw ApiError.notFound("No conversation " + cid);
        }
        if (!c.users.contains(caller.uid)) {
            throw new ApiError(403, 403, "Forbidden", "Not in conversation " + cid);
        }
        return c;
    }

    /**
     * The Conversation object as the viewer gets it: {"conversationId","users","name"?,
     * "messageCount" (unread),"lastMessage"?,"receiptId"?}. Unread are the content messages of
     * others after the viewer's last read receipt or own message; receiptId is the viewer's newest
     * message another user has read up to.
     */
    JsonObject toJson(Conversation c, Account viewer) {
        final List<Message> in = new ArrayList<Message>();
        for (Message m : store.messages) {
            if (m.group && m.chat.equals(c.cid)) {
                in.add(m);
            }
        }
        int unread = 0;
        Message last = null;
        int receipt = -1;
        for (Message m : in) {
            if (m.from.equals(viewer.uid)) {
                if (m.msg.has("mr") || isContent(m)) {
                    unread = 0;
                }
            } else if (m.msg.has("mr")) {
                // read up to its target: the viewer's newest content message not after the target
                for (int j = 0; j < in.size(); j++) {
                    if (in.get(j).mid.equals(Json.str(m.msg, "mr"))) {
                        for (int k = j; k > receipt; k--) {
                            if (in.get(k).from.equals(viewer.uid) && isContent(in.get(k))) {
                                receipt = k;
                                break;
                            }
                        }
                        break;
                    }
                }
            } else if (isContent(m)) {
                unread++;
            }
            if (isContent(m)) {
                last = m;
            }
        }
        return Json.of("conversationId", c.cid, "users", Json.array(c.users), "name", store.v2.names.get(c.cid),
                "messageCount", unread, "lastMessage", last == null ? null : toJson(last), "receiptId",
                receipt < 0 ? null : in.get(receipt).mid);
    }

    /**
     * POST conversations with a JSON array of the other users' uids: the caller owns it. 404/-1
     * names unknown uids in d.uids; v3 users in it get sys.nc.
     */
    JsonElement start(Request r) {
        return toJson(chats.open(r), r.caller);
    }

    /** GET conversations: those the caller is in. */
    JsonElement list(Request r) {
        final JsonArray out = new JsonArray();
        for (Conversation c : store.conversations.values()) {
            if (c.users.contains(r.caller.uid)) {
                out.add(toJson(c, r.caller));
            }
        }
        return out;
    }

    /** GET conversations/{cid} */
    JsonElement get(Request r) {
        return toJson(conversation(r.part(1), r.caller), r.caller);
    }

    /** POST conversations/{cid} {"name"}: renames it for everyone in it. */
    JsonElement rename(Request r) {
        final Conversation c = conversation(r.part(1), r.caller);
        final String name = Json.str(r.object(), "name");
        if (name == null) {
            store.v2.names.remove(c.cid);
        } else {
            store.v2.names.put(c.cid, name);
        }
        return toJson(c, r.caller);
    }

    /**
     * POST conversations/{cid}/users with a JSON array of uids: each one not in it yet joins, and the
     * others get a presence message {"userHasJoined":1} from the one who joined.
     */
    JsonElement addUsers(Request r) {
        final Conversation c = conversation(r.part(1), r.caller);
        final List<String> unknown = new ArrayList<String>();
        final List<String> added = new ArrayList<String>();
        for (String uid : Json.strings(r.array())) {
            if (!store.accounts.containsKey(uid)) {
                unknown.add(uid);
            } else if (!c.users.contains(uid)) {
                added.add(uid);
            }
        }
        if (!unknown.isEmpty()) {
            throw new ApiError(404, -1, "NotFound", "Unknown users", unknown);
        }
        for (String uid : added) {
            c.users.add(uid);
            final Account joined = store.accounts.get(uid);
            store.deliverSystem(joined, Json.of("nc", chats.toJson(c, joined)));
            post(joined, c, Json.of("uj", 1));
        }
        return toJson(c, r.caller);
    }

    /**
     * DELETE conversations/{cid,cid,…}/users/{uid}: the caller (403 for another uid) leaves each;
     * the answer maps each cid left to "1"; 404 when it was in none.
     */
    JsonElement leave(Request r) {
        final Account a = r.caller;
        if (!a.uid.equals(r.part(3))) {
            throw new ApiError(403, 403, "Forbidden", "Only the caller can leave");
        }
        final JsonObject out = new JsonObject();
        for (String cid : r.part(1).split(",")) {
            final Conversation c = store.conversations.get(cid);
            if (c != null && c.users.contains(a.uid)) {
                c.users.remove(a.uid);
                post(a, c, Json.of("ul", 1));
                out.addProperty(cid, "1");
            }
        }
        if (out.size() == 0) {
            throw ApiError.notFound("In none of " + r.part(1));
        }
        return out;
    }

    // ----- messages -----

    /**
     * POST messages/{cid} with the inner message, e.g. {"text"}, {"sticker"}, {"userId"} (a contact),
     * {"latitude","longitude"}, {"userIsTyping"}, {"messageIsRead":mid}: answers {"id","created"}.
     * 403 when the caller is not in the conversation.
     */
    JsonElement send(Request r) {
        final Conversation c = conversation(r.part(1), r.caller);
        final JsonObject body = r.object();
        boolean known = false;
        for (String key : POSTABLE) {
            known |= body.has(key);
        }
        if (!known || body.has("latitude") != body.has("longitude")) {
            throw ApiError.badRequest("Unknown message " + body);
        }
        final Message m = post(r.caller, c, toV3(body));
        return Json.of("id", m.mid, "created", m.ct);
    }

    /** PUT photos/messages/{cid} with the image bytes: a photo message {"photo":pid}. */
    JsonElement sendPhoto(Request r) {
        final Conversation c = conversation(r.part(2), r.caller);
        final Message m = post(r.caller, c, Json.of("pho", V2PhotoApi.putPhoto(store, r)));
        return Json.of("id", m.mid, "created", m.ct);
    }

    /**
     * Stores the message (typing excepted, as v3 does) and delivers it: v2 tubes take stored ones from
     * the Store (V2Tubes.sync), typing is queued in them; v3 users get the ones v3 has tags for.
     */
    private Message post(Account a, Conversation c, JsonObject msg) {
        final Message m = new Message(store.newId(), store.now(), a.uid, c.cid, true, msg);
        final boolean typing = msg.has("ut");
        if (!typing) {
            store.messages.add(m);
        }
        if (msg.has("mr")) {
            for (Message target : store.messages) {
                if (target.mid.equals(Json.str(msg, "mr"))) {
                    target.readBy.add(a.uid);
                }
            }
        }
        for (String uid : c.users) {
            final Account other = store.accounts.get(uid);
            if (other == null || other == a) {
                continue;
            }
            if (typing) {
                tubes.push(uid, toJson(m));
            }
            if (isV3(msg)) {
                store.deliverMessage(other, m.envelope(c.cid), m);
            }
        }
        store.notifyAll();
        return m;
    }

    /**
     * GET messages[/{cid}][?messageId=…&size=…]: the messages of the caller's conversations (or of
     * that one), oldest first, own ones included; after messageId when given, at most size of them.
     */
    JsonElement messages(Request r) {
        final String cid = r.parts.length > 1 ? r.part(1) : null;
        if (cid != null) {
            conversation(cid, r.caller);
        }
        final List<Message> found = new ArrayList<Message>();
        final String after = r.q("messageId");
        boolean started = after == null || after.isEmpty();
        for (Message m : store.messages) {
            if (started && visibleTo(store, m, r.caller.uid) && (cid == null || cid.equals(m.chat))) {
                found.add(m);
            }
            if (!started && m.mid.equals(after)) {
                started = true;
            }
        }
        final int size = r.q("size", 0);
        final JsonArray out = new JsonArray();
        for (Message m : size > 0 && found.size() > size ? found.subList(0, size) : found) {
            out.add(toJson(m));
        }
        return out;
    }

    /** The summary's messages: those stored after index "after", the newest "size" (0: all). */
    JsonArray messagesSince(Account a, int after, int size) {
        final List<Message> found = new ArrayList<Message>();
        for (int i = Math.max(0, after); i < store.messages.size(); i++) {
            final Message m = store.messages.get(i);
            if (visibleTo(store, m, a.uid)) {
                found.add(m);
            }
        }
        final JsonArray out = new JsonArray();
        for (Message m : size > 0 && found.size() > size ? found.subList(found.size() - size, found.size()) : found) {
            out.add(toJson(m));
        }
        return out;
    }
}
