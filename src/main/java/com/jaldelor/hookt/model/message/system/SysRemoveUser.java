package com.jaldelor.hookt.model.message.system;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Indicate that something in a user's hash should be removed.
 */
public final class SysRemoveUser extends HooktSystemMessage {
    public SysRemoveUser(final JSONObject raw) throws JSONException {
        super(raw, SignalType.REMOVE_USER);

        // only the first property inside "rhu" is read
        final JSONObject rhu = getSys(raw).getJSONObject("rhu");

        // The key is the hash and its value is the user ID. For example, {"h1":"u9"} gives hash h1
        // and userId u9. An empty object leaves both null.
        final Iterator<String> keys = rhu.keys();
        if (keys.hasNext()) {
            this.hash = keys.next();
            this.userId = rhu.getString(this.hash);
        } else {
            this.hash = null;
            this.userId = null;
        }
    }

    public final String hash;
    public final String userId;
}
