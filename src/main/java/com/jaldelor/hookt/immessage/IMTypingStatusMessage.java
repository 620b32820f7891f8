/*
 * Session message reporting a user's typing state, which arrives as a numeric string and is mapped
 * to a TypingStatus constant at construction.
 */
package com.jaldelor.hookt.immessage;

import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;
import com.jaldelor.hookt.util.airGLogger;

public class IMTypingStatusMessage extends IMServerMessage {

	private TypingStatus mTypingStatus = null;

	public IMTypingStatusMessage(String conversationId, String messageId, boolean isPseudoMessageId, String userId, String postDate, String typingStatus) {

		super(conversationId, messageId, isPseudoMessageId, userId, postDate);

		mTypingStatus = typingStatusFromString(typingStatus);

	}

	@SuppressWarnings("boxing")
	private TypingStatus typingStatusFromString(String typingStatusString) {

		int typingStatusIndex = -1;

		try {
			typingStatusIndex = Integer.valueOf(typingStatusString);
		} catch (Exception ex) {
			airGLogger.e(ex.toString(), null);
		}

		TypingStatus[] typingStatusValues = TypingStatus.values();

		// Reads the string as an ordinal: "1" gives TYPING and "0" gives UNKNOWN; "5", or null or
		// non-numeric input that leaves the index at -1, also gives UNKNOWN.
		return ((typingStatusIndex >= 0 && typingStatusIndex < typingStatusValues.length) ? typingStatusValues[typingStatusIndex] : TypingStatus.UNKNOWN);

	}

	public TypingStatus getTypingStatus() {
		return mTypingStatus;
	}

	public IMMessagesDataHelper.MessageType getType(){
		return IMMessagesDataHelper.MessageType.TYPING_STATUS;
	}

	/**
	 * The parser indexes by ordinal, so reordering or inserting constants changes what each
	 * incoming number means.
	 */
	public enum TypingStatus {
		UNKNOWN,
		TYPING
	}

}
