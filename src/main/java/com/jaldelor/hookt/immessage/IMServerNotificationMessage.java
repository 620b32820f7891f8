/*
 * System message carrying server notification text; getMessage turns a null text into an empty
 * string.
 */
package com.jaldelor.hookt.immessage;

public class IMServerNotificationMessage extends IMSystemMessage {

	private String mMessage = null;

	public IMServerNotificationMessage(String message) {
		mMessage = message;
	}

	public String getMessage() {
		return (mMessage == null ? "" : mMessage);
	}
}
