package com.jaldelor.hookt.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.jaldelor.hookt.model.feed.FeedType;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;

/**
 * The feed table contains all feed items from the server
 */
public final class FeedColumns extends BaseServerContentColumns {
	/**
	 * The feed table holds server feed items plus items built locally: intro cards, suggested
	 * friends, new friend and joined items.
	 */
	public static final String TABLE_NAME = "feed";
	
	/**
	 * <b>INTEGER</b> The absolute mark when this message was received OR an
	 * update was received referencing this feed item.
	 * <p>The update is the larger of either the server timestamp or internally
	 * generated system timestamp so that a comment to an older post properly
	 * moves to the top of the feed.
	 */
	public static final String UPDATED = "updated";
	/**
	 * <b>INTEGER</b> The {@link FeedType} indicating how to handle the content.
	 */
	public static final String FEED_TYPE = "feed_type";
	/**
	 * <b>INTEGER (nullable)</b> The number of reactions this feed item has received.
	 */
	public static final String REACTION_COUNT = "reaction_count";
	/**
	 * <b>INTEGER (nullable)</b> The number of comments this feed item has received.
	 */
	public static final String COMMENT_COUNT = "comment_count";
	/**
	 * <b>BOOLEAN</b> True if there are unread comments.<br/>
	 * This is also set to <code>true</code> if any comments are pulled, even if they already exist locally.
	 */
	public static final String HAS_UNREAD_COMMENTS = "has_unread_comments";
	/**
	 * <b>BOOLEAN</b> True if there are unread reactions.<br/>
	 * This is also set to <code>true</code> if any reactions are pulled, even if they already exist locally.
	 */
	public static final String HAS_UNREAD_REACTIONS = "has_unread_reactions";
	/**
	 * <b>BOOLEAN</b> True if there are comments that will need to be pulled when the screen is viewed
	 */
	public static final String PULL_COMMENTS = "pull_comments";

	/**
	 * Inserts, updates and deletes act on the base table behind this URI, while reads go through
	 * the user-joined views.
	 */
	public static final Uri CONTENT_URI = Uri.withAppendedPath(HooktContentProvider.BASE_CONTENT_URI, TABLE_NAME);
	
	public static final String VIEW_NAME = "feed_with_user";
	
	/**
	 * This is the content URI for the convenience view that includes the
	 * user's name.
	 */
	public static final Uri WALL_CONTENT_URI = Uri.withAppendedPath(HooktContentProvider.BASE_CONTENT_URI, VIEW_NAME);
	
	public static final String NEWS_VIEW_NAME = "news_feed_with_user";
	/**
	 * This is the content URI for the news feed. It omits feed items in which the user is not
	 * yet friends.
	 */
	public static final Uri NEWS_CONTENT_URI = Uri.withAppendedPath(HooktContentProvider.BASE_CONTENT_URI, NEWS_VIEW_NAME);
	
	public static final Uri SILENT_CONTENT_URI = Uri.withAppendedPath(FeedColumns.CONTENT_URI, "silent");
	
	/**
	 * Order must stay in step with the IDX_ constants below. photo and name come from the user
	 * join, so this projection only works against the views.
	 */
	public static final String[] PROJECTION = new String[] {
		_ID,		//0
		ID,			//1
		USER,		//2
		TIMESTAMP,	//3
		UPDATED,	//4
		CONTENT,  	//5
		FEED_TYPE,	//6
		REACTION_COUNT,	//7
		COMMENT_COUNT,	//8
		HAS_UNREAD_COMMENTS, //9
		HAS_UNREAD_REACTIONS,//10
		READ_STATE,			//11
		"photo",			//12
		"name",				//13
		PULL_COMMENTS,		//14
		"notified",			//15
	};
	
	/**
	 * Fixed ID, so there is at most one suggested-friends item; later submissions rewrite its
	 * content in place.
	 */
	public static final String SUGGESTED_FRIENDS_FIXED_FEED_ID = "_suggested_friends_";
	/**
	 * New-friend items use this prefix plus the user id, e.g. NF_42, giving one item per friend.
	 */
	public static final String FEED_ID_PREFIX_NEW_FRIEND = "NF_";

	/**
	 * Cursor positions for PROJECTION; changing one list requires changing the other.
	 */
	public static final int IDX_INDEX = 0;
	public static final int IDX_ID = 1;
	public static final int IDX_USER = 2;
	public static final int IDX_TIMESTAMP = 3;
	public static final int IDX_UPDATED = 4;
	public static final int IDX_CONTENT = 5;
	public static final int IDX_FEED_TYPE = 6;
	public static final int IDX_REACTION_COUNT = 7;
	public static final int IDX_COMMENT_COUNT = 8;
	public static final int IDX_HAS_UNREAD_COMMENTS = 9;
	public static final int IDX_HAS_UNREAD_REACTIONS = 10;
	public static final int IDX_READ_STATE = 11;
	public static final int IDX_PHOTO = 12;
	public static final int IDX_NAME = 13;
	public static final int IDX_PULL_COMMENTS = 14;
	public static final int IDX_NOTIFIED = 15;

	/**
	 * The key used in JSON data requesting a READ (ACTION_VIEW) on a user
	 * account. When making content authorities for JSON data, be sure to
	 * not conflict with the following.
	 */
	public static final String JSON_LOOKUP_KEY = "luk";
	/**
	 * Keys stored inside the JSON held in the CONTENT column.
	 */
	public static final String JSON_THUMB = "thumb";
	public static final String JSON_STATUS_PHOTO = "status_photo";
	public static final String JSON_TITLE = "title";
	public static final String JSON_MESSAGE = "message";
	public static final String JSON_ACTION = "action";
	public static final String JSON_HIDE_FEEDBACK = "hide_feedback";
	public static final String JSON_PHOTO = "photo";
	public static final String JSON_URI = "uri";
	
	public static final String DELETE_COMMENTS_TRIGGER = "delete_comments_trigger";
	
	/**
	 * UPDATED defaults to 0 here, but FeedOperations.insert always copies TIMESTAMP into it before
	 * writing.
	 */
	static void onCreate(SQLiteDatabase db) {
		createTable(db, TABLE_NAME, true,
				indexColumn(),
				idColumn(),
				timestampColumn(),
				intNotNull(UPDATED, 0),
				userIdFK(USER, "user", "id", "CASCADE", "CASCADE"),
				contentColumn(),
				intNotNull(FEED_TYPE),
				intNullOk(REACTION_COUNT),
				intNullOk(COMMENT_COUNT),
				booleanColumn(HAS_UNREAD_COMMENTS, false),
				booleanColumn(HAS_UNREAD_REACTIONS, false),
				readStateColumn(READ_STATE, AbstractHooktChatMessage.MessageReadState.UNREAD),
				booleanColumn(PULL_COMMENTS, false),
				booleanColumn("notified", false));
		// Non-unique index on user, which the views join on.
		createIndex(db, TABLE_NAME + "_user", TABLE_NAME, false, USER);
		// Unique on the server ID. insert looks for an existing row first, so a duplicate ID
		// returns that row rather than failing on this index.
		createIndex(db, TABLE_NAME + "_id", TABLE_NAME, true, ID);
		createViewsV7(db);
		// deleting a feed item also deletes its comments and reactions
		createTrigger(db,
				DELETE_COMMENTS_TRIGGER, TABLE_NAME, "AFTER DELETE", true,
				"DELETE FROM comment WHERE comment.target=OLD." + ID,
				"DELETE FROM reaction WHERE reaction.target=OLD." + ID);
	}
	
	/**
	 * FeedType ordinals are written into FEED_TYPE and into the view text, so reordering FeedType
	 * changes the meaning of stored rows and of these filters.
	 */
	public static void createViewsV7(SQLiteDatabase db) {
		final String sql =
		 "SELECT " + TABLE_NAME + "." + _ID + " AS "+ _ID +
		 ", " + TABLE_NAME + "." + ID + " AS " + ID +
		 ", " + TABLE_NAME + "." + USER + " AS " + USER +
		 "," + TABLE_NAME + "." + FeedColumns.TIMESTAMP + " AS " + TIMESTAMP +
		 ", " + TABLE_NAME + "." + FeedColumns.UPDATED + " AS " + UPDATED +
		 ", " + TABLE_NAME + "." + CONTENT + " AS " + CONTENT +
		 ", " + TABLE_NAME + "." + FEED_TYPE + " AS " + FEED_TYPE +
		 ", " + TABLE_NAME + "." + REACTION_COUNT + " AS " + REACTION_COUNT +
		 ", " + TABLE_NAME + "." + COMMENT_COUNT + " AS " + COMMENT_COUNT +
		 ", " + TABLE_NAME + "." + HAS_UNREAD_COMMENTS + " AS " + HAS_UNREAD_COMMENTS +
		 ", " + TABLE_NAME + "." + HAS_UNREAD_REACTIONS + " AS " + HAS_UNREAD_REACTIONS +
		 ", " + TABLE_NAME + "." + READ_STATE + " AS " + READ_STATE +
		 ",photo" +
		 ", name" +
		 "," + TABLE_NAME + "." + PULL_COMMENTS + " AS " + PULL_COMMENTS + 
		 "," + TABLE_NAME + ".notified AS notified" + 
		 " FROM ";
		 
		// Wall view lists every feed item with the poster's photo and name. As an inner join, it
		// drops items whose user has no user row.
		createView(db, VIEW_NAME,
				sql +
		 		TABLE_NAME +
		 		" JOIN user" +
		 		" ON " +
		 		TABLE_NAME + "." + USER + "=user.id");
		 
		// News view keeps an item if the poster is a system user, or the item is NEW_FRIEND, or
		// the poster is a friend and the item was posted or updated no earlier than 5000 ms before
		// user.since, or the poster is not a friend and the item is JOINED_HOOKT. Example:
		// since=1,000,000 admits a friend's item with timestamp or updated at or above 995,000.
		createView(db, NEWS_VIEW_NAME,
				sql +
		 		TABLE_NAME +
		 		" JOIN user" +
		 		" ON " +
		 		TABLE_NAME + "." + USER + "=user.id" +
		 		" WHERE " +
				"user.is_system=1" + 	//See _HOOKT_ feed
				" OR " + TABLE_NAME + "." + FeedColumns.FEED_TYPE +  "=" + FeedType.NEW_FRIEND.ordinal() + 	//See New Friend feed
				" OR (user.is_friend=1 AND (" + TABLE_NAME + "." + // It's a friend
				FeedColumns.TIMESTAMP + ">=(user.since-" + (5*1000) +  ")" + " OR " + // Filter out feed items that were on the server prior to becoming a friend, except if the feed item changed
				FeedColumns.TABLE_NAME + "." + UPDATED + ">=(user.since-" + (5*1000) +  ")" + ")) OR (" +
				"user.is_friend=0 AND " + TABLE_NAME + "." + // It's not a friend. Only show JOINED_HOOKT
				FeedColumns.FEED_TYPE +  "=" + FeedType.JOINED_HOOKT.ordinal() + ")");
	}

	/**
	 * Builds a news view without the notified column and without the NEW_FRIEND rule; items from
	 * non-friends pass whatever their feed type.
	 */
	static void createJoinQueryNewsViewV4(SQLiteDatabase db) {
		final String sql =
		 "SELECT " + TABLE_NAME + "." + _ID + " AS "+ _ID +
		 ", " + TABLE_NAME + "." + ID + " AS " + ID +
		 ", " + TABLE_NAME + "." + USER + " AS " + USER +
		 "," + TABLE_NAME + "." + FeedColumns.TIMESTAMP + " AS " + TIMESTAMP +
		 ", " + TABLE_NAME + "." + FeedColumns.UPDATED + " AS " + UPDATED +
		 ", " + TABLE_NAME + "." + CONTENT + " AS " + CONTENT +
		 ", " + TABLE_NAME + "." + FEED_TYPE + " AS " + FEED_TYPE +
		 ", " + TABLE_NAME + "." + REACTION_COUNT + " AS " + REACTION_COUNT +
		 ", " + TABLE_NAME + "." + COMMENT_COUNT + " AS " + COMMENT_COUNT +
		 ", " + TABLE_NAME + "." + HAS_UNREAD_COMMENTS + " AS " + HAS_UNREAD_COMMENTS +
		 ", " + TABLE_NAME + "." + HAS_UNREAD_REACTIONS + " AS " + HAS_UNREAD_REACTIONS +
		 ", " + TABLE_NAME + "." + READ_STATE + " AS " + READ_STATE +
		 ",photo" +
		 ", name" +
		 "," + TABLE_NAME + "." + PULL_COMMENTS + " AS " + PULL_COMMENTS +  
		 " FROM ";
		 
		createView(db, NEWS_VIEW_NAME,
				sql +
		 		TABLE_NAME +
		 		" JOIN user" +
		 		" ON " +
		 		TABLE_NAME + "." + USER + "=user.id" +
		 		" WHERE " +
				"user.is_system=1" + 	//See _HOOKT_ feed
				" OR (user.is_friend=1 AND (" + TABLE_NAME + "." + // It's a friend
				FeedColumns.TIMESTAMP + ">=(user.since-" + (5*1000) +  ")" + " OR " + // Filter out feed items that were on the server prior to becoming a friend, except if the feed item changed
				FeedColumns.TABLE_NAME + "." + UPDATED + ">=(user.since-" + (5*1000) +  ")" + ")) OR (" +
				"user.is_friend=0)");
	}

	/**
	 * Same as the news view in createViewsV7 minus the notified column and the NEW_FRIEND rule;
	 * non-friends are limited to JOINED_HOOKT items.
	 */
	static void createJoinQueryNewsViewV5(SQLiteDatabase db) {
		final String sql =
		 "SELECT " + TABLE_NAME + "." + _ID + " AS "+ _ID +
		 ", " + TABLE_NAME + "." + ID + " AS " + ID +
		 ", " + TABLE_NAME + "." + USER + " AS " + USER +
		 "," + TABLE_NAME + "." + FeedColumns.TIMESTAMP + " AS " + TIMESTAMP +
		 ", " + TABLE_NAME + "." + FeedColumns.UPDATED + " AS " + UPDATED +
		 ", " + TABLE_NAME + "." + CONTENT + " AS " + CONTENT +
		 ", " + TABLE_NAME + "." + FEED_TYPE + " AS " + FEED_TYPE +
		 ", " + TABLE_NAME + "." + REACTION_COUNT + " AS " + REACTION_COUNT +
		 ", " + TABLE_NAME + "." + COMMENT_COUNT + " AS " + COMMENT_COUNT +
		 ", " + TABLE_NAME + "." + HAS_UNREAD_COMMENTS + " AS " + HAS_UNREAD_COMMENTS +
		 ", " + TABLE_NAME + "." + HAS_UNREAD_REACTIONS + " AS " + HAS_UNREAD_REACTIONS +
		 ", " + TABLE_NAME + "." + READ_STATE + " AS " + READ_STATE +
		 ",photo" +
		 ", name" +
		 "," + TABLE_NAME + "." + PULL_COMMENTS + " AS " + PULL_COMMENTS + 
		 " FROM ";
		 
		createView(db, NEWS_VIEW_NAME,
				sql +
		 		TABLE_NAME +
		 		" JOIN user" +
		 		" ON " +
		 		TABLE_NAME + "." + USER + "=user.id" +
		 		" WHERE " +
				"user.is_system=1" + 	//See _HOOKT_ feed
				" OR (user.is_friend=1 AND (" + TABLE_NAME + "." + // It's a friend
				FeedColumns.TIMESTAMP + ">=(user.since-" + (5*1000) +  ")" + " OR " + // Filter out feed items that were on the server prior to becoming a friend, except if the feed item changed
				FeedColumns.TABLE_NAME + "." + UPDATED + ">=(user.since-" + (5*1000) +  ")" + ")) OR (" +
				"user.is_friend=0 AND " + TABLE_NAME + "." + // It's not a friend. Only show JOINED_HOOKT
				FeedColumns.FEED_TYPE +  "=" + FeedType.JOINED_HOOKT.ordinal() + ")");
	}
}
