/*
 * Holds one conversation's id, participants and name, which are fixed at construction. The unread
 * count, starting at zero, and the last message, starting at null, can be changed later through
 * setters.
 */
package com.jaldelor.hookt;

import com.jaldelor.hookt.immessage.IMSessionMessage;

public class IMConversation {

	private String mConversationId;
	private String[] mParticipants;
	private String mName;
	private int mUnreadMsgNum = 0;
	private IMSessionMessage mLastMessage = null;
	
	public IMConversation(String conversationId, String[] participants, String name) {
		mConversationId  = conversationId;
		mParticipants = participants;
		mName = name;
	}
	
	public void setUnreadMsgNum(int unreadMsgNum) {
		mUnreadMsgNum = unreadMsgNum;
	}
	
	public void setLastMessage(IMSessionMessage lastMsg) {
		mLastMessage = lastMsg;
	}
	
	public IMSessionMessage getLastMessage() {
		return mLastMessage;
	}
	
	public int getUnreadMsgNum() {
		return mUnreadMsgNum;
	}
	
	public String[] getParticipants() {
		return mParticipants;
	}
	
	public String getConversationId() {
		return mConversationId;
	}
	
	public String getName() {
		return mName;
	}
}
