/*
 * Abstract session type extended by the presence, read and typing messages; it only forwards its
 * constructor arguments upward.
 */
package com.jaldelor.hookt.immessage;

public abstract class IMServerMessage extends IMSessionMessage {

	public IMServerMessage(String conversationId, String messageId, boolean isPseudoMessageId, String userId, String postDate) {
		super(conversationId, messageId, isPseudoMessageId, userId, postDate);
	}

}
