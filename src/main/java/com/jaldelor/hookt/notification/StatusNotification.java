package com.jaldelor.hookt.notification;

import android.content.Context;

/**
 * Holds one contact's status change: the contact's name, id and new status.
 */
public class StatusNotification extends BaseNotification {

    private String mName;
    private String mStatus;
    private String mContactId;


    /**
     * Creates a new {@link StatusNotification}.
     *
     * @param friendName the name of the user
     * @param friendId   the id of the friend
     * @param status     the status the friend changed to
     */
    public StatusNotification(Context context, String friendName, String friendId, String status) {
        // The context argument is neither stored nor used here.
        super(HooktNotificationManager.NotificationType.Status);
        mName = friendName;
        mContactId = friendId;
        mStatus = status;
    }

    /**
     * Get the friend's name
     *
     * @return the friend's name
     */
    public String getContactName() {
        return mName;
    }

    public String getContactId() {
        return mContactId;
    }

    /**
     * Get the status the friend changed to
     *
     * @return the status the friend changed to
     */
    public String getStatus() {
        return mStatus;
    }

}
