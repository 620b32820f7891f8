/*
 * System message naming the user whose photo changed; it holds only that id.
 */
package com.jaldelor.hookt.immessage;

public class IMPhotoUpdatedMessage extends IMSystemMessage {

	private String mUserId = null;

	public IMPhotoUpdatedMessage(String userId) {
		mUserId = userId;
	}

	public String getUserId() {
		return mUserId;
	}

}
