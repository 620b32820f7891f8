/*
 * Fetches a user's friend list from /contacts/<userId>/friends with no query parameters.
 * handleSuccess stores the JSON array and its length, and getContactCount and getContactAt then
 * read from it. Before a response the count is zero and the list is null, so getContactAt must not
 * be called yet.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.model.Contact;

import java.util.HashMap;

import org.json.JSONArray;

public class GetUserContactsAdapter extends BaseGetAdapter implements IGetUserContactAdapter {
    protected String mUserId;
    private JSONArray mFriendList = null;
    private int mCount = 0;

    public GetUserContactsAdapter(String userId) {
        mUserId = userId;
    }

    /* IGetUserContactAdapter */

    @Override
    public int getContactCount() {
        return mCount;
    }

    @Override
    public Contact getContactAt(int index) {
        // The index should be below getContactCount; each call builds a new Contact from the
        // stored array.
        return AdapterHelper.createContactFromJSONArray(mFriendList, index);
    }

    /*
     * BaseGetAdapter
     */
    @Override
    public void handleSuccess(String jsonData) {
        mFriendList = AdapterHelper.getJSONArray(jsonData);
        mCount = mFriendList.length();
    }

    @Override
    public String getPath() {
        return "/contacts/" + mUserId + "/friends";
    }

    @Override
    public HashMap<String, String> getCGIParams() {
        return null;
    }
}
