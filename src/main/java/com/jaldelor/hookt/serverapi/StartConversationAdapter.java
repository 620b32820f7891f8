/*
 * Builds a POST that starts a conversation, with the JSON array of participant ids as its body,
 * and replaces that array with the server's user list on success. Callers add participants before
 * sending. The conversation id, the name and the server's participant list are only set once
 * handleSuccess has run.
 */
package com.jaldelor.hookt.serverapi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartConversationAdapter extends BasePostAdapter {
    protected JSONArray mParticipants = null;
    protected String mConversationId = null;
    protected String mUserId = null;
    protected String mName = null;

    public StartConversationAdapter(String userId) {
        mUserId = userId;
        mParticipants = new JSONArray();
    }

    public void addParticipant(String friendHooktId) {
        mParticipants.put(friendHooktId);
    }

    @Override
    public String getName() {
        return mName;
    }

    /**
     * Returns every participant except the adapter's own user id. For example, array [a, me, b]
     * with user id me gives {a, b}. If reading any entry throws JSONException, the result is an
     * empty array.
     */
    public String[] getParticipants() {
        int numParticipants = mParticipants.length();
        ArrayList<String> users = new ArrayList<String>();
        int i = 0;

        try {
            while (i < numParticipants) {
                String userId = mParticipants.getString(i);

                if (!userId.equals(mUserId)) {
                    users.add(userId);
                }

                i++;
            }
        } catch (JSONException e) {
            users = new ArrayList<String>();
        }

        String[] temp = new String[users.size()];

        return users.toArray(temp);
    }

    public String getConversationId() {
        return mConversationId;
    }

    @Override
    public void handleSuccess(String jsonData) {
        JSONObject jsonObj = AdapterHelper.getJSONObject(jsonData);

        try {
            mConversationId = jsonObj.getString("conversationId");
            // Overwrites the list that was sent, so later getParticipants and getPayload calls
            // reflect the server's list.
            mParticipants = jsonObj.getJSONArray("users");

            // A name that is null or absent leaves mName as it was.
            if (!jsonObj.isNull("name")) {
                mName = jsonObj.getString("name");
            }
        } catch (JSONException e) {
            setFailed();
        }
    }

    @Override
    public String getPayload() {
        return mParticipants.toString();
    }

    @Override
    public String getPath() {
        return "/conversations";
    }
}
