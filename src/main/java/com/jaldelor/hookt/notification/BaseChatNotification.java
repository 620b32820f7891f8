/*
 * Base for notifications tied to a chat session, adding a session id and display name to the type;
 * both are set once by the protected constructor and only read afterwards.
 */
package com.jaldelor.hookt.notification;

import com.jaldelor.hookt.notification.HooktNotificationManager.NotificationType;

public class BaseChatNotification extends BaseNotification
{
    protected String mSessionId = null;
    protected String mDisplayName = null;

    protected BaseChatNotification(NotificationType type, String sessionId, String displayName)
    {
        super(type);

        mSessionId = sessionId;
        mDisplayName = displayName;
    }

    public String getSessionId()
    {
        return mSessionId;
    }

    public String getDisplayName()
    {
        return mDisplayName;
    }
}
