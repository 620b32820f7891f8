/*
 * Base for chat messages that sets the chat, sender, type and read-state fields from one of three
 * sources: explicit values, a server JSON payload, or a database cursor row. Each subclass calls
 * one of these constructors first, then adds its own "content" column in toContentValues, so
 * insert writes one row built by the whole subclass chain. Type and read state are stored as
 * ordinals and decoded again when a row is loaded, so the order of the read-state constants is
 * part of the stored format.
 */
package com.jaldelor.hookt.model.message.chat;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.jaldelor.hookt.model.ToContentValues;
import com.jaldelor.hookt.model.message.AbstractHooktMessage;
import com.jaldelor.hookt.model.message.MessageFactory;
import com.jaldelor.hookt.provider.BaseServerContentColumns;
import com.jaldelor.hookt.provider.MessageColumns;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractHooktChatMessage extends AbstractHooktMessage
        implements ToContentValues {
    public enum MessageReadState {
        UNREAD, READ;

        /**
         * Maps a stored ordinal straight to a constant: 0 gives UNREAD and 1 gives READ. Any other
         * value throws ArrayIndexOutOfBoundsException, unlike getReadState, which falls back to
         * UNREAD.
         */
        public static MessageReadState which(int idx) {
            final MessageReadState[] states = values();
            return states[idx];
        }
    }

    public final String ChatId;

    public final String SenderId;

    public final MessageFactory.MessageType Type;

    public final MessageReadState ReadState;

    protected AbstractHooktChatMessage(String id, String chatId,
            long timestamp, String ownerId, MessageFactory.MessageType type,
            MessageReadState readState) {
        super(id, timestamp);
        ChatId = chatId;
        SenderId = ownerId;
        Type = type;
        ReadState = readState;
    }

    protected AbstractHooktChatMessage(JSONObject payload)
            throws JSONException {
        super(payload);
        SenderId = payload.getString("uid");
        // Without a "cid" key the sender ID is used as the chat ID; for example, a payload with
        // uid "u7" and no cid yields ChatId "u7".
        ChatId = payload.optString("cid", SenderId);
        Type = MessageFactory.getMessageType(payload);
        // A message built from a server payload always starts unread.
        ReadState = MessageReadState.UNREAD;
    }

    protected AbstractHooktChatMessage(String chatId, JSONObject payload)
            throws JSONException {
        super(payload);
        SenderId = payload.getString("uid");
        ChatId = chatId;
        Type = MessageFactory.getMessageType(payload);
        ReadState = MessageReadState.UNREAD;
    }

    protected AbstractHooktChatMessage(final Cursor cursor, final int idIdx,
            final int chatIdIdx, final int tsIdx, final int senderIdx,
            final int typeIdx, final int readStateIdx) {
        super(cursor, idIdx, tsIdx);
        // getColumnIndex returns -1 for a missing column, so a projection lacking any of these
        // four columns is logged and rejected before any value is read.
        if (chatIdIdx < 0 || senderIdx < 0 || typeIdx < 0 || readStateIdx < 0) {
            LOG.e("cid: %d\tuid: %d\ttype: %d\tst: %d", chatIdIdx, senderIdx,
                    typeIdx, readStateIdx);
            throw new IllegalArgumentException("incorrect/incomplete cursor");
        }

        ChatId = cursor.getString(chatIdIdx);
        SenderId = cursor.getString(senderIdx);
        Type = MessageFactory.getMessageType(cursor.getInt(typeIdx));
        ReadState = getReadState(cursor.getInt(readStateIdx));
    }

    /**
     * Builds the row through toContentValues, so any subclass that throws there, such as receipts
     * and remove messages, cannot be inserted.
     */
    public final Uri insert(final ContentResolver resolver) {
        return resolver.insert(MessageColumns.CONTENT_URI, toContentValues());
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues vals = super.toContentValues();
        vals.put("chat", ChatId);
        vals.put("sender", SenderId);
        // Type and read state are stored as ordinals; MessageFactory and getReadState turn them
        // back into constants when the row is loaded.
        vals.put("type", Type.ordinal());
        vals.put("read_state", ReadState.ordinal());
        return vals;
    }

    public ContentValues toContentValuesAsCompleteMsg() {
        final ContentValues vals = toContentValues();
        // Adds the server content state column, marked COMPLETE, on top of the normal row values.
        vals.put("state",
                BaseServerContentColumns.ServerContentState.COMPLETE.ordinal());
        return vals;
    }

    @Override
    public boolean isSystem() {
        return false;
    }

    public abstract String getContent();

    public boolean isNotifiable() {
        return true;
    }

    public boolean isStorable() {
        return true;
    }

    @Override
    public String toString() {
        return String.format("msg chatId=%s sender=%s type=%s ", ChatId,
                SenderId, Type.toString());
    }

    /**
     * Searches the constants linearly by ordinal; an unknown value such as 5 or -1 gives UNREAD
     * instead of failing.
     */
    public static MessageReadState getReadState(final int value) {
        for (MessageReadState l : MessageReadState.values()) {
            if (value == l.ordinal())
                return l;
        }

        return MessageReadState.UNREAD;
    }
}
