/*
 * Lists the contacts a user has blocked, parsed like the friend list but fetched from the ignores
 * path.
 */
package com.jaldelor.hookt.serverapi;

public class GetUserBlockedContactsAdapter extends GetUserContactsAdapter
        implements IGetUserContactAdapter {

    public GetUserBlockedContactsAdapter(String userId) {
        super(userId);
    }

    @Override
    public String getPath() {
        return "/contacts/" + mUserId + "/ignores";
    }
}
