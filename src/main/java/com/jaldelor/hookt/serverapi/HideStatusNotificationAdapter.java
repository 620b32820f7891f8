/*
 * Posts to /contacts/<userId>/statusIgnores to stop status notifications from one target, whose id
 * goes in the payload as a one-element array. With a null target it sends "[]" plus the parameter
 * all=1 to hide all of them. The reply may echo a userId and display name; isNotified reports
 * whether that echo matched the target.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.util.airGLogger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HideStatusNotificationAdapter extends BasePostAdapter {

	private String mUserId;
	private String mTargetId = null;
	private String mDisplayName;
	private boolean mNotify = true;
	private boolean mDelete;

	public HideStatusNotificationAdapter(final String userId, final String targetId) {
		super();

		mUserId = userId;
		mTargetId = targetId;
		mDisplayName = null;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	@Override
	public void handleSuccess(String stringData) {
		JSONObject jsonObject = AdapterHelper.getJSONObject(stringData);
		try {
			if (jsonObject.has("userId")) {
				String userId = jsonObject.getString("userId");
				// True only when the echoed id equals the target. A null target, or a different
				// id, gives false. If the reply has no userId, the initial true is kept.
				mNotify = (userId != null && userId.equals(mTargetId)) ? true : false;
			}
			if (jsonObject.has("display")) {
				mDisplayName = jsonObject.getString("display");
			}
		} catch (JSONException e) { }
	}
	
	public boolean isNotified() {
		return mNotify;
	}
	
	@Override
	public String getPath() {
		return "/contacts/" + mUserId + "/statusIgnores";
	}

	@Override
	public String getPayload() {
		// Example: target "u7" gives ["u7"]; a null target gives "[]".
		String retval = "[]";

		if (null != mTargetId) {
			try {
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(mTargetId);
				retval = jsonArray.toString();
			}
			catch (Exception ex) {
				airGLogger.e(ex.toString(), null);
			}
		}

		return retval;
	}

	@Override
	public HashMap<String, String> getCGIParams() {
		// Returns null rather than an empty map when a single target is given.
		HashMap<String, String> params = null;
		// without a target, all status notifications are hidden
		if (mTargetId == null) {
			params = new HashMap<String, String>();
			params.put("all", "1");
		}
		return params;
	}
}
