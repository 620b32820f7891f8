/*
 * Holds pending notifications in memory and turns the queued chat-message ones into a single
 * posted notification. Both queue methods merge an incoming item into a queued one when that
 * item's update accepts it, and otherwise store it under its id. flushNotifications builds the
 * title, text and a HomeTab intent and passes them to the notification manager, but it leaves the
 * queue intact; clearIMMessageNotifications resets it. Queue, flush and clear are synchronized on
 * the one shared instance.
 */
package com.jaldelor.hookt.notification;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.HomeTab;
import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.android.core.util.ArrayHash;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;

public class HooktNotificationHelper {
	/**
	 * Created on first use; the Context given to getInstance is not kept.
	 */
	private static HooktNotificationHelper mInstance;

	/**
	 * Keyed by notification id, which for message notifications is the session id given to their
	 * constructor.
	 */
	private ArrayHash<String, IMMessageNotification> mMessageNotifications = new ArrayHash<String, IMMessageNotification>();
	private ArrayHash<String, BaseNotification> mOtherNotifications = new ArrayHash<String, BaseNotification>();
	
	public static HooktNotificationHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new HooktNotificationHelper(context);
		}
		return mInstance;
	}
	
	private HooktNotificationHelper(Context context) {
	}
		
	/**
	 * A queued entry whose update accepts the new one absorbs it, so two notifications for session
	 * "a" become one entry with their counts summed.
	 */
	public synchronized void queueMessageNotification(IMMessageNotification notification) {
        // Find if there are any other notifications with same id.
		for(IMMessageNotification currentNotification : mMessageNotifications.values()) {
			if (currentNotification.update(notification))
				return;
		}
		mMessageNotifications.put(notification.getId(), notification);
	}
	
	/**
	 * Non-message notifications follow the same merge-or-store rule in their own map.
	 */
	public synchronized <N extends BaseNotification> void queueNotification(N notification) {
		if (!(notification instanceof IMMessageNotification)) {
	        for(BaseNotification currentNotification : mOtherNotifications.values()) {
	        	if (currentNotification.update(notification))
	        		return;
	        	}
	        mOtherNotifications.put(notification.getId(), notification);
		} else {
			queueMessageNotification((IMMessageNotification)notification);
		}
	}

    /**
     * Message notifications are posted only while the IM notification preference is on; otherwise
     * they stay queued.
     */
    public synchronized void flushNotifications(Context context, HooktNotificationManager notifyManager) {
        if (mOtherNotifications.size() > 0) {
            // TODO: post other notifications pending
        }
        if (mMessageNotifications.size() > 0 && DevicePreferences.isIMNotificationEnabled(context)) {
            flushMessageNotifications(context, notifyManager);
        }
    }
	
    /**
     * With several sessions queued, the title shows the summed message count and the session
     * count, so 3 and 2 messages give 5 and 2, and the intent opens the active-chat view. With one
     * session, the text depends on the message type and the intent opens that conversation; an
     * unhandled type posts nothing.
     */
    private void flushMessageNotifications(Context context, HooktNotificationManager notifyManager) {
        final int notificationsCount = mMessageNotifications.size();
        if (0 == notificationsCount) {
            return;
        }

        final Resources r = context.getResources();
        String title;
        String text = "";
        Intent intent;

        if (notificationsCount > 1) {
            int messageCount = 0;
            for (IMMessageNotification note : mMessageNotifications.values()) {
                messageCount += note.getSessionMessagesCount();
            }
            // The preview line of the multi-session layout uses only the entry at the last index.
            final IMMessageNotification lastNotification = mMessageNotifications.get(notificationsCount - 1);
            final String message = lastNotification.getMessage();
            final String dislayName = lastNotification.getDisplayName();
            title = airGString.getStringResource(r, R.string.notify_im_multiple, messageCount, notificationsCount);
            text = airGString.getStringResource(r, R.string.notify_im_message, dislayName, message);
            intent = createIntent(context, airGConstant.IMNotificationType.ACTIVE_IM);
        } else {
            final IMMessageNotification notification = mMessageNotifications.get(0);
            title = airGString.getStringResource(r, R.string.notify_im_single,
                    notification.getSessionMessagesCount(),
                    AppHelper.getIMSessionName(context, notification.getId()));
            switch (notification.getMessageType()){
                case TEXT:
                    text = airGString.getStringResource(r, R.string.notify_im_message,
                            notification.getDisplayName(), notification.getMessage());
                    break;
                case IMAGE:
                    text = airGString.getStringResource(r, R.string.x_shared_photo, notification.getDisplayName());
                    break;
                case LOCATION:
                    text = airGString.getStringResource(r,R.string.x_shared_location, notification.getDisplayName());
                    break;
                case CONTACT:
                    text = airGString.getStringResource(r, R.string.x_shared_contact, notification.getDisplayName());
                    break;
                default:
                    airGLogger.d("skipping notification %s/%s", notification.getType().toString(),
                            notification.getMessageType().toString());
                    return;
            }
            intent = createIntent(context, airGConstant.IMNotificationType.CONVERSATION);
            intent.putExtra("sessionId", notification.getId());
        }
        
        notifyManager.post(context, title, text, intent, HooktNotificationManager.NotificationType.Message);
	}

    /**
     * Without this, later flushes repost the same entries with counts still growing.
     */
    public synchronized void clearIMMessageNotifications() {
        mMessageNotifications.clear();
    }

    /**
     * The notification kind is stored as its enum ordinal, so reordering IMNotificationType
     * changes what readers of the extra see.
     */
    public Intent createIntent(Context context, airGConstant.IMNotificationType imNotificationType) {
        final Intent intent = new Intent(context, HomeTab.class);
        intent.putExtra("notificationTime", System.currentTimeMillis());
        intent.putExtra("imNotificationType", imNotificationType.ordinal());
        return intent;
    }
}
