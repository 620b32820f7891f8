package com.jaldelor.hookt.model.message.system;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A delivery receipt that describes who has received a message
 */
public final class SysDeliveryReceipt extends HooktSystemMessage {
    public SysDeliveryReceipt(final JSONObject raw) throws JSONException {
        super(raw, SignalType.DELIVERY);

        // Element 0 is the message ID and the rest are readers. For example, ["m1","u1","u2"]
        // gives messageId m1 and readers [u1, u2]. An empty array throws.
        final JSONArray users = getSys(raw).getJSONArray("mdn");
        this.messageId = users.getString(0);
        readerIds = new ArrayList<String>();

        for (int i = 1, l = users.length(); i < l; i++) {
            readerIds.add(users.getString(i));
        }
    }

    /**
     * The ID of the message read
     */
    public final String messageId;

    /**
     * The users who have read it
     */
    public final ArrayList<String> readerIds;
}
