/*
 * Fetches a user's public profile from /profiles/<userId> and keeps the display name, hooktId,
 * status and photo id for the getters. handleSuccess fills each field only when its key is present
 * and not JSON null, so absent keys leave the starting values in place. GetSingleProfileAdapter
 * and its subclasses reuse these fields and this parsing.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.model.Status;

import java.util.HashMap;

import org.json.JSONObject;

public class GetUserProfileAdapter extends BaseGetAdapter implements IUserProfileAdapter {

    protected String mUserId = null;
    protected String mDisplayName = null;
    private String mIMId = null;
    private Status mStatus;
    private String mPhotoId = null;

    public GetUserProfileAdapter(String userId) {
        mUserId = userId;
        // Starts as an empty string, so getHooktId returns "" rather than null when the response
        // has no hooktId.
        mIMId = "";
    }

    /* IUserProfileAdapter */

    @Override
    public String getPhotoId() {
        return mPhotoId;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    @Override
    public boolean hasPhoto() {
        // A photo id of "0" means no photo: "0" gives false, "123" gives true, and null gives
        // false.
        return null != mPhotoId && null != mPhotoId
                && !mPhotoId.equals("0");
    }

    @Override
    public void handleSuccess(String jsonData) {
        JSONObject userProfile = AdapterHelper.getJSONObject(jsonData);
        if (!userProfile.isNull("display")) {
            setDisplayName(userProfile.optString("display"));
        }
        if (!userProfile.isNull("hooktId")) {
            mIMId = userProfile.optString("hooktId");
        }
        if (!userProfile.isNull("status")) {
            // optJSONObject returns null when status is not an object, so mStatus can be null
            // here; Status.fromJSON receives that value as it is.
            mStatus = Status.fromJSON(userProfile.optJSONObject("status"));
        }
        if (!userProfile.isNull("photoId")) {
            mPhotoId = userProfile.optString("photoId");
            if (0 != mPhotoId.length()) {
                if (mPhotoId.equals("0")) {
                }
            }
        }
    }

    @Override
    public boolean hasDisplayName() {
        // An empty string counts as no display name.
        return mDisplayName != null && mDisplayName.length() != 0;
    }

    @Override
    public HashMap<String, String> getCGIParams() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public String getHooktId() {
        return mIMId;
    }

    /**
     * Public so that callers can set the name outside a response; GetSingleProfileAdapter's
     * getDerivedName falls back to this value when no alias is set.
     */
    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    @Override
    public String getPath() {
        return "/profiles/" + mUserId;
    }
}
