/*
 * Session message for a shared image that stores only the photo name beside the common session
 * fields; getType reports IMAGE so callers can branch on the message kind.
 */
package com.jaldelor.hookt.immessage;

import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;

public class IMImageMessage extends IMSessionMessage {

	private String mPhotoName = null;

	public IMImageMessage(String conversationId, String messageId, boolean isPseudoMessageId, String userId, String postDate, String photoName) {

		super(conversationId, messageId, isPseudoMessageId, userId, postDate);

		mPhotoName = photoName;

	}

	public String getPhotoName() {
		return mPhotoName;
	}
	
	public IMMessagesDataHelper.MessageType getType(){
		return IMMessagesDataHelper.MessageType.IMAGE;
	}

}
