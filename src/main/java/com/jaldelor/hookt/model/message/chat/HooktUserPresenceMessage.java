package com.jaldelor.hookt.model.message.chat;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI visible but not realtime message received from one of our peers about the
 * status of a user in the chat
 */
public final class HooktUserPresenceMessage extends AbstractHooktChatMessage {
    public final boolean joined;

    public HooktUserPresenceMessage(JSONObject payload) throws JSONException {
        super(payload);
        final JSONObject msg = payload.getJSONObject("msg");
        // Only the keys matter, not their values. "uj" means joined and wins if both are present,
        // "ul" means left, and neither throws.
        if (msg.has("uj"))
            joined = true;
        else if (msg.has("ul"))
            joined = false;
        else
            throw new IllegalArgumentException("Invalid user presence message");
    }

    public HooktUserPresenceMessage(final Cursor cursor) {
        super(cursor, cursor.getColumnIndex("id"), cursor
                .getColumnIndex("chat"), cursor
                .getColumnIndex("timestamp"), cursor
                .getColumnIndex("sender"), cursor
                .getColumnIndex("type"), cursor
                .getColumnIndex("read_state"));
        // The value is stored as 1 or 0. "1", or "true" in any case, gives true. Anything else,
        // including null, gives false.
        final String content = cursor.getString(cursor
                .getColumnIndex("content"));
        joined = "1".equals(content) || Boolean.parseBoolean(content);
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues vals = super.toContentValues();
        vals.put("content", joined);
        return vals;
    }

    /**
     * Presence carries no chat content or JSON body. Both methods return null.
     */
    @Override
    public String getContent() {
        return null;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return null;
    }

    /**
     * Shown in the UI but never raises a notification.
     */
    @Override
    public boolean isNotifiable() {
        return false;
    }
}
