/*
 * Posts a push-notification setting with its token and reports success only when the reply's code
 * is 1. The constructor rejects enabling push when airGString.isDefined does not accept the token.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.util.airGString;

import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateNotificationAdapter extends BasePostAdapter {
    private boolean mEnablePush = true;
    private String mPushToken = null;

    public UpdateNotificationAdapter(boolean enablePush, String pushToken) {
        if (enablePush && !airGString.isDefined(pushToken)) {
            throw new InvalidParameterException("Invalid PUSH token");
        }

        mEnablePush = enablePush;
        mPushToken = pushToken;
    }

    @Override
    public String getPath() {
        return "/notifications";
    }

    @Override
    public void handleSuccess(String stringData) {
        // Starts as failed so that a reply that can't be parsed counts as a failure. A missing
        // code defaults to 0, which also fails.
        mFailed = true;

        JSONObject jsonObject = AdapterHelper.getJSONObject(stringData);

        if (jsonObject != null) {
            int code = jsonObject.optInt("code", 0);
            mFailed = (code != 1);
        }
    }

    @Override
    public String getPayload() {
        JSONObject pushData = new JSONObject();

        try {
            // The flag is sent as the string "1" or "0", not as a JSON boolean or number.
            pushData.put("enablePush", Integer.toString(mEnablePush ? 1 : 0));
            pushData.put("pushToken", mPushToken);
        } catch (JSONException e) {
            return null;
        }

        return pushData.toString();
    }
}
