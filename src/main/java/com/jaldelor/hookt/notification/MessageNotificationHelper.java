package com.jaldelor.hookt.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.android.core.util.ArrayHash;
import com.jaldelor.hookt.util.airGString;

import java.security.InvalidParameterException;

/**
 * Helps build the {@link Notification} object to signal new messages.
 *
 */
public class MessageNotificationHelper {

    private static final int TRUNCATE_TRESHOLD = 50;
    Context mContext;
    ArrayHash<String, MessageNotification> mNotifications = new ArrayHash<String, MessageNotification>();

    public MessageNotificationHelper(Context context) {
        mContext = context;
    }

    public int size() {
        return mNotifications.size();
    }

    /**
     * The new entry absorbs the previous entry's count before replacing it, so each session keeps
     * one entry with a running total. For example, a stored 2 plus a new 1 gives 3. Calling update
     * after put would lose the old count.
     */
    public void insert(MessageNotification msg) {
        final String sessionId = msg.getSessionId();
        MessageNotification previous = mNotifications.get(sessionId);
        msg.update(previous);
        mNotifications.put(sessionId, msg);
    }

    public void clear(String sessionId) {
        mNotifications.remove(sessionId);
    }

    public void clear() {
        mNotifications.clear();
    }

    /**
     * Returns null when no session is pending. Sound and vibration are set only when isRunning is
     * false; otherwise the base object's values stay.
     */
    public Notification getNotificationObject(boolean isRunning) {
        final int size = mNotifications.keySet().size();
        if (size == 0)
            return null;

        Notification notif = HooktNotificationManager.getBaseNotificationObject(mContext, false);

        notif.icon = R.drawable.ic_stat_message;
        if (!isRunning) {
            notif.sound = DevicePreferences.getIMSoundNotificationUri(mContext);
            notif.vibrate = DevicePreferences.isIMVibrateNotificationEnabled(mContext) ? HooktNotificationManager.DEFAULT_VIBRATE_PERIOD_MS : null;
        }

        Intent intent = null;
        String title = null;
        String text = null;

        Resources resources = mContext.getResources();

        if (size > 1)    // more than one user... notify to launch list activity
        {
            int totalUnread = 0;
            MessageNotification lastMessage = null;

            for (MessageNotification value : mNotifications.values()) {
                totalUnread += value.getUnreadCount();
            }

            // The entry at the last index supplies the preview line for the combined notification.
            lastMessage =this.mNotifications.getAtIndex(size - 1);

            // The title shows the total unread count across all sessions and the number of
            // sessions, e.g. 5 messages from 2 sessions.
            title = airGString.getStringResource(resources, R.string.notify_im_multiple, new Object[]{totalUnread, size});
            text = getNotificationMessage(resources, lastMessage);

            intent = HooktNotificationManager.createIntent(mContext, airGConstant.IMNotificationType.ACTIVE_IM);
        } else    // only one user... notify to launch chat activity
        {
            // With exactly one entry, the intent opens that conversation, so it needs the
            // sessionId extra.
            MessageNotification notification = this.mNotifications.getAtIndex(0);
            intent = HooktNotificationManager.createIntent(mContext, airGConstant.IMNotificationType.CONVERSATION);
            intent.putExtra("sessionId", notification.getSessionId());
            int unreadCount = notification.getUnreadCount();
            title = airGString.getStringResource(resources, R.string.notify_im_single, new Object[]{unreadCount, AppHelper.getIMSessionName(mContext, notification.getSessionId())});
            text = getNotificationMessage(resources, notification);
        }

        // The same request code is used every time. FLAG_CANCEL_CURRENT therefore replaces the
        // earlier pending intent, so its extras match the current state.
        PendingIntent launchIntent = PendingIntent.getActivity(mContext, R.integer.notify_message, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notif.setLatestEventInfo(mContext, title, text, launchIntent);

        notif.tickerText = text;

        return notif;
    }

    /**
     * Builds the preview line for each message type. Any type not listed throws
     * InvalidParameterException.
     */
    private String getNotificationMessage(Resources resources, MessageNotification msg) {
        String notificationMsg = null;
        switch (msg.getMessageType()) {
            case TEXT: {
                notificationMsg = airGString.getStringResource(resources, R.string.notify_im_message, new Object[]{msg.getDisplayName(), truncateMessage(msg.getMessage())});
                break;
            }
            case IMAGE: {
                notificationMsg = airGString.getStringResource(resources, R.string.x_shared_photo, new Object[]{msg.getDisplayName()});
                break;
            }
            case CONTACT: {
                notificationMsg = airGString.getStringResource(resources, R.string.x_shared_contact, new Object[]{msg.getDisplayName()});
                break;
            }
            case LOCATION: {
                notificationMsg = airGString.getStringResource(resources, R.string.x_shared_location, new Object[]{msg.getDisplayName()});
                break;
            }

            case STICKER:
                notificationMsg = airGString.getStringResource(resources, R.string.x_sent_sticker, new Object[]{msg.getDisplayName()});
                break;
            default:
                throw new InvalidParameterException(String.format("Invalid notification message type: %s", msg.getMessageType().name()));
        }
        return notificationMsg;
    }

    /**
     * Null and messages up to 50 characters are returned unchanged. A 60-character message passes
     * its first 49 characters into the truncation format string.
     */
    private String truncateMessage(String message) {

        // Truncate the message with elipses if longer than TRUNCATE_TRESHOLD letters
        if (message != null && message.length() > TRUNCATE_TRESHOLD) {
            message = airGString.getStringResource(mContext.getResources(), R.string.msg_notifiaction_truncate, new String[]{message.substring(0, TRUNCATE_TRESHOLD - 1)});
        }

        return message;
    }
}
