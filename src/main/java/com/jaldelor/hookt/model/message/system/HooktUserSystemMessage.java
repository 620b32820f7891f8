package com.jaldelor.hookt.model.message.system;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A system message with an originating user ID.
 */
public abstract class HooktUserSystemMessage extends HooktSystemMessage {
    /**
     * sender is null when "uid" is absent. Subclasses that need it must check it themselves.
     */
    protected HooktUserSystemMessage(final JSONObject raw, final SignalType signal) throws JSONException {
        super(raw, signal);

        // sent by
        this.sender = getSys(raw).optString("uid", null);
    }

    @Override
    public boolean isSystem() {
        return true;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // not supported
        return null;
    }

    /**
     * The ID of the user this update pertains to
     */
    public final String sender;
}
