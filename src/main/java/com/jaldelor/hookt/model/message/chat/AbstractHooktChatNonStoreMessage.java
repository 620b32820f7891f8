/*
 * Base for chat messages that are never written to storage, because isStorable returns false. The
 * locally built form gets no ID, the current time and the READ state, while the payload form keeps
 * the fields sent by the server.
 */
package com.jaldelor.hookt.model.message.chat;

import com.jaldelor.hookt.model.message.MessageFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat message that is not stored. Override isStorable() to change
 * behavior.
 */
public abstract class AbstractHooktChatNonStoreMessage extends
        AbstractHooktChatMessage {
    AbstractHooktChatNonStoreMessage(
            final MessageFactory.MessageType messageType, final String chatId,
            final String senderId) {
        super(null, chatId, System.currentTimeMillis(), senderId, messageType,
                MessageReadState.READ);
    }

    AbstractHooktChatNonStoreMessage(final JSONObject payload)
            throws JSONException {
        super(payload);
    }

    @Override
    public boolean isStorable() {
        return false;
    }
}
