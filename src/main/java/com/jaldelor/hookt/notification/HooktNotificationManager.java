/*
 * Posts the app's status-bar notifications through Android's NotificationManager from one shared
 * instance. notify picks a builder by the notification's class and posts under a fixed resource
 * id, a per-contact or per-presence id, or a random id for expanded statuses; a new post under an
 * existing id replaces the earlier entry. Message notifications are instead queued in
 * MessageNotificationHelper and only appear when flushNotifications posts the combined entry, or
 * cancels it. Every getNotificationObject overload starts from getBaseNotificationObject for time,
 * auto-cancel and LED settings, then adds its icon, sound, vibration and a PendingIntent whose
 * request code usually matches the post id.
 */
package com.jaldelor.hookt.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.widget.RemoteViews;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.BackgroundDataNotificationScreen;
import com.jaldelor.hookt.activity.HomeTab;
import com.jaldelor.hookt.activity.Start;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.config.airGConstant.IMNotificationType;
import com.jaldelor.hookt.immessage.IMGameMessage;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;

import java.util.Random;

public class HooktNotificationManager
{
	// vibration pattern: no delay, 300 ms on, 300 ms off
	public static final long DEFAULT_VIBRATE_PERIOD_MS[] = new long[] { 0, 300, 300 };
	
    // defaults
    private static final int MESSAGE_NOTIFICATION_ID 			= R.integer.notify_message;
	/**
	 * Integer resource ids double as notification ids and PendingIntent request codes; each kind
	 * posted under one of these keeps a single slot, so a new post replaces the old one.
	 */
	public static final int  GAME_NOTIFICATION_ID 				= R.integer.notify_game;
    private static final int STATUS_NOTIFICATION_ID 			= R.integer.notify_status;
    private static final int UPDATE_NOTIFICATION_ID 			= R.integer.notify_update;
    private static final int UNSUPPORTED_NOTIFICATION_ID		= R.integer.notify_unsupported;
    private static final int BG_DATA_OFF_NOTIFICATION_ID        = R.integer.notify_bg_data_off;
    public static final int SERVER_SERVICE_NOTIFICATION_ID      = R.integer.notify_server_service;
    
    /**
     * Request code for the foreground service entry's PendingIntent in getServiceNotification.
     */
    public static final int SERVICE_NOTIFICATION_ID = R.integer.notify_service;
        
    /**
     * Created by the first getInstance call and reused afterwards; the context passed on later
     * calls is ignored.
     */
    private static HooktNotificationManager sInstance = null;
    
    private Context mContext = null;
    private NotificationManager mNotificationManager = null;
    
    /**
     * Buffers incoming message notifications so they are shown together under
     * MESSAGE_NOTIFICATION_ID when flushNotifications runs.
     */
    private MessageNotificationHelper mMessageNotifications = null;
    
    /**
     * Built once by getServiceNotification and returned as is afterwards.
     */
    private Notification mServiceNotification = null;
    
    public static HooktNotificationManager getInstance(final Context context)
    {
        if(sInstance == null)
            sInstance = new HooktNotificationManager(context);
        
        return sInstance;
    }
    
    private HooktNotificationManager(final Context context)
    {
    	// Keeps the application context, which lives as long as the process, rather than the
    	// caller's activity or service.
    	mContext = context.getApplicationContext();
    	mNotificationManager = airGAndroidOS.getNotificationManager(mContext);
    	mMessageNotifications = new MessageNotificationHelper(mContext);
    }
    
    /**
     * Builds the ongoing foreground-service entry on first call. Its flags keep the user from
     * clearing it, a tap opens HomeTab with ACTION_VIEW, and its content is the
     * fg_service_notification layout with a transparent icon.
     */
    public Notification getServiceNotification()
    {
    	if (mServiceNotification == null)
    	{
    		final Intent pending = new Intent(mContext, HomeTab.class);
    		pending.setAction(Intent.ACTION_VIEW);
    
    		mServiceNotification = new Notification();
    		mServiceNotification.flags |= Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
    		// Uses an extreme timestamp instead of the current time, Long.MIN_VALUE + 1 from
    		// Gingerbread on and Long.MAX_VALUE before, so the entry's place in the list does not
    		// follow post time.
    		mServiceNotification.when = (airGAndroidOS.ANDROID_SDK_VERSION >= Build.VERSION_CODES.GINGERBREAD) ? Long.MIN_VALUE + 1 : Long.MAX_VALUE;
    		mServiceNotification.icon = R.drawable.xparent;
    		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code, so
    		// this intent is the one used.
    		mServiceNotification.contentIntent = PendingIntent.getActivity(mContext, SERVICE_NOTIFICATION_ID, pending, PendingIntent.FLAG_CANCEL_CURRENT);
    
    		final RemoteViews notifyView = new RemoteViews(mContext.getPackageName(), R.layout.fg_service_notification);
    		mServiceNotification.contentView = notifyView;
    	}
    
    	return mServiceNotification;
    }
    
    /**
     * Routes a notification by its runtime class: null is ignored and unknown kinds are only
     * logged. Messages are buffered rather than posted until flushNotifications is called.
     */
    public <T extends BaseNotification> void notify(final T notification)
    {
    	if (null != notification)
    	{
    		if (notification instanceof MessageNotification)
    		{
    			// this is a little different than the rest since it may have multiple sender/session combinations.
    			mMessageNotifications.insert((MessageNotification) notification);
    		}
    		else if (notification instanceof PresenceNotification)
    		{
    			final PresenceNotification presence = (PresenceNotification) notification;
    			// Posted under the id the presence notification supplies, which its builder also
    			// uses as the request code.
    			mNotificationManager.notify(presence.getNotificationId(), getNotificationObject(presence));
    		}
    		else if (notification instanceof FriendNotification)
    		{
    			// While the friend preference is off, friend notifications are dropped entirely,
    			// not buffered.
    			if (DevicePreferences.isFriendNotificationEnabled(mContext))
    			{
    				final FriendNotification friend = (FriendNotification) notification;
    				// The id is the contact id's hash, so each contact has one entry.
    				mNotificationManager.notify(friend.getNotificationId(), getNotificationObject(friend));
    			}
    		}
    		else if (notification instanceof GameNotification)
    		{
    			final GameNotification game = (GameNotification) notification;
    			mNotificationManager.notify(GAME_NOTIFICATION_ID, getNotificationObject(game));
    		}
    		else if (notification instanceof UpdateNotification)
    		{
    			mNotificationManager.notify(UPDATE_NOTIFICATION_ID, getNotificationObject((UpdateNotification) notification));
    		}
    		else if (notification instanceof StatusNotification)
    		{
    			final int id;
    
    			// The status builder reads the same preference to choose its PendingIntent request
    			// code in the same way.
    			if (!DevicePreferences.getStatusExpand(mContext))
    				id = STATUS_NOTIFICATION_ID;    // compress (1 status always in notification bar)
    			else
    			{
    				final Random rand = new Random();
    				id = rand.nextInt();            // expand (each status gets its own entry)
    			}
    
    			mNotificationManager.notify(id, getNotificationObject((StatusNotification) notification));
    		}
    		else if (notification instanceof MultiStatusNotification)
    		{
    			// Shares STATUS_NOTIFICATION_ID with compressed single statuses, so a summary
    			// replaces that entry and a later single status replaces the summary.
    			mNotificationManager.notify(STATUS_NOTIFICATION_ID, getNotificationObject((MultiStatusNotification) notification));
    		}
    		else if (notification instanceof UnsupportedNotification)
    		{
    			mNotificationManager.notify(UNSUPPORTED_NOTIFICATION_ID, getNotificationObject((UnsupportedNotification) notification));
    		}
    		else if (notification instanceof BackgroundDataOffNotification)
    		{
    			mNotificationManager.notify(BG_DATA_OFF_NOTIFICATION_ID, getNotificationObject((BackgroundDataOffNotification) notification));
    		}
    		else if (notification instanceof ServerServiceNotification)
    		{
    			mNotificationManager.notify(SERVER_SERVICE_NOTIFICATION_ID, getNotificationObject((ServerServiceNotification) notification));
    		}
    		else
    		{
    			airGLogger.e("unhandled notification %s", notification.getType());
    		}
    	}
    }
    
	/**
	 * Shows the combined message entry when the buffer holds anything and IM notifications are
	 * enabled, and otherwise cancels it, so an empty buffer or a disabled preference removes the
	 * entry. quiet is passed on to the helper's builder. Synchronized so two flushes cannot
	 * interleave a post and a cancel.
	 */
	public synchronized void flushNotifications(final boolean quiet)
	{
	    if((mMessageNotifications.size() > 0) && (DevicePreferences.isIMNotificationEnabled(mContext)))
	        mNotificationManager.notify(MESSAGE_NOTIFICATION_ID, mMessageNotifications.getNotificationObject(quiet));
	    else
	        mNotificationManager.cancel(MESSAGE_NOTIFICATION_ID);
	}
    
    public void cancelServerServiceNotification()
    {
    	mNotificationManager.cancel(SERVER_SERVICE_NOTIFICATION_ID);
    }
    
    /**
     * Cancels the unsupported and update entries and empties the message buffer, then flushes
     * quietly, which cancels the message entry once the buffer's size is 0. Status, friend, game,
     * presence and warning entries stay.
     */
    public void clear()
    {
    	// do not clear stats and friends
    	mNotificationManager.cancel(UNSUPPORTED_NOTIFICATION_ID);
    	mNotificationManager.cancel(UPDATE_NOTIFICATION_ID);
    	mMessageNotifications.clear();
    	flushNotifications(true);
    }
	
	/**
	 * Drops only the given session's buffered messages, then reposts the combined entry from what
	 * is left, or cancels it when nothing remains.
	 */
	public void clearSessionMessages(final String sessionId)
	{
    	mMessageNotifications.clear(sessionId);
    	flushNotifications(true);
	}
	
	/**
	 * Clears messages only; unlike clear, it leaves the update and unsupported entries in place.
	 */
	public void clearSessionMessages()
	{
		mMessageNotifications.clear();
    	flushNotifications(true);
	}
    
    public void cancel(int notificationId)
    {
    	mNotificationManager.cancel(notificationId);
    }
    
    /**
     * Posts a ready-made title and text that open the given intent when tapped. A Message post
     * takes the combined message entry's id, icon, sound and vibration, so it replaces that entry.
     */
    public void post(final Context context, final String title, final String text, final Intent intent, final NotificationType type)
    {
        // Message posts get their own icon below, so only the other types take the default icon
        // here.
        final Notification result = getBaseNotificationObject(context, type != NotificationType.Message);
        final int id;
        // Maps each type to the id notify uses for it, so a post replaces that kind's current
        // entry. Friend uses notify_friend rather than a per-contact hash, and ServerService falls
        // through to default.
        switch (type)
        {
            case Message:       id = MESSAGE_NOTIFICATION_ID; break;
            case Friend:        id = R.integer.notify_friend; break;
            case Game:          id = GAME_NOTIFICATION_ID; break;
            case Status:        id = STATUS_NOTIFICATION_ID; break;
            case Update:        id = UPDATE_NOTIFICATION_ID; break;
            case Unsupported:   id = UNSUPPORTED_NOTIFICATION_ID; break;
            case Bgdataoff:     id = BG_DATA_OFF_NOTIFICATION_ID; break;
            default:            id = SERVER_SERVICE_NOTIFICATION_ID; break;
        }
        if (type == NotificationType.Message)
        {
            result.icon = R.drawable.ic_stat_message;
            result.sound = DevicePreferences.getIMSoundNotificationUri(context);
            result.vibrate = (DevicePreferences.isIMVibrateNotificationEnabled(context)) ? HooktNotificationManager.DEFAULT_VIBRATE_PERIOD_MS : null;
        }
        // The request code equals the post id, so a later post of the same type replaces the
        // earlier PendingIntent.
        result.setLatestEventInfo(context, title, text, PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        result.tickerText = text;
        mNotificationManager.notify(id, result);
    }
    
    /**
     * Kind stored in each notification; post also switches on it to pick an id.
     */
    public enum NotificationType
    {
        Message,
        Friend,
        Game,
        Status,
        Update,
        Unsupported,
        Bgdataoff,
        ServerService
    }
    
    // HomeTab intent tagged with the notification time and type
    public static Intent createIntent(final Context context, final IMNotificationType notificationType)
    {
    	final Intent intent = new Intent(context, HomeTab.class);
    	
    	intent.putExtra("notificationTime", System.currentTimeMillis());
    	// Stores the ordinal, so a reader must map it back through IMNotificationType's
    	// declaration order; reordering that enum changes what existing intents mean.
    	intent.putExtra("imNotificationType", notificationType.ordinal());
    	return intent;
    }
    
    /**
     * Builds the update entry: DEFAULT_ALL supplies sound, vibration and lights, and a tap runs
     * the app's update intent. The notification's message is both the body and the ticker.
     */
    private Notification getNotificationObject(final UpdateNotification notification)
    {
        final Notification result = getBaseNotificationObject(mContext, false);
        result.icon = R.drawable.ic_stat_update;
        result.defaults = Notification.DEFAULT_ALL;
        
        final String text = notification.getMessage();
        
        final PendingIntent intent = PendingIntent.getActivity(
        		mContext, 
        		UPDATE_NOTIFICATION_ID, 
        		airGAndroidOS.getUpdateIntent(mContext), 
        		PendingIntent.FLAG_CANCEL_CURRENT); 
        
        result.setLatestEventInfo(mContext, notification.getTitle(), text, intent);
        result.tickerText = text;
        
        return result;
    }
    
    /**
     * Uses the default icon and DEFAULT_ALL. A tap opens the conversation for the notification's
     * session, and the same fixed string serves as title and ticker.
     */
    private Notification getNotificationObject(final UnsupportedNotification notification)
    {
        final Notification result = getBaseNotificationObject(mContext, true);
        result.defaults = Notification.DEFAULT_ALL;
        
        final Resources resources = mContext.getResources();
        final Intent intent = HooktNotificationManager.createIntent(mContext, IMNotificationType.CONVERSATION);
		intent.putExtra("sessionId", notification.getSessionId());
                
        final String abbreviateMessage = airGString.getStringResource(resources, R.string.unsupported_message);
        
        result.setLatestEventInfo(
        	mContext, 
        	abbreviateMessage, 
        	airGString.getStringResource(resources, R.string.unsupported_message_notification),
        	PendingIntent.getActivity(
        		mContext, 
        		UNSUPPORTED_NOTIFICATION_ID, 
        		intent, 
        		PendingIntent.FLAG_CANCEL_CURRENT)); 
        
        result.tickerText = abbreviateMessage;
        
        return result;
    }
    
    /**
     * Sound and vibration follow the friend preferences, the friend's name fills the new-friend
     * text, and a tap opens the conversation for the contact id.
     */
    private Notification getNotificationObject(final FriendNotification notification)
    {
        final Notification result = getBaseNotificationObject(mContext, false);
        result.icon = R.drawable.ic_stat_friend;
        result.sound = DevicePreferences.getFriendSoundNotificationUri(mContext);
        result.vibrate = (DevicePreferences.isFriendVibrateNotificationEnabled(mContext)) ? HooktNotificationManager.DEFAULT_VIBRATE_PERIOD_MS : null;
            
        final Resources resources = mContext.getResources();
        final String title = airGString.getStringResource(resources,R.string.notify_new_friend_title);
        final String text = airGString.getStringResource(resources,R.string.notify_new_friend_text, new String[] { notification.getName() });
        
        final Intent intent = createIntent(mContext, IMNotificationType.CONVERSATION_BY_CONTACT);
		intent.putExtra("contactId", notification.getContactId());
        
        // The request code is the contact hash, matching the post id, so each contact keeps its
        // own PendingIntent.
        result.setLatestEventInfo(
        	mContext,
        	title, 
        	text, 
        	PendingIntent.getActivity(
        		mContext, 
        		notification.getNotificationId(), 
        		intent, 
        		PendingIntent.FLAG_CANCEL_CURRENT)); 
        
        result.tickerText = text;
        
        return result;
    }
    
    /**
     * The text combines contact name and status, sound and vibration follow the status
     * preferences, and a tap opens the status view for that contact.
     */
    private Notification getNotificationObject(final StatusNotification notification)
    {
        final Notification result = getBaseNotificationObject(mContext, false);
        
        result.sound = DevicePreferences.getStatusSoundNotificationUri(mContext);
        result.icon = R.drawable.ic_stat_notification;
        result.vibrate = (DevicePreferences.isStatusVibrateNotificationEnabled(mContext)) ? HooktNotificationManager.DEFAULT_VIBRATE_PERIOD_MS : null;
            
        final Resources resources = mContext.getResources();
        final String title = airGString.getStringResource(resources,R.string.notify_status_title);        
        final String text = airGString.getStringResource(resources,R.string.notify_status, new String[]
        		{
        			notification.getContactName(),
        			notification.getStatus()
        		});
        
        final Intent intent = createIntent(mContext, IMNotificationType.STATUS);
		intent.putExtra("contactId", notification.getContactId());
        
        // Expanded mode takes a random request code so each entry keeps its own PendingIntent with
        // its own contact id. Compressed mode reuses the fixed code so the single entry's intent
        // is replaced.
        final int requestCode = DevicePreferences.getStatusExpand(mContext) ? new Random().nextInt() : STATUS_NOTIFICATION_ID;
        result.setLatestEventInfo(mContext,title, text, PendingIntent.getActivity(mContext, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT)); 
        
        result.tickerText = text;
        
        return result;
    }

    private Notification getNotificationObject(final  MultiStatusNotification notification)
    {
        final Notification result = getBaseNotificationObject(mContext, false);
        
        result.sound = DevicePreferences.getStatusSoundNotificationUri(mContext);
        result.icon = R.drawable.ic_stat_notification;
        // Shows the count on the entry and in the summary text; for example, a count of 3 fills
        // notify_status_summary with "3".
        result.number = notification.getCount();
        
        result.vibrate = (DevicePreferences.isStatusVibrateNotificationEnabled(mContext)) ? HooktNotificationManager.DEFAULT_VIBRATE_PERIOD_MS : null;
        
        final Resources resources = mContext.getResources();
        final String title = airGString.getStringResource(resources, R.string.notify_status_title);
                
        final String text = airGString.getStringResource(resources, R.string.notify_status_summary, new String[]{ Integer.toString(notification.getCount()) });
        
        final Intent intent = createIntent(mContext, IMNotificationType.MULTI_STATUS);
        
        // A fixed request code that matches the shared status post id.
        result.setLatestEventInfo(mContext, title, text, PendingIntent.getActivity(mContext, STATUS_NOTIFICATION_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT)); 
        
        result.tickerText = text;
        
        return result;
    }

    /**
     * Game entries reuse the friend sound and vibration preferences.
     */
    private Notification getNotificationObject(final GameNotification notification)
    {
        final Notification result = getBaseNotificationObject(mContext, false);
        
        result.icon = R.drawable.games_active;
        result.sound = DevicePreferences.getFriendSoundNotificationUri(mContext);
        result.vibrate = (DevicePreferences.isFriendVibrateNotificationEnabled(mContext)) ? HooktNotificationManager.DEFAULT_VIBRATE_PERIOD_MS : null;
            
        final Resources resources = mContext.getResources();
        final IMGameMessage message = notification.getMessage();
        final String title = airGString.getStringResource(resources,R.string.notify_game_title);
        String text = "";
        
        // Actions 1 to 5 format sender and game, 6 uses a fixed string and 7 uses only the game.
        // Any other action leaves the text empty.
        switch (message.getAction())
        {
	        case 1:
	        	text = airGString.getStringResource(resources,R.string.notify_game_1, new String[] { message.getSender(), message.getGame()});
	        	break;
	        case 2:
	        	text = airGString.getStringResource(resources,R.string.notify_game_2, new String[] { message.getSender(), message.getGame()});
	        	break;
	        case 3:
	        	text = airGString.getStringResource(resources,R.string.notify_game_3, new String[] { message.getSender(), message.getGame()});
	        	break;
	        case 4:
	        	text = airGString.getStringResource(resources,R.string.notify_game_4, new String[] { message.getSender(), message.getGame()});
	        	break;
	        case 5:
	        	text = airGString.getStringResource(resources,R.string.notify_game_5, new String[] { message.getSender(), message.getGame()});
	        	break;
	        case 6:
	        	text = airGString.getStringResource(resources,R.string.notify_game_6);
	        	break;
	        case 7:
	        	text = airGString.getStringResource(resources,R.string.notify_game_7, new String[] { message.getGame() });
	        	break;
        }
        
        
        final Intent intent = createIntent(mContext, IMNotificationType.GAME);

		// The tap intent carries the raw game data and the action along with the GAME type.
		intent.putExtra("gameData", message.getData());
		intent.putExtra("gamesAction", message.getAction());
        
        result.setLatestEventInfo(
        	mContext,
        	title, 
        	text, 
        	PendingIntent.getActivity(
        		mContext, 
        		GAME_NOTIFICATION_ID, 
        		intent, 
        		PendingIntent.FLAG_CANCEL_CURRENT)); 
        
        result.tickerText = text;
        
        return result;
    }

    /**
     * Uses the IM sound and vibration preferences. The title is null, the text says the display
     * name joined or left, and a tap opens that session's conversation.
     */
    private Notification getNotificationObject(final PresenceNotification notification)
    {
        final Notification result = getBaseNotificationObject(mContext, false);
        
        result.icon = R.drawable.ic_stat_message;
        result.sound = DevicePreferences.getIMSoundNotificationUri(mContext);
        result.vibrate = (DevicePreferences.isIMVibrateNotificationEnabled(mContext)) ? HooktNotificationManager.DEFAULT_VIBRATE_PERIOD_MS : null;
        
        final Resources resources = mContext.getResources();
        final String text = airGString.getStringResource(resources, 
                notification.hasJoined() ? R.string.x_has_joined : R.string.x_has_left, new String[]{ notification.getDisplayName() });
        
        final Intent intent = createIntent(mContext, IMNotificationType.CONVERSATION);
		intent.putExtra("sessionId", notification.getSessionId());
        
        // The request code is the presence notification's own id, the same one notify posts under.
        result.setLatestEventInfo(mContext, null, text, PendingIntent.getActivity(mContext, notification.getNotificationId(), intent, PendingIntent.FLAG_CANCEL_CURRENT)); 
        
        result.tickerText = text;
        
        return result;
    }
    
    /**
     * Title and ticker come straight from resources with DEFAULT_ALL effects, and a tap starts
     * BackgroundDataNotificationScreen in a new task.
     */
    private Notification getNotificationObject(final BackgroundDataOffNotification notification)
    {
        final Notification result = getBaseNotificationObject(mContext, false);
        
        result.icon = R.drawable.warning_messages;
        result.defaults = Notification.DEFAULT_ALL;
        
        final String text = mContext.getResources().getString(R.string.notify_bg_data_off_title);
        final String ticker = mContext.getResources().getString(R.string.notify_bg_data_off_ticker);
        
        final Intent intent = new Intent(mContext, BackgroundDataNotificationScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        result.setLatestEventInfo(
          	mContext,
          	text, 
          	ticker, 
          	PendingIntent.getActivity(
          		mContext, 
          		BG_DATA_OFF_NOTIFICATION_ID, 
          		intent, 
          		Intent.FLAG_ACTIVITY_NEW_TASK)); 
        
        result.tickerText = ticker;
        
        return result;
    }
    
    /**
     * Built the same way as the background-data warning, but a tap starts the Start activity. Each
     * build is logged on the comm service debug tag.
     */
    private Notification getNotificationObject(final ServerServiceNotification notification)
    {
        final Notification result = getBaseNotificationObject(mContext, false);
        
        result.icon = R.drawable.warning_messages;
        result.defaults = Notification.DEFAULT_ALL;
        
        final String text = mContext.getResources().getString(R.string.notify_server_error_title);
        final String ticker = mContext.getResources().getString(R.string.notify_server_error_ticker);
        
        final Intent intent = new Intent(mContext, Start.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        result.setLatestEventInfo(
          	mContext,
          	text, 
          	ticker, 
          	PendingIntent.getActivity(
          		mContext, 
          		SERVER_SERVICE_NOTIFICATION_ID, 
          		intent, 
          		Intent.FLAG_ACTIVITY_NEW_TASK)); 
        
        result.tickerText = ticker;
        airGLogger.v("GET SERVER SERVICE NOTIFICATION", DebugConfig.DEBUG_TAG_COMM_SERVICE);
        return result;
    }
    
    /**
     * Common start for every builder: timestamp now and removed when tapped. LEDs use the user's
     * colour and on/off timing, or the platform default lights when custom LEDs are disabled.
     * Callers passing false must set an icon themselves.
     */
    public static Notification getBaseNotificationObject(final Context context, final boolean shouldSetDefaultIcon)
    {
    	Notification result = new Notification();

    	if(shouldSetDefaultIcon)
    		result.icon = R.drawable.ic_stat_default;

        result.when = System.currentTimeMillis();
        
        result.flags     |= Notification.FLAG_AUTO_CANCEL;
    
        if (DevicePreferences.isLEDNotificationEnabled(context))
        {
        	result.flags  |= Notification.FLAG_SHOW_LIGHTS;
            result.ledARGB = DevicePreferences.getLEDColor(context);
            result.ledOnMS = DevicePreferences.getLEDOnDuration(context);
            result.ledOffMS = DevicePreferences.getLEDOffDuration(context);
        }
        else
        {
        	result.defaults |= Notification.DEFAULT_LIGHTS;
        }
        
        return result;
    }
}
