package com.jaldelor.hookt.model.message.system;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Indicates that a friend has been removed
 */
public final class SysRemoveFriend extends HooktSystemMessage {
    public SysRemoveFriend(final JSONObject raw) throws JSONException {
        super(raw, SignalType.REMOVE_FRIEND);

        // "rf" holds the removed user's ID directly. A missing key throws.
        this.userId = getSys(raw).getString("rf");
    }

    /**
     * The ID of the user that was removed
     */
    public final String userId;
}
