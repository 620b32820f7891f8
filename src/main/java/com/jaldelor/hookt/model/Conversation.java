package com.jaldelor.hookt.model;

import com.jaldelor.hookt.immessage.IMSessionMessage;

/**
 * Model of a conversation containing the most relevant information regarding
 * a conversation.
 */
public class Conversation
{
	//last message in the conversation. If null, then no messages
	private IMSessionMessage mLastMessage = null;
	//number of unread messages
	private int mUnreadMsgNum = 0;
	//participants
	private String[] mParticipants;
	//id of group chat or conversation identifier in case of a single party
	private String mConversationId;
	//name for displaying in the ui
	private String mName;
	//receipt id of the last message
	private String mReceiptId = null;

	public Conversation(String conversationId, String[] participants, String mName)
	{
		mConversationId = conversationId;
		// The array is kept and returned by reference, so changes by callers show through.
		mParticipants = participants;
		// The parameter shadows the field, so the this. qualifier is required.
		this.mName = mName;
	}

	public void setUnreadMsgNum(int unreadMsgNum)
	{
		mUnreadMsgNum = unreadMsgNum;
	}
	public void setLastMessage(IMSessionMessage lastMsg)
	{
		// Null means the conversation has no messages.
		mLastMessage = lastMsg;
	}
	public IMSessionMessage getLastMessage()
	{
		return mLastMessage;
	}
	public int getUnreadMsgNum()
	{
		return mUnreadMsgNum;
	}

	public String[] getParticipants()
	{
		return mParticipants;
	}

	public String getConversationId()
	{
		return mConversationId;
	}

	public String getName()
	{
		return mName;
	}

	public String getReceiptId()
	{
		return mReceiptId;
	}

	public void setReceiptId(String receiptId)
	{
		this.mReceiptId = receiptId;
	}


}
