/*
 * Reads a NEW_FRIEND message from the "frn" object in "sys": the profile under "pro" is required,
 * while the wall array may be absent.
 */
package com.jaldelor.hookt.model.message.system;

import com.jaldelor.hookt.serverapi.objects.Profile;
import com.jaldelor.hookt.serverapi.objects.wall.AbstractWallContent;
import com.jaldelor.hookt.serverapi.objects.wall.WallContentFactory;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new friend notification
 */
public final class SysNewFriend extends HooktSystemMessage {
    public SysNewFriend(final JSONObject raw) throws JSONException {
        super(raw, SignalType.NEW_FRIEND);

        final JSONObject obj = getSys(raw).getJSONObject("frn");
        this.profile = Profile.fromJSON(obj.getJSONObject("pro"));
        // A null profile aborts construction rather than leaving the field empty.
        if(this.profile == null)
            throw new NullPointerException("profile"); //NON-NLS

        // optJSONArray yields null when "wall" is missing, so extractItems decides what the field
        // holds then.
        this.wall = WallContentFactory.extractItems(obj.optJSONArray("wall"));
    }

    public final Profile profile;
    public final ArrayList<AbstractWallContent> wall;
}
