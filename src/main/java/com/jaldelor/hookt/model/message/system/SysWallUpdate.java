/*
 * Parses the "wall" object inside "sys" through WallContentFactory into a WALL message.
 */
package com.jaldelor.hookt.model.message.system;

import com.jaldelor.hookt.serverapi.objects.wall.WallContentFactory;
import com.jaldelor.hookt.serverapi.objects.wall.WallPost;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * New wall notification to display
 */
public final class SysWallUpdate extends HooktSystemMessage {
    public SysWallUpdate(final JSONObject raw) throws JSONException {
        super(raw, SignalType.WALL);

        // The cast expects the factory to return a WallPost; any other content type fails here
        // with ClassCastException.
        this.wall = (WallPost) WallContentFactory.fromJSON(getSys(raw).getJSONObject("wall"));
    }

    public final WallPost wall;
}
