/*
 * Chat message carrying a sticker ID, which is read from the payload's "msg"."sti" field or from a
 * row's "content" column. The ID is stored back into "content" and sent as {"sti": id}. Besides
 * the payload and cursor forms, there is a local constructor for new outgoing stickers and a full
 * one for rebuilding a known message.
 */
package com.jaldelor.hookt.model.message.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.jaldelor.hookt.model.message.MessageFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class HooktStickerMessage extends AbstractHooktChatMessage {

    public final String StickerId;

    /**
     * The argument order is chat, sticker, then owner, unlike the text message's chat, sender,
     * text; swapping the two strings still compiles but stores the wrong data.
     */
    public HooktStickerMessage(final String chatId, final String stickerId, final String ownerId) {
        super(null, chatId, System.currentTimeMillis(), ownerId, MessageFactory.MessageType.STICKER, MessageReadState.UNREAD);
        StickerId = stickerId;
    }

    public HooktStickerMessage(final String messageId, final String chatId, final long timestamp,
                               final String ownerId, final MessageReadState readState, final String stickerId) {
        super(messageId, chatId, timestamp, ownerId, MessageFactory.MessageType.STICKER, readState);
        StickerId = stickerId;
    }

    public HooktStickerMessage(JSONObject payload) throws JSONException {
        super(payload);
        StickerId = payload.getJSONObject("msg").getString("sti");
    }

    /**
     * Lets package code pass column indexes it has already resolved; the public cursor constructor
     * below looks them up by name.
     */
    HooktStickerMessage(final Cursor cursor, final int idIndex, final int chatIndex, final int tsIndex,
                      final int senderIndex, final int typeIndex, final int readStateIndex, final int contentIdx) {
        super(cursor, idIndex, chatIndex, tsIndex, senderIndex, typeIndex, readStateIndex);
        StickerId = cursor.getString(contentIdx);
    }

    public HooktStickerMessage(final Cursor cursor) {
        this(cursor,
                cursor.getColumnIndex("id"),
                cursor.getColumnIndex("chat"),
                cursor.getColumnIndex("timestamp"),
                cursor.getColumnIndex("sender"),
                cursor.getColumnIndex("type"),
                cursor.getColumnIndex("read_state"),
                cursor.getColumnIndex("content"));
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues vals = super.toContentValues();
        vals.put("content", StickerId);
        return vals;
    }

    @Override
    public String toString() {
        // The base string ends with a space, so the result reads like "... type=... Sticker s1".
        return super.toString() + "Sticker " + StickerId;
    }

    @Override
    public String getContent() {
        final JSONObject json = new JSONObject();
        try {
            json.put("sti", StickerId );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("sti", StickerId);
        return json;
    }
}
