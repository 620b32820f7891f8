/*
 * Server-side session message reporting whether a user is present in a conversation; the flag is
 * set once in the constructor, and getType reports PRESENCE.
 */
package com.jaldelor.hookt.immessage;

import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;

public class IMPresenceMessage extends IMServerMessage {

	private boolean mIsPresent = false;

	public IMPresenceMessage(String conversationId, String messageId, boolean isPseudoMessageId, String userId, String postDate, boolean isPresent) {

		super(conversationId, messageId, isPseudoMessageId, userId, postDate);

		mIsPresent = isPresent;
		
	}

	public boolean isPresent() {
		return mIsPresent;
	}

	public IMMessagesDataHelper.MessageType getType(){
		return IMMessagesDataHelper.MessageType.PRESENCE;
	}

}
