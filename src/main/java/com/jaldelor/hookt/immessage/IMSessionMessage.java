package com.jaldelor.hookt.immessage;

import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;

import java.util.Random;

/**
 * Subclasses must report a MessageType. The participant name is not set here and stays null until
 * setParticipantName is called.
 */
public abstract class IMSessionMessage extends IMMessage {

	protected String mConversationId = null;
	protected String mMessageId = null;
	protected String mUserId = null;
	protected String mPostDate = null;
	protected String mParticipantName;

	public IMSessionMessage(String conversationId, String messageId, boolean isPseudoMessageId, String userId, String postDate) {

		mConversationId = conversationId;

		// Pseudo ids are prefixed with the class name; a missing id is replaced by a random number.
		mMessageId = (isPseudoMessageId ? getClass().getName() : "");
		// For example, pseudo id "42" on IMTextMessage gives
		// "com.jaldelor.hookt.immessage.IMTextMessage42". A null id gives a new random long, possibly
		// negative.
		mMessageId += (messageId == null ? String.valueOf(new Random().nextLong()) : messageId);

		mUserId = userId;
		mPostDate = postDate;

	}

	public String getParticipantName() {
		return mParticipantName;
	}
	
	public void setParticipantName(String name) {
		mParticipantName = name;
	}

	public String getConversationId() {
		return mConversationId;
	}

	public String getMessageId() {
		return mMessageId;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getPostDate() {
		return mPostDate;
	}

	public abstract IMMessagesDataHelper.MessageType getType();
	
}
