package com.jaldelor.hookt.notification;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.ChatActivity;
import com.jaldelor.hookt.activity.ChatListActivity;
import com.jaldelor.hookt.activity.CommentActivity;
import com.jaldelor.hookt.activity.FriendsActivity;
import com.jaldelor.hookt.activity.NewsFeedActivity;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.model.feed.FeedType;
import com.jaldelor.hookt.model.message.MessageFactory;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.provider.CommentColumns;
import com.jaldelor.hookt.provider.FeedColumns;
import com.jaldelor.hookt.provider.MessageColumns;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.provider.ReactionColumns;
import com.jaldelor.hookt.provider.UserColumns;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What one category of the combined notification holds: how many unread items, who sent them,
 * their photos, a title and summary, and where tapping leads. A null intent leads to the news
 * feed.
 */
final class NotificationDetails {
	private static final String UNREAD = String.valueOf(AbstractHooktChatMessage.MessageReadState.UNREAD.ordinal());

	int count = 0;
	String title;
	String summary;
	PendingIntent intent;
	final Set<String> senderList = new HashSet<String>();
	final List<NotificationPhoto> photos = new ArrayList<NotificationPhoto>();

	/**
	 * Unread incoming messages. Tapping opens the chat when they all belong to one, otherwise the
	 * chat list.
	 */
	static NotificationDetails getMessageNotifications(final Context context) {
		final Set<String> chats = new HashSet<String>();
		final NotificationDetails details = load(context, MessageColumns.CONTENT_URI, "sender", "timestamp", "chat",
				"sender!=? AND read_state=? AND type<>?",
				new String[] { AccountProvider.userId(), UNREAD, String.valueOf(MessageFactory.MessageType.REMOVED.ordinal()) },
				R.string.x_message, R.string.x_messages, chats);

		if (1 == chats.size()) {
			details.intent = pending(context, 1, new Intent(context, ChatActivity.class)
					.putExtra(ChatActivity.EXTRA_CHAT_ID, chats.iterator().next()));
		} else if (details.count > 0) {
			details.intent = pending(context, 1, new Intent(context, ChatListActivity.class));
		}
		return details;
	}

	/**
	 * Incoming friend requests not yet viewed. Tapping opens the requests tab.
	 */
	static NotificationDetails getFriendRequestNotifications(final Context context) {
		final NotificationDetails details = load(context, UserColumns.CONTENT_URI, "id", "since", null,
				"has_incoming_request=? AND is_incoming_request_viewed=?", new String[] { "1", "0" },
				R.string.x_request, R.string.x_requests, null);

		if (details.count > 0) {
			details.intent = pending(context, 2, new Intent(context, FriendsActivity.class)
					.putExtra(FriendsActivity.EXTRA_SELECTED_TAB, FriendsActivity.TAG_REQUESTS));
		}
		return details;
	}

	/**
	 * Unread "new friend" feed items. Tapping opens the friends tab.
	 */
	static NotificationDetails getNewFriendNotifications(final Context context) {
		final NotificationDetails details = load(context, FeedColumns.CONTENT_URI, "user", "timestamp", null,
				"feed_type=? AND read_state=?", new String[] { String.valueOf(FeedType.NEW_FRIEND.ordinal()), UNREAD },
				R.string.x_update, R.string.x_updates, null);

		if (details.count > 0) {
			details.intent = pending(context, 3, new Intent(context, FriendsActivity.class)
					.putExtra(FriendsActivity.EXTRA_SELECTED_TAB, FriendsActivity.TAG_FRIENDS));
		}
		return details;
	}

	/**
	 * Unread status updates of others that the news feed shows. Tapping opens the news feed.
	 */
	static NotificationDetails getStatusUpdateNotifications(final Context context) {
		return load(context, FeedColumns.NEWS_CONTENT_URI, "user", "timestamp", null,
				"feed_type=? AND read_state=? AND user!=?",
				new String[] { String.valueOf(FeedType.STATUS_UPDATE.ordinal()), UNREAD, AccountProvider.userId() },
				R.string.x_update, R.string.x_updates, null);
	}

	/**
	 * Unread comments of others worth telling about (is_interesting). Tapping opens the post when
	 * they are all on one.
	 */
	static NotificationDetails getCommentNotifications(final Context context) {
		return loadFeedback(context, CommentColumns.CONTENT_URI, 4);
	}

	/**
	 * Unread reactions of others worth telling about, as for comments.
	 */
	static NotificationDetails getReactionNotifications(final Context context) {
		return loadFeedback(context, ReactionColumns.CONTENT_URI, 5);
	}

	private static NotificationDetails loadFeedback(final Context context, final Uri uri, final int requestCode) {
		final Set<String> posts = new HashSet<String>();
		final NotificationDetails details = load(context, uri, "user", "timestamp", "target",
				"read_state=? AND is_interesting=? AND user!=?", new String[] { UNREAD, "1", AccountProvider.userId() },
				R.string.x_update, R.string.x_updates, posts);

		if (1 == posts.size()) {
			final String wallId = posts.iterator().next();
			final String ownerId = Queries.getWallItemOwner(context.getContentResolver(), wallId);
			if (!TextUtils.isEmpty(ownerId)) {
				details.intent = pending(context, requestCode, new Intent(context, CommentActivity.class)
						.putExtra(CommentActivity.EXTRA_WALL_ID, wallId)
						.putExtra(CommentActivity.EXTRA_OWNER_ID, ownerId));
			}
		}
		return details;
	}

	/**
	 * Counts the matching rows, newest first. Each distinct user adds a name to senderList and a
	 * photo (their Hookt photo, else their address book photo). Users unknown locally are counted
	 * but not named. The title is the count, e.g. "3 messages"; the summary lists the names.
	 *
	 * @param groupColumn when not null, its distinct values are collected into groups
	 */
	private static NotificationDetails load(final Context context, final Uri uri,
			final String userColumn, final String timeColumn, final String groupColumn,
			final String selection, final String[] selectionArgs,
			final int titleOne, final int titleMany, final Set<String> groups) {
		final NotificationDetails details = new NotificationDetails();
		final ContentResolver resolver = context.getContentResolver();
		final String[] projection = (null == groupColumn)
				? new String[] { userColumn, timeColumn }
				: new String[] { userColumn, timeColumn, groupColumn };
		final Set<String> users = new HashSet<String>();

		final Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, timeColumn + " DESC");
		try {
			while (cursor.moveToNext()) {
				details.count++;
				if (null != groups) {
					groups.add(cursor.getString(2));
				}

				final String userId = cursor.getString(0);
				if (TextUtils.isEmpty(userId) || !users.add(userId)) {
					continue;
				}
				final Contact contact = Contact.load(resolver, userId);
				if (null == contact) {
					continue;
				}
				details.senderList.add(contact.displayName);
				if (!TextUtils.isEmpty(contact.photoId)) {
					details.photos.add(new NotificationPhoto(contact.photoId, NotificationPhoto.PhotoSource.HOOKT, cursor.getLong(1)));
				} else if (!TextUtils.isEmpty(contact.lookupKey)) {
					details.photos.add(new NotificationPhoto(contact.lookupKey, NotificationPhoto.PhotoSource.CONTACTS, cursor.getLong(1)));
				}
			}
		} finally {
			cursor.close();
		}

		if (details.count > 0) {
			details.title = context.getString((1 == details.count) ? titleOne : titleMany, details.count);
			details.summary = TextUtils.join(", ", details.senderList);
		}
		return details;
	}

	/**
	 * Back from the opened screen leads to the news feed. Each category has its own request code,
	 * so their pending intents do not replace one another.
	 */
	private static PendingIntent pending(final Context context, final int requestCode, final Intent intent) {
		return TaskStackBuilder.create(context)
				.addNextIntent(new Intent(context, NewsFeedActivity.class))
				.addNextIntent(intent)
				.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
