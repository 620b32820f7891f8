/*
 * Records a new friend's name and contact id under the Friend type. getNotificationId hashes the
 * contact id, so it needs a non-null id, each contact gets its own entry, and a repeat for one
 * contact replaces it.
 */
package com.jaldelor.hookt.notification;

import android.content.Context;

import com.jaldelor.hookt.notification.HooktNotificationManager.NotificationType;

public class FriendNotification extends BaseNotification
{
    private String mName = null;
    private String mContactId = null;

    public FriendNotification(Context context, String name, String id)
    {
        super(NotificationType.Friend);

        this.mName = name;
        this.mContactId = id;
    }

    public String getName()
    {
        return mName;
    }

    public String getContactId()
    {
        return mContactId;
    }
    
    public int getNotificationId()
    {
    	return mContactId.hashCode();
    }
}
