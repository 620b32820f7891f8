/*
 * Holds the reaction and wall IDs read from the "rra" object inside "sys".
 */
package com.jaldelor.hookt.model.message.system;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Indicates that a reaction to a wall post has been removed.
 */
public final class SysRemoveWallReaction extends HooktSystemMessage {
    public SysRemoveWallReaction(final JSONObject raw) throws JSONException {
        super(raw, SignalType.REMOVE_WALL_REACTION);

        final JSONObject rra = getSys(raw).getJSONObject("rra");
        // getString requires both "rid" and "wid"; a missing key ends construction with
        // JSONException.
        this.reactionId = rra.getString("rid");
        this.wallId = rra.getString("wid");
    }

    public final String reactionId;
    public final String wallId;
}
