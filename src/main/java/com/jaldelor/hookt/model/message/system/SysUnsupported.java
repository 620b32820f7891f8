package com.jaldelor.hookt.model.message.system;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A system message that is not supported by this client version
 */
public final class SysUnsupported extends HooktSystemMessage {
    public SysUnsupported(final JSONObject raw) throws JSONException {
        super(raw, SignalType.UNSUPPORTED);

        // Keeps the whole "sys" block, which toString prints for signals with no class of their
        // own.
        this.sys = getSys(raw);
    }

    public final JSONObject sys;

    @Override
    public String toString() {
        return this.sys.toString();
    }
}
