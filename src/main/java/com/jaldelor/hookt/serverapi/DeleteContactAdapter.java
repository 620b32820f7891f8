/*
 * Removes a target from a user's friends list by sending a request to
 * /contacts/<userId>/friends/<targetId>. The response body is ignored.
 */
package com.jaldelor.hookt.serverapi;

/**
 * Delete a contact on the server
 *
 */
public class DeleteContactAdapter extends BaseDeleteAdapter {

    private String mUserId = null;
    private String mTargetId = null;

    public DeleteContactAdapter(String userId, String targetId) {
        mUserId = userId;
        mTargetId = targetId;
    }

    /*
    (non-Javadoc)
    * @see com.jaldelor.hookt.serverapi.BaseServerAPIAdapter#handleSuccess(java.lang.String)
    */
    @Override
    public void handleSuccess(String stringData) {
    }

    @Override
    public String getPath() {
        // User "u1" and target "t9" give "/contacts/u1/friends/t9".
        return new StringBuilder().append(INTERFACE_CONTACTS).append("/").append(mUserId).append(FILTER_FRIENDS).append("/").append(mTargetId).toString();
    }
}
