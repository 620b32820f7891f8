/*
 * Links a Facebook id to a user by sending a PUT to /users/{userId}/facebookId, with the Facebook
 * id as the body and the access token as a request parameter. After dispatch, callers read
 * idExists and authenticationLookupFailed to learn why it failed.
 */
package com.jaldelor.hookt.serverapi;

import java.util.HashMap;

import org.json.JSONObject;

public class FacebookConnectAdapter extends BasePutAdapter {
	private String mUserId;
	private String mFacebookToken;
	private String mFacebookId;
	private boolean mIdExists;
	private boolean mAuthenticationLookupFailed;
	
	private static final String KEY_ACCESS_TOKEN = "accessToken";
	
	public FacebookConnectAdapter(String userId, String facebookId, String facebookToken) {
		mUserId = userId;
		mFacebookToken = facebookToken;
		mFacebookId = facebookId;
	}
	
	public boolean idExists() { return mIdExists; }
	
	public boolean authenticationLookupFailed() {
		return mAuthenticationLookupFailed;
	}

	@Override
	public HashMap<String, String> getCGIParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(KEY_ACCESS_TOKEN, mFacebookToken);		
		return params;
	}

	@Override
	public String getPayload() {
		// Wraps the id in double quotes so the body is a JSON string literal, e.g. abc becomes
		// "abc".
		return "\"" + mFacebookId + "\"";
	}

	@Override
	public void handleSuccess(String stringData) {}
	
	@Override
	public boolean handleBadRequestError(String jsonData) {
		boolean handled = true;
		JSONObject data = AdapterHelper.getJSONObject(jsonData);
		
		final int code = data.optInt("code");
		
		switch (code) {
		case ERRORCODE_FACEBOOK_ID_LOCKED:
			mIdExists = true;
			setFailed();
			break;
		default:
			// Other codes return false as unhandled; the dispatcher still marks the adapter failed
			// for every non-200 status.
			handled = false;
			break;
		}
		
		return handled;
	}
	
	@Override
	public boolean handleAuthenticationError(String jsonData) {
		// Returning true tells Dispatcher.processAdapterResult that the 401 was handled, so it
		// sets this flag instead of throwing InvalidUserException.
		mAuthenticationLookupFailed = true;
		setFailed();
		return true;
	}

	@Override
	public String getPath() {
		return "/users/" + mUserId + "/facebookId";
	}

}
