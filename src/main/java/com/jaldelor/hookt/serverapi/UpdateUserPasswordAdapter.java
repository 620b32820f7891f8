/*
 * Posts a password change to one user's path. The old password goes in the body only when one was
 * set through setChangePasswordParam. A reply succeeds only when its userId equals the adapter's
 * user id. An authentication error carrying ERRORCODE_INVALID_PASSWORD sets a flag that callers
 * read through isInvalidPassword.
 */
package com.jaldelor.hookt.serverapi;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserPasswordAdapter extends BasePostAdapter {
    private String mUserId;
    private String mPassword;
    private String mNewPassword = null;
    private boolean mIsInvalidPassword = false;

    public UpdateUserPasswordAdapter(String userId) {
        mUserId = userId;
    }

    /**
     * Sets only the new password, and any old password set earlier stays in place.
     */
    public void setNewPassword(String newPassword) {
        mNewPassword = newPassword;
    }

    public void setChangePasswordParam(String password, String newPassword) {
        mPassword = password;
        mNewPassword = newPassword;
    }

    @Override
    public String getPayload() {
        JSONObject userInfo = new JSONObject();

        try {
            // Null fields are left out, so after only setNewPassword the body holds just the
            // password key.
            if (mNewPassword != null) {
                userInfo.put("password", mNewPassword);
            }

            if (mPassword != null) {
                userInfo.put("oldPassword", mPassword);
            }
        } catch (JSONException e) {
            return userInfo.toString();
        }

        return userInfo.toString();
    }

    public boolean isInvalidPassword() {
        return mIsInvalidPassword;
    }

    @Override
    public void handleSuccess(String jsonData) {
        JSONObject jsonObject = AdapterHelper.getJSONObject(jsonData);

        if (jsonObject.isNull("userId")) {
            setFailed();
        } else {
            String userId = jsonObject.optString("userId");

            // A userId that differs from the adapter's own also fails, even if the reply holds
            // one.
            if (!mUserId.equals(userId)) {
                setFailed();
            }
        }
    }

    @Override
    public boolean handleAuthenticationError(String jsonData) {
        JSONObject jsonObject = AdapterHelper.getJSONObject(jsonData);

        if (jsonObject.has("code")) {
            if (jsonObject.optInt("code") == ERRORCODE_INVALID_PASSWORD) {
                mIsInvalidPassword = true;
            }
        }

        // Returns true whatever the code is; setting the invalid-password flag is the only effect
        // of reading it.
        return true;
    }

    @Override
    public String getPath() {
        return "/users/" + mUserId;
    }
}
