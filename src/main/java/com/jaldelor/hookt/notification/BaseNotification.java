package com.jaldelor.hookt.notification;

import com.jaldelor.hookt.notification.HooktNotificationManager.NotificationType;

/**
 * The manager dispatches on runtime class; this type is only logged for unhandled kinds.
 */
public abstract class BaseNotification
{
    private NotificationType mType;
    /** Set only by the (id, message, type) constructor; null for the other kinds. */
    protected String mId;
    protected String mMessage;

    protected BaseNotification(NotificationType type)
    {
        mType = type;
    }

    protected BaseNotification(String id, String message, NotificationType type)
    {
        this(type);
        mId = id;
        mMessage = message;
    }

    public NotificationType getType()
    {
        return mType;
    }

    public String getId()
    {
        return mId;
    }

    /**
     * True when this queued notification absorbed the given one. By default nothing is absorbed.
     */
    public <T extends BaseNotification> boolean update(T notification)
    {
        return false;
    }
}
