/*
 * Posts the fixed body {"logout":"1"} to "/logout" and does nothing with the reply.
 */
package com.jaldelor.hookt.serverapi;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutAdapter extends BasePostAdapter {

    public LogoutAdapter() {

    }

    @Override
    public String getPayload() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("logout", "1");
        } catch (JSONException e) {
            // If put throws, the still empty object is returned as "{}".
            return jsonObject.toString();
        }

        return jsonObject.toString();
    }

    @Override
    public void handleSuccess(String stringData) {

    }

    @Override
    public String getPath() {
        return "/logout";
    }

}
