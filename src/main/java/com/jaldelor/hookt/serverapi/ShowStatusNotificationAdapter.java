/*
 * Sends a delete to "/contacts/<userId>/statusIgnores/<targetId>" and checks whether the reply
 * names the target user.
 */
package com.jaldelor.hookt.serverapi;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowStatusNotificationAdapter extends BaseDeleteAdapter {
	private String mUserId;
	private String mTargetId = null;
	private String mDisplayName;
	private boolean mNotify = false;

	public ShowStatusNotificationAdapter(String userId, String targetId) {
		mUserId = userId;
		mTargetId = targetId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	@Override
	public void handleSuccess(String stringData) {
		String userId;
		JSONObject jsonObject = AdapterHelper.getJSONObject(stringData);
		try {
			if (jsonObject.has("userId")) {
				userId = jsonObject.getString("userId");
				// mNotify becomes true only when the reply's userId equals the target; without a
				// "userId" key it keeps its prior value, false at first.
				mNotify =  (userId != null && mTargetId.equals(userId));
			}
		} catch (JSONException e) {
		}
	}

	public boolean isNotified() {
		return mNotify;
	}

	@Override
	public String getPath() {
		return "/contacts/" + mUserId + "/statusIgnores/" + mTargetId;
	}
}
