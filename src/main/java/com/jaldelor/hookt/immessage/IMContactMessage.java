/*
 * Session message that shares a contact: the superclass records the conversation, sender, post
 * date and message id, then the contact id is stored and can later be replaced through
 * setContactId.
 */
package com.jaldelor.hookt.immessage;

import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;

public class IMContactMessage extends IMSessionMessage {

	private String mContactId = null;

	public IMContactMessage(String conversationId, String messageId, boolean isPseudoMessageId, String userId, String postDate, String contactId) {

		super(conversationId, messageId, isPseudoMessageId, userId, postDate);

		setContactId(contactId);
		
	}

	public void setContactId(String contactId) {
		mContactId = contactId;
	}

	public String getContactId() {
		return mContactId;
	}

	public IMMessagesDataHelper.MessageType getType(){
		return IMMessagesDataHelper.MessageType.CONTACT;
	}

}
