package com.jaldelor.hookt.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;

/**
 * Representation of a reaction to a hookt.  Tied to the {@link FeedColumns#TABLE_NAME feed}
 * @see BaseFeedbackColumns, {@link HooktContentProvider}
 *
 *
 */
public final class ReactionColumns extends BaseFeedbackColumns
{
    /**
     * table name data is stored in
     */
    public static final String TABLE_NAME = "reaction";

    /**
     * view name
     */
    public static final String VIEW_NAME = TABLE_NAME + "_view";

    /**
     * URI for data representation
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(HooktContentProvider.BASE_CONTENT_URI, TABLE_NAME);

    /**
     * URI for data representation that do not trigger alert UI
     */
    public static final Uri SILENT_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "silent");

    /**
     * content row index ({@link #INDEX})
     */
    public static final int IDX_ROW = 0;

    /**
     * server id index ({@value #ID})
     */
    public static final int IDX_ID = 1;

    /**
     * target index ({@value #TARGET})
     */
    public static final int IDX_TARGET = 2;

    /**
     * user index ({@value BaseServerContentColumns#USER})
     */
    public static final int IDX_USER = 3;

    /**
     * index of the timestamp ({@linkplain #TIMESTAMP})
     */
    public static final int IDX_TIMESTAMP = 4;

    /**
     * projection index of the {@linkplain #TYPE type} value
     */
    public static final int IDX_TYPE = 5;

    /**
     * projection index of the {@linkplain #READ_STATE read state} value
     */
    public static final int IDX_READ_STATE = 6;

    /**
     * The {@link #PHOTO} column's index in the current cursor
     */
    public static final int IDX_PHOTO = 7;

    /**
     * The {@link #NAME} column's index in the current cursor
     */
    public static final int IDX_NAME = 8;

    /**
     * The column index of {@link BaseFeedbackColumns#IS_INTERESTING}
     */
    public static final int IDX_IS_INTERESTING = 9;

    /**
     * The column index of {@link BaseServerContentColumns#NOTIFIED}
     */
    public static final int IDX_NOTIFIED = 10;

    /**
     * Default projection
     */
    public static final String[] PROJECTION = {"_id", "id", "target", "user", "timestamp", "type", "read_state", "photo", "name", "is_interesting", "notified"};

    /**
     * trigger to update counts on insert ({@code reaction} table)
     */
    public static final String INSERT_TRIGGER = "reaction_insert_trigger";
    /**
     * trigger to update read counts on update ({@code reaction} table)
     */
    public static final String INSERT_TRIGGER_READ = INSERT_TRIGGER + "_read";

    /**
     * trigger to handle reaction deletion
     */
    private static final String DELETE_TRIGGER = "reaction_delete_trigger";

    /* *************************************************************
     *
     *      METHODS
     *
     ***************************************************************/

    static void onCreate(final SQLiteDatabase db)
    {
        // A fresh database gets the latest shape: the v7 table and view, the v4 insert and update
        // triggers, and the v9 delete trigger.
        createV7Table(db); // latest version
        createV7View(db);
        createV4Triggers(db);
        createV9Triggers(db);
    }

    /** used for the update */
    static void createV4Table(SQLiteDatabase db)
    {
        // This is the pre-v7 layout without the notified column. It is kept for building the
        // schema step by step during upgrades.
        createTable(db, TABLE_NAME, true,
                indexColumn(),
                idColumn(),
                userIdFK("user", "user", "id", "RESTRICT", "CASCADE"),
                textNotNull("target", true) + foreignKey("feed", "id", "CASCADE", "CASCADE"),
                //only one type for reactions don't need not null
                textNotNull("type", false),
                timestampColumn(),
                booleanColumn("is_interesting", false),
                readStateColumn("read_state", AbstractHooktChatMessage.MessageReadState.UNREAD) // make reactions readable
        );

        // reactions are indexed by target (and the user responsible)
        createIndex(db, "reaction_target", TABLE_NAME, false, "target");
        createIndex(db, "reaction_user", TABLE_NAME, false, "user");
        // Photo and name come from the user table through the outer join, so a reaction whose user
        // row is missing still appears with nulls.
        createView(db, VIEW_NAME, "SELECT reaction._id AS _id, reaction.id AS id, reaction.target AS target," +
                "reaction.user AS user," +
                "reaction.timestamp AS timestamp, reaction.type AS type, reaction.read_state AS read_state," +
                "photo, name, reaction.is_interesting AS is_interesting FROM reaction LEFT OUTER JOIN user ON " +
                "reaction.user=user.id");
    }

    // add a 'notified' column to the table
    static void createV7Table(SQLiteDatabase db)
    {
        // Same as the v4 table plus notified.
        createTable(db, TABLE_NAME, true,
                indexColumn(),
                idColumn(),
                userIdFK("user", "user", "id", "RESTRICT", "CASCADE"),
                textNotNull("target", true) + foreignKey("feed", "id", "CASCADE", "CASCADE"),
                //only one type for reactions don't need not null
                textNotNull("type", false),
                timestampColumn(),
                booleanColumn("is_interesting", false),
                readStateColumn("read_state", AbstractHooktChatMessage.MessageReadState.UNREAD), // make reactions readable
                booleanColumn("notified", false)
        );

        // reactions are indexed by target (and the user responsible)
        createIndex(db, "reaction_target", TABLE_NAME, false, "target");
        // These index names match the v4 ones, so dropV3Accessories must run before they are
        // created again on an existing database.
        createIndex(db, "reaction_user", TABLE_NAME, false, "user");
    }

    static void createV7View(SQLiteDatabase db) {
        // This view must expose every column in PROJECTION. The IDX_* constants index PROJECTION,
        // not the order of the view's columns.
        createView(db, VIEW_NAME, "SELECT reaction._id AS _id, reaction.id AS id, reaction.target AS target," +
                "reaction.user AS user," +
                "reaction.timestamp AS timestamp, reaction.type AS type, reaction.read_state AS read_state,reaction.notified AS notified," +
                "photo, name, reaction.is_interesting AS is_interesting FROM reaction LEFT OUTER JOIN user ON reaction.user=user.id"
        );
    }

    /* delete trigger that recounts the feed's reactions and unread state */
    static void createV6Triggers(final SQLiteDatabase db){
        // The count is redone from scratch instead of decremented. After the delete the row is
        // already gone, so 3 reactions on a feed become 2.
        final String deleteTriggerStatement = "UPDATE feed SET " +
                "reaction_count= (SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " +
                "target=OLD.target), has_unread_reactions= (CASE WHEN (SELECT COUNT(*) FROM "
                + TABLE_NAME + " WHERE target=OLD.target AND read_state=" + AbstractHooktChatMessage.MessageReadState.UNREAD.ordinal()
                + ") >0 THEN 1 ELSE 0 END) WHERE feed.id=OLD.target";
        // This uses the same trigger name as createV9Triggers, so dropV6Triggers has to run before
        // the v9 trigger is created.
        createTrigger(db, DELETE_TRIGGER, TABLE_NAME, "AFTER DELETE", true, deleteTriggerStatement);
    }

    /* create the triggers for inserted and updated reactions
     *  - recount the feed's reactions on insert
     *  - update the feed's unread reactions flag based on the number of unread reactions associated with the feed.
     */
    static void createV4Triggers(final SQLiteDatabase db)
    {
        // Runs after the insert, so the count includes the new row.
        final String incrementReactionsStatement = "UPDATE feed SET " +
                "reaction_count= (SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " +
                "target=NEW.target), has_unread_reactions= (CASE WHEN (SELECT COUNT(*) FROM "
                + TABLE_NAME + " WHERE target=NEW.target AND read_state=" + AbstractHooktChatMessage.MessageReadState.UNREAD.ordinal()
                + ") >0 THEN 1 ELSE 0 END) WHERE feed.id=NEW.target";

        // An update refreshes only the unread flag, and only on the feed named by NEW.target; the
        // reaction count stays untouched.
        final String updateReadCountStatement = "UPDATE feed SET " +
                "has_unread_reactions= (CASE WHEN (SELECT COUNT(*) FROM "
                + TABLE_NAME + " WHERE target=NEW.target AND read_state=" + AbstractHooktChatMessage.MessageReadState.UNREAD.ordinal()
                + ") >0 THEN 1 ELSE 0 END) WHERE feed.id=NEW.target";

        /* move the feed's updated time forward for interesting reactions */
        final String incUpdatedTimestamp = "UPDATE feed SET " +
                "updated=NEW.timestamp WHERE " +
                "feed.id=NEW.target"
                + " AND NEW.is_interesting=1";

        // Both statements run in order for each inserted row. The feed's updated time moves to the
        // reaction's timestamp only when is_interesting is 1.
        createTrigger(db, INSERT_TRIGGER, TABLE_NAME, "AFTER INSERT", true, incrementReactionsStatement, incUpdatedTimestamp);
        // AFTER UPDATE fires on a change to any column, not only read_state.
        createTrigger(db, INSERT_TRIGGER_READ, TABLE_NAME, "AFTER UPDATE", true, updateReadCountStatement);
    }

    static void createV9Triggers(final SQLiteDatabase db) {
        final String deleteTriggerStatement = "UPDATE feed SET " +
                "reaction_count= (SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " +
                "target=OLD.target), has_unread_reactions= (CASE WHEN (SELECT COUNT(*) FROM "
                + TABLE_NAME + " WHERE target=OLD.target AND read_state=" + AbstractHooktChatMessage.MessageReadState.UNREAD.ordinal()
                + ") >0 THEN 1 ELSE 0 END) WHERE feed.id=OLD.target";

        final String decrementUnreadReactions = "UPDATE feed SET " +
                "has_unread_reactions= (CASE WHEN (SELECT COUNT(*) FROM "
                + TABLE_NAME + " WHERE target=OLD.target AND read_state=" + AbstractHooktChatMessage.MessageReadState.UNREAD.ordinal()
                + ") >0 THEN 1 ELSE 0 END) WHERE feed.id=OLD.target";

        // This replaces the v6 delete trigger under the same name.
        createTrigger(db, DELETE_TRIGGER, TABLE_NAME, "AFTER DELETE", true, deleteTriggerStatement, decrementUnreadReactions);
    }

    /**
     * accessories are dropped before table operations then re-created.  This is the list of old accessories to drop so they can be
     * re-created
     * @param db where the accessories are
     */
    static void dropV3Accessories(final SQLiteDatabase db)
    {
        // Only the accessories built by createV4Table and createV4Triggers are dropped here; the
        // delete trigger is handled by dropV6Triggers.
        dropIndex(db, "reaction_target");
        dropIndex(db, "reaction_user");
        dropTrigger(db, INSERT_TRIGGER);
        dropTrigger(db, INSERT_TRIGGER_READ);
        dropView(db, VIEW_NAME);
    }

    // drops the delete trigger
    public static void dropV6Triggers(final SQLiteDatabase db) {
        // Must run before createV9Triggers, which reuses this trigger name.
        dropTrigger(db, DELETE_TRIGGER);
    }
}
