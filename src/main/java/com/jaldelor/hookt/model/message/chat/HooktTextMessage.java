/*
 * Plain text chat message whose text comes from the payload's "msg"."txt" field, from a row's
 * "content" column, or from the local constructors. The text goes out again as the "content"
 * column and as {"txt": text}. The cursor path checks the content column itself, after the base
 * constructor has checked the other columns.
 */
package com.jaldelor.hookt.model.message.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.jaldelor.hookt.model.message.MessageFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class HooktTextMessage extends AbstractHooktChatMessage {
    public final String Text;

    /**
     * New outgoing text: no message ID yet, the current time, and UNREAD.
     */
    public HooktTextMessage(final String chatId, final String senderId,
            final String text) {
        super(null, chatId, System.currentTimeMillis(), senderId,
                MessageFactory.MessageType.TEXT, MessageReadState.UNREAD);
        Text = text;
    }

    public HooktTextMessage(final String messageId, final String chatId,
            final long timstamp, final String ownerId,
            final MessageReadState readState, final String messageText) {
        super(messageId, chatId, timstamp, ownerId,
                MessageFactory.MessageType.TEXT, readState);
        Text = messageText;
    }

    public HooktTextMessage(JSONObject payload) throws JSONException {
        super(payload);
        Text = payload.getJSONObject("msg").getString("txt");
    }

    HooktTextMessage(final Cursor cursor, final int idIndex,
            final int chatIndex, final int timestampIndex,
            final int senderIndex, final int typeIndex,
            final int readStateIndex, final int contentIndex) {
        super(cursor, idIndex, chatIndex, timestampIndex, senderIndex,
                typeIndex, readStateIndex);
        // A projection without "content" gives index -1, which is rejected here so Text is never
        // read from a missing column.
        if (contentIndex < 0) {
            throw new IllegalArgumentException(
                    "Cursor does not contain contents");
        }

        Text = cursor.getString(contentIndex);
    }

    public HooktTextMessage(final Cursor cursor) {
        this(cursor, cursor.getColumnIndex("id"),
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
        vals.put("content", Text);
        return vals;
    }

    @Override
    public String toString() {
        // Appends the text directly after the trailing space of the base string.
        return super.toString() + Text;
    }

    @Override
    public String getContent() {
        final JSONObject json = new JSONObject();
        try {
            // A null Text removes the key, so the result is "{}".
            json.put("txt", Text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("txt", Text);
        return json;
    }
}
