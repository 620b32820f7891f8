/*
 * Server-side session message that marks reading progress: besides the common session fields it
 * stores the id of the last message read, returned unchanged, and getType reports READ.
 */
package com.jaldelor.hookt.immessage;

import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;

public class IMReadMessage extends IMServerMessage {

	private String mLastReadMessageId = null;

	public IMReadMessage(String conversationId, String messageId, boolean isPseudoMessageId, String userId, String postDate, String lastReadMessageId) {

		super(conversationId, messageId, isPseudoMessageId, userId, postDate);

		mLastReadMessageId = lastReadMessageId;
		
	}

	public String getLastReadMessageId() {
		return mLastReadMessageId;
	}

	public IMMessagesDataHelper.MessageType getType(){
		return IMMessagesDataHelper.MessageType.READ;
	}

}
