/*
 * Defines the friend_request table name, column keys and provider URI, and creates the table
 * during database setup; each row references its sender by a foreign key to user.id.
 */
package com.jaldelor.hookt.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public final class FriendRequestColumns extends AbstractHooktDBColumns {
	public static final String TABLE_NAME = "friend_request";
	/**
	 * <b>TEXT</b> the user message
	 */
	public static final String MESSAGE = "message";
	public static final String IS_INCOMING = "is_incoming";
	
	public static final Uri CONTENT_URI = Uri.withAppendedPath(HooktContentProvider.BASE_CONTENT_URI, TABLE_NAME);

	static void onCreate(SQLiteDatabase db) {
		createTable(db, TABLE_NAME, true,
				indexColumn(),
				// the sender points to a user id
				userIdFK("sender", "user", "id", "RESTRICT", "CASCADE"),
				timestampColumn("timestamp"),
				textNotNull(MESSAGE, false),
				booleanColumn(IS_INCOMING, false),
				photoIdColumn("photo"),
				textNotNull("name", false));
		// The unique index on sender allows at most one request row per sender.
		createIndex(db, TABLE_NAME + "_sender", TABLE_NAME, true, "sender");
	}
	
}
