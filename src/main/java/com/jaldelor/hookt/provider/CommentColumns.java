/*
 * Defines the comment table and its comment_view join with the author's user row. It also defines
 * SQLite triggers that keep each target feed row's comment_count, has_unread_comments and updated
 * columns in step with its comments. onCreate builds the table and indices, then the insert,
 * update and delete triggers, then the current view; the view and trigger builders can also be
 * called on their own. Because the database keeps the counts, any insert, update or delete on the
 * table refreshes the feed row the comment points at.
 */
package com.jaldelor.hookt.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.jaldelor.hookt.model.feed.CommentType;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;

public final class CommentColumns extends BaseFeedbackColumns {
    public static final String TABLE_NAME = "comment";
    public static final String VIEW_NAME = "comment_view";
    public static final String INSERT_TRIGGER = "comment_insert_trigger";
    public static final String INSERT_TRIGGER_READ = "comment_insert_trigger_read";   
    private static final String DELETE_TRIGGER = "comment_delete_trigger";

    
    public static final Uri CONTENT_URI = Uri.withAppendedPath(
                                              HooktContentProvider.BASE_CONTENT_URI,
                                              TABLE_NAME);

    /**
     * Order matches the IDX constants below. photo and name come from the user join, so this
     * projection works against comment_view only, and it includes notified, which only mkV7View
     * exposes.
     */
    public static final String[] PROJECTION = {
        _ID,
        ID,
        TARGET,
        USER,
        TIMESTAMP,
        CONTENT,
        READ_STATE,
        "photo",
        NAME,
        "is_interesting",
        TYPE,
        "notified"
    };

    static void onCreate( final SQLiteDatabase db ) {
        // TARGET is non-null text with a foreign key to the feed table, and USER a foreign key to
        // the user table. New comments default to the TEXT type, the UNREAD read state, and false
        // for is_interesting and notified.
        createTable( db, TABLE_NAME, true,
                     indexColumn(), 
                     idColumn(), // ID & ID_INDEX
                     userIdFK( USER, UserColumns.TABLE_NAME, UserColumns.ID, "RESTRICT", "CASCADE"),
                     textNotNull( TARGET, true ) + foreignKey(FeedColumns.TABLE_NAME, ID, "CASCADE", "CASCADE"),
                     contentColumn(),
                     contentTypeColumn(CommentType.TEXT.ordinal()),
                     timestampColumn(),
                     booleanColumn("is_interesting", false),
                     readStateColumn(READ_STATE, AbstractHooktChatMessage.MessageReadState.UNREAD),
                     booleanColumn("notified", false)
        );
        createIndex( db, "comment_target", CommentColumns.TABLE_NAME, false, TARGET );
        createIndex( db, "comment_user", CommentColumns.TABLE_NAME, false, USER );

        // Triggers are built once the table exists, and the view last, after the columns it
        // selects are in place.
        mkV6Triggers(db);
        mkV9Triggers(db);

        mkV7View(db);
    }

    /**
     * Earlier form of the view, without the notified column; mkV7View differs only by adding it.
     */
    static void mkV6View(final SQLiteDatabase db) {
        createView(db, VIEW_NAME, "SELECT " + 
                   TABLE_NAME + "." + _ID + " AS " + _ID + ", "
        		+ TABLE_NAME + "." + ID + " AS " + ID + ", "
        		+ TABLE_NAME + "." + TARGET + " AS " + TARGET + ","
        		+ TABLE_NAME + "." + USER + " AS " + USER + ","
        		+ TABLE_NAME + "." + TIMESTAMP + " AS " + TIMESTAMP + ", "
        		+ TABLE_NAME + "." + CONTENT + " AS " + CONTENT + ", "
        		+ TABLE_NAME + "." + TYPE + " AS " + TYPE + ", "
        		+ TABLE_NAME + "." + READ_STATE + " AS " + READ_STATE + ","
        		+ TABLE_NAME + ".is_interesting AS is_interesting,"
        		+ UserColumns.PHOTO + ", " + UserColumns.NAME
                + " FROM " + TABLE_NAME
                + " LEFT OUTER JOIN " + UserColumns.TABLE_NAME + " ON " + TABLE_NAME + "." + USER + "=" + UserColumns.TABLE_NAME + "." + UserColumns.ID);
    }
    
    static void mkV7View(final SQLiteDatabase db) {
        createView(db, VIEW_NAME, "SELECT " + 
                   TABLE_NAME + "." + _ID + " AS " + _ID + ", "
        		+ TABLE_NAME + "." + ID + " AS " + ID + ", "
        		+ TABLE_NAME + "." + TARGET + " AS " + TARGET + ","
        		+ TABLE_NAME + "." + USER + " AS " + USER + ","
        		+ TABLE_NAME + "." + TIMESTAMP + " AS " + TIMESTAMP + ", "
        		+ TABLE_NAME + "." + CONTENT + " AS " + CONTENT + ", "
        		+ TABLE_NAME + "." + TYPE + " AS " + TYPE + ", "
        		+ TABLE_NAME + "." + READ_STATE + " AS " + READ_STATE + ","
        		+ TABLE_NAME + ".is_interesting AS is_interesting,"
                + TABLE_NAME + ".notified AS notified,"
        		+ UserColumns.PHOTO + ", " + UserColumns.NAME
                + " FROM " + TABLE_NAME
                + " LEFT OUTER JOIN " + UserColumns.TABLE_NAME + " ON " + TABLE_NAME + "." + USER + "=" + UserColumns.TABLE_NAME + "." + UserColumns.ID);
    }

    /**
     * Builds the insert and update triggers. The create statement recounts the target feed's
     * comment_count from scratch and sets has_unread_comments to 1 while any UNREAD comment
     * remains, leaving REMOVED comments out of both. For example, a feed with three comments, one
     * REMOVED and one of the other two UNREAD, gets comment_count 2 and has_unread_comments 1.
     */
    static void mkV6Triggers(final SQLiteDatabase db) {
        final String create = 
            "UPDATE feed SET comment_count= (SELECT COUNT(*) FROM "+
            TABLE_NAME+" WHERE "+TARGET+"=NEW."+TARGET+
            " AND "+TYPE + "<>"+(CommentType.REMOVED.ordinal())+ "), "+
            "has_unread_comments= (CASE WHEN (SELECT COUNT(*) FROM " +
            TABLE_NAME+" WHERE " + TARGET+ "=NEW.target AND read_state="+AbstractHooktChatMessage.MessageReadState.UNREAD.ordinal()+" AND "+TYPE + "<>"+(CommentType.REMOVED.ordinal())+
            ") >0 THEN 1 ELSE 0 END) WHERE "+FeedColumns.TABLE_NAME+"."+ID+"=NEW."+TARGET;

        // After an insert, the feed's updated column also takes the new comment's timestamp, but
        // only when the new row has is_interesting = 1.
        createTrigger(db, INSERT_TRIGGER, TABLE_NAME, "AFTER INSERT", true, create,
            "UPDATE feed SET updated=NEW."+TIMESTAMP+" WHERE "+ FeedColumns.TABLE_NAME + "." + ID + "=NEW." + TARGET + " AND  NEW.is_interesting=1");

        // Recomputes only the unread flag, with the same expression the create statement uses.
        final String update = "UPDATE feed SET has_unread_comments= (CASE WHEN (SELECT COUNT(*) FROM " +
            TABLE_NAME+" WHERE " + TARGET+ "=NEW.target AND read_state="+AbstractHooktChatMessage.MessageReadState.UNREAD.ordinal()+" AND "+TYPE + "<>"+(CommentType.REMOVED.ordinal())+
            ") >0 THEN 1 ELSE 0 END) WHERE "+FeedColumns.TABLE_NAME+"."+ID+"=NEW."+TARGET;

        // Fires AFTER UPDATE and runs the full recount and then the unread recompute. A change of
        // type to REMOVED, or of read state, is therefore reflected in the feed row.
        createTrigger(db, INSERT_TRIGGER_READ, TABLE_NAME, "AFTER UPDATE", true, create, update);
    }

    /**
     * Builds the delete trigger, which repeats the recount and unread recompute keyed on
     * OLD.target, since a deleted row has no NEW values. Deleting a feed's last unread comment
     * resets its has_unread_comments to 0.
     */
    static void mkV9Triggers(final SQLiteDatabase db) {
        final String deletetrigger = 
            "UPDATE feed SET comment_count= (SELECT COUNT(*) FROM "+
            TABLE_NAME+" WHERE "+TARGET+"=OLD."+TARGET+
            " AND "+TYPE + "<>"+(CommentType.REMOVED.ordinal())+ "), "+
            "has_unread_comments= (CASE WHEN (SELECT COUNT(*) FROM " +
            TABLE_NAME+" WHERE " + TARGET+ "=OLD.target AND read_state="+AbstractHooktChatMessage.MessageReadState.UNREAD.ordinal()+" AND "+TYPE + "<>"+(CommentType.REMOVED.ordinal())+
            ") >0 THEN 1 ELSE 0 END) WHERE "+FeedColumns.TABLE_NAME+"."+ID+"=OLD."+TARGET;

        final String deleteread = "UPDATE feed SET has_unread_comments= (CASE WHEN (SELECT COUNT(*) FROM " +
            TABLE_NAME+" WHERE " + TARGET+ "=OLD.target AND read_state="+AbstractHooktChatMessage.MessageReadState.UNREAD.ordinal()+" AND "+TYPE + "<>"+(CommentType.REMOVED.ordinal())+
            ") >0 THEN 1 ELSE 0 END) WHERE "+FeedColumns.TABLE_NAME+"."+ID+"=OLD."+TARGET;
        
        createTrigger(db, DELETE_TRIGGER, TABLE_NAME, "AFTER DELETE", true, deletetrigger, deleteread);
    }
    
    /**
     * Drops the insert and update triggers and the view so they can be rebuilt; the delete trigger
     * and the table stay in place.
     */
    static void dropV5Accessories(final SQLiteDatabase db) {
        dropTrigger(db, INSERT_TRIGGER);
        dropTrigger(db, INSERT_TRIGGER_READ);
        dropView(db, VIEW_NAME);
    }

    // the indices of the PROJECTION columns
    public static final int IDX_ROW = 0;        // UNIQUE
    public static final int IDX_ID = 1;         // UNIQUE
    public static final int IDX_TARGET = 2;
    public static final int IDX_USER = 3;
    public static final int IDX_TIMESTAMP = 4;
    public static final int IDX_CONTENT = 5;
    public static final int IDX_READ_STATE = 6;
    /**
     * IDX_PHOTO and IDX_NAME read the user columns that the view joins in on the comment's USER.
     */
    public static final int IDX_PHOTO = 7;
    public static final int IDX_NAME = 8;
    public static final int IDX_IS_INTERESTING = 9;
    public static final int IDX_TYPE = 10;
    public static final int IDX_NOTIFIED = 11;
}
