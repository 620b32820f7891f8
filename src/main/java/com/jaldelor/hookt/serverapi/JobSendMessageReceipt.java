package com.jaldelor.hookt.serverapi;

import android.content.ContentResolver;
import android.content.Context;

import com.jaldelor.hookt.provider.ProviderUtils;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Job implementation for sending a message read receipt.
 */
final class JobSendMessageReceipt extends BaseServerApiJob {
	
	private final String mMsgId;
	/**
	 * Holds the isGroupChat argument and picks the conversation path segment.
	 */
	private final boolean mIsServerChat;
	private final String mChatId;

	/**
	 * Constructor
	 * @param msgId	Message id to send receipt for.
	 * @param isGroupChat	Is this a group chat message?
	 * @param callback	Your callback handler for all api related objects.
	 * @param parent	Parent class
	 */
	protected JobSendMessageReceipt(final IServerAPICallback callback,
			final ServerAPI parent, final String msgId, final String chatId,
			final boolean isGroupChat) {
		super(callback, parent);
		mMsgId = msgId;
		mIsServerChat = isGroupChat;
		mChatId = chatId;
	}
	
	@SuppressWarnings("null")
	@Override
	protected HttpUriRequest createRequest() {
	
		// Same path as sending a message. The receipt is told apart only by its {"mr": msgId}
		// body.
		final String convSegment = (mIsServerChat)? "/conversation" : "/user";
		final String path = new StringBuilder().append("message").
				append(convSegment).append('/').
				append(mChatId).toString();
	
		try {
			final JSONObject payload = new JSONObject();
			payload.put("mr", mMsgId);			
			return HttpRequestFactory.withPayload(APIConstants.Method.POST, ServerAPIConfig.getServerUrl(path, null), payload.toString());
		} catch (final JSONException e) {
			return null;
		}
		
	}
	
	@SuppressWarnings("null")
	@Override
	protected Object processSuccessObject(final Object obj) throws APIResultProcessException {
		final Context ctx = this.getContext();
		final ContentResolver cp = ctx.getContentResolver();
		
		// Mark everything unread and older than this message in its conversation as read
		final int updated = ProviderUtils.markOlderMessagesInChatAsRead(cp, mMsgId);
		LOG.d("marked %d messages as read", updated);
		
		return obj;
	}
	
}//EOC
