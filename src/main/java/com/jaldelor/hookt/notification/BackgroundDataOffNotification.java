/*
 * Carries only the Bgdataoff type; the manager posts it under one fixed warning id.
 */
package com.jaldelor.hookt.notification;

import com.jaldelor.hookt.notification.HooktNotificationManager.NotificationType;

public class BackgroundDataOffNotification extends BaseNotification
{
    public BackgroundDataOffNotification()
    {
        super(NotificationType.Bgdataoff);
    }
}
