package com.jaldelor.hookt.notification;

import com.jaldelor.hookt.immessage.IMPresenceMessage;

/**
 * Records whether a participant joined or left a chat session.
 */
public class PresenceNotification extends BaseChatNotification {
	private boolean mJoined;
	public PresenceNotification(String sessionId, String displayName, boolean joined) {
		// Uses the Message notification type, not a separate presence type.
		super(HooktNotificationManager.NotificationType.Message, sessionId, displayName);
        mJoined = joined;
	}

	public PresenceNotification(IMPresenceMessage msg) {
		this(msg.getConversationId(), msg.getParticipantName(), msg.isPresent());
	}
	
	public int getNotificationId() {
		return mSessionId.hashCode();	// allows only one notification per presence session
	}
	
	public boolean hasJoined() {
		return mJoined;
	}
}
