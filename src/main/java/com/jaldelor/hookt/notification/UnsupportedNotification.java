package com.jaldelor.hookt.notification;

import com.jaldelor.hookt.immessage.IMUnsupportedSessionMessage;

/**
 * Notification created when an unsupported conversation is encountered.
 */
public class UnsupportedNotification extends BaseNotification {
    private String mSessionId;

    /**
     * Creates a new {@link UnsupportedNotification}
     * for the NotificationType Unsupported
     *
     * @param sessionId The session id to associate with this message
     */
    public UnsupportedNotification(String sessionId) {
        super(HooktNotificationManager.NotificationType.Unsupported);
        mSessionId = sessionId;
    }

    /**
     * Takes the session id from the message's conversation id, so both constructors fill the same
     * field.
     */
    public UnsupportedNotification(IMUnsupportedSessionMessage unsupported) {
        super(HooktNotificationManager.NotificationType.Unsupported);
        mSessionId = unsupported.getConversationId();
    }

    /**
     * @return the session ID. May be {@code null}.
     */
    public String getSessionId() {
        return mSessionId;
    }

}
