package com.jaldelor.hookt.notification;

import com.jaldelor.hookt.immessage.IMClientUpdateMessage;

public class UpdateNotification extends BaseNotification {
    private String mMessage;
    private String mTitle;

    /**
     * Creates a new {@link UpdateNotification}
     * for the NotificationType Update
     *
     * @param updateMsg an {@link IMClientUpdateMessage} notification to construct from
     */
    public UpdateNotification(IMClientUpdateMessage updateMsg) {
        // Title and message are copied once here; later changes to updateMsg are not reflected.
        super(HooktNotificationManager.NotificationType.Update);
        mMessage = updateMsg.getMessage();
        mTitle = updateMsg.getTitle();
    }

    public String getMessage() {
        return mMessage;
    }

    public String getTitle() {
        return mTitle;
    }
}
