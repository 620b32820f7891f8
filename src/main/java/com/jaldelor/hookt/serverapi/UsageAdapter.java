/*
 * Collects usage fields into one JSON object through its setters and posts that object, ignoring
 * the reply. Each setter writes its keys only when its input is defined, so keys never written are
 * absent from the payload. Writing a key a second time replaces its earlier value.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsageAdapter extends BasePostAdapter {
    private JSONObject mUsageData = new JSONObject();

    @Override
    public String getPath() {
        return "/usage";
    }

    @Override
    public void handleSuccess(String stringData) {
    }

    @Override
    public String getPayload() {
        return mUsageData.toString();
    }

    public void setAction(String action) {
        if (airGString.isDefined(action)) {
            try {
                mUsageData.put("action", action);
            } catch (JSONException e) {
                // A failed put is logged and the key is skipped.
                airGLogger.e(e);
            }
        }
    }

    /**
     * Nothing is written unless the invite type is defined. The count and address array are added
     * only for a non-empty list; for example, two addresses give invite_count 2 and an invite_data
     * array of two elements.
     */
    public void setData(String inviteType, ArrayList<String> inviteAddrList) {
        boolean inviteTypeDefined = airGString.isDefined(inviteType);

        try {
            if (inviteTypeDefined) {
                mUsageData.put("invite_type", inviteType);

                if ((inviteAddrList != null) && (inviteAddrList.size() > 0)) {
                    mUsageData.put("invite_count", inviteAddrList.size());

                    JSONArray jsonArray = new JSONArray();

                    for (String addr : inviteAddrList) {
                        jsonArray.put(addr);
                    }

                    mUsageData.put("invite_data", jsonArray);
                }
            }
        } catch (JSONException e) {
            airGLogger.e(e);
        }
    }

    public void setStringId(String inviteString) {
        if (airGString.isDefined(inviteString)) {
            try {
                mUsageData.put("invite_string_id", inviteString);
            } catch (JSONException e) {
                airGLogger.e(e);
            }
        }
    }
}
