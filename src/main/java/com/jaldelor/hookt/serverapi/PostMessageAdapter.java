/*
 * Posts one message to "/messages/<conversationId>". Each set...Message method replaces mMessage
 * with a new JSON object holding a single kind of content, so only the last one called is sent;
 * getPayload serializes it and needs a setter called first, since mMessage starts null. The reply
 * yields the message id and creation time, and a forbidden reply marks access denied.
 */
package com.jaldelor.hookt.serverapi;

import org.json.JSONException;
import org.json.JSONObject;

public class PostMessageAdapter extends BasePostAdapter {
	private String mConversationId;
	private JSONObject mMessage;
	private String mMessageId;
	private long mPostDate;
	private boolean mAccessDenied;

	public PostMessageAdapter(String conversationId) {
		mConversationId = conversationId;
	}

	public void setTextMessage(String text) {
		mMessage = new JSONObject();

		try {
			mMessage.put("text", text);
		} catch (JSONException e) {
		}
	}

	public String getMessageId() {
		return mMessageId;
	}

	public long getPostDate() {
		return mPostDate;
	}

	public void setContactMessage(String contactId) {
		mMessage = new JSONObject();

		try {
			mMessage.put("userId", contactId);
		} catch (JSONException e) {
		}
	}

	public void setStickerMessage(String stickerId) {
		mMessage = new JSONObject();

		try {
			mMessage.put("sticker", stickerId);
		} catch (JSONException e) {
		}
	}

	/**
	 * Coordinates are sent as strings under separate keys.
	 */
	public void setLocationMessage(String longitude, String latitude) {
		mMessage = new JSONObject();

		try {
			mMessage.put("longitude", longitude);
			mMessage.put("latitude", latitude);
		} catch (JSONException e) {
		}
	}

	public void setTypingStatusMessage(String typingStatus) {
		mMessage = new JSONObject();

		try {
			mMessage.put("userIsTyping", typingStatus);
		} catch (JSONException e) {
		}
	}

	public void setMessageReadMessage(String messageId) {
		mMessage = new JSONObject();

		try {
			mMessage.put("messageIsRead", messageId);
		} catch (JSONException e) {
		}
	}
	
	
	public boolean isAccessDenied() {
		return mAccessDenied;
	}
	
	@Override
	public void handleSuccess(String jsonData) {
		JSONObject message = AdapterHelper.getJSONObject(jsonData);

		try {
			// A missing "id" skips reading "created" too, leaving mPostDate at 0.
			mMessageId = message.getString("id");
			mPostDate = message.getLong("created");
		} catch (JSONException e) {
		}

	}

	@Override
	public boolean handleForbiddenError(String jsonData) {
		// Besides the flag, the request is marked failed and the error reported handled.
		mAccessDenied = true;
		setFailed();
		return true;
	}

	@Override
	public String getPayload() {
		return mMessage.toString();
	}

	@Override
	public String getPath() {
		return "/messages/" + mConversationId;
	}

}
