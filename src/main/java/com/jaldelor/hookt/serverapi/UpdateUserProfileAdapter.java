/*
 * Posts profile changes for one user: the display name when it is non-empty, and a text status
 * when one was set. On success it takes the display name, IM id and status from the reply, which
 * callers read through getDisplayName, getIMId and getNewStatus. The status sent and the status
 * received are kept in separate fields, so getNewStatus stays null until a reply carries a status.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.model.Status;
import com.jaldelor.hookt.util.airGLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserProfileAdapter extends BasePostAdapter {

    private String mUserId = null;
    private String mDisplayName = null;
    private String mIMId = null;
    private Status mStatus = null;
    private Status mNewStatus = null;

    public UpdateUserProfileAdapter(String userId) {
        mUserId = userId;
        // Set non-null so getIMId has a value before any reply replaces it.
        mIMId = "";
    }

    @Override
    public String getPayload() {
        JSONObject jsonObj = new JSONObject();

        try {
            // Only set the display property if a display name was given
            if (hasDisplayName()) {
                jsonObj.put("display", getDisplayName());
            }

            // A status whose text is null is not sent at all.
            if ((mStatus != null) && (mStatus.getText() != null)) {
                JSONObject statusJsonObj = new JSONObject();
                statusJsonObj.put("text", mStatus.getText());
                jsonObj.put("status", statusJsonObj);
            }
        } catch (JSONException ex) {
            // A failed put is logged, and the object built so far is still returned as the
            // payload.
            airGLogger.e(ex);
        }

        return jsonObj.toString();
    }

    public boolean hasDisplayName() {
        return ((mDisplayName != null) && (mDisplayName.length() != 0));
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getIMId() {
        return mIMId;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    @Override
    public void handleSuccess(String jsonData) {
        JSONObject jsonObj = AdapterHelper.getJSONObject(jsonData);

        // Each field is copied only when the reply has it as non-null, so absent fields keep their
        // earlier values.
        if (!jsonObj.isNull("display")) {
            setDisplayName(jsonObj.optString("display"));
        }

        if (!jsonObj.isNull("hooktId")) {
            mIMId = jsonObj.optString("hooktId");
        }

        if (!jsonObj.isNull("status")) {
            mNewStatus = Status.fromJSON(jsonObj.optJSONObject("status"));
        }
    }

    /**
     * Reuses the existing Status and changes only its text when one is already held.
     */
    public void setTextStatus(String newStatus) {
        if (mStatus == null) {
            mStatus = new Status(newStatus);
        } else {
            mStatus.setText(newStatus);
        }
    }

    @Override
    public String getPath() {
        return "/profiles/" + mUserId;
    }

    public Status getNewStatus() {
        return mNewStatus;
    }
}
