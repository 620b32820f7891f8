/*
 * Builds and posts the app's status-bar notifications: a combined prompt that summarises unread
 * messages, friend requests, new friends and feed activity, plus separate notifications for
 * photo-save progress, failed SMS invites, available updates, newly joined contacts and pullback
 * messages. The combined path runs from notify to a background thread to doNotify. doNotify loads
 * NotificationDetails for each category, checks the user's preferences, fills one
 * NotificationValues through populateSingleNotification or populateMultiNotification, adds a tiled
 * photo icon and renders custom RemoteViews. Each kind posts under a fixed resource id, so a later
 * post with the same id replaces the earlier one and cancel removes it.
 */
package com.jaldelor.hookt.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.jaldelor.android.core.string.StringUtils;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.android.core.util.TimeUtils;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.NewsFeedActivity;
import com.jaldelor.hookt.activity.UserProfileActivity;
import com.jaldelor.hookt.invite.SMSInviteManager;
import com.jaldelor.hookt.model.UpdateInfo;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.model.pullback.PullbackMessage;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.provider.FeedOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Only static members; per-call state lives in locals and in the NotificationValues that doNotify
 * creates.
 */
public final class NotificationBuilder {
	private static final String TAG = "Notifications";

	// This exists to accumulate the attributes of a universal "prompter" notification
	static class NotificationValues {
		/**
		 * Every count starts at zero and icon and intent start null; a null intent later makes
		 * doNotify fall back to the news feed.
		 */
		public NotificationValues() {
			icon = null;
			newsCount = newRequestsCount = newFriendCount = messageCount = 0;
			intent = null;
		}

		/**
		 * Drops the reference to the icon bitmap; doNotify calls this from its finally block once
		 * posting is done or has failed.
		 */
		public void close() {
			if (null != icon) {
				icon = null;
			}
		}
		/**
		 * title and summary become the two text lines written into the custom layout by setValues.
		 */
		String title;
		String summary;
		/**
		 * These counts drive the badges in setValues; newRequestsCount and newFriendCount are
		 * summed into a single friend badge.
		 */
		int newsCount;
		int newRequestsCount;
		int newFriendCount;
		int messageCount;
		Bitmap icon;
		PendingIntent intent;
		/**
		 * Milliseconds since the epoch, set just before rendering and shown as a human-readable
		 * time.
		 */
		long timestamp;
	}

    //
    //------------------------------------------------------------------------------------- generic notification management
    //
    
	public static void notify(final Context context, final boolean silent) {
		Log.d(TAG, "Notify [silent: %s]", silent);
        // Loading details and photo bitmaps is done off the caller's thread. Every call starts its
        // own thread; doNotify runs one at a time, so the last post shows the latest counts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                doNotify(context, silent);
            }
        }).start();
	}
	
	//
	//------------------------------------------------------------------------------------- photo saving notification manager
	//
	public static void notifyImageSaveStart(final Context context, final int totalImages) {
		// totalImages both selects the plural form and fills its placeholder.
		final String text = context.getResources().getQuantityString(R.plurals.saving_one_or_more_photos, totalImages, totalImages);
		// Progress 0 out of totalImages shows an empty determinate bar; ongoing with no
		// auto-cancel keeps it pinned while saving runs.
		final Notification notification = NotificationBase.baseOtherNotification(context)
	            .setSmallIcon(R.drawable.ic_stat_notification)
	            .setAutoCancel(false)
	            .setOngoing(true)
	            .setProgress(totalImages, 0, false)
	            .setContentTitle(context.getString(R.string.saving))
	            .setContentText  (text)
	            .setTicker(text)
	            .build();
		final NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// FLAG_NO_CLEAR is added to the built Notification so that a clear-all does not remove it
		// mid-save.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		// Start, progress and completion all use notification_photo_save, so each post replaces
		// the previous one in place.
		manager.notify(R.id.notification_photo_save, notification);
	}

    public static void updateImageDownload(final Context context) {
        // not implemented
    }

	public static void notifyUpdateImageSaveProgress(final Context context, final int currentCount, final int totalImages) {
		final String text =  context.getString(R.string.saving_progress_n_of_n, currentCount, totalImages);
		// The bar fills proportionally; for example, 2 of 5 shows 40 percent.
		final Notification notification =
				NotificationBase.baseOtherNotification(context)
		            .setSmallIcon(R.drawable.ic_stat_notification)
		            .setAutoCancel(false)
		            .setOngoing(true)
		            .setProgress(totalImages, currentCount, false)
		            .setContentTitle(context.getString(R.string.saving))
		            .setContentText(text)
		            .setTicker(text)
		            .build();
		final NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notification.flags |= Notification.FLAG_NO_CLEAR;
		manager.notify(R.id.notification_photo_save, notification);
	}

	public static void notifyImageSaveComplete(final Context context, final int totalImages, Uri previewUri, final List<String> failures, int nImages) {
		final NotificationCompat.Builder notificationBuilder;
		// A null failure list counts as zero failures and takes the success path.
		final int iFailures = (failures != null) ? failures.size() : 0;
		if (iFailures > 0)
			notificationBuilder = notifyImageSaveCompleteWithFailures(context, totalImages, failures, nImages);
		else
			notificationBuilder = notifyImageSaveCompleteNoFailures(context, totalImages);
		// Only when a preview uri is given does this add a tap action opening it with ACTION_VIEW;
		// otherwise no content intent is set here.
		if (previewUri != null) {
			Log.d(TAG, "Notifying with image uri %s", previewUri);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and
			// replaces its extras.
			notificationBuilder.setContentIntent(
				PendingIntent.getActivity(context,
						0,
						new Intent(Intent.ACTION_VIEW, previewUri),
						PendingIntent.FLAG_UPDATE_CURRENT));
		}
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.id.notification_photo_save, notificationBuilder.build());
	}
	
	private static NotificationCompat.Builder notifyImageSaveCompleteNoFailures(final Context context, final int totalImages) {
		// Unlike the progress posts, this one is auto-cancel and not ongoing, so the user can
		// dismiss it.
		final String text = context.getResources().getQuantityString(R.plurals.saved_one_or_more_photos, totalImages, totalImages);
		final NotificationCompat.Builder builder = NotificationBase.baseOtherNotification(context)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setAutoCancel(true)
            .setOngoing(false)
            .setContentTitle(context.getString(R.string.save_complete))
            .setContentText(text)
            .setTicker(text);
		return builder;
	}
	
	private static NotificationCompat.Builder notifyImageSaveCompleteWithFailures(final Context context, final int totalImages, final List<String> failures, int nImages) {
		final int iFailures = failures.size();
		// The failure count picks the plural form, and the text receives the failure count and
		// then totalImages; for example, 2 failures out of 5 pass 2 and 5.
		final String text = context.getResources().getQuantityString(R.plurals.could_not_save_n_of_one_or_more_photos, iFailures, iFailures, totalImages);
		final NotificationCompat.Builder builder = NotificationBase.baseOtherNotification(context)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setAutoCancel(true)
            .setOngoing(false)
            .setContentTitle(context.getString(R.string.save_failed))
            .setContentText(text)
            .setTicker(text);
		return builder;
	}
	
	//
	//------------------------------------------------------------------------------------- error handling
	//
	public static void notifySMSInviteFailed(final Context context, final String[] failed) {
		// A null resend intent returns before anything is posted.
		final PendingIntent intent = SMSInviteManager.getResendIntent(context, failed);
		if (null == intent) {
			return;
		}
		final String msg = context.getString(R.string.some_sms_invites_failed_tap_to_resend);
		final Notification notification =
				NotificationBase.baseOtherNotification(context)
								.setSmallIcon(R.drawable.ic_stat_notification)
								.setContentTitle(context.getString(R.string.sms_invites_failed))
								.setContentIntent(intent)
								.setContentText(msg)
								.setTicker(msg)
								.build();
		final NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again under notification_sms_invite_failed replaces any earlier failure notice.
		manager.notify(R.id.notification_sms_invite_failed, notification);
	}
	
    //
    //------------------------------------------------------------------------------------- notification presentation
    //
	private static synchronized void doNotify(final Context context, final boolean silent) {
		// Runs on the worker thread started by notify. Because the method is static synchronized,
		// calls hold the class lock and never overlap. A null context returns without posting or
		// cancelling anything.
		if (null == context) return;
		
		// Get a list of numbers and senders for notifications
		final NotificationDetails messageNotifications = NotificationDetails.getMessageNotifications(context);
		final NotificationDetails friendRequestNotifications = NotificationDetails.getFriendRequestNotifications(context);
		final NotificationDetails newFriendNotifications = NotificationDetails.getNewFriendNotifications(context);
		final NotificationDetails statusUpdateNotifications = NotificationDetails.getStatusUpdateNotifications(context);
		final NotificationDetails commentsNotifications = NotificationDetails.getCommentNotifications(context);
        final NotificationDetails reactionNotifications = NotificationDetails.getReactionNotifications(context);

		// Check if notification should be sent
		// If all categories have zero count, there is no reason to show new notification
		if ((PreferenceStore.getMessageNotify(context)  && messageNotifications.count > 0) ||
			(PreferenceStore.getFriendNotify(context)   && (friendRequestNotifications.count + newFriendNotifications.count) > 0) ||
			(PreferenceStore.getOtherNotify(context)    && (
                    statusUpdateNotifications.count +
					commentsNotifications.count +
					reactionNotifications.count
               ) > 0)){

			final NotificationValues values = new NotificationValues();
			try {
				// totalCount ignores the preference switches, so once an enabled group triggers,
				// disabled groups still show in the counts and text. For example, 2 messages with
				// messages turned off plus 1 comment with other turned on gives 3 and uses the
				// multi layout.
				final int totalCount =  messageNotifications.count      +
					                    friendRequestNotifications.count    +
										newFriendNotifications.count        +
										statusUpdateNotifications.count     +
										commentsNotifications.count         +
										reactionNotifications.count        ;
				Log.d(TAG, "%d notifiable items", totalCount);
				final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// A single item takes that item's own title, summary and target; two or more get
				// the aggregated text.
				switch (totalCount) {
					case 0:
						manager.cancel(R.id.notification_combo);
						return;
					case 1:
						populateSingleNotification(context, values,
							messageNotifications,
							friendRequestNotifications,
							newFriendNotifications,
							statusUpdateNotifications,
							commentsNotifications,
                            reactionNotifications
							);
						break;
					default:
						populateMultiNotification(context, values,
							messageNotifications,
							friendRequestNotifications,
							newFriendNotifications,
							statusUpdateNotifications,
							commentsNotifications,
							reactionNotifications
						);
						break;
				}
				// When neither populate method set a target, tapping opens the news feed through a
				// TaskStackBuilder, and FLAG_CANCEL_CURRENT replaces any earlier pending intent
				// with request code 0.
				if (null == values.intent) {
					final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
					final Intent intent = new Intent(context, NewsFeedActivity.class);
					stackBuilder.addNextIntent(intent);
					values.intent = stackBuilder.getPendingIntent(
							0,
							PendingIntent.FLAG_CANCEL_CURRENT);
				}
				// Requests and new friends are passed to the base builder as one friend total.
				final int totalFriendCount = friendRequestNotifications.count + newFriendNotifications.count;

				final NotificationCompat.Builder builder =
						NotificationBase.baseComboNotification(context,
															   messageNotifications.count,
															   totalFriendCount,
															   silent);
				// The time shown is when the notification is rendered, not when any item arrived.
				values.timestamp = System.currentTimeMillis();
				builder.setSmallIcon(R.drawable.ic_stat_notification)
					   .setContentIntent(values.intent);

				Log.d(TAG, "Setting icon");
				// Runs after the text is filled and before rendering, so setValues sees the tiled
				// photo or falls back to the launcher icon.
				setNotificationBitmapMaybe(context, values,
						messageNotifications,
						friendRequestNotifications,
						newFriendNotifications,
						statusUpdateNotifications,
						commentsNotifications,
						reactionNotifications);

				// The custom layout is assigned after build, replacing the builder's own content
				// view on the Notification object.
				final RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
				setValues(context, contentView, values);
				final Notification notification = builder.build();
				notification.contentView = contentView;
				// bigContentView exists only from Jelly Bean onward, which is why the version
				// check is needed.
				if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
					makeBigView(context, notification, values);
				}
				manager.notify(R.id.notification_combo, notification);
			} finally {
				if (null != values) {
					values.close();
				}
			}
		}
		// There is no reason for anything to be shown
		else {
			final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(R.id.notification_combo);
		}
	}

	/**
	 * Writes the title, time and summary, then shows each badge only for a positive count;
	 * otherwise the badge is set to GONE so it takes no space. Both the normal and the big layout
	 * are filled through this method.
	 */
	private static void setValues(final Context context, final RemoteViews contentView, final NotificationValues values) {
		contentView.setTextViewText(android.R.id.title, values.title);
		final String yesterday = context.getString(R.string.yesterday);
		contentView.setTextViewText(R.id.timestamp, TimeUtils.getHumanReadableTimestamp(values.timestamp, context, yesterday));
		contentView.setTextViewText(android.R.id.summary, values.summary);

		if (values.newsCount > 0) {
			contentView.setViewVisibility(R.id.news_item_count, View.VISIBLE);
			contentView.setTextViewText(R.id.news_item_count, String.valueOf(values.newsCount));
		} else {
			contentView.setViewVisibility(R.id.news_item_count, View.GONE);
		}

		if (values.messageCount > 0) {
			contentView.setViewVisibility(R.id.new_message_count, View.VISIBLE);
			contentView.setTextViewText(R.id.new_message_count, String.valueOf(values.messageCount));
		}
		else {
			contentView.setViewVisibility(R.id.new_message_count, View.GONE);
		}

		// Requests and new friends share one badge; for example, 2 requests and 1 new friend show
		// 3.
		final int friendCount = (values.newFriendCount + values.newRequestsCount);
		if (friendCount > 0) {
			contentView.setViewVisibility(R.id.new_friend_count, View.VISIBLE);
			contentView.setTextViewText(R.id.new_friend_count, String.valueOf(friendCount));
		}
		else {
			contentView.setViewVisibility(R.id.new_friend_count, View.GONE);
		}

		if (null != values.icon) {
			Log.d(TAG, "Have icon bitmap");
			// setBitmap calls setImageBitmap on the remote ImageView by method name.
			contentView.setBitmap(android.R.id.icon, "setImageBitmap", values.icon);
		}
		else {
			Log.d(TAG, "No icon bitmap. Using launcher icon.");
			contentView.setImageViewResource(android.R.id.icon, R.drawable.ic_launcher);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void makeBigView(final Context context, final Notification notification, final NotificationValues _values) {
		// Fills the larger layout with the same values, so the collapsed and expanded views show
		// the same data.
		final RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification_big);
		setValues(context, contentView, _values);
		notification.bigContentView = contentView;
	}

	static void populateSingleNotification(final Context context, final NotificationValues values,
			final NotificationDetails messageNotifications,
			final NotificationDetails friendRequestNotifications,
			final NotificationDetails newFriendNotifications,
            final NotificationDetails ... newsItemNotifications) {
		// Copies the first category that has items, in this order: messages, friend requests, new
		// friends, then the varargs as given. doNotify passes the varargs as status updates,
		// comments and reactions. Only that category's counter is set, so only its badge appears.
		if (messageNotifications.count > 0) {
			values.title = messageNotifications.title;
			values.summary = messageNotifications.summary;
			values.messageCount = messageNotifications.count;
			values.intent = messageNotifications.intent;
		}
		else if (friendRequestNotifications.count > 0) {
			values.title = friendRequestNotifications.title;
			values.summary = friendRequestNotifications.summary;
			values.newRequestsCount = friendRequestNotifications.count;
			values.intent = friendRequestNotifications.intent;
		}
		else if (newFriendNotifications.count > 0) {
			values.title = newFriendNotifications.title;
			values.summary = newFriendNotifications.summary;
			values.newFriendCount = newFriendNotifications.count;
			values.intent = newFriendNotifications.intent;
		}
		else {
            // Stops at the first news category with items; if none has any, values keep their
            // defaults.
            for (final NotificationDetails details : newsItemNotifications) {
                if (details.count > 0) {
                    values.title = details.title;
                    values.summary = details.summary;
                    values.newsCount = details.count;
                    values.intent = details.intent;
                    break;
                }
            }
		}
	}

	static void populateMultiNotification(final Context context, final NotificationValues values,
			final NotificationDetails messageNotifications,
			final NotificationDetails friendRequestNotifications,
			final NotificationDetails newFriendNotifications,
            final NotificationDetails ... newsItemNotifications) {
		// Merges senders from all categories into a HashSet, so a name appearing in several
		// categories appears once; the set's iteration order decides the order in the summary.
		final HashSet<String> senderList = new HashSet<String>(messageNotifications.senderList);
		senderList.addAll(friendRequestNotifications.senderList);

		// Needs at least one positive count, because the trailing ", " is cut off at the end;
		// doNotify calls this only when totalCount is 2 or more.
		String title = "";
		if (messageNotifications.count > 0) {
			// The count picks the singular or plural format; for example, 1 uses x_message and 3
			// uses x_messages.
			if (messageNotifications.count > 1) {
				title = context.getString(R.string.x_messages, messageNotifications.count) + ", ";
			}
			else {
				title = context.getString(R.string.x_message, messageNotifications.count) + ", ";
			}
			values.messageCount = messageNotifications.count;
			// The message target is kept only when every message comes from one sender; a later
			// requests or updates section clears it again.
			if (1 == messageNotifications.senderList.size()) {
				values.intent = messageNotifications.intent;
			}
		}
		if (friendRequestNotifications.count > 0) {
			if (friendRequestNotifications.count > 1) {
				title += context.getString(R.string.x_requests, friendRequestNotifications.count) + ", ";
			}
			else {
				title += context.getString(R.string.x_request, friendRequestNotifications.count) + ", ";
			}
			values.newRequestsCount = friendRequestNotifications.count;
			// Mixed content has no single target, so null makes doNotify fall back to the news
			// feed.
			values.intent = null;
		}

        // New friends count in the friend badge, and are titled as updates, as on their own.
        values.newFriendCount = newFriendNotifications.count;
        senderList.addAll(newFriendNotifications.senderList);
        // Worked example: 2 new friends, 1 status update and 2 comments give newsItemCount 5 for
        // the updates text. newsCount is then 5 - 2 = 3, because the friends already sit in the
        // friend badge.
        int newsItemCount = newFriendNotifications.count;
        for (final NotificationDetails details : newsItemNotifications) {
            newsItemCount += details.count;
            senderList.addAll(details.senderList);
        }

		if (newsItemCount > 0) {
			if (newsItemCount > 1) {
				title += context.getString(R.string.x_updates, newsItemCount) + ", ";
			}
			else {
				title += context.getString(R.string.x_update, newsItemCount) + ", ";
			}
			values.newsCount = newsItemCount - newFriendNotifications.count;
			values.intent = null;
		}

		// Removes the final ", ", so for example "2 messages, 3 updates, " becomes "2 messages, 3
		// updates".
		title = title.substring(0, title.length() - 2);
		values.title = title;

		// The summary lists each distinct sender once, joined by StringUtils.join.
		values.summary = StringUtils.join(senderList);
	}

	/**
	 * Builds the notification icon from the most recent distinct photos found in the given details.
	 * @param context
	 * @param _values
	 * @param allDetails
	 */
	private static synchronized void setNotificationBitmapMaybe(final Context context, final NotificationValues _values,
			final NotificationDetails ... allDetails) {
		// Null only for an explicit null array; doNotify always passes six details. The class lock
		// taken by synchronized is already held through doNotify, and Java monitors are reentrant.
		if (null == allDetails) {
			Log.d(TAG, "No notification details received");
			_values.icon = null;
			return;
		}
		final ArrayList<NotificationPhoto> allPhotos = new ArrayList<NotificationPhoto>();
		for (final NotificationDetails details : allDetails) {
			// Categories with no photos are skipped, and only items whose hasPhoto is true are
			// gathered.
			if (null == details.photos || 0 == details.photos.size()) {
				continue;
			}
			for (final NotificationPhoto item : details.photos) {
				if (item.hasPhoto()) {
					allPhotos.add(item);
				}
			}
		}
		if (0 == allPhotos.size()) {
			_values.icon = null;
			return;
		}
		// Sorts newest first, so the tiles favour the most recent activity.
		Collections.sort(allPhotos, new ReversePhotoItemComparator());
		final ArrayList<NotificationPhoto> toSearch = new ArrayList<NotificationPhoto>();
		final HashSet<String> objectIdsVisited = new HashSet<String>();
		for (final NotificationPhoto photo : allPhotos) {
			// A photo is skipped if an equal one was already chosen or if a photo with the same id
			// was taken, so each id gives at most one tile.
			if (    photo.hasPhoto() == false ||
					toSearch.contains(photo)  ||
					objectIdsVisited.contains(photo.id)) {
				Log.d(TAG, "Skipping duplicate photo %s", photo);
				continue;
			}
			Log.d(TAG, "Adding photo %s", photo);
			toSearch.add(photo);
			objectIdsVisited.add(photo.id);
			// Stops gathering once NotificationBitmap.MAX_TILE_COUNT photos are in the list.
			if (NotificationBitmap.MAX_TILE_COUNT == toSearch.size()) {
				break;
			}
			// On each pass that continues, the icon is rebuilt from the photos accepted so far.
			_values.icon = setMultiNotificationBitmapMaybe(context, toSearch);
		}
	}

	private static Bitmap setMultiNotificationBitmapMaybe(final Context context, final ArrayList<NotificationPhoto> list) {
		if (0 == list.size()) {
			Log.d(TAG, "No photos = no soup");
			return null;
		}
		// Each call creates a fresh NotificationBitmap and passes it the whole list.
		final NotificationBitmap helper = new NotificationBitmap(context);
		return helper.get(list);
	}

	static class ReversePhotoItemComparator implements Comparator<NotificationPhoto> {
		@Override
		public int compare(NotificationPhoto lhs, NotificationPhoto rhs) {
			// Orders by descending timestamp: compare(100, 200) returns 1, which puts the item at
			// 200 first. Comparing explicitly avoids narrowing a long difference to an int.
			if (lhs.timestamp == rhs.timestamp) return 0;
			if (lhs.timestamp < rhs.timestamp) return 1;
			return -1;
		}
	}

	//
	//------------------------------------------------------------------------------------- update
	//

	public static void notifyUpdateAvailable(final Context context, final UpdateInfo updateInfo) {
		// The title, text and tap target all come from updateInfo; the fixed update id lets a
		// newer notice replace an older one.
		final Notification notification =
				NotificationBase.baseOtherNotification(context)
				.setSmallIcon(R.drawable.ic_stat_notification)
				.setContentTitle(updateInfo.getTitle())
				.setContentText(updateInfo.message)
				.setTicker(updateInfo.message)
				.setContentIntent(
					PendingIntent.getActivity(context,
							  0,
							  updateInfo.getIntent(context),
							  PendingIntent.FLAG_UPDATE_CURRENT)
				)
				.build();
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(R.id.notification_update, notification);
	}

	//
	//------------------------------------------------------------------------------------- change
	//

	public static void notifyNewContactOnHookt(final Context context,
											   final Collection<String> userIds) {
		// Null or empty ids cancel any existing joined notification instead of posting a new one.
		int count = userIds == null ? 0 : userIds.size();
		if (0 == count) {
			final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(R.id.notification_new_hookt_user);
			return;
		}

		// Contact lookups and bitmap tiling run on a new thread; the runnable captures count and
		// userIds.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<NotificationPhoto> photoBlobs = new ArrayList<>(count);
				final List<Contact> usersOnHookt = new ArrayList<>(count);
				final long timestamp = System.currentTimeMillis();
				final ContentResolver cr = context.getContentResolver();
				for (final String id : userIds) {
					Contact contact = Contact.load(cr, id);
					// Contacts that fail to load, or that are no longer in the address book, are
					// dropped.
					if ((null != contact) && contact.isInAddressbook(cr)) {
						usersOnHookt.add(contact);
						// With no photoId, the tile is sourced from CONTACTS by lookupKey;
						// otherwise it is sourced from HOOKT by photoId. All tiles share one
						// timestamp.
						if (TextUtils.isEmpty(contact.photoId)) {
							photoBlobs.add(new NotificationPhoto(contact.lookupKey, NotificationPhoto.PhotoSource.CONTACTS, timestamp));
						} else {
							photoBlobs.add(new NotificationPhoto(contact.photoId, NotificationPhoto.PhotoSource.HOOKT, timestamp));
						}
					}
				}
				// If every contact was dropped, nothing is posted and no earlier notification is
				// cancelled.
				if (0 == usersOnHookt.size()) {
					Log.d(TAG, "The newly joined Hookt contacts are no longer in the addressbook.");
					return;
				}

				final NotificationBitmap bitmapHelper = new NotificationBitmap(context);
				final Bitmap photoIcon = bitmapHelper.get(photoBlobs);

				// The branch uses count, which is the number of ids passed in, not the number of
				// contacts kept.
				if (count == 1) {
					Log.d(TAG, "A contact just joined hookt");
					notifySingleNewContactOnHookt(context, usersOnHookt.get(0), photoIcon);
				} else {
					Log.d(TAG, "%d contacts just joined hookt", count);
					notifyMultiNewContactsOnHookt(context, usersOnHookt, photoIcon);
				}
			}
		}).start();
	}

	private static void notifySingleNewContactOnHookt(final Context context,
			final Contact contact,
			final Bitmap icon) {
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Records a feed item for the contact before posting. Tapping opens the profile, with the
		// contact's ID passed as the user_id extra.
		FeedOperations.createJoinedHooktFeedItem(context, contact);
		final Intent intent = new Intent(context, UserProfileActivity.class);
		intent.putExtra("user_id", contact.ID);
		final NotificationCompat.Builder builder =
				NotificationBase.baseOtherNotification(context)
				.setSmallIcon(R.drawable.ic_stat_notification)
				.setContentTitle(contact.displayName)
				.setContentText(context.getString(R.string.joined_hookt))
				.setTicker(context.getString(R.string.x_joined_hookt, contact.displayName))
				.setContentIntent(
						PendingIntent.getActivity(context,
								0,
								intent,
								PendingIntent.FLAG_UPDATE_CURRENT));
		// Without a tiled photo, the large icon is the bitmap of the launcher drawable.
		if (null != icon) {
			builder.setLargeIcon(icon);
		} else {
			builder.setLargeIcon(((BitmapDrawable)context.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap());
		}
		manager.notify(R.id.notification_new_hookt_user, builder.build());
	}

	private static void notifyMultiNewContactsOnHookt(final Context context, final Collection<Contact> users, final Bitmap icon) {
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Intent intent = new Intent(context, NewsFeedActivity.class);
		final StringBuilder contactNames = new StringBuilder();
		final String separator = ", ";
		// Each name is prefixed with the separator, and the leading one is stripped afterwards;
		// for example, Ann and Bob build ", Ann, Bob" and display "Ann, Bob". A feed item is
		// created for each contact.
		for (final Contact contact : users){
			contactNames.append(separator);
			contactNames.append(contact.displayName);
			FeedOperations.createJoinedHooktFeedItem(context, contact);
		}
		String displayString;
		// If nothing beyond one separator was appended, the title falls back to the n_friends
		// string.
		if (contactNames.length() > separator.length()) {
			displayString = contactNames.substring(separator.length());
		} else {
			displayString = context.getString(R.string.n_friends);
		}
		// The ticker counts the contacts actually kept, using users.size().
		manager.notify(R.id.notification_new_hookt_user,
				NotificationBase.baseOtherNotification(context)
						.setSmallIcon(R.drawable.ic_stat_notification)
						.setLargeIcon(icon)
						.setContentTitle(displayString)
						.setContentText(context.getString(R.string.joined_hookt))
						.setTicker(context.getString(R.string.n_friends_joined_hookt, users.size()))
						.setContentIntent(
								PendingIntent.getActivity(context,
										0,
										intent,
										PendingIntent.FLAG_UPDATE_CURRENT))
						.build());
	}

	//
	//------------------------------------------------------------------------------------- pullback
	//

	public static void notifyPullback(final Context context, final PullbackMessage msg) {
		// The title, text and tap target come from msg. On Jelly Bean and later, an expanded
		// layout is attached before the notification is posted under the pullback id.
		Log.d(TAG, msg.toString());
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification notification =
				NotificationBase.basePullbackNotification(context)
						.setSmallIcon(R.drawable.ic_stat_notification)
						.setContentTitle(msg.title)
						.setContentText(msg.message)
						.setTicker(msg.message)
						.setContentIntent(
								PendingIntent.getActivity(context,
										0,
										msg.intent(context),
										PendingIntent.FLAG_UPDATE_CURRENT)
						)
						.build();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			attachBigViewMaybe(context, notification, msg);
		}
		manager.notify(R.id.notification_pullback, notification);
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void attachBigViewMaybe(final Context context, final Notification notification, final PullbackMessage msg) {
		// Repeats the version check, so a direct call on an older release returns without touching
		// bigContentView.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return;
		}
		final RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.pullback_notification_big);
		final String yesterday = context.getString(R.string.yesterday);
		// Uses notification.when, the time stored on the built notification, for the readable
		// timestamp.
		contentView.setTextViewText(R.id.timestamp, TimeUtils.getHumanReadableTimestamp(notification.when, context, yesterday));
		contentView.setTextViewText(android.R.id.title, msg.title);
		contentView.setTextViewText(android.R.id.summary, msg.message);
		notification.bigContentView = contentView;
	}
}
