/*
 * Chat message carrying a photo ID, which can come from explicit arguments, the payload's
 * "msg"."pho" field, or the "content" column of a stored row. The same ID goes out again as the
 * "content" column in toContentValues and as {"pho": id} in toJSON and getContent, so both the
 * stored row and the wire payload hold only the ID.
 */
package com.jaldelor.hookt.model.message.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.jaldelor.hookt.model.message.MessageFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class HooktPictureMessage extends AbstractHooktChatMessage {
    public final String photoId;

    /**
     * The first argument is not used.
     */
    public HooktPictureMessage(final String unused, final String chatId,
            final String senderId, final String photoId) {
        // A locally created picture has no message ID yet, is stamped with the current time and
        // starts UNREAD.
        super(null, chatId, System.currentTimeMillis(), senderId,
                MessageFactory.MessageType.PICTURE, MessageReadState.UNREAD);
        this.photoId = photoId;
    }

    public HooktPictureMessage(final String messageId, final String chatId,
            final long timestamp, final String ownerId,
            final MessageReadState readState, final String photoId) {
        super(messageId, chatId, timestamp, ownerId,
                MessageFactory.MessageType.PICTURE, readState);
        this.photoId = photoId;
    }

    public HooktPictureMessage(JSONObject payload) throws JSONException {
        super(payload);
        photoId = payload.getJSONObject("msg").getString("pho");
    }

    /**
     * Takes the chat ID from the caller instead of from the payload's "cid" key.
     */
    public HooktPictureMessage(String chatId, JSONObject payload)
            throws JSONException {
        super(chatId, payload);
        photoId = payload.getJSONObject("msg").getString("pho");
    }

    public HooktPictureMessage(final Cursor cursor) {
        // Looks up each column by name; a missing chat, sender, type or read-state column makes
        // the base constructor throw IllegalArgumentException.
        this(cursor, cursor.getColumnIndex("id"), cursor
                .getColumnIndex("chat"), cursor
                .getColumnIndex("timestamp"), cursor
                .getColumnIndex("sender"), cursor
                .getColumnIndex("type"), cursor
                .getColumnIndex("read_state"), cursor
                .getColumnIndex("content"));
    }

    private HooktPictureMessage(final Cursor cursor, final int idIndex,
            final int chatIndex, final int tsIndex, final int senderIndex,
            final int typeIndex, final int readStateIndex,
            final int contentIndex) {
        super(cursor, idIndex, chatIndex, tsIndex, senderIndex, typeIndex,
                readStateIndex);
        photoId = cursor.getString(contentIndex);
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues vals = super.toContentValues();
        vals.put("content", photoId);
        return vals;
    }

    @Override
    public String toString() {
        return super.toString() + " Picture " + photoId;
    }

    @Override
    public String getContent() {
        final JSONObject json = new JSONObject();
        try {
            // JSONObject.put removes the key when the value is null, so a null photoId yields
            // "{}".
            json.put("pho", photoId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("pho", photoId);
        return json;
    }
}
