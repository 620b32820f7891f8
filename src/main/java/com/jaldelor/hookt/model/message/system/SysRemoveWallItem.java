/*
 * Holds the user and wall item IDs from the "rwi" object inside "sys"; both "uid" and "wid" are
 * required, since getString throws JSONException when either is missing.
 */
package com.jaldelor.hookt.model.message.system;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Indicates that a wall item has been removed.
 */
public final class SysRemoveWallItem extends HooktSystemMessage {
    public SysRemoveWallItem(final JSONObject raw) throws JSONException {
        super(raw, SignalType.REMOVE_WALL_ITEM);

        final JSONObject rwi = getSys(raw).getJSONObject("rwi");
        this.userId = rwi.getString("uid");
        this.wallId = rwi.getString("wid");
    }

    public final String userId;
    public final String wallId;
}
