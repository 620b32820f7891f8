/*
 * Base for content that points at a wall post, such as comments and reactions. It reads the target
 * post's id and its optional owner, and adds the target to the row.
 */
package com.jaldelor.hookt.serverapi.objects.wall;

import android.content.ContentValues;
import android.content.Context;

import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WallReference extends AbstractWallContent {
    public final String target;
    public final String targetOwner;

    protected WallReference(WallContentType type, JSONObject json, String id) throws JSONException {
        super(type, json, id);

        // Required: a missing "wid" throws, and the subclass's fromJSON reports it.
        this.target = json.getString("wid");

        // An absent "oid" leaves targetOwner null.
        targetOwner = json.optString("oid", null);
    }

    /**
     * default implementation.  subclasses should call super.toValues() to
     * get this stuff then make whatever modifications are necessary.
     */
    @Override
    public ContentValues toValues(Context connContext, boolean isOwn, AbstractHooktChatMessage.MessageReadState readState) {
        ContentValues cv = super.toValues(connContext, isOwn, readState);

        cv.put("target", target);

        return cv;
    }

}
