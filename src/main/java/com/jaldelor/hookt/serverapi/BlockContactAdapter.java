/*
 * Asks the server to put a target user on a user's ignore list. It POSTs {"userId": target} to
 * /contacts/<userId>/ignores, and adds delete=1 to the query when the delete flag is set. On
 * success, the response is checked: the target counts as blocked only if the echoed userId equals
 * the target id, and any display name in the response is kept. A JSONException while reading the
 * response is swallowed, which leaves the fields as they were.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.util.airGLogger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Block a contact on the server
 *
 */
public class BlockContactAdapter extends BasePostAdapter {

    private String mUserId = null;
    private String mTargetId = null;
    private boolean mBlocked = false;
    private String mDisplayName = null;
    /**
     * Only decides whether getCGIParams adds delete=1; the path and payload are the same either
     * way.
     */
    private boolean mDelete = false;

    public BlockContactAdapter(String userId, String targetId) {
        this(userId, targetId, false);
    }

    public BlockContactAdapter(String userId, String targetId, boolean delete) {
        mUserId = userId;
        mTargetId = targetId;
        mDelete = delete;
        mDisplayName = null;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /*
    (non-Javadoc)
    * @see com.jaldelor.hookt.serverapi.BaseServerAPIAdapter#handleSuccess(java.lang.String)
    */
    @Override
    public void handleSuccess(String stringData) {
        JSONObject jsonObject = AdapterHelper.getJSONObject(stringData);
        try {
            // the response is expected to echo the blocked userId
            if(jsonObject.has(JSON_USERID)) {
                String userId = jsonObject.getString(JSON_USERID);
                // mTargetId must be non-null here. If the key is absent, mBlocked keeps its
                // previous value, which is false on a fresh instance.
                mBlocked = userId != null && mTargetId.equals(userId);
            }
            if(jsonObject.has(JSON_DISPLAYNAME)) {
                mDisplayName = jsonObject.getString(JSON_DISPLAYNAME);
            }
        } catch(JSONException ex) {
        }
    }

    public boolean isBlocked() {
        return mBlocked;
    }

    @Override
    public String getPath() {
        // User "u1" gives "/contacts/u1/ignores", which getUri turns into
        // "/2/contacts/u1/ignores".
        return new StringBuilder().append(INTERFACE_CONTACTS).append("/").append(mUserId).append(FILTER_IGNORES).toString();
    }

    @Override
    public String getPayload() {
        JSONObject jo = null;
        String result = null;
        try {
            jo = new JSONObject();
            // Target "t9" gives the body {"userId":"t9"}; if building it throws, null is returned
            // and the POST is built with that.
            jo.put(JSON_USERID, mTargetId);
            result = jo.toString();
        } catch(Exception ex) {
            airGLogger.e(ex.toString(), null);
        }
        return result;
    }

    /* (non-Javadoc)
    * @see com.jaldelor.hookt.serverapi.BaseServerAPIAdapter#getCGIParams()
    */
    @Override
    public HashMap<String, String> getCGIParams() {
        HashMap<String, String> params = null;
        // With delete off, null is returned, so the request URI has no "?" at all.
        if(mDelete) {
            params = new HashMap<String, String>();
            params.put(CGI_PARAM_DELETE, CGI_VALUE_ONE);
        }
        return params;
    }

    @Override
    public HTTPMethod getMethod() {
        // Returns the same POST value that BasePostAdapter already gives.
        return HTTPMethod.POST;
    }
}
