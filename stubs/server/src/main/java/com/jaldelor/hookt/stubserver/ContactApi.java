// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// Friends and address books: requests by uid and by hash, replies, unfriending, phonebook
// hashes and their matches, and what joining or leaving tells the others.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ContactApi {
    private static final int WALL_ITEMS_SENT = 10;

    private final Store store;
    private final WallApi wall;

    ContactApi(Store store, WallApi wall) {
        this.store = store;
        this.wall = wall;
    }

    /** The FriendRequest object the receiver gets: sender's profile, phone, message and wall. */
    JsonObject friendRequest(Account from, Account to, String msg) {
        return Json.of("pro", store.profileFor(from, to), "phn", from.phone == null ? "" : from.phone, "msg", msg,
                "wall", wall.recent(from, WALL_ITEMS_SENT));
    }

    private JsonObject newFriend(Account friend, Account to) {
        return Json.of("frn", Json.of("pro", store.profileFor(friend, to), "wall", wall.recent(friend, WALL_ITEMS_SENT)));
    }

    /**
     * Asks to. If to had already asked from, they become friends at once and both are told.
     */
    private void request(Account from, Account to, String msg) {
        if (from.requestsFrom.containsKey(to.uid)) {
            befriend(from, to);
            store.deliverSystem(from, newFriend(to, from));
            return;
        }
        to.requestsFrom.put(from.uid, msg);
        store.deliverSystem(to, Json.of("req", Json.of(from.uid, friendRequest(from, to, msg))));
    }

    /** The accepter takes the requester's request; the requester hears of it by sys.frn. */
    private void befriend(Account accepter, Account requester) {
        accepter.requestsFrom.remove(requester.uid);
        requester.requestsFrom.remove(accepter.uid);
        accepter.friends.add(requester.uid);
        requester.friends.add(accepter.uid);
        store.deliverSystem(requester, newFriend(accepter, requester));
    }

    /**
     * POST contact/request {"uid":[…],"msg"?} or {"hash":[…],"msg"?}. Unknown uids give 404/-1
     * and friends 409/304, each naming them in d.uids; a hash not on the service yet waits until
     * that number joins.
     */
    JsonElement request(Request r) {
        final Account a = r.caller;
        final JsonObject b = r.object();
        final String msg = Json.str(b, "msg");
        final List<String> unknown = new ArrayList<String>();
        final List<String> already = new ArrayList<String>();
        if (b.has("uid")) {
            for (String uid : Json.strings(b.getAsJsonArray("uid"))) {
                final Account to = store.accounts.get(uid);
                if (to == null || to == a) {
                    unknown.add(uid);
                } else if (a.friends.contains(uid)) {
                    already.add(uid);
                } else {
                    request(a, to, msg);
                }
            }
        } else if (b.has("hash")) {
            for (String hash : Json.strings(b.getAsJsonArray("hash"))) {
                final Account to = store.byHash(hash);
                if (to == null) {
                    Map<String, String> senders = store.waitingRequests.get(hash.toLowerCase());
                    if (senders == null) {
                        senders = new LinkedHashMap<String, String>();
                        store.waitingRequests.put(hash.toLowerCase(), senders);
                    }
                    senders.put(a.uid, msg);
                } else if (to != a && !a.friends.contains(to.uid)) {
                    request(a, to, msg);
                }
            }
        } else {
            throw ApiError.badRequest("Neither uid nor hash given");
        }
        if (!unknown.isEmpty()) {
            throw new ApiError(404, -1, "NotFound", "Unknown users", unknown);
        }
        if (!already.isEmpty()) {
            throw new ApiError(409, 304, "AlreadyFriends", "Already friends", already);
        }
        return new JsonObject();
    }

    /** DELETE contact/request/{uid}[?accept=1]: 404/-1 when there is no such request. */
    JsonElement reply(Request r) {
        final Account a = r.caller;
        final Account from = store.accounts.get(r.part(2));
        if (from == null || !a.requestsFrom.containsKey(from.uid)) {
            throw ApiError.notFound("No request from " + r.part(2));
        }
        if ("1".equals(r.q("accept"))) {
            befriend(a, from);
        } else {
            a.requestsFrom.remove(from.uid);
        }
        return new JsonObject();
    }

    /** DELETE contact/friend/{uid}: the other one gets sys.rf. */
    JsonElement unfriend(Request r) {
        final Account a = r.caller;
        final Account other = store.accounts.get(r.part(2));
        if (other == null || !a.friends.remove(other.uid)) {
            throw ApiError.notFound("Not a friend: " + r.part(2));
        }
        other.friends.remove(a.uid);
        store.deliverSystem(other, Json.of("rf", a.uid));
        return new JsonObject();
    }

    /**
     * POST contact/phonebook[?add=1] with an array of hashes: replaces the address book, or adds to
     * it with add=1. New hashes of users on the service come back in sys.hu.
     */
    JsonElement uploadPhonebook(Request r) {
        final Account a = r.caller;
        final List<String> hashes = Json.strings(r.array());
        final Set<String> before = new HashSet<String>(a.phonebook);
        if (!"1".equals(r.q("add"))) {
            a.phonebook.clear();
        }
        final JsonObject hu = new JsonObject();
        for (String hash : hashes) {
            a.phonebook.add(hash);
            if (!before.contains(hash)) {
                final Account match = store.byHash(hash);
                if (match != null && match != a && !a.friends.contains(match.uid)) {
                    hu.add(hash, store.profileFor(match, a));
                }
            }
        }
        if (hu.size() > 0) {
            store.deliverSystem(a, Json.of("hu", hu));
        }
        return new JsonObject();
    }

    /** DELETE contact/phonebook/{h1,h2,…} */
    JsonElement deletePhonebook(Request r) {
        for (String hash : r.part(2).split(",")) {
            r.caller.phonebook.remove(hash);
        }
        return new JsonObject();
    }

    /**
     * GET hashes/{h} gives {"uid"} or 404/-1; GET hashes/{h1,h2,…} gives an array in request
     * order with {"uid"} or null.
     */
    JsonElement lookup(Request r) {
        final String[] hashes = r.part(1).split(",");
        if (hashes.length == 1) {
            final Account a = store.byHash(hashes[0]);
            if (a == null) {
                throw ApiError.notFound("No user for " + hashes[0]);
            }
            return Json.of("uid", a.uid);
        }
        final JsonArray out = new JsonArray();
        for (String hash : hashes) {
            final Account a = store.byHash(hash);
            out.add(a == null ? JsonNull.INSTANCE : Json.of("uid", a.uid));
        }
        return out;
    }

    /** Address-book matches that are not friends yet: {hash: Profile}, for the summary. */
    JsonObject matches(Account a) {
        final JsonObject hu = new JsonObject();
        for (String hash : a.phonebook) {
            final Account match = store.byHash(hash);
            if (match != null && match != a && !a.friends.contains(match.uid)) {
                hu.add(hash, store.profileFor(match, a));
            }
        }
        return hu;
    }

    /**
     * A number was verified: requests waiting for it are made, and whoever has it in the address
     * book gets sys.hu with "new":1.
     */
    void joined(Account a) {
        final Map<String, String> waiting = store.waitingRequests.remove(a.hash());
        if (waiting != null) {
            for (Map.Entry<String, String> e : waiting.entrySet()) {
                final Account from = store.accounts.get(e.getKey());
                if (from != null && from != a && !from.friends.contains(a.uid)) {
                    request(from, a, e.getValue());
                }
            }
        }
        for (Account other : store.accounts.values()) {
            final String seen = Store.spelling(other, a.hash());
            if (other != a && seen != null && !other.friends.contains(a.uid)) {
                store.deliverSystem(other, Json.of("hu", Json.of(seen, store.profileFor(a, other)), "new", 1));
            }
        }
    }

    /**
     * An account is deleted: friends get sys.rf, address books holding its number sys.rhu, and
     * requests from it are dropped.
     */
    void left(Account a) {
        for (Account f : store.friendsOf(a)) {
            f.friends.remove(a.uid);
            store.deliverSystem(f, Json.of("rf", a.uid));
        }
        for (Account other : store.accounts.values()) {
            other.requestsFrom.remove(a.uid);
            final String seen = a.phone == null ? null : Store.spelling(other, a.hash());
            if (other != a && seen != null) {
                store.deliverSystem(other, Json.of("rhu", Json.of(seen, a.uid)));
            }
        }
        for (Map<String, String> senders : store.waitingRequests.values()) {
            senders.remove(a.uid);
        }
    }
}
