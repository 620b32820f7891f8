/*
 * Parses a status notification toggle from JSON: a global mute flag plus an optional per-user show
 * flag.
 */
package com.jaldelor.hookt.immessage;

import org.json.JSONObject;

public class IMStatusToggleSystemMessage extends IMSystemMessage {

	private boolean mIsMuteAll = false;
	private boolean mToggleStatus = false;
	private boolean mHasToggleStatus = false;
	private String mUserId;

	public IMStatusToggleSystemMessage(JSONObject msgContent) {

		boolean hasToggleStatus = false;

		if (msgContent.has("statusNotificationOff")) {
			// Only a value of 1 mutes; 0, any other number or a non-numeric value gives false.
			mIsMuteAll = msgContent.optInt("statusNotificationOff", 0) == 1;
		}

		hasToggleStatus = msgContent.has("statusNotification");
		// userId is read only alongside statusNotification, so without that key getUserId returns
		// null and hasToggleStatus returns false.
		if (hasToggleStatus) {
			mToggleStatus = msgContent.optInt("statusNotification", 0) == 1;
			mHasToggleStatus = hasToggleStatus;
			mUserId = msgContent.optString("userId");
		}

	}

	public boolean isMuteAll() {
		return mIsMuteAll;
	}

	public boolean hasToggleStatus() {
		return mHasToggleStatus;
	}

	public boolean getShowStatus() {
		return mToggleStatus;
	}

	public String getUserId() {
		return mUserId;
	}

}
