/*
 * Gets a games token by POSTing an empty JSON object to /agames/tokens and keeps the response's
 * token field for getToken.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.util.airGLogger;

import org.json.JSONObject;

public final class GamesAuthenticationAdapter extends BasePostAdapter {

    private String mToken;

    @Override
    public String getPath() {
        return "/agames/tokens";
    }

    @Override
    public String getPayload() {
        // empty JSON body
        return "{}";
    }

    @Override
    public void handleSuccess(String jsonData) {
        final JSONObject json = AdapterHelper.getJSONObject(jsonData);

        // A missing token field is only logged, so getToken returns null.
        try {
            mToken = json.getString("token");
        } catch (Exception e) {
            airGLogger.e(e);
        }

    }

    public String getToken() {
        return mToken;
    }

}
