/*
 * Wraps the friend requests under "req" in the "sys" block, decoded by
 * ApiUtils.extractFriendRequests, and lets callers iterate them directly.
 */
package com.jaldelor.hookt.model.message.system;

import com.jaldelor.hookt.serverapi.ApiUtils;
import com.jaldelor.hookt.serverapi.objects.FriendRequest;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides an update where one or more associated friend requests have
 * occurred.
 */
public final class SysFriendRequest extends HooktSystemMessage implements
        Iterable<FriendRequest> {
    public SysFriendRequest(final JSONObject raw) throws JSONException {
        super(raw, SignalType.FRIEND_REQUEST);

        this.requests = ApiUtils.extractFriendRequests(getSys(raw).getJSONObject("req"));
    }

    /**
     * Iterates the same list that the requests field exposes, so removing through this iterator
     * changes that field.
     */
    @Override
    public Iterator<FriendRequest> iterator() {
        return requests.iterator();
    }

    public final ArrayList<FriendRequest> requests;
}
