/*
 * Builds a NEW_CONVERSATION message from the "nc" object inside "sys", parsed with
 * Conversation.fromJSON.
 */
package com.jaldelor.hookt.model.message.system;

import com.jaldelor.hookt.serverapi.objects.Conversation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Informs of a new conversation
 */
public final class SysNewConversation extends HooktSystemMessage {
    public SysNewConversation(final JSONObject raw) throws JSONException {
        super(raw, SignalType.NEW_CONVERSATION);

        this.convresation = Conversation.fromJSON(getSys(raw).getJSONObject("nc"));
        // A null parse result becomes a NullPointerException, so the field is never null once
        // construction succeeds.
        if(this.convresation == null)
            throw new NullPointerException("conversation"); //NON-NLS
    }

    public final Conversation convresation;
}
