/*
 * Chat message saying that a user was removed from a chat. The removed user's ID comes from the
 * payload's "msg"."rm" field or from the local constructor, and it is sent back as {"rm": id}. The
 * message is never stored, and asking for its row values throws.
 */
package com.jaldelor.hookt.model.message.chat;

import android.content.ContentValues;

import com.jaldelor.hookt.model.message.MessageFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class HooktRemovedMessage extends AbstractHooktChatNonStoreMessage {

    /**
     * ID of user who was removed
     */
    public final String target;

    public HooktRemovedMessage(JSONObject payload) throws JSONException {
        super(payload);
        target = payload.getJSONObject("msg").getString("rm");
    }

    /**
     * The non-store base gives this locally built message a null ID, the current time and the READ
     * state.
     */
    public HooktRemovedMessage(String chatId, String fromId, String targetId) {
        super(MessageFactory.MessageType.REMOVED, chatId, fromId);
        target = targetId;
    }

    @Override
    public ContentValues toContentValues() {
        throw new UnsupportedOperationException(
                "Please don't insert remove requests");
    }

    @Override
    public String getContent() {
        final JSONObject json = new JSONObject();
        try {
            json.put("rm", target);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("rm", target);
        return json;
    }

    @Override
    public boolean isStorable() {
        return false;
    }
}
