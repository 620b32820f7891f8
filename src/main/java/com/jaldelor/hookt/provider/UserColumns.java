/*
 * Defines the user table: its content URIs, column names, a fixed projection whose positions are
 * named by the IDX_* constants, the table and index creation, and the insert of the built-in
 * system user. onCreate builds the table and then its indexes through createV6Indexes. Cursors
 * read with PROJECTION can be indexed by the IDX_* numbers without looking columns up by name.
 */
package com.jaldelor.hookt.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.jaldelor.hookt.R;

/**
 * All things user.
 */
public final class UserColumns extends AbstractHooktDBColumns {
    /**
     * Base URI for user rows; SILENT_USER_CONTENT_URI appends one more path segment to it.
     */
    public  static final Uri     CONTENT_URI = Uri.withAppendedPath(HooktContentProvider.BASE_CONTENT_URI, "user");
    public  static final Uri     SILENT_USER_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "silent");
    /**
     * These are positions within PROJECTION, not within the table. IDX_IS_REQUESTED (15) reads
     * has_outgoing_request and IDX_SYSTEM (17) reads is_system, so adding or moving a PROJECTION
     * entry means renumbering these.
     */
    public static final int IDX_INDEX = 0;
    public static final int IDX_ID = 1;
    public static final int IDX_LOOKUP_KEY = 2;
    public static final int IDX_PHONE_NUMBER = 3;
    public static final int IDX_PHOTO = 4;
    public static final int IDX_HASH = 5;
    public static final int IDX_IS_FRIEND = 6;
    public static final int IDX_NAME = 7;
    public static final int IDX_STATUS = 8;
    public static final int IDX_STATUS_PHOTO = 9;
    public static final int IDX_EMAIL = 10;
    public static final int IDX_ADDRESS = 11;
    public static final int IDX_LOCATION = 12;
    public static final int IDX_BIRTHDAY = 13;
    public static final int IDX_HAS_PRIORITY = 14;
    public static final int IDX_IS_REQUESTED = 15;
    public static final int IDX_SINCE = 16;
    public static final int IDX_SYSTEM = 17;
    public static final int IDX_IS_REMOVED = 18;

    public static final int NUMBER_OF_AUTOCREATED_USERS = 2;

    public static final String TABLE_NAME = "user";

    public static final String LOOKUP_KEY = "lookup_key";
    public static final String PHONE_NUMBER = "phone_number";
    public static final String PHOTO = "photo";
    public static final String HASH = "hash";
    public static final String IS_FRIEND = "is_friend";
    public static final String IS_SUGGESTED = "is_suggested";
    public static final String IS_SYSTEM = "is_system";
    public static final String NAME = "name";
    public static final String STATUS = "status";
    public static final String STATUS_PHOTO = "status_photo";
    public static final String EMAIL = "email";
    public static final String ADDRESS = "address";
    public static final String LOCATION = "location";
    public static final String BIRTHDAY = "birthday";
    public static final String HAS_PRIORITY = "has_priority";
    public static final String HAS_OUTGOING_REQUEST = "has_outgoing_request";
    public static final String HAS_INCOMING_REQUEST = "has_incoming_request";
    public static final String IS_INCOMING_REQUEST_VIEWED = "is_incoming_request_viewed";
    public static final String INCOMING_REQUEST_MESSAGE = "incoming_request_message";
    public static final String SINCE = "since";
    public static final String IS_REMOVED = "is_removed";

    // column order matches the IDX_* constants
    public static final String[] PROJECTION = {
        "_id",
        "id",
        LOOKUP_KEY,
        PHONE_NUMBER,
        PHOTO,
        HASH,
        IS_FRIEND,
        NAME,
        STATUS,
        STATUS_PHOTO,
        EMAIL,
        ADDRESS,
        LOCATION,
        BIRTHDAY,
        HAS_PRIORITY,
        HAS_OUTGOING_REQUEST,
        SINCE,
        IS_SYSTEM,
        IS_REMOVED
    };

    /**
     * Creates the user table with every column named above, including the incoming request,
     * suggestion and removal columns that PROJECTION leaves out, then adds its indexes.
     * booleanColumn gets false for every flag except is_incoming_request_viewed, and since is a
     * non-null int given 0.
     */
    public static void onCreate(final SQLiteDatabase db) {
        createTable(db, TABLE_NAME, true,
            indexColumn(),
            textNullOkColumn("id", true),
            textNullOkColumn(LOOKUP_KEY, true),
            textNullOkColumn(PHONE_NUMBER, true),
            textNullOkColumn(HASH, true),
            photoIdColumn(PHOTO),
            booleanColumn(IS_FRIEND, false),
            booleanColumn(IS_SYSTEM, false),
            textNullOkColumn(NAME, false),
            textNullOkColumn(STATUS, false),
            textNullOkColumn(STATUS_PHOTO, true),
            textNullOkColumn(EMAIL, false),
            textNullOkColumn(ADDRESS, false),
            textNullOkColumn(LOCATION, false),
            textNullOkColumn(BIRTHDAY, false),
            booleanColumn(HAS_PRIORITY, false),
            booleanColumn(HAS_OUTGOING_REQUEST, false),
            booleanColumn(HAS_INCOMING_REQUEST, false),
            booleanColumn(IS_INCOMING_REQUEST_VIEWED, true),
            textNullOkColumn(INCOMING_REQUEST_MESSAGE, false),
            booleanColumn(IS_SUGGESTED, false),
            booleanColumn(IS_REMOVED, false),
            intNotNull(SINCE, 0)
        );

        createV6Indexes(db);
    } // onCreate

    /**
     * The hash and id indexes are unique, so at most one row can carry a given non-null hash and
     * at most one a given non-null id. One row can still match by id while another matches by
     * hash, which is the pair UserOperations merges.
     */
    public static void createV6Indexes(final SQLiteDatabase db) {
        // lookup key index
        createIndex(db, "user_lookup_key", TABLE_NAME, false,
                LOOKUP_KEY);

        // unique hash
        createIndex(db, "user_hash", TABLE_NAME, true, HASH);

        // unique user id
        createIndex(db, "user_id", TABLE_NAME, true, "id");
    } // createV6Indexes

    /**
     * Drops the lookup key, phone number and hash indexes by name.
     */
    public static void dropIndexes(final SQLiteDatabase db) {
        dropIndex(db, "user_lookup_key");

        dropIndex(db, "user_phone_number");

        dropIndex(db, "user_hash");
    }

    /**
     * Adds the app's own system user, with id, lookup key and hash all set to one fixed marker and
     * the name taken from the app_name string. Because the row is flagged as system, it is the one
     * kept when a merge pairs it with another row. A non-null database gets a direct insert; with
     * a null database the row goes through the content resolver at CONTENT_URI.
     */
    public static void insertHooktAsFriendZero(final Context ctx, final SQLiteDatabase db) {
        final ContentValues cv = new ContentValues();
        cv.put("id", "_HOOKT_");
        cv.put(LOOKUP_KEY, "_HOOKT_");
        cv.put(HASH, "_HOOKT_");
        cv.put(NAME, ctx.getString(R.string.app_name));
        cv.put(IS_SYSTEM, 1);

        if (null != db) {
            db.insert(TABLE_NAME, null, cv);
        } else {
            ctx.getContentResolver().insert(CONTENT_URI, cv);
        } // inserting via URI
    } // insertHooktAsFriendZero
}
