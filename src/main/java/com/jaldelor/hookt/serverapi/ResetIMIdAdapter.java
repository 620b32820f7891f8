/*
 * Sends a delete to "/users/<userId>/hooktid" and reads the new hooktId and user id from the
 * reply.
 */
package com.jaldelor.hookt.serverapi;

import org.json.JSONObject;

public class ResetIMIdAdapter extends BaseDeleteAdapter {

	private String mUserId;
	private String mIMId;

	public ResetIMIdAdapter(String userid) {
		mUserId = userid;
	}

	@Override
	public String getPath() {
		return "/users/" + mUserId + "/hooktid";
	}

	@Override
	public void handleSuccess(String jsonData) {
		JSONObject result = AdapterHelper.getJSONObject(jsonData);

		if (!result.isNull("hooktId")) {
			mIMId = result.optString("hooktId");
		}

		if (!result.isNull("userId")) {
			// A userId in the reply replaces the constructor's value, so getUserId returns the
			// server's id once one arrives.
			mUserId = result.optString("userId");
		}
	}

	public String getIMId() {
		return mIMId;
	}

	public String getUserId() {
		return mUserId;
	}
}
