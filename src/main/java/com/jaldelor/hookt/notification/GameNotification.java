/*
 * Wraps one game message under the Game type. getSender and getMessage read straight from that
 * message, so it must be non-null before getSender is called.
 */
package com.jaldelor.hookt.notification;

import android.content.Context;

import com.jaldelor.hookt.immessage.IMGameMessage;
import com.jaldelor.hookt.notification.HooktNotificationManager.NotificationType;

public class GameNotification extends BaseNotification
{
    private IMGameMessage mGameMessage = null;

	public GameNotification(Context context, IMGameMessage message)
    {
        super(NotificationType.Game);

		this.mGameMessage = message;
    }
	
	public String getSender()
	{
		return mGameMessage.getSender();
	}

    public IMGameMessage getMessage()
    {
        return mGameMessage;
    }
}
