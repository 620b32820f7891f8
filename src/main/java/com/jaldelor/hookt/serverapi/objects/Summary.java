package com.jaldelor.hookt.serverapi.objects;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.serverapi.ApiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inbox Summary object that contains the logged-in {@link #user}'s {@link #profile}, their {@link #conversations}, matched users, friend requests, and so forth.
 */
public final class Summary{
    /** The user's {@link Profile}. */
    public final Profile profile;
    /** List of {@link Conversation} objects. */
    public final List<Conversation> conversations;
    /** List of {@link Profile} objects of the user's friends. */
    public final List<Profile> friends;
    /** Map of matched users' {@link Profile} objects. */
    public final Map<String, Profile> matchedUsers;
    /** List of outstanding {@link FriendRequest} objects for the user. */
    public final List<FriendRequest> friendRequests;
    /** List of the user's "me action" strings */
    public final List<String> meactions;
    /** The logged-in user. */
    public final User user;

    private Summary(JSONObject o) throws JSONException {
		// "user" and "pro" are optional; each is null when absent or when its parser returns null.
		this.user = o.has("user") ? User.fromJSON(o.getJSONObject("user")) : null;
		this.profile = o.has("pro") ? Profile.fromJSON(o.getJSONObject("pro")) : null;
		
		// "cnv" is required and a missing one throws; the other sections are optional.
		this.conversations = getConversations(o.getJSONArray("cnv"));
        // Friends is an empty list when "frn" is absent, but meactions is null when "mea" is
        // absent or empty.
        this.friends = extractProfiles(o.optJSONObject("frn"));
        this.matchedUsers = ApiUtils.extractMatchedUsersMap(o.optJSONObject("hu"));
        this.friendRequests = ApiUtils.extractFriendRequests(o.optJSONObject("req"));
        this.meactions = extractMeactions(o.optJSONObject("mea"));
	}

    private List<String> extractMeactions(JSONObject o_mea) throws JSONException{
        if( o_mea == null)
            return null;

        // The strings sit in a "mea" array nested inside the "mea" object.
        final JSONArray a = o_mea.optJSONArray("mea");
        final int length = (a == null) ? 0 : a.length();
        if( length == 0 )
            return null;

        final List<String> meactions = new ArrayList<String>();
        for(int ix = 0; ix < length; ix++) {
            meactions.add( a.getString( ix ) );
        }
        return meactions;
    }

	public static Summary fromJSON(final JSONObject o) {
		Summary object = null;
		
		try{
			object = new Summary(o);
		} catch(JSONException e) {
			Analytics.inboxElementParseFailed(Summary.class, e);
			e.printStackTrace();
			DebugUtils.logThenFailOrRethrow(Inbox.LOGTAG, e);
		}
		
		return object;
	}

    /**
	 * Create List<Profile> profiles.
	 * @param o the {@link JSONObject} whose values are {@link Profile} objects.
	 * @return the {@link List<Profile>} of {@link Profile} objects.
	 * @throws JSONException if the object can't be parsed correctly
	 */
		private List<Profile> extractProfiles(JSONObject o) throws JSONException {
		final List<Profile> list = new ArrayList<Profile>();
		
		if(o != null){
            final Iterator<String> i = o.keys();

            while(i.hasNext()){
                final String key = i.next();
                // Profiles that fail to parse are skipped; list order follows the JSON object's
                // key iteration.
                final Profile p = Profile.fromJSON(o.getJSONObject(key));
                if(p == null)
                    continue;

                list.add(p);
            }
        }
		
		return list;
	}

    private ArrayList<Conversation> getConversations(JSONArray j) throws JSONException {
		final ArrayList<Conversation> list = new ArrayList<Conversation>();
		
		final int length = j.length();
		for(int ix = 0; ix < length; ix++){
			// Conversations that fail to parse are dropped instead of aborting the summary.
			final Conversation c = Conversation.fromJSON(j.getJSONObject(ix));
			if(c != null)
                list.add(c);
		}
		
		return list;
	}
}
