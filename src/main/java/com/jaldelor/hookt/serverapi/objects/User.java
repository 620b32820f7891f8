package com.jaldelor.hookt.serverapi.objects;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.auth.impl.AccountStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user's credentials.
 */
public final class User {
	/**
	 * "vf" and "uid" are required; push defaults to false and apiKey to null when absent.
	 */
	private User(JSONObject o) throws JSONException {
		this.push = o.optBoolean("ep", false);
        this.accountStatus = AccountStatus.fromInt(o.getInt("vf"));
		this.id = o.getString("uid");
        this.apiKey = o.optString("ak", null);
	}

    /**
     * Parse the credentials ({@link #id}, {@link #accountStatus}, and {@link #apiKey}).
     * @param o the {@link JSONObject} to parse.
     * @return the new {@link User} object.
     */
    public static User fromJSON(JSONObject o) {
		User object = null;
		
		try{
			// Catches any Exception; the result is null when parsing fails and the logging call
			// returns.
			object = new User(o);
		} catch(Exception e) {
			Analytics.inboxElementParseFailed(User.class, e);
			e.printStackTrace();
			DebugUtils.logThenFailOrRethrow(Inbox.LOGTAG, e);
		}
		
		return object;
	}
	
	/** The logged-in user's unique ID. */
	public final String id;
    /** The logged-in user's account status. */
    public final AccountStatus accountStatus;
    /** The logged-in user's API key. */
    public final String apiKey;
	/** Whether push is enabled for the user. */
	@SuppressWarnings("unused")
	public final boolean push;
}
