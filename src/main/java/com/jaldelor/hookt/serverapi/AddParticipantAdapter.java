/*
 * Builds a POST that adds users to a conversation. Ids collected through addParticipant are sent
 * as a JSON array to the conversation's users path. On success, the server's reply replaces the
 * conversation id, the participant list and the name, so later getters report the server's view. A
 * participant-limit error code sets a flag and marks the request failed.
 */
package com.jaldelor.hookt.serverapi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements support for AddParticipant REST call
 * 
 */
public class AddParticipantAdapter extends BasePostAdapter {

    public AddParticipantAdapter(String consumerId, String conversationId) {
        super();
        mUserId = consumerId;
        mConversationId = conversationId;
        mParticipants = new JSONArray();
    }

    @Override
    public String getPath() {
        // Uses mConversationId, which handleSuccess may replace with the id the server returns.
        return "/conversations/" + mConversationId + "/users";
    }

    /**
     * Add a participant to the conversation
     * 
     * @param newUser
     */
    public void addParticipant(String newUser) {
        mParticipants.put(newUser);
    }

    protected JSONArray mParticipants = null;
    private String mUserId = null;
    private String mConversationId = null;
    protected String mName = null;

    @Override
    public String getName() {
        return mName;
    }

    /**
     * 
     * @return a string[] of the other participants in the conversation, excluding ourselves
     */
    public String[] getParticipants() {
        // Drops the caller's own id, so participants ["a","b"] with mUserId "a" yield ["b"]; any
        // JSONException discards the partial list and returns an empty array.
        int count = mParticipants.length();
        ArrayList<String> users = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            try {
                String user = mParticipants.getString(i);
                if (!user.equals(mUserId)) {
                    users.add(user);
                }
            }
            catch (JSONException e) {
                users = new ArrayList<String>();
                break;
            }
        }
        String[] userArray = new String[users.size()];
        userArray = users.toArray(userArray);
        return userArray;
    }

    public String getConversationId() {
        return mConversationId;
    }

    private boolean mMaxParticipantError = false;

    @Override
    public void handleSuccess(String json) {
        JSONObject obj = AdapterHelper.getJSONObject(json);
        try {
            // Fields are assigned in order, so if "users" is missing the new conversation id is
            // already stored before setFailed. A null or absent "name" keeps the previous name.
            mConversationId = obj.getString("conversationId");
            mParticipants = obj.getJSONArray("users");
            if (!obj.isNull("name")) {
                mName = obj.getString("name");
            }
        }
        catch (JSONException e) {
            setFailed();
        }
    }

    @Override
    public boolean handleBadRequestError(String json) {
        boolean ret = true;
        JSONObject serverMsg = AdapterHelper.getJSONObject(json);

        // Analyze the server message, and determine the response
        switch (serverMsg.optInt("code")) {

        // over max participant limit in group
        case ERRORCODE_MAX_PARTICIPANT:
            mMaxParticipantError = true;
            setFailed();
            break;

            // handle other exceptions as default
        default:
            // Returning false leaves every other error code unhandled by this adapter.
            ret = false;
            break;
        }

        return ret;
    }

    @Override
    public String getPayload() {
        // Before success this is the list built by addParticipant; afterwards it is the server's
        // "users" array.
        return mParticipants.toString();
    }

    public boolean exceedsMaxParticipants() {
        return mMaxParticipantError;
    }
}
