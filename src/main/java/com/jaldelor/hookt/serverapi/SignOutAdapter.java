/*
 * Sends a DELETE for the tube given at construction and marks the request failed when the parsed
 * reply has a code other than 1.
 */
package com.jaldelor.hookt.serverapi;

import org.json.JSONObject;

public class SignOutAdapter extends BaseDeleteAdapter {
    private String mTube = null;

    public SignOutAdapter(String tube) {
        mTube = tube;
    }

    @Override
    public String getPath() {
        return "/tubes/" + mTube;
    }

    @Override
    public void handleSuccess(String jsonData) {
        JSONObject jsonObject = AdapterHelper.getJSONObject(jsonData);

        // A reply that can't be parsed leaves the failure flag alone, while a missing code is read
        // as 0 and so fails.
        if (jsonObject != null) {
            if (jsonObject.optInt("code", 0) != 1) {
                setFailed();
            }
        }
    }
}
