/*
 * Keeps a chat message of a type this client cannot render as its raw "msg" JSON object, so it can
 * still be stored and sent on. The raw object is written to the "content" column as a JSON string
 * and parsed back into a JSONObject when read from a cursor, which is why the cursor constructors
 * declare JSONException.
 */
package com.jaldelor.hookt.model.message.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.jaldelor.hookt.model.message.MessageFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message from a peer that is not known to this client version
 */
public final class HooktUnsupportedMessage extends AbstractHooktChatMessage {

    public final JSONObject RawContent;

    /**
     * The type is passed in rather than fixed, so the message's original type is kept together
     * with the raw content.
     */
    public HooktUnsupportedMessage(final String messageId,
            final String chatId, final long timestamp, final String senderId,
            final MessageFactory.MessageType type,
            final MessageReadState readState, final JSONObject msgPayload) {
        super(messageId, chatId, timestamp, senderId, type, readState);
        RawContent = msgPayload;
    }

    public HooktUnsupportedMessage(JSONObject payload) throws JSONException {
        super(payload);
        RawContent = payload.getJSONObject("msg");
    }

    HooktUnsupportedMessage(final Cursor cursor, final int idIndex,
            final int chatIndex, final int tsIndex, final int senderIndex,
            final int typeIndex, final int readStateIndex,
            final int contentIndex) throws JSONException {
        super(cursor, idIndex, chatIndex, tsIndex, senderIndex, typeIndex,
                readStateIndex);
        // Parses the stored string; content that is not valid JSON throws JSONException.
        RawContent = new JSONObject(cursor.getString(contentIndex));
    }

    public HooktUnsupportedMessage(final Cursor cursor) throws JSONException {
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
        vals.put("content", RawContent.toString());
        return vals;
    }

    @Override
    public String toString() {
        // Prints only the raw content, without the chat, sender and type prefix that the base
        // class adds.
        return RawContent.toString();
    }

    @Override
    public String getContent() {
        return RawContent.toString();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Returns the held object itself, so a caller that modifies it also changes this message's
        // stored and sent content.
        return RawContent;
    }
}
