/*
 * Posts {"name": <name>} to "/conversations/<conversationId>" to rename that conversation and
 * ignores the reply.
 */
package com.jaldelor.hookt.serverapi;

import org.json.JSONException;
import org.json.JSONObject;

public class RenameConversationAdapter extends BasePostAdapter {
	
	private String mName;
	private String mConversationId;

	public RenameConversationAdapter(String conversationId, String name) {
		mName = name;
		mConversationId = conversationId;
	}

	@Override
	public String getPayload() {
		JSONObject obj = new JSONObject();
		try {
			// If put throws, the empty object is still sent as "{}".
			obj.put("name", mName);
		} catch (JSONException e) { }
		
		return obj.toString();
	}

	@Override
	public String getPath() {
		return "/conversations/" + mConversationId;
	}

	public void handleSuccess(String stringData) {
	}
}
