// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// API v2 tubes: making and deleting them, queueing items and the long poll GET tubes/{tube}.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class V2Tubes {
    /** How long a poll is held while nothing is due; the client's read timeout is 60 s. */
    static final long HOLD_MILLIS = 20000;

    private final Store store;

    V2Tubes(Store store) {
        this.store = store;
    }

    /** A new tube for the account (a registration or login), starting at the current messages. */
    String open(Account a) {
        final V2Tube t = new V2Tube(store.newId(), a.uid, store.messages.size());
        store.v2.tubes.put(t.id, t);
        V2Api.user(store, a).tubes.add(t.id);
        return t.id;
    }

    /**
     * Moves conversation messages stored since the tube's cursor into its queue: those of
     * conversations its owner is in, sent by others, in the v2 form. Called before anything else is
     * queued, so the queue keeps the order things happened in.
     */
    private void sync(V2Tube t) {
        final List<Message> all = store.messages;
        for (; t.cursor < all.size(); t.cursor++) {
            final Message m = all.get(t.cursor);
            if (!m.from.equals(t.uid) && V2ChatApi.visibleTo(store, m, t.uid)) {
                t.queue.add(V2ChatApi.toJson(m));
            }
        }
    }

    /** Queues an item ({"system":…}, {"ping":…} or a typing message) in every live tube of the user. */
    void push(String uid, JsonObject item) {
        final V2User u = store.v2.users.get(uid);
        if (u == null) {
            return;
        }
        for (String id : u.tubes) {
            final V2Tube t = store.v2.tubes.get(id);
            sync(t);
            t.queue.add(item.deepCopy());
        }
        store.notifyAll();
    }

    /** Copies of what the user's tubes would answer now, without taking it. */
    List<JsonObject> peek(String uid) {
        final List<JsonObject> out = new ArrayList<JsonObject>();
        final V2User u = store.v2.users.get(uid);
        if (u != null) {
            for (String id : u.tubes) {
                final V2Tube t = store.v2.tubes.get(id);
                sync(t);
                for (JsonObject o : t.queue) {
                    out.add(o.deepCopy());
                }
            }
        }
        return out;
    }

    /**
     * GET tubes/{tube}: the queued items as an array, held up to HOLD_MILLIS while there are none
     * ([] then). 404 for an unknown or deleted tube or one of another user; a newer poll of the same
     * tube releases a held one with 403 (premature). Must run holding the store's monitor.
     */
    JsonElement poll(Request r) throws InterruptedException {
        final V2Tube t = tube(r);
        final long ticket = ++t.pollTicket;
        store.notifyAll();
        final Account a = r.caller;
        a.online = true;
        sync(t);
        final long until = System.currentTimeMillis() + HOLD_MILLIS;
        long left = HOLD_MILLIS;
        while (left > 0 && t.queue.isEmpty() && t.pollTicket == ticket && !t.deleted && !store.stopped
                && store.v2.deprecated == null) {
            store.wait(left);
            sync(t);
            left = until - System.currentTimeMillis();
        }
        if (store.v2.deprecated != null) {
            throw V2Api.deprecated(store);
        }
        if (t.deleted || store.accounts.get(t.uid) == null) {
            throw ApiError.notFound("Tube deleted");
        }
        if (t.pollTicket != ticket) {
            throw new ApiError(403, 403, "Premature", "Another poll of this tube came in");
        }
        final JsonArray out = new JsonArray();
        for (JsonObject o : t.queue) {
            out.add(o);
        }
        t.queue.clear();
        return out;
    }

    /**
     * DELETE tubes/{tube} (the client's sign-out): the tube goes, a held poll of it gets 404. The key
     * stays, as other devices of the account may use it.
     */
    JsonElement delete(Request r) {
        close(tube(r));
        return Json.of("code", 1);
    }

    private void close(V2Tube t) {
        t.deleted = true;
        store.v2.tubes.remove(t.id);
        final V2User u = store.v2.users.get(t.uid);
        if (u != null) {
            u.tubes.remove(t.id);
            u.deletedTubes.add(t.id);
        }
        store.notifyAll();
    }

    private V2Tube tube(Request r) {
        final V2Tube t = store.v2.tubes.get(r.part(1));
        if (t == null || !t.uid.equals(r.caller.uid)) {
            throw ApiError.notFound("No tube " + r.part(1));
        }
        return t;
    }
}
