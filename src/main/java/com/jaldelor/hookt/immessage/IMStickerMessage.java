/*
 * Session message for a sticker; it stores the sticker id beside the common session fields and
 * reports STICKER as its type.
 */
package com.jaldelor.hookt.immessage;

import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;

public class IMStickerMessage extends IMSessionMessage {

	private String mStickerId = null;

	/**
	 * The stickerId argument is stored unchanged.
	 */
	public IMStickerMessage(String conversationId, String messageId, boolean isPseudoMessageId, String userId, String postDate, String stickerId) {

		// The message id, with its pseudo-id prefix or random fallback, is built in the superclass
		// before the sticker id is set.
		super(conversationId, messageId, isPseudoMessageId, userId, postDate);

		mStickerId = stickerId;

	}

	public String getStickerId() {
		return mStickerId;
	}
	
	public IMMessagesDataHelper.MessageType getType(){
		return IMMessagesDataHelper.MessageType.STICKER;
	}

}
