package com.jaldelor.hookt.model.message.system;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Indicates that the user has performed a new meaction.
 */
public final class SysNewMeaction extends HooktSystemMessage {
    public SysNewMeaction(JSONObject raw) throws JSONException {
        super(raw, SignalType.NEW_MEACTION);

        // The value of "mea" is the meaction itself. A missing key throws JSONException.
        this.meaction = getSys(raw).getString("mea");
    }

    /**
     * The new meaction
     */
    public final String meaction;

    @Override
    public String toString() {
        return "SysNewMeaction(meaction=" + meaction + ")";
    }
}
