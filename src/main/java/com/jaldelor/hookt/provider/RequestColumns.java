/*
 * Describes follow requests as a view over the user table that keeps only users with
 * has_incoming_request=1. It has no table of its own, so reads go through VIEW_NAME. The IDX_
 * constants index PROJECTION.
 */
package com.jaldelor.hookt.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Representation of requests for a follow.
 *
 *
 */
public final class RequestColumns extends AbstractHooktDBColumns
{
    /**
     * Positions in PROJECTION, e.g. IDX_LOOKUP 7 -> "lookup_key".
     */
    public static final int IDX_INDEX = 0;
    public static final int IDX_ID = 1;
    public static final int IDX_PHONE = 2;
    public static final int IDX_PHOTO = 3;
    public static final int IDX_MESSAGE = 4;
    public static final int IDX_STATUS = 5;
    public static final int IDX_NAME = 6;
    public static final int IDX_LOOKUP = 7;

    /**
     * view name
     */
    public static final String VIEW_NAME = "request_with_name";

    /**
     * URI for data representation
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(HooktContentProvider.BASE_CONTENT_URI, VIEW_NAME);

    // column names
    public static final String PHONE = "phone";
    public static final String NAME = "name";
    public static final String STATUS = "status";
    public static final String MESSAGE = "message";
    public static final String IS_VIEWED = "is_viewed";

    /**
     * is_viewed is in the view but not in this projection, so it has no IDX_ constant.
     */
    public static final String[] PROJECTION = {"_id", "id", PHONE, "photo", MESSAGE, STATUS, NAME, "lookup_key"};

    /**
     * Renames user columns, e.g. phone_number -> phone and incoming_request_message -> message.
     */
    static void onCreate(final SQLiteDatabase db)
    {
        // view of persons in the users table that have sent requests.
        createView(db, VIEW_NAME, "SELECT user._id AS _id, user.id AS id, user.phone_number AS phone, user.incoming_request_message AS message," +
                " user.status AS status, user.name AS name, user.photo AS photo, user.is_incoming_request_viewed AS is_viewed, " +
                "user.lookup_key AS lookup_key FROM user WHERE has_incoming_request=1");
    }
}
