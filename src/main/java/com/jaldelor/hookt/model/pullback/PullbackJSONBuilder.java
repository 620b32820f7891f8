package com.jaldelor.hookt.model.pullback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class for creating JSON messages containing the pullback flags we
 * want to enable or disable.
 */
public final class PullbackJSONBuilder
{
    /**
     * Flags go on the wire as 1 or 0, not as JSON booleans.
     */
    private static final int ENABLE = 1;
    private static final int DISABLE = 0;
    private final JSONObject payload;
    
    /**
     * Starts with no keys; only flags passed to set are sent.
     */
    public PullbackJSONBuilder()
    {
        payload = new JSONObject();
    }
    
    
    /**
     * A repeated type overwrites its earlier value, so the last call wins. Returns this for
     * chaining.
     */
    public PullbackJSONBuilder set(PullbackType type, boolean enable) throws JSONException
    {
        payload.put(type.jsonKey, enable ? ENABLE : DISABLE);
        return this;
    }
    
    
    /**
     * Returns the live object, so later set calls still change it.
     */
    public JSONObject toJSON()
    {
        return payload;
    }
    
    
    /**
     * Determines whether the type is found in the JSON payload.
     *
     * @param rawJSON - json object containing information about pullbacks
     * @param type - the type of pullback you want to see whether or not it exists
     * @return true if the pullback exists, false otherwise
     */
    public static boolean has(JSONObject rawJSON, PullbackType type)
    {
        // Only checks that the key is present; a flag sent as 0 still counts.
        return rawJSON.has(type.jsonKey);
    }
}
