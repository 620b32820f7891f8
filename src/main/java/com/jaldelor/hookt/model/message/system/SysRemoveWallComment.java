package com.jaldelor.hookt.model.message.system;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Indicates that a comment from a post has been removed.
 */
public final class SysRemoveWallComment extends HooktSystemMessage {
    public SysRemoveWallComment(final JSONObject raw) throws JSONException {
        super(raw, SignalType.REMOVE_WALL_COMMENT);

        // Both "cid" and "wid" are required. Either one missing throws JSONException.
        final JSONObject rwc = getSys(raw).getJSONObject("rwc"); //NON-NLS
        this.commentId = rwc.getString("cid"); //NON-NLS
        this.wallId = rwc.getString("wid"); //NON-NLS
    }

    public final String commentId;
    public final String wallId;
}
