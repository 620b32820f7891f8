package com.jaldelor.hookt.model.message.system;

import com.jaldelor.hookt.serverapi.ApiUtils;
import com.jaldelor.hookt.serverapi.objects.Profile;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signals that the user has been matched with one or more friends
 */
public final class SysMatchedFriend extends HooktSystemMessage {
    public SysMatchedFriend(final JSONObject raw) throws JSONException {
        super(raw, SignalType.MATCHED_FRIEND);

        // Only the exact value 1 sets isNew. An absent value, 0, or 2 all give false.
        this.isNew = getSys(raw).optInt("new", 0) == 1;
        // "hu" must be an object, or a JSONException is thrown.
        this.matchedUsers = ApiUtils.extractMatchedUsersMap(getSys(raw).getJSONObject("hu"));
    }

    /**
     * Whether or not the user has just added the new friend
     */
    public final boolean isNew;
    public final Map<String, Profile> matchedUsers;
}
