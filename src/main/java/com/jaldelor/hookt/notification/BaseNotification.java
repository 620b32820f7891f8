package com.jaldelor.hookt.notification;

import com.jaldelor.hookt.notification.HooktNotificationManager.NotificationType;

/**
 * The manager dispatches on runtime class; this type is only logged for unhandled kinds.
 */
public abstract class BaseNotification
{
    private NotificationType mType;

    protected BaseNotification(NotificationType type)
    {
        mType = type;
    }

    public NotificationType getType()
    {
        return mType;
    }
}
