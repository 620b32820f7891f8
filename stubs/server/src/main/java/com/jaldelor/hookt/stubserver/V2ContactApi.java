// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// API v2 profiles and contacts: profiles and status, friends (the Account's, shared with v3), aliases,
// ignores (blocking), status ignores, invites, and finding users by hash.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

final class V2ContactApi {
    private final Store store;
    private final V2Tubes tubes;

    V2ContactApi(Store store, V2Tubes tubes) {
        this.store = store;
        this.tubes = tubes;
    }

    private V2User user(Account a) {
        return V2Api.user(store, a);
    }

    /**
     * The Status object {"created","notification","data":{"text"}} of who as the viewer gets it
     * (notification 0 when the viewer ignores who's status), or null when who has none.
     */
    JsonObject status(Account who, Account viewer) {
        final V2User u = user(who);
        if (u.statusText == null) {
            return null;
        }
        final V2User v = viewer == null ? null : user(viewer);
        final boolean notify = v == null || !v.statusIgnores.contains(who.uid);
        return Json.of("created", u.statusCreated, "notification", notify ? 1 : 0, "data",
                Json.of("text", u.statusText));
    }

    /** The profile {"display","hooktId","photoId","status"}. */
    JsonObject profile(Account who, Account viewer) {
        final V2User u = user(who);
        return Json.of("display", u.display, "hooktId", u.hooktId, "photoId", Json.str(who.profile, "pid"), "status",
                status(who, viewer));
    }

    /**
     * The contact object as the viewer gets it: the profile with "userId", "hash" (of the phone),
     * "name" (the viewer's alias) and "ignore":1 when the viewer blocked who.
     */
    JsonObject contact(Account who, Account viewer) {
        final JsonObject o = profile(who, viewer);
        final V2User v = user(viewer);
        o.addProperty("userId", who.uid);
        if (who.phone != null) {
            o.addProperty("hash", who.hash());
        }
        if (v.aliases.get(who.uid) != null) {
            o.addProperty("name", v.aliases.get(who.uid));
        }
        if (v.ignores.contains(who.uid)) {
            o.addProperty("ignore", 1);
        }
        return o;
    }

    JsonArray friends(Account a) {
        final JsonArray out = new JsonArray();
        for (Account f : store.friendsOf(a)) {
            out.add(contact(f, a));
        }
        return out;
    }

    JsonArray ignores(Account a) {
        final JsonArray out = new JsonArray();
        for (String uid : user(a).ignores) {
            final Account i = store.accounts.get(uid);
            if (i != null) {
                out.add(contact(i, a));
            }
        }
        return out;
    }

    /** Queues the item in the tubes of the account's friends. */
    void tellFriends(Account a, JsonObject item) {
        for (Account f : store.friendsOf(a)) {
            tubes.push(f.uid, item);
        }
    }

    /**
     * The account one of whose user hashes (SHA-1 hex, any case) this is: of the phone digits, the
     * e-mail, the IM code or "fb_" + Facebook id, the strings the client hashes.
     */
    Account byHash(String hash) {
        for (Account a : store.accounts.values()) {
            final V2User u = store.v2.users.get(a.uid);
            final List<String> keys = new ArrayList<String>();
            keys.add(a.phone);
            if (u != null) {
                keys.add(u.email);
                keys.add(u.hooktId);
                keys.add(u.facebookId == null ? null : "fb_" + u.facebookId);
            }
            for (String key : keys) {
                if (key != null && Store.sha1(key).equalsIgnoreCase(hash)) {
                    return a;
                }
            }
        }
        return null;
    }

    // ----- profiles -----

    /** GET profiles/{uid}: the contact object as the caller sees it; 400/300 for an unknown user. */
    JsonElement getProfile(Request r) {
        final Account who = store.accounts.get(r.part(1));
        if (who == null) {
            throw new ApiError(400, 300, "TargetNotFound", "Unknown user " + r.part(1));
        }
        return contact(who, r.caller);
    }

    /** GET profiles/{uid,uid,…}/display: {uid: display or null}. */
    JsonElement displayNames(Request r) {
        final JsonObject out = new JsonObject();
        for (String uid : r.part(1).split(",")) {
            if (uid.isEmpty()) {
                continue;
            }
            final Account who = store.accounts.get(uid);
            final String display = who == null ? null : user(who).display;
            out.add(uid, display == null ? JsonNull.INSTANCE : new JsonPrimitive(display));
        }
        return out;
    }

    /**
     * POST profiles/{uid} {"display"?,"status":{"text"}?}: the caller's display name and status text
     * (also the Account profile's "sts"). Friends get {"system":{"profileUpdated":uid}} for a new
     * name and {"system":{"statusUpdated":[status],"statusToken"}} for a new status.
     */
    JsonElement updateProfile(Request r) {
        V2Api.requireSelf(r, 1);
        final Account a = r.caller;
        final V2User u = user(a);
        final JsonObject b = r.object();
        final String display = Json.str(b, "display");
        if (display != null && !display.equals(u.display)) {
            u.display = display;
            tellFriends(a, Json.of("system", Json.of("profileUpdated", a.uid)));
        }
        if (b.has("status") && b.get("status").isJsonObject()) {
            final String text = Json.str(b.getAsJsonObject("status"), "text");
            u.statusText = text == null ? "" : text;
            u.statusCreated = store.now();
            u.statusSeq = ++store.v2.statusSeq;
            a.profile.addProperty("sts", u.statusText);
            for (Account f : store.friendsOf(a)) {
                final JsonObject st = status(a, f);
                st.addProperty("userId", a.uid);
                final JsonArray list = new JsonArray();
                list.add(st);
                tubes.push(f.uid, Json.of("system", Json.of("statusUpdated", list, "statusToken",
                        String.valueOf(store.v2.statusSeq))));
            }
        }
        return profile(a, a);
    }

    /** Friends' statuses changed after the status token, each with "userId". */
    JsonArray statusesSince(Account a, long token) {
        final JsonArray out = new JsonArray();
        for (Account f : store.friendsOf(a)) {
            final V2User u = user(f);
            if (u.statusText != null && u.statusSeq > token) {
                final JsonObject st = status(f, a);
                st.addProperty("userId", f.uid);
                out.add(st);
            }
        }
        return out;
    }

    // ----- friends -----

    /** GET contacts/{uid}/friends */
    JsonElement getFriends(Request r) {
        V2Api.requireSelf(r, 1);
        return friends(r.caller);
    }

    /**
     * GET contacts/{uid}/friends/{cid}: the friend's contact object; 400/300 when cid is no friend.
     */
    JsonElement getFriend(Request r) {
        V2Api.requireSelf(r, 1);
        final Account f = store.accounts.get(r.part(3));
        if (f == null || !r.caller.friends.contains(f.uid)) {
            throw new ApiError(400, 300, "TargetNotFound", "Not a friend: " + r.part(3));
        }
        return contact(f, r.caller);
    }

    /**
     * POST contacts/{uid}/friends[?delete=1] with one entry {"userId"|"hash", "name"?} or
     * {"hashes":[…]}, or an array of such entries. Each user found becomes a friend (both ways; the
     * other's tubes get {"userId":caller,"system":{"friend":caller's display}}), or, already one, gets
     * the alias; delete=1 also unblocks them. One entry answers the (first) contact found, 404/-1 if
     * none; an array answers an array of them, null for an entry that found nobody.
     */
    JsonElement addFriends(Request r) {
        V2Api.requireSelf(r, 1);
        final JsonElement body = JsonParser.parseString(r.text());
        final boolean unblock = "1".equals(r.q("delete"));
        if (body.isJsonObject()) {
            final List<Account> found = add(r.caller, body.getAsJsonObject(), unblock);
            if (found.isEmpty()) {
                throw ApiError.notFound("No such user");
            }
            return contact(found.get(0), r.caller);
        }
        if (!body.isJsonArray()) {
            throw ApiError.badRequest("An object or array was expected");
        }
        final JsonArray out = new JsonArray();
        for (JsonElement e : body.getAsJsonArray()) {
            final List<Account> found = e.isJsonObject() ? add(r.caller, e.getAsJsonObject(), unblock)
                    : new ArrayList<Account>();
            if (found.isEmpty()) {
                out.add(JsonNull.INSTANCE);
            }
            for (Account f : found) {
                out.add(contact(f, r.caller));
            }
        }
        return out;
    }

    private List<Account> add(Account a, JsonObject entry, boolean unblock) {
        final List<Account> found = new ArrayList<Account>();
        if (entry.has("userId")) {
            final Account f = store.accounts.get(Json.str(entry, "userId"));
            if (f != null) {
                found.add(f);
            }
        } else if (entry.has("hash")) {
            final Account f = byHash(Json.str(entry, "hash"));
            if (f != null) {
                found.add(f);
            }
        } else if (entry.has("hashes")) {
            for (String hash : Json.strings(entry.getAsJsonArray("hashes"))) {
                final Account f = byHash(hash);
                if (f != null && !found.contains(f)) {
                    found.add(f);
                }
            }
        }
        final V2User u = user(a);
        for (Account f : found) {
            if (f == a) {
                continue;
            }
            if (entry.has("name")) {
                u.aliases.put(f.uid, Json.str(entry, "name"));
            }
            if (unblock) {
                u.ignores.remove(f.uid);
            }
            if (a.friends.add(f.uid)) {
                f.friends.add(a.uid);
                a.requestsFrom.remove(f.uid);
                f.requestsFrom.remove(a.uid);
                tubes.push(f.uid, Json.of("userId", a.uid, "created", store.now(), "system",
                        Json.of("friend", u.display == null ? "" : u.display)));
            }
        }
        return found;
    }

    /** DELETE contacts/{uid}/friends/{cid}: no longer friends, both ways; 404 when they were not. */
    JsonElement deleteFriend(Request r) {
        V2Api.requireSelf(r, 1);
        final Account a = r.caller;
        final Account f = store.accounts.get(r.part(3));
        if (f == null || !a.friends.remove(f.uid)) {
            throw ApiError.notFound("Not a friend: " + r.part(3));
        }
        f.friends.remove(a.uid);
        user(a).aliases.remove(f.uid);
        return new JsonObject();
    }

    // ----- ignores -----

    /** GET contacts/{uid}/ignores: the blocked users' contact objects. */
    JsonElement getIgnores(Request r) {
        V2Api.requireSelf(r, 1);
        return ignores(r.caller);
    }

    /**
     * POST contacts/{uid}/ignores[?delete=1] {"userId"}: blocks the user (delete=1 also ends the
     * friendship) and answers {"userId","display"}; 404 for an unknown user.
     */
    JsonElement ignore(Request r) {
        V2Api.requireSelf(r, 1);
        final Account a = r.caller;
        final Account t = store.accounts.get(Json.str(r.object(), "userId"));
        if (t == null || t == a) {
            throw ApiError.notFound("No such user");
        }
        user(a).ignores.add(t.uid);
        if ("1".equals(r.q("delete"))) {
            a.friends.remove(t.uid);
            t.friends.remove(a.uid);
            user(a).aliases.remove(t.uid);
        }
        return Json.of("userId", t.uid, "display", user(t).display);
    }

    /** DELETE contacts/{uid}/ignores/{cid}: unblocks; 404 when not blocked. */
    JsonElement unignore(Request r) {
        V2Api.requireSelf(r, 1);
        if (!user(r.caller).ignores.remove(r.part(3))) {
            throw ApiError.notFound("Not blocked: " + r.part(3));
        }
        return new JsonObject();
    }

    // ----- status ignores -----

    /**
     * POST contacts/{uid}/statusIgnores with [cid]: no status notifications from that user, answers
     * {"userId","display"}; with [] and all=1: none from any of the friends, answers {} (a reply
     * with "userId" would make the client compare it with its null target).
     */
    JsonElement hideStatus(Request r) {
        V2Api.requireSelf(r, 1);
        final V2User u = user(r.caller);
        final List<String> targets = Json.strings(r.array());
        if ("1".equals(r.q("all"))) {
            u.statusNotificationsOff = true;
            u.statusIgnores.addAll(targets);
            u.statusIgnores.addAll(r.caller.friends);
            return new JsonObject();
        }
        if (targets.size() != 1 || !store.accounts.containsKey(targets.get(0))) {
            throw ApiError.notFound("No such user " + targets);
        }
        final Account t = store.accounts.get(targets.get(0));
        u.statusIgnores.add(t.uid);
        return Json.of("userId", t.uid, "display", user(t).display);
    }

    /**
     * DELETE contacts/{uid}/statusIgnores/{cid}: that user's status notifications again; answers
     * {"userId"}; 404 for an unknown user.
     */
    JsonElement showStatus(Request r) {
        V2Api.requireSelf(r, 1);
        final V2User u = user(r.caller);
        final Account t = store.accounts.get(r.part(3));
        if (t == null) {
            throw ApiError.notFound("No such user " + r.part(3));
        }
        u.statusIgnores.remove(t.uid);
        return Json.of("userId", t.uid);
    }

    // ----- invites -----

    /** POST contacts/{uid}/invites {"inviteString","phonenumbers":[…]}: kept as sent (see V2User.invites). */
    JsonElement invite(Request r) {
        V2Api.requireSelf(r, 1);
        final JsonObject b = r.object();
        if (!b.has("phonenumbers") || !b.get("phonenumbers").isJsonArray()) {
            throw ApiError.badRequest("No phonenumbers");
        }
        user(r.caller).invites.add(b);
        return new JsonObject();
    }
}
