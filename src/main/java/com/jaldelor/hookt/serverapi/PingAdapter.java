/*
 * Posts to "/ping" with either the caller's JSON object or an empty one, and ignores the reply.
 */
package com.jaldelor.hookt.serverapi;

import org.json.JSONObject;

public class PingAdapter extends BasePostAdapter {
	private JSONObject mPingPayload = null;

	public void setPingPayload(JSONObject payload) {
		mPingPayload = payload;
	}
	@Override
	public void handleSuccess(String stringData) {
	}

	@Override
	public String getPath() {
		return "/ping";
	}

	@Override
	public String getPayload() {
		// Without a payload set, the body is "{}" rather than null.
		String result = null;
		if(mPingPayload != null) {			
			result  = mPingPayload.toString();
		} else {
			JSONObject jsonObject = new JSONObject();
			result  = jsonObject.toString();
		}
		return result;
	}
}
