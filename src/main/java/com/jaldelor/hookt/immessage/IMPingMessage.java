/*
 * Message wrapping a ping's JSON payload, which is stored as given and returned by getPingPayload.
 */
package com.jaldelor.hookt.immessage;

import org.json.JSONObject;

public class IMPingMessage extends IMMessage {

	private JSONObject mPingPayload = null;

	public IMPingMessage(JSONObject payload) {
		mPingPayload = payload;
	}

	public void setPayload(JSONObject payload) {
	}

	public JSONObject getPingPayload() {
		return mPingPayload;	
	}

}
