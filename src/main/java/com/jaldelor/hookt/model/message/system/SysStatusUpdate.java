package com.jaldelor.hookt.model.message.system;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Indicates something in the status of a friend should change
 */
public final class SysStatusUpdate extends HooktUserSystemMessage {
    public SysStatusUpdate(final JSONObject raw) throws JSONException {
        super(raw, SignalType.STATUS_UPDATE);

        // A missing or empty "uid" throws IllegalArgumentException before "su" is read.
        if (TextUtils.isEmpty(sender)) {
            throw new IllegalArgumentException("Profile update must specify the user id"); //NON-NLS
        }

        final JSONObject su = getSys(raw).getJSONObject("su");
        // "sts" and "sp" are each optional. Null means that value was not sent.
        this.status = su.optString("sts", null);
        this.photo = su.optString("sp", null);
    }

    /**
     * The new status
     */
    public final String status;

    /**
     * The new photo
     */
    public final String photo;
}
