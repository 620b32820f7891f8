package com.jaldelor.hookt.notification;

/**
 * A status-type notification that carries only a count, not one contact's details.
 */
public class MultiStatusNotification extends BaseNotification {

    private int mCount = 0;

    public MultiStatusNotification(int count) {
        super(HooktNotificationManager.NotificationType.Status);
        mCount = count;
    }

    /**
     * @return the count held by this notification
     */
    public int getCount() {
        return mCount;
    }

}
