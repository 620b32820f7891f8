package com.jaldelor.hookt.notification;

/**
 * Carries no data; its notification type alone identifies it.
 */
public class ServerServiceNotification extends BaseNotification {

    /**
     * Creates an empty {@link ServerServiceNotification}
     * for the NotificationType Server Service
     */
    public ServerServiceNotification() {
        super(HooktNotificationManager.NotificationType.ServerService);
    }

}
