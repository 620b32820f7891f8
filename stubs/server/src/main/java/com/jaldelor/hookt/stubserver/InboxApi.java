// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// GET inbox: acknowledgement, long poll, the summary and the queued msgs and nf items.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class InboxApi {
    /** How long a foreground poll (no "timeout") is held while nothing is due. */
    static final long HOLD_MILLIS = 20000;

    private final Store store;
    private final ContactApi contacts;
    private final ChatApi chats;

    InboxApi(Store store, ContactApi contacts, ChatApi chats) {
        this.store = store;
        this.contacts = contacts;
        this.chats = chats;
    }

    /**
     * GET inbox?ackId=…[&timeout=…][&bg=1][&ol=0]. ackId "0" is the first poll ever and gets the
     * summary; "" (a lost ack) resends all that is unacknowledged; any other value drops the items
     * up to it, which sends delivery receipts for the chat messages among them. Must run holding
     * the store's monitor, which it releases while it waits.
     */
    JsonElement poll(Request r) throws InterruptedException {
        final Account a = r.caller;
        final String ack = r.q("ackId");
        final boolean first = "0".equals(ack);
        if (!first && ack != null && !ack.isEmpty()) {
            acknowledge(a, ack);
        }
        if (!first && r.q("timeout") == null) {
            final long until = System.currentTimeMillis() + HOLD_MILLIS;
            long left = HOLD_MILLIS;
            while (left > 0 && a.inbox.events.isEmpty() && !a.inbox.summaryDue && !store.stopped
                    && store.accounts.get(a.uid) == a) {
                store.wait(left);
                left = until - System.currentTimeMillis();
            }
        }
        if (store.accounts.get(a.uid) != a && !store.keys.containsKey(r.apiKey)) {
            // deleted while the poll was held (a merged account's key lives on): its inbox is gone
            throw ApiError.notFound("Unknown user " + a.uid);
        }
        a.online = !"1".equals(r.q("bg"));

        final JsonObject out = new JsonObject();
        if (first || a.inbox.summaryDue) {
            a.inbox.summaryDue = false;
            if (first) {
                a.inbox.dropSummarizedEvents();
            }
            out.add("sum", summary(a));
        }
        final JsonArray msgs = new JsonArray();
        final JsonArray nf = new JsonArray();
        for (Inbox.Event e : a.inbox.events) {
            (e.feed ? nf : msgs).add(e.item.deepCopy());
        }
        out.addProperty("ackId", String.valueOf(a.inbox.lastSeq));
        out.add("msgs", msgs);
        out.add("nf", nf);
        return out;
    }

    private void acknowledge(Account a, String ack) {
        final long upTo;
        try {
            upTo = Long.parseLong(ack);
        } catch (NumberFormatException e) {
            return;
        }
        for (Inbox.Event e : a.inbox.acknowledge(upTo)) {
            if (e.message != null) {
                chats.delivered(e.message, a);
            }
        }
    }

    /** The summary: account, own profile, conversations, friends, matches, requests, meactions. */
    private JsonObject summary(Account a) {
        final JsonArray cnv = new JsonArray();
        for (Conversation c : store.conversations.values()) {
            if (c.users.contains(a.uid)) {
                cnv.add(chats.toJson(c, a));
            }
        }
        final JsonObject frn = new JsonObject();
        for (Account f : store.friendsOf(a)) {
            frn.add(f.uid, store.profileFor(f, a));
        }
        final JsonObject req = new JsonObject();
        for (Map.Entry<String, String> e : a.requestsFrom.entrySet()) {
            final Account from = store.accounts.get(e.getKey());
            if (from != null) {
                req.add(from.uid, contacts.friendRequest(from, a, e.getValue()));
            }
        }
        return Json.of("user", Json.of("uid", a.uid, "vf", a.status, "ak", a.apiKey, "ep", a.pushEnabled),
                "pro", store.profileFor(a, a), "cnv", cnv, "frn", frn, "hu", contacts.matches(a), "req", req,
                "mea", Json.of("mea", Json.array(a.meactions)));
    }
}
