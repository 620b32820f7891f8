/*
 * Builds the shared starting NotificationCompat.Builder for each kind of app notification,
 * choosing sound, vibration and LED from user preferences. baseComboNotification picks by
 * priority: unread messages use the message settings, else friend events use the friend settings,
 * else a silent, non-vibrating build. Every path ends in baseNotification, which sets the common
 * fields, registers the event channel and turns the sound and vibration choices into a defaults
 * bit mask. Callers add their own content to the returned builder.
 */
package com.jaldelor.hookt.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.preferences.PreferenceStore;

final class NotificationBase
{

    /**
     * NotificationBitmap also uses this tag for its log output.
     */
    final static String LOGTAG = "Notifications";

    public static final String EVENT_CHANNEL_ID = "EVENT_CHANNEL_ID";

    static NotificationCompat.Builder baseComboNotification(Context context, int messageCount, int friendCount, boolean silent)
    {
        // Messages win over friend events when both counts are positive, so a combined
        // notification uses the message sound, vibration and LED settings.
        if (messageCount > 0)
            return baseMessageNotification(context, silent);

        if (friendCount > 0)
            return baseFriendNotification(context, silent);

        return baseOtherNotification(context);
    }

    static NotificationCompat.Builder baseMessageNotification(Context context, boolean silent)
    {
        // When silent, the ringtone and vibration preferences are both ignored. A null ringtone
        // preference with silent false makes baseNotification fall back to the default sound.
        final Uri ringtone = (silent ? null : PreferenceStore.getMessageNotificationSound(context));
        final boolean vibrate = ((!silent) && PreferenceStore.getMessageVibrate(context));


        Log.d(LOGTAG, "Message Notification [Silent: %s, vibe: %s, ringtone: %s]", silent, vibrate, ringtone);
        NotificationCompat.Builder baseNotification = baseNotification(context, vibrate, silent, ringtone);
        // The LED preference is read even for silent builds, so a silent message notification can
        // still blink.
        return (PreferenceStore.getMessageLED(context) ? lightUp(baseNotification, context) : baseNotification);
    }

    static NotificationCompat.Builder baseFriendNotification(Context context, boolean silent)
    {
        final Uri ringtone = (silent ? null : PreferenceStore.getFriendNotificationSound(context));
        final boolean vibrate = ((!silent) && PreferenceStore.getFriendVibrate(context));


        Log.d(LOGTAG, "Friend Notification [Silent: %s, vibe: %s, ringtone: %s]", silent, vibrate, ringtone);
        NotificationCompat.Builder baseNotification = baseNotification(context, vibrate, silent, ringtone);
        return (PreferenceStore.getFriendLED(context) ? lightUp(baseNotification, context) : baseNotification);
    }

    static NotificationCompat.Builder basePullbackNotification(Context context)
    {
        // With no ringtone and silent false, pullbacks get the system default sound plus default
        // vibration.
        final Uri ringtone = null;
        final boolean vibrate = true;

        Log.d(LOGTAG, "Pullback notification [Silent: %s, vibe: %s, ringtone: %s]", false, vibrate, ringtone);
        return baseNotification(context, vibrate, false, ringtone);
    }

    static NotificationCompat.Builder baseOtherNotification(Context context)
    {
        // Passes silent true, so no sound is added, and vibrate false clears vibration from the
        // defaults.
        final Uri ringtone = null;
        final boolean vibrate = false;

        Log.d(LOGTAG, "Other notification [Silent: %s, vibe: %s, ringtone: %s]", true, vibrate, ringtone);
        return baseNotification(context, vibrate, true, ringtone);
    }

    private static NotificationCompat.Builder lightUp(NotificationCompat.Builder builder, Context context)
    {
        // Blinks in the app's orange, 250 ms on and 500 ms off. The pattern comes from setLights
        // because baseNotification removes DEFAULT_LIGHTS from the defaults.
        final int ledColor = context.getResources().getColor(R.color.hookt_orange);
        final int onMs = 250;
        final int offMs = 500;

        return builder.setLights(ledColor, onMs, offMs);
    }
    
    /**
     * The channel is ensured on every build, so no separate setup step is needed.
     */
    private static NotificationCompat.Builder baseNotification(Context context, boolean vibrate, boolean silent, Uri ringtone)
    {
        // setChannelId calls setNotificationChannel(Context), so the channel is created before its
        // id is attached.
        final NotificationCompat.Builder baseNotification = new NotificationCompat.Builder(context)
            .setWhen(System.currentTimeMillis())
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setChannelId(setNotificationChannel(context))
            .setAutoCancel(true)
            .setColor(context.getResources().getColor(R.color.dark_control_background));

        // all defaults except sound and lights
        int defaults = 0xFFFFFFFE & ~NotificationCompat.DEFAULT_LIGHTS;

        // Silent takes precedence over a ringtone: nothing is added, and DEFAULT_SOUND stays
        // cleared. A custom ringtone goes through setSound rather than the defaults mask.
        if (silent)
        {
            Log.d(LOGTAG, "Silent notification");
        }
        else if (ringtone != null)
        {
            baseNotification.setSound(ringtone);
            Log.d(LOGTAG, "Notification sound: %s", ringtone);
        }
        else
        {
            // Restores the sound bit cleared from the starting mask, e.g. 0xFFFFFFFA | 0x1 gives
            // 0xFFFFFFFB.
            defaults |= NotificationCompat.DEFAULT_SOUND;
            Log.d(LOGTAG, "Default notification sound");
        }


        if (!vibrate)
        {
            // XOR clears DEFAULT_VIBRATE (0x2) only because that bit is set in the starting mask
            // 0xFFFFFFFA and nothing before this changes it; a silent, non-vibrating build ends
            // with 0xFFFFFFF8.
            defaults ^= NotificationCompat.DEFAULT_VIBRATE;
            Log.d(LOGTAG, "No vibration");
        }
        else
        {
            Log.d(LOGTAG, "default vibration");
        }

        baseNotification.setDefaults(defaults);
        return baseNotification;
    }

    /**
     * Creates a Notification Channel with the given name, description and importance.
     * Notification Channels only exist on 8.0+ devices; older devices are left untouched.
     *
     * @param nm the notification manager
     * @param channelName the user-visible channel name
     * @param description the channel description
     * @param importance the channel importance
     * @param channelId the channel id
     */
    public static void setNotificationChannel(@NonNull NotificationManager nm, @NonNull CharSequence channelName, @NonNull String description, int importance, @NonNull String channelId){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setDescription(description);
            // Creating a channel whose id already exists does not reset its importance, because
            // the system keeps the user's settings for that channel.
            nm.createNotificationChannel(mChannel);
        }
    }

    /**
     * Makes sure the default notification channel for application events exists
     * and returns its id.
     *
     * @param context the context used to obtain the notification manager
     */
    public static String setNotificationChannel(@NonNull Context context){
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The manager lookup may return null, in which case no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            setNotificationChannel(nm,"default", "default", NotificationManager.IMPORTANCE_HIGH, EVENT_CHANNEL_ID);
        }

        // The id is returned on every API level, whether or not a channel was created, so
        // setChannelId always receives a value.
        return EVENT_CHANNEL_ID;
    }

}
