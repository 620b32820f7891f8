package com.jaldelor.hookt.notification;

import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;
import com.jaldelor.hookt.immessage.IMSessionMessage;
import com.jaldelor.hookt.immessage.IMTextMessage;

/**
 * IM notification for new session messages
 */
public class MessageNotification extends BaseChatNotification {

    private String mMessage;
    private int mUnreadCount;
    private IMMessagesDataHelper.MessageType mMessageType;

    public MessageNotification(String sessionId, String displayName, String Message, int sessionMessageCount, IMMessagesDataHelper.MessageType messageType) {
        super(HooktNotificationManager.NotificationType.Message, sessionId, displayName);
        mUnreadCount = sessionMessageCount;
        mMessageType = messageType;
        mMessage = Message;
    }

    /**
     * Only TEXT messages carry text, so other types store a null message and rely on their type
     * for the preview. The cast assumes every TEXT message is an IMTextMessage.
     */
    public MessageNotification(IMSessionMessage msg, int sessionMessageCount) {
        this(msg.getConversationId(), msg.getParticipantName(), msg.getType() == IMMessagesDataHelper.MessageType.TEXT ? ((IMTextMessage) msg).getText() : null, sessionMessageCount, msg.getType());
    }

    public String getMessage() {
        return mMessage;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }

    /**
     * Adds the other's unread count only for the same session, e.g. 2 + 3 = 5. A null or
     * different-session argument leaves this unchanged.
     */
    public void update(MessageNotification other) {
        if (other != null && mSessionId.equals(other.mSessionId)) {
            mUnreadCount += other.mUnreadCount;
        }
    }

    public IMMessagesDataHelper.MessageType getMessageType() {
        return mMessageType;
    }
}
