/*
 * Fetches either every conversation or one by id, chosen by the constructor. The no-argument form
 * sets mHasMany and reads a JSON array from /conversations; the id form reads one object from
 * /conversations/{id}. handleSuccess stores the parsed body and sets mCount, which
 * getConversationsAt uses to bound the index. An optional messageId is sent as a query parameter.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.model.Conversation;
import com.jaldelor.hookt.util.airGLogger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get IM conversations from the server - either all of them or a specific one
 *
 */

public class GetConversationsAdapter extends BaseGetAdapter {
	private boolean mHasMany = false;
	private String mConversationId = null;
	private String mMessageId = null;

	private JSONArray mConversations = null;
	private JSONObject mConversation = null;
	private int mCount = 0;

	public GetConversationsAdapter() {
		// get all conversations
		mHasMany = true;
	}

	public GetConversationsAdapter(String conversationId) {
		// get a specific conversation
		mConversationId = conversationId;
	}

	public int getCount() {
		return mCount;
	}

	/**
	 * get the IM conversation at specific index
	 * @param position
	 * @return {@link Conversation}
	 */
	public Conversation getConversationsAt(int position) {
		Conversation object = null;

		if (mHasMany) {
			// Indexes at or past mCount give null; before handleSuccess, mCount is 0, so every
			// call gives null.
			if (position < mCount) {
				try {
					object = AdapterHelper.imJSONToObject(mConversations
							.getJSONObject(position));
				} catch (JSONException e) {
					airGLogger.e(e.toString(), null);
				}
			}
		} else {
			// The single conversation answers any position of zero or below, e.g. 0 or -1, and
			// gives null for 1 and above.
			if (0 >= position) {
				object = AdapterHelper.imJSONToObject(mConversation);
			}
		}

		return object;
	}

	@Override
	public void handleSuccess(String stringData) {
		if (mHasMany) {
			mConversations = AdapterHelper.getJSONArray(stringData);
			mCount = mConversations.length();
		} else {
			mConversation = AdapterHelper.getJSONObject(stringData);
			mCount = 1;
		}
	}
	
	public void setMessageId(String messageId) {
		mMessageId = messageId;
	}
	
	@Override
	public String getPath() {
		return (mHasMany) ? "/conversations" : "/conversations/"
				+ mConversationId;
	}

	@Override
	public HashMap<String, String> getCGIParams() {
		// Stays null rather than an empty map when no messageId is set.
		HashMap<String, String> params = null;
		
		if(mMessageId != null) {
			params = new HashMap<String, String>();
			params.put("messageId", mMessageId);
		}
		
		return params;
	}

	@Override
	public String getPayload() {
		return null;
	}
}
