/*
 * Fetches one contact of a user, using GetSingleProfileAdapter's parsing but the friends path.
 */
package com.jaldelor.hookt.serverapi;

public class GetSingleContactAdapter extends GetSingleProfileAdapter {

    public GetSingleContactAdapter(String userId, String contactId) {
        super(userId, contactId);
    }

    @Override
    public String getPath() {
        return "/contacts/" + mUserId + "/friends/" + mContactId;
    }
}
