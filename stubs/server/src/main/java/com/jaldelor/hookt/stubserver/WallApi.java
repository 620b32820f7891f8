// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// Walls: posts, comments, reactions and their deletion, and meactions.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

final class WallApi {
    /** A pack holds as many meactions as the client has slots for. */
    private static final int MAX_MEACTIONS = 8;

    private final Store store;

    WallApi(Store store) {
        this.store = store;
    }

    /**
     * Puts a post on the owner's wall and in the news feed of the owner and the owner's friends.
     */
    Post newPost(Account owner, JsonObject pu) {
        final Post p = new Post(store.newId(), owner.uid, store.now(), pu);
        store.posts.put(p.wid, p);
        for (Account to : audience(owner, null)) {
            store.deliverFeed(to, p.toJson(-1, -1));
        }
        return p;
    }

    /** Who sees the owner's wall: the owner and the owner's friends, less the one acting. */
    private List<Account> audience(Account owner, Account except) {
        final List<Account> out = new ArrayList<Account>();
        if (owner != except) {
            out.add(owner);
        }
        for (Account f : store.friendsOf(owner)) {
            if (f != except) {
                out.add(f);
            }
        }
        return out;
    }

    private Account ownerOf(Post p) {
        final Account owner = store.accounts.get(p.uid);
        if (owner == null) {
            throw ApiError.notFound("Owner left");
        }
        return owner;
    }

    /** The owner's posts, newest first. */
    private List<Post> postsOf(String uid) {
        final List<Post> out = new ArrayList<Post>();
        for (Post p : store.posts.values()) {
            if (p.uid.equals(uid)) {
                out.add(p);
            }
        }
        Collections.sort(out, new Comparator<Post>() {
            @Override
            public int compare(Post a, Post b) {
                return a.ct < b.ct ? 1 : a.ct > b.ct ? -1 : 0;
            }
        });
        return out;
    }

    /** Recent posts of the user, as sent with friend requests and new friends. */
    JsonArray recent(Account a, int max) {
        final JsonArray out = new JsonArray();
        for (Post p : postsOf(a.uid)) {
            if (out.size() == max) {
                break;
            }
            out.add(p.toJson(-1, -1));
        }
        return out;
    }

    private Post post(String wid) {
        final Post p = store.posts.get(wid);
        if (p == null) {
            throw ApiError.notFound("No wall item " + wid);
        }
        return p;
    }

    private Post post(String owner, String wid) {
        final Post p = post(wid);
        if (!p.uid.equals(owner)) {
            throw ApiError.notFound("No wall item " + wid + " on wall " + owner);
        }
        return p;
    }

    /** GET wall/{uid}?size&offset&cc&rc */
    JsonElement wall(Request r) {
        store.user(r.part(1));
        final List<Post> posts = postsOf(r.part(1));
        final int offset = Math.max(0, r.q("offset", 0));
        final int size = r.q("size", 20);
        final JsonArray out = new JsonArray();
        for (int i = offset; i < posts.size() && out.size() < size; i++) {
            out.add(posts.get(i).toJson(r.q("cc", 0), r.q("rc", 0)));
        }
        return out;
    }

    /** GET wall/{uid}/{wid}?offset&cc&rc */
    JsonElement item(Request r) {
        return post(r.part(1), r.part(2)).toJson(r.q("cc", 0), r.q("rc", 0));
    }

    /** GET wall/{wid}/comment */
    JsonElement comments(Request r) {
        return page(post(r.part(1)).comments, r);
    }

    /** GET wall/{wid}/react */
    JsonElement reactions(Request r) {
        return page(post(r.part(1)).reactions, r);
    }

    private static JsonArray page(List<JsonObject> items, Request r) {
        final int size = r.q("size", 20);
        final JsonArray out = new JsonArray();
        for (int i = Math.max(0, r.q("offset", 0)); i < items.size() && out.size() < size; i++) {
            out.add(items.get(i).deepCopy());
        }
        return out;
    }

    /** POST wall/{owner}/{wid}/comment {"txt"} */
    JsonElement comment(Request r) {
        final Post p = post(r.part(1), r.part(2));
        final String txt = Json.str(r.object(), "txt");
        if (txt == null) {
            throw ApiError.badRequest("No comment text");
        }
        final JsonObject c = Json.of("cid", store.newId(), "uid", r.caller.uid, "ct", store.now(), "wid", p.wid,
                "oid", p.uid, "txt", txt);
        p.comments.add(c);
        p.lu = store.now();
        for (Account to : audience(ownerOf(p), r.caller)) {
            store.deliverFeed(to, Json.of("wc", c.deepCopy()));
        }
        return c;
    }

    /** POST wall/{owner}/{wid}/react {"ty"}; one-character codes are the legacy digits 0-3. */
    JsonElement react(Request r) {
        final Post p = post(r.part(1), r.part(2));
        final String ty = Json.str(r.object(), "ty");
        if (ty == null || ty.isEmpty() || (ty.length() == 1 && "0123".indexOf(ty.charAt(0)) < 0)) {
            throw ApiError.badRequest("Bad reaction code " + ty);
        }
        final JsonObject ra = Json.of("rid", store.newId(), "uid", r.caller.uid, "ct", store.now(), "wid", p.wid,
                "oid", p.uid, "ty", ty);
        p.reactions.add(ra);
        p.lu = store.now();
        for (Account to : audience(ownerOf(p), r.caller)) {
            store.deliverFeed(to, Json.of("ra", ra.deepCopy()));
        }
        return ra;
    }

    /** DELETE wall/comment/{owner}/{wid}/{cid}, by its writer or the post's owner. */
    JsonElement deleteComment(Request r) {
        final Post p = post(r.part(2), r.part(3));
        remove(p, p.comments, "cid", r.part(4), r.caller);
        for (Account to : audience(ownerOf(p), r.caller)) {
            store.deliverSystem(to, Json.of("rwc", Json.of("cid", r.part(4), "wid", p.wid)));
        }
        return new JsonObject();
    }

    /** DELETE wall/react/{owner}/{wid}/{rid}, by its author or the post's owner. */
    JsonElement deleteReaction(Request r) {
        final Post p = post(r.part(2), r.part(3));
        remove(p, p.reactions, "rid", r.part(4), r.caller);
        for (Account to : audience(ownerOf(p), r.caller)) {
            store.deliverSystem(to, Json.of("rra", Json.of("rid", r.part(4), "wid", p.wid)));
        }
        return new JsonObject();
    }

    private void remove(Post p, List<JsonObject> items, String idKey, String id, Account by) {
        for (Iterator<JsonObject> it = items.iterator(); it.hasNext();) {
            final JsonObject item = it.next();
            if (id.equals(Json.str(item, idKey))) {
                if (!by.uid.equals(Json.str(item, "uid")) && !by.uid.equals(p.uid)) {
                    throw new ApiError(403, 0, "Forbidden", "Not yours to delete");
                }
                it.remove();
                p.lu = store.now();
                return;
            }
        }
        throw ApiError.notFound("No " + idKey + " " + id);
    }

    /** DELETE wall/{wid}, by its owner. */
    JsonElement deletePost(Request r) {
        final Post p = post(r.part(1));
        if (!p.uid.equals(r.caller.uid)) {
            throw new ApiError(403, 0, "Forbidden", "Not your post");
        }
        store.posts.remove(p.wid);
        for (Account to : audience(r.caller, r.caller)) {
            store.deliverSystem(to, Json.of("rwi", Json.of("uid", p.uid, "wid", p.wid)));
        }
        return new JsonObject();
    }

    /** Removes the posts of an account that is deleted. */
    void removeAll(Account a) {
        for (Iterator<Post> it = store.posts.values().iterator(); it.hasNext();) {
            if (it.next().uid.equals(a.uid)) {
                it.remove();
            }
        }
    }

    /**
     * POST photo/meaction[?replace=old]: adds the image to the user's pack or replaces one, and
     * tells the user's devices through sys.mea or sys.rpma. A full pack takes no more: 400/302.
     */
    JsonElement uploadMeaction(Request r) {
        final Account a = r.caller;
        final String replace = r.q("replace");
        final int index = replace == null ? -1 : a.meactions.indexOf(replace);
        if (index < 0 && a.meactions.size() >= MAX_MEACTIONS) {
            throw new ApiError(400, 302, "CapReached", "The meaction pack is full");
        }
        // the client names meactions after their pack, "ma/<photo id>"
        final String pid = "ma/" + store.putPhoto(r.body);
        if (index >= 0) {
            a.meactions.set(index, pid);
            store.deliverSystem(a, Json.of("rpma", Json.of(replace, pid)));
        } else {
            a.meactions.add(pid);
            store.deliverSystem(a, Json.of("mea", pid));
        }
        return Json.of("pid", pid);
    }

    /** GET wall/meaction */
    JsonElement meactions(Request r) {
        return Json.of("mea", Json.array(r.caller.meactions));
    }

    private String shareable(Account a) {
        if (a.meactions.isEmpty()) {
            throw ApiError.notFound("No meaction to share");
        }
        return a.meactions.get(a.meactions.size() - 1);
    }

    /** GET wall/meaction/share: the photo a share shows, the newest meaction. */
    JsonElement sharePhoto(Request r) {
        return Json.of("pid", shareable(r.caller));
    }

    /** POST wall/meaction/share {"txt","tar"}: a link to that photo on the image server. */
    JsonElement shareUrl(Request r) {
        final String pid = shareable(r.caller);
        r.caller.meactionShareText = Json.str(r.object(), "txt");
        return Json.of("url", store.imageBase + pid + "-512x512-11.png?style=meaction");
    }
}
