package com.jaldelor.hookt.model.message.system;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Indicates that the user's current meaction has been replaced.
 */
public final class SysReplaceMeaction extends HooktSystemMessage {
    public SysReplaceMeaction(JSONObject raw) throws JSONException {
        super(raw, SignalType.REPLACE_MEACTION);

        final JSONObject rpma = getSys(raw).getJSONObject("rpma");
        // The key names the replaced meaction and its value is the new one. For example, {"a":"b"}
        // gives replaces a and meaction b. Extra keys are ignored.
        final Iterator<String> keys = rpma.keys();
        // An empty object is rejected here, whereas SysRemoveUser accepts an empty object.
        if (!keys.hasNext()) {
            throw new JSONException("Invalid meaction replacement format");
        }

        this.replaces = keys.next();
        this.meaction = rpma.getString(this.replaces);
    }

    /**
     * The meaction to replace this one with
     */
    public final String meaction;

    /**
     * The meaction being replaced
     */
    public final String replaces;

    @Override
    public String toString() {
        return "SysReplaceMeaction(meaction=" + meaction + ", replaces=" + replaces + ")";
    }
}
