/*
 * Session message for a content kind the client cannot render; it keeps the raw payload string
 * unchanged and reports UNSUPPORTED.
 */
package com.jaldelor.hookt.immessage;

import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;

public class IMUnsupportedSessionMessage extends IMSessionMessage {

	private String mRaw = null;

	/**
	 * Unlike in the sibling classes, raw comes third here, before the pseudo-id flag.
	 */
	public IMUnsupportedSessionMessage(String conversationId, String messageId, String raw, boolean isPseudoMessageId, String userId, String postDate) {
		super(conversationId, messageId, isPseudoMessageId, userId, postDate);
		mRaw = raw;
	}

	public IMMessagesDataHelper.MessageType getType(){
		return IMMessagesDataHelper.MessageType.UNSUPPORTED;
	}

	public String getRaw(){
		return mRaw;
	}
	
	
}
