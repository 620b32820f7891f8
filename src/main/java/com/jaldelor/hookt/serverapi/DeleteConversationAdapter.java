/*
 * Deletes one or more of a user's conversations in one request. The ids are joined with commas
 * into the path /conversations/<ids>/users/<userId>. The response object maps each conversation id
 * to its result, and isDeleted reads that map. A 404 or 403 response marks the conversations as
 * nonexistent and counts as handled rather than failed.
 */
package com.jaldelor.hookt.serverapi;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Delete conversations on the server
 *
 */
public class DeleteConversationAdapter extends BaseDeleteAdapter {

    private ArrayList<String> mConversationIdList = new ArrayList<String>();
    private String mUserId = null;
    private boolean mDoesntExist = false;
    private JSONObject mDeletedConversations = null;

    public DeleteConversationAdapter(String userId) {
        mUserId = userId;
    }

    /**
     * The conversation id comes first and the user id second, the reverse of the other adapters'
     * argument order.
     */
    public DeleteConversationAdapter(String conversationId, String userId) {
        mUserId = userId;
        mConversationIdList.add(conversationId);
    }

    /**
     * Null ids are skipped, so they never produce an empty slot in the comma-separated path.
     */
    public void addDeleteConversationIds(ArrayList<String> conversationIdList) {
        for(String convId : conversationIdList) {
            if(convId != null) {
                mConversationIdList.add(convId);
            }
        }
    }

    public boolean doesNotExist() {
        return mDoesntExist;
    }

    /*
    (non-Javadoc)
    * @see com.jaldelor.hookt.serverapi.BaseServerAPIAdapter#handleSuccess(java.lang.String)
    */
    @Override
    public void handleSuccess(String stringData) {
        mDeletedConversations = AdapterHelper.getJSONObject(stringData);
    }

    /**
     * Gives true only when the adapter has not failed, the response was parsed, and the id's entry
     * reads "1". optString returns "" for a missing id, so an unknown id gives false. With
     * {"c1":"1","c2":"0"}, "c1" is true and "c2" is false.
     */
    public boolean isDeleted(String conversationId) {
        boolean result = false;
        if(this.isSuccess() && (mDeletedConversations != null)) {
            String convStatus = mDeletedConversations.optString(conversationId);
            result = (CGI_VALUE_ONE.equals(convStatus));
        }
        return result;
    }

    @Override
    public String getPath() {
        // Ids ["c1","c2"] with user "u1" give "/conversations/c1,c2/users/u1"; an empty list gives
        // "/conversations//users/u1".
        StringBuffer sessIdBuffer = new StringBuffer();
        for(String convId : mConversationIdList) {
            if(sessIdBuffer.length() > 0) {
                sessIdBuffer.append(",");
            }
            sessIdBuffer.append(convId);
        }
        return new StringBuilder().append(INTERFACE_CONVERSATIONS).append("/").append(sessIdBuffer.toString()).append(FILTER_USERS).append("/").append(mUserId).toString();
    }

    // a missing conversation is reported as nonexistent and treated as handled
    @Override
    public boolean handleNotFoundError(String jsonData) {
        mDoesntExist = true;

        return true;
    }

    // a forbidden conversation is reported as nonexistent and treated as handled
    @Override
    public boolean handleForbiddenError(String jsonData) {
        mDoesntExist = true;

        return true;
    }

}
