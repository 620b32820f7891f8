/*
 * Sends a PUT to one user's email path with the address in double quotes as its body, and ignores
 * the reply body.
 */
package com.jaldelor.hookt.serverapi;

public class UpdateUserEmailAdapter extends BasePutAdapter {
    private String mUserId;
    private String mEmail;

    public UpdateUserEmailAdapter(String userId, String email) {
        mUserId = userId;
        mEmail = email;
    }

    @Override
    public String getPayload() {
        return "\"" + mEmail + "\"";
    }

    @Override
    public void handleSuccess(String stringData) {
    }

    @Override
    public String getPath() {
        return "/users/" + mUserId + "/email";
    }
}
