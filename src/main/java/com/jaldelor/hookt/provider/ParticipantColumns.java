/*
 * Declares the participant table, which links users to chats with an is_active flag. It also
 * declares the chat_participants view, which joins each participant with its user row to add
 * photo, name and lookup_key. ParticipantOperations reads through the view and writes to the
 * table, so PROJECTION and its IDX_* offsets describe the view's columns.
 */
package com.jaldelor.hookt.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 *
 * This columns class defines the strings needed for the database
 */
public final class ParticipantColumns extends AbstractHooktDBColumns {
	public static final String TABLE_NAME = "participant";
    public static final String VIEW_NAME = "chat_participants";

	public static final Uri CONTENT_URI = Uri.withAppendedPath
                            (HooktContentProvider.BASE_CONTENT_URI, TABLE_NAME);

	public static final String IS_ACTIVE = "is_active";

	/**
	 * photo, name and lookup_key exist only in the view, so this projection fails against the bare
	 * table.
	 */
	public static final String[] PROJECTION = {
        "_id",
        "chat",
        "user",
        IS_ACTIVE,
        "photo",
        "name",
        "lookup_key"
    };

    public static final int IDX_ROW = 0;
    public static final int IDX_CHAT = 1;
    public static final int IDX_USER = 2;
    public static final int IDX_ACTIVE = 3;
    public static final int IDX_PHOTO = 4;
    public static final int IDX_NAME = 5;
    public static final int IDX_LOOKUP_KEY = 6;

    static void onCreate(SQLiteDatabase db) {
        // The table must exist before the view and indices that name it are created.
        createTable(db, TABLE_NAME, true, indexColumn(),
                        userIdFK("user",
                                "user",
                                "id",
                                "RESTRICT",
                                "CASCADE"),
                        chatIdFK("chat",
                                "chat",
                                "id",
                                "CASCADE",
                                "CASCADE"),
                        booleanColumn(IS_ACTIVE, true));

        // view will join with user, provide photo, etc
        final String part_join_user = "SELECT " + TABLE_NAME + "._id"
                + "," + TABLE_NAME + ".chat"
                + "," + TABLE_NAME + ".user"
                + "," + TABLE_NAME + "." + IS_ACTIVE
                + ", photo, name, lookup_key"
                + " FROM " + TABLE_NAME
                + " JOIN user ON "
                        + TABLE_NAME + ".user"
                        + "=user.id";

        // The view uses an inner JOIN, so a participant whose user has no user row is missing from
        // the view and from every ParticipantOperations query.
        createView(db, VIEW_NAME, part_join_user);


        // Covers the same user and chat pair that ParticipantOperations.insert looks up before
        // choosing between update and insert.
        createIndex(db, TABLE_NAME + "_unique_pair", TABLE_NAME, true, "user", "chat");
        createIndex(db, "participant_user", TABLE_NAME, false, "user");
        createIndex(db, "participant_chat", TABLE_NAME, false, "chat");
    }
}
