/*
 * System message naming the user whose profile changed; it holds only that id.
 */
package com.jaldelor.hookt.immessage;

public class IMProfileUpdatedMessage extends IMSystemMessage {

	private String mUserId = null;

	public IMProfileUpdatedMessage(String userId) {
		mUserId = userId;
	}

	public String getUserId() {
		return mUserId;
	}

}
