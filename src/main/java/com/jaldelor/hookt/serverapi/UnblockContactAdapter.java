/*
 * Issues a DELETE on one target's ignore entry under one user's contacts and treats a successful
 * reply as complete without reading it.
 */
package com.jaldelor.hookt.serverapi;

public class UnblockContactAdapter extends BaseDeleteAdapter {
    private String mUserId;
    private String mTargetId;

    public UnblockContactAdapter(String userId, String targetId) {
        mUserId = userId;
        mTargetId = targetId;
    }

    @Override
    public void handleSuccess(String stringData) {
    }

    @Override
    public String getPath() {
        return "/contacts/" + mUserId + "/ignores/" + mTargetId;
    }
}
