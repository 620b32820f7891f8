/*
 * Represents one chat session's pending notification: sender name, latest text, message count and
 * message type, with the session id as its id. Through update, a later notification for the same
 * session merges into this one.
 */
package com.jaldelor.hookt.notification;

import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;

public class IMMessageNotification extends BaseNotification {

	private String mDisplayName;
    private int mSessionMessagesCount;
    private IMMessagesDataHelper.MessageType mMessageType;

	public IMMessageNotification(String sessionId, String displayName, String message, int sessionMessageCount, IMMessagesDataHelper.MessageType messageType) {
		super(sessionId, message, HooktNotificationManager.NotificationType.Message);
		this.mDisplayName = displayName;
        this.mSessionMessagesCount = sessionMessageCount;
        this.mMessageType = messageType;
	}

    public IMMessagesDataHelper.MessageType getMessageType() {
        return mMessageType;
    }

    public String getDisplayName() {
		return mDisplayName;
	}

    public int getSessionMessagesCount() {
        return mSessionMessagesCount;
    }

    public String getMessage() {
        return mMessage;
    }

	@Override
	public <T extends BaseNotification> boolean update(T notification) {
		if (!(notification instanceof IMMessageNotification))
			return false;
		
		IMMessageNotification incomingNotification = (IMMessageNotification)notification;
		if (mId.equals(incomingNotification.getId())) {
			this.mDisplayName = incomingNotification.getDisplayName();
			this.mMessage = incomingNotification.getMessage();
            this.mSessionMessagesCount += incomingNotification.getSessionMessagesCount();
            this.mMessageType = incomingNotification.getMessageType();
			return true;
		}
		
		return false;
	}
}
