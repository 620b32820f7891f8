package com.jaldelor.hookt.serverapi.objects;

import android.content.ContentValues;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.android.core.util.HashUtils;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.serverapi.objects.wall.AbstractWallContent;
import com.jaldelor.hookt.serverapi.objects.wall.WallContentFactory;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An outstanding request to friend another user.
 */
public final class FriendRequest {
    /** Profile of the user who initiated the request. */
    public final Profile profile;
	/** Contact Phone Number of the user who initiated the request */
	public final String phone;
	public final String message;
	/** wall content */
	public final ArrayList<AbstractWallContent> wall;

	/**
	 * Create an {@link FriendRequest} from a {@link JSONObject}.
	 * @param o the {@link JSONObject} object.
	 * @throws org.json.JSONException if the {@link JSONObject} is malformed.
	 */
	public FriendRequest(JSONObject o) throws JSONException {
		// "pro" and "phn" are required; a profile that fails to parse aborts the request with a
		// NullPointerException, which fromJSON catches.
		this.profile = Profile.fromJSON(o.getJSONObject("pro"));
        if(this.profile == null)
            throw new NullPointerException("No profile");
		// The phone must be read before the hash is set: the hash from the profile JSON is
		// replaced with the SHA-1 of this number.
		this.phone = o.getString("phn");

        // set the user hash
        this.profile.hash = HashUtils.sha1(this.phone);

		// Null when "msg" is absent.
		this.message = o.optString("msg", null);
        this.wall = WallContentFactory.extractItems(o.optJSONArray("wall"));
	}
	
	/**
	 * Parse a {@link JSONObject} and create a {@link FriendRequest} object.
	 * @param jsonObject the {@link JSONObject} object.
	 * @return the new {@link FriendRequest} object.
	 */
	public static FriendRequest fromJSON(JSONObject jsonObject){
		FriendRequest request = null;

		try {
			request = new FriendRequest(jsonObject);
		} catch(Exception e) {
			Analytics.inboxElementParseFailed(FriendRequest.class, e);
			e.printStackTrace();
			DebugUtils.logThenFailOrRethrow(Inbox.LOGTAG, e);
		}
		
		return request;
	}

    public ContentValues toValues(){
        final ContentValues cv = this.profile.toValues();
        cv.put("phone_number", this.phone);
        // Writes "hash" from the phone, replacing the value copied from the profile.
        cv.put("hash", HashUtils.sha1(this.phone));
        cv.put("incoming_request_message", this.message);
        // Marks the row as an unviewed incoming request every time these values are written.
        cv.put("has_incoming_request", 1);
        cv.put("is_incoming_request_viewed", 0);
        return cv;
    }

    @Override
    public String toString() {
        return toValues().toString();
    }
}
