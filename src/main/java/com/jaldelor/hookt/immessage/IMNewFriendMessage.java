/*
 * System message announcing a new friend, carrying that friend's user id and name, both fixed at
 * construction.
 */
package com.jaldelor.hookt.immessage;

public class IMNewFriendMessage extends IMSystemMessage {

	private String mUserId = null;
	private String mFriendName = null;

	public IMNewFriendMessage(String userId, String friendName) {
		mUserId = userId;
		mFriendName = friendName;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getFriendName() {
		return mFriendName;
	}

}
