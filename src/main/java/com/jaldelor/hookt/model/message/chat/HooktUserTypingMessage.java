package com.jaldelor.hookt.model.message.chat;

import com.jaldelor.hookt.model.message.MessageFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the content may be null, such as User Typing, it is necessary to not
 * store this.
 */
public final class HooktUserTypingMessage extends
        AbstractHooktChatNonStoreMessage {
    /**
     * Created locally as READ with the current time, and never stored.
     */
    public HooktUserTypingMessage(final String chatId, final String senderId) {
        super(MessageFactory.MessageType.TYPING, chatId, senderId);
    }

    public HooktUserTypingMessage(final JSONObject payload)
            throws JSONException {
        super(payload);
    }

    @Override
    public String getContent() {
        return null;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // The body is always {"ut":1}. getContent still returns null, because typing carries no
        // content.
        final JSONObject json = new JSONObject();
        json.put("ut", 1);
        return json;
    }
}
