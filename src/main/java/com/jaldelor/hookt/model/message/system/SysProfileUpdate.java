/*
 * Parses a PROFILE_UPDATE, which needs a non-empty sender uid from the parent and a profile under
 * "pu" in "sys".
 */
package com.jaldelor.hookt.model.message.system;

import android.text.TextUtils;

import com.jaldelor.hookt.serverapi.objects.Profile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A profile update for a given user.
 */
public final class SysProfileUpdate extends HooktUserSystemMessage {
    public SysProfileUpdate(final JSONObject raw) throws JSONException {
        super(raw, SignalType.PROFILE_UPDATE);

        // TextUtils.isEmpty is true for null as well as "", so a missing uid is rejected before
        // the profile is parsed.
        if (TextUtils.isEmpty(sender)) {
            throw new IllegalArgumentException("Profile update must specify the user id"); //NON-NLS
        }

        this.profile = Profile.fromJSON(getSys(raw).getJSONObject("pu"));
        if(this.profile == null)
            throw new NullPointerException("profile"); //NON-NLS
    }

    /**
     * The updated profile
     */
    public final Profile profile;
}
