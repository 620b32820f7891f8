/*
 * Read receipt whose ReceiptMsgId names the message that was read. The ID is parsed from the
 * payload's "msg" object and sent back as {"mr": id} by both toJSON and getContent.
 */
package com.jaldelor.hookt.model.message.chat;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receipt telling that a message was read. It is never stored.
 */
public class HooktMessageReadReceipt extends AbstractHooktChatNonStoreMessage {
    /**
     * Unique ID of the message that was read
     */
    public final String ReceiptMsgId;

    public HooktMessageReadReceipt(final JSONObject payload)
            throws JSONException {
        super(payload);
        // Throws JSONException if "msg" or its "mr" string is missing, so a malformed receipt is
        // never built.
        ReceiptMsgId = payload.getJSONObject("msg").getString("mr");
    }

    @Override
    public ContentValues toContentValues() {
        // Blocking the row values here also makes the inherited insert throw.
        throw new UnsupportedOperationException("Please don't insert reciepts");
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("mr", ReceiptMsgId);
        return json;
    }

    @Override
    public String getContent() {
        final JSONObject json = new JSONObject();
        try {
            json.put("mr", ReceiptMsgId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public boolean isStorable() {
        return false;
    }
}
