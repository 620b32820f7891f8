package com.jaldelor.hookt.serverapi.objects;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.hookt.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A conversation with a unique {@link #id} and one or more {@link #participants}.
 */
public final class Conversation {
    /** Unique ID for this conversation */
    public final String id;
    /** User ID of the owner of this conversation */
    public final String owner;
    /** List of participant User IDs */
    public final List<String> participants;
    /** List of participant profile objects */
    public final List<Profile> profiles;

    /**
     * Throws JSONException when "cid", "owner" or "users" is missing; "pros" is optional.
     */
    private Conversation(JSONObject o) throws JSONException {
        this.id = o.getString("cid");
        this.owner = o.getString("owner");
        final JSONArray users = o.getJSONArray("users");

        final int usersLength = users.length();

        this.participants = new ArrayList<String>();
        // JSON null entries in "users" are skipped, so participants can be shorter than the array.
        for(int ix = 0; ix < usersLength; ix++){
            if(!users.isNull(ix))
                this.participants.add(users.getString(ix));
        }

        this.profiles = getProfiles(o.optJSONArray("pros"));
    }

    /**
     * Creates a new {@link Conversation} by parsing a {@link JSONObject}.
     * @param o the {@link JSONObject} object to read.
     * @return the new {@link Conversation} object.
     */
    public static Conversation fromJSON(JSONObject o) {
        Conversation object = null;

        try {
            // Catches any Exception, so the NullPointerException from getProfiles is reported here
            // too; the result stays null when parsing fails and the logging call returns.
            object = new Conversation(o);
        } catch(Exception e){
            Analytics.inboxElementParseFailed(Conversation.class, e);
            e.printStackTrace();

            DebugUtils.logThenFailOrRethrow(Inbox.LOGTAG, e);
        }

        return object;
    }

    /**
     * Extracts profiles from a {@link JSONArray} of {@link JSONObject} objects.
     * @param pros  the {@link JSONArray} of profiles.
     * @return  a List<Profile> of {@link Profile} objects.
     * @throws JSONException if the array contains malformed objects and can't be parsed.
     */
    private List<Profile> getProfiles(JSONArray pros) throws JSONException {
        // A missing array gives an empty list, never null.
        final List<Profile> profileList = new ArrayList<Profile>();

        if(pros != null){
            final int prosLength = pros.length();

            for(int ix = 0; ix < prosLength; ix++){
                final JSONObject profile = pros.getJSONObject(ix);

                final Profile newProfile = Profile.fromJSON(profile);
                // One unreadable profile fails the whole conversation instead of being left out.
                if(newProfile == null)
                    throw new NullPointerException("Participant profile not loaded.");

                profileList.add(newProfile);
            }
        }

        return profileList;
    }
}
