/*
 * Holds the provider's shared constants: the path segments its URIs use, the integer codes for
 * each kind of URI, and a map from those codes to MIME type strings. Each resource follows a
 * pattern of a base code for the collection, base plus one for a single row and base plus two for
 * a single id, e.g. CHATS 20, CHAT_ROW 21, CHAT_ID 22. The SILENT codes share the MIME type of
 * their ordinary form.
 */
package com.jaldelor.hookt.provider;

import android.util.SparseArray;

import com.jaldelor.android.core.util.ImmutableSparseArray;

public final class Constants {
	
	public static final String SYSTEM_USER_ID = "_HOOKT_";
	
	public static final int MAX_ITEMS_PER_WALL = 110;
	
	/**
	 * Path segments used in provider URIs. Several differ from their constant names, e.g. WALL is
	 * "feed_with_user" and REQUESTS is "request_with_name".
	 */
	public static final class PATH {
		public static final String ACCOUNT = "account";
		public static final String USERS = "user";
		public static final String FEED = "feed";
	    public static final String WALL = "feed_with_user";
		public static final String CHATS = "chat";
		public static final String PARTICIPANTS = "participant";
		public static final String MESSAGES = "message";
		public static final String WIPE_IT_ALL = "wipe";
		public static final String NEWS = "news_feed_with_user";   
		public static final String COMMENTS = "comment";
		public static final String REQUESTS = "request_with_name";
		public static final String FRIEND_REQUESTS = "friend_request";
		public static final String REACTIONS = "reaction";
		
		public static final String SILENT = "silent";
	}
	
	/**
	 * Each value has to stay distinct because it keys MIME_TYPE_MAP; FEED_ROW is 41 and FEED_ID 42
	 * although they are listed in the other order.
	 */
	public static final class ID {
		public static final int ACCOUNT = 1;
		public static final int USERS = 10;
		public static final int USER_ROW = 11;
		public static final int USER_ID = 12;
        public static final int USER_ID_SILENT = 13;
        public static final int USER_ROW_SILENT = 14;
		public static final int CHATS = 20;
		public static final int CHAT_ROW = 21;
		public static final int CHAT_ID = 22;
		public static final int PARTICIPANTS = 25;
		public static final int PARTICIPANT_ROW = 26;
		public static final int MESSAGES = 30;
		public static final int MESSAGE_ROW = 31;
		public static final int MESSAGE_ID = 32;
		public static final int FEED = 40;
		public static final int FEED_ID = 42;
		public static final int FEED_ROW = 41;
		public static final int NEWS = 43;
		public static final int WALL = 44;
        public static final int FEED_SILENT = 45;
		public static final int REACTIONS = 80;
		public static final int REACTION_ROW = 81;
		public static final int REACTION_ID = 82;
		public static final int REACTIONS_SILENT = 83; 
		public static final int COMMENTS = 70;
		public static final int COMMENT_ROW = 71;
		public static final int COMMENT_ID = 72;
		public static final int REQUESTS = 60;
		public static final int REQUEST_ROW = 61;
		public static final int REQUEST_ID = 62;
		public static final int FRIEND_REQUESTS = 90;
		
		public static final int WIPE_IT_ALL = 666;
	}
	
	/**
	 * Collection codes map to vnd.android.cursor.dir types, and single-row or single-id codes map
	 * to vnd.android.cursor.item, following the Android content provider convention. REQUEST_ROW,
	 * FRIEND_REQUESTS and WIPE_IT_ALL get no entry.
	 */
	public static final SparseArray<String> MIME_TYPE_MAP;

	static {
		final SparseArray<String> map = new SparseArray<String>();
		map.put(ID.ACCOUNT, "vnd.android.cursor.item/vnd.hookt.account");
		
		map.put(ID.USERS, "vnd.android.cursor.dir/vnd.hookt.user");
		map.put(ID.USER_ROW, "vnd.android.cursor.item/vnd.hookt.user");
		map.put(ID.USER_ROW_SILENT, "vnd.android.cursor.item/vnd.hookt.user");
		map.put(ID.USER_ID, "vnd.android.cursor.item/vnd.hookt.user");
        map.put(ID.USER_ID_SILENT, "vnd.android.cursor.item/vnd.hookt.user");
		
		map.put(ID.FEED_SILENT, "vnd.android.cursor.dir/vnd.hookt.feed");
		map.put(ID.FEED, "vnd.android.cursor.dir/vnd.hookt.feed");
		map.put(ID.NEWS, "vnd.android.cursor.dir/vnd.hookt.feed");
		map.put(ID.WALL, "vnd.android.cursor.dir/vnd.hookt.feed");
		map.put(ID.FEED_ROW, "vnd.android.cursor.item/vnd.hookt.feed");
		map.put(ID.FEED_ID, "vnd.android.cursor.item/vnd.hookt.feed");
		
		map.put(ID.REQUESTS, "vnd.android.cursor.dir/vnd.hookt.request");
		map.put(ID.REQUEST_ID, "vnd.android.cursor.item/vnd.hookt.request");
		
		map.put(ID.CHATS, "vnd.android.cursor.dir/vnd.hookt.chat");
		map.put(ID.CHAT_ROW, "vnd.android.cursor.item/vnd.hookt.chat");
		map.put(ID.CHAT_ID, "vnd.android.cursor.item/vnd.hookt.chat");
		
		map.put(ID.PARTICIPANTS, "vnd.android.cursor.dir/vnd.hookt.participant");
		map.put(ID.PARTICIPANT_ROW, "vnd.android.cursor.item/vnd.hookt.participant");
		
		map.put(ID.MESSAGES, "vnd.android.cursor.dir/vnd.hookt.message");
		map.put(ID.MESSAGE_ROW, "vnd.android.cursor.item/vnd.hookt.message");
		map.put(ID.MESSAGE_ID, "vnd.android.cursor.item/vnd.hookt.message");

		map.put(ID.COMMENTS, "vnd.android.cursor.dir/vnd.hookt.comment");
		map.put(ID.COMMENT_ROW, "vnd.android.cursor.item/vnd.hookt.comment");
		map.put(ID.COMMENT_ID, "vnd.android.cursor.item/vnd.hookt.comment");

		map.put(ID.REACTIONS_SILENT, "vnd.android.cursor.dir/vnd.hookt.reaction");
		map.put(ID.REACTIONS, "vnd.android.cursor.dir/vnd.hookt.reaction");
		map.put(ID.REACTION_ROW, "vnd.android.cursor.item/vnd.hookt.reaction");
		map.put(ID.REACTION_ID, "vnd.android.cursor.item/vnd.hookt.reaction");
		// The filled map is wrapped in ImmutableSparseArray once, inside the static initializer,
		// and only that wrapper is assigned to the field.
		MIME_TYPE_MAP = new ImmutableSparseArray<String>(map);
	}
}
