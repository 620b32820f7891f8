// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// A wall post with its comments and reactions.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class Post {
    public final String wid;
    /** Owner uid. */
    public final String uid;
    public final long ct;
    /** Last update: creation, or the last comment or reaction. */
    public long lu;
    /** The update it tells of: {"sts","sp"} for a status, {"pid"} or {"em","ma","lo","bd"} for a profile change. */
    public final JsonObject pu;
    /** WallComment objects {"cid","uid","ct","wid","oid","txt"}. */
    public final List<JsonObject> comments = new ArrayList<JsonObject>();
    /** WallReaction objects {"rid","uid","ct","wid","oid","ty"}. */
    public final List<JsonObject> reactions = new ArrayList<JsonObject>();

    Post(String wid, String uid, long ct, JsonObject pu) {
        this.wid = wid;
        this.uid = uid;
        this.ct = ct;
        this.lu = ct;
        this.pu = pu;
    }

    /**
     * The WallPost object; with maxComments or maxReactions of 0 or more it embeds "com" and "ra".
     */
    JsonObject toJson(int maxComments, int maxReactions) {
        final JsonObject o = Json.of("wid", wid, "uid", uid, "ct", ct, "cc", comments.size(), "rc", reactions.size(),
                "lu", lu, "d", Json.of("pu", pu.deepCopy()));
        if (maxComments >= 0) {
            o.add("com", first(comments, maxComments));
        }
        if (maxReactions >= 0) {
            o.add("ra", first(reactions, maxReactions));
        }
        return o;
    }

    private static JsonArray first(List<JsonObject> items, int max) {
        final JsonArray a = new JsonArray();
        for (int i = 0; i < items.size() && i < max; i++) {
            a.add(items.get(i).deepCopy());
        }
        return a;
    }
}
