package com.jaldelor.hookt.serverapi;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.model.message.MessageFactory;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.model.message.chat.HooktPictureMessage;
import com.jaldelor.hookt.provider.BaseServerContentColumns;
import com.jaldelor.hookt.provider.ChatColumns;
import com.jaldelor.hookt.provider.MessageColumns;
import com.jaldelor.hookt.provider.ProviderUtils;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Job implementation for sending a message. <br />
 * This job handles the process of formatting a message equivalent to its 'abstract'
 * {@link AbstractHooktChatMessage} counterpart to send it to the server.
 */
public class JobSendMessage extends BaseServerApiJob {
    
    /**
     * Local row of the message. It is null for non-storable messages, and onStart and onFinish
     * then skip all database work.
     */
    protected Uri mMessageUri = MessageColumns.CONTENT_URI;
    protected MessageFactory.MessageType mType;
	private AbstractHooktChatMessage mMsg = null;
	protected final boolean mIsGroupChat;
	protected final ContentResolver mResolver;
	/**
	 * These three fields are set by processSuccessObject or setFailed and written back to the row
	 * in onFinish.
	 */
	protected long mServerTimestamp;
	protected String mFinalMessageId;
	protected BaseServerContentColumns.ServerContentState mFinalState;
	
	/**
	 * Constructor
	 * @param uri	The uri of the message you wish to build a job for.
	 * @param isGroupChat	Is this an outgoing group chat message?
	 * @param callback	Your callback handler for all api related objects.
	 * @param parent	Parent class
	 */
	protected JobSendMessage(final Uri uri, final boolean isGroupChat,
			final ISendMessageCallback callback, final ServerAPI parent) {
		super(callback, parent);
		mIsGroupChat = isGroupChat;
		mResolver = getContext().getContentResolver();
		mMessageUri = uri;
	}
	
	/**
	 * Constructor
	 * @param msg	The {@link AbstractHooktChatMessage} you wish to build a job for.
	 * @param isGroupChat	Is this an outgoing group chat message?
	 * @param callback	Your callback handler for all api related objects.
	 * @param parent	Parent class
	 */
	protected JobSendMessage(final AbstractHooktChatMessage msg,
			final boolean isGroupChat, final ISendMessageCallback callback,
			final ServerAPI parent) {
		super(callback, parent);
		mMsg = msg;
		mIsGroupChat = isGroupChat;
		mResolver = getContext().getContentResolver();
		mMessageUri = null;
	}
	
	/**
	 * Loads the message from its uri, or inserts a storable one first so later state updates have
	 * a row. onStart and onFinish dereference mMsg, so it must be set before they run.
	 */
	@SuppressWarnings("null")
	@Override
	protected HttpUriRequest createRequest() {
		
		// There must be a message or else what are you doing??
		if (mMsg == null && mMessageUri == null)
			throw new NullPointerException("Failed to prepare outgoing message for send");
		
		// load the message from its uri, or store the given one to the db
		if (mMsg == null) {
			mMsg = MessageFactory.fromUri(this.getContext(), mMessageUri);
		}
		else {
			if (mMsg.isStorable()) {
				mMessageUri = mResolver.insert(MessageColumns.CONTENT_URI, mMsg.toContentValues());
			}
			else {
				mMessageUri = null;
			}
		}
		if (mMsg == null) {
			throw new NullPointerException("Failed to prepare outgoing message for send");
		}
		
		// Path is message/conversation/<chatId> for group chats and message/user/<chatId>
		// otherwise.
		final String convSegment = (mIsGroupChat)? 
				"/conversation" : "/user";

		final String path = new StringBuilder().append("message").
				append(convSegment).append('/').
				append(mMsg.ChatId).toString();
		
		try {
			final JSONObject json = mMsg.toJSON();
			
			LOG.i("path:%s;payload:%s", path, json);
			return HttpRequestFactory.withPayload(APIConstants.Method.POST, ServerAPIConfig.getServerUrl(path, null), json);
		} catch (final JSONException e) {
			return null;
		}
		
	}
	
	@Override
	protected void onStart() {
		if (!mMsg.isStorable()) {
			return;
		}
		
		// mark the message as sending and set its timestamp
		final ContentValues values = new ContentValues();
		// State is stored as the enum ordinal, so reordering ServerContentState changes the
		// meaning of stored rows.
		values.put("state", BaseServerContentColumns.ServerContentState.SENDING.ordinal());
		// Local send time. onFinish replaces it with the server's Created value only when that
		// value is positive.
		values.put("timestamp", System.currentTimeMillis());
		mResolver.update(mMessageUri, values, null, null);
	}
	
	@SuppressWarnings("null")
	@Override
	protected Object processSuccessObject(final Object obj) throws APIResultProcessException {
		try {
			final AbstractHooktChatMessage chatMsg = (AbstractHooktChatMessage) MessageFactory.fromJSON((JSONObject) obj);
			
			mServerTimestamp = chatMsg.Created;
			mFinalState = BaseServerContentColumns.ServerContentState.COMPLETE;
			mFinalMessageId = chatMsg.Id;
		} catch (final JSONException e) {
			throw new APIResultProcessException(APIConstants.ERROR_CODE.LOCAL_PARSE_FAILED, e, null);
		}
		
		return obj;
	}
	
	@Override
	protected void setFailed(final Error error) {
		super.setFailed(error);
		
		Analytics.sendMessageFailed(status, error.code);
		
		// -1 and null keep the local timestamp and id, because onFinish writes only a positive
		// timestamp and a non-empty id.
		mServerTimestamp = -1;
		mFinalState = BaseServerContentColumns.ServerContentState.FAILED;
		mFinalMessageId = null;
	}
	
	@Override
	protected void onFinish() {
		
		if (!mMsg.isStorable()) {
			return;
		}
		
		final ArrayList<ContentProviderOperation> operations =
			new ArrayList<ContentProviderOperation>(2);

        ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(mMessageUri);

        if (mServerTimestamp > 0) {
			op.withValue("timestamp", mServerTimestamp);
		}

        if (!TextUtils.isEmpty(mFinalMessageId)) {
			op.withValue("id", mFinalMessageId);
		}

		// For picture messages the row's content becomes the photo id.
		if (mMsg.Type == MessageFactory.MessageType.PICTURE)
		{
			// store the picture's photo id as the message content
			op.withValue("content", ((HooktPictureMessage)mMsg).photoId);
		}

        op.withValue("state", mFinalState.ordinal());
        operations.add(op.build());

        // Sending into a chat marked deleted restores it. Only rows with is_deleted=1 match, so
        // other chats are untouched.
        operations.add(
        		ContentProviderOperation.newUpdate(ChatColumns.CONTENT_URI)
        		.withSelection("id=? AND is_deleted=?",
		        		new String[] { mMsg.ChatId, String.valueOf(1)})
	        	.withValue("is_deleted", 0)
	        	.build());

        // Both updates go in one batch.
        ProviderUtils.applyBatch(mResolver, operations);
	}
	
	@Override
	protected String getDetails() {
		return (mMessageUri == null) ? mMsg.Type.name() : mMessageUri.toString();
	}
	
}
