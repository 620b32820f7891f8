/*
 * Brings an existing SQLite database forward from an older schema version to a newer one, one
 * version at a time. upgrade walks a single counter up from oldVersion and runs each private
 * upgradeVn step in order, so a database at version 3 gets the v4 step, then v5, and so on until
 * the chain ends at version 11. The steps call static helpers on the column classes to drop and
 * rebuild views, triggers, indexes and tables. Some steps also copy or rewrite rows. Every step
 * shares the database and context given to the constructor, and after the chain upgrade checks
 * that the version reached equals the one requested.
 */
package com.jaldelor.hookt.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.emotics.ReactionManager;
import com.jaldelor.hookt.model.feed.CommentType;
import com.jaldelor.hookt.model.message.MessageFactory;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.server.api.User;

import java.util.Locale;

final class UpgradeHelper {
    private final SQLiteDatabase db;
    private final Context context;

    private final Log.Tagged LOG = Log.tag(LOGTAG);

    public static final String LOGTAG = "DBUPGRADE";

    UpgradeHelper(SQLiteDatabase db, Context ctx) {
        this.db = db;
        this.context = ctx;
    }

    /**
     * Runs every step from oldVersion upward and reports whether any step asked for a UI refresh.
     * Each block both checks and advances v, so the blocks fire in sequence: from oldVersion 8 the
     * v9, v10 and v11 steps run and v ends at 11. An oldVersion outside 1 to 10 runs no step. Each
     * step shown returns false, so the result stays false unless a step is changed to return true.
     */
    boolean upgrade(int oldVersion, int newVersion) {
        if (null == db) {
            throw new NullPointerException("Dude, where's my Database?");
        }

        LOG.d("Upgrade from ver %d to %d", oldVersion, newVersion);

        // Version reached so far; it is compared with newVersion once the last step has run.
        int v = oldVersion;
        boolean bRequiresUIUpdate = false;

        if (1 == v) {
            bRequiresUIUpdate |= upgradeV2();
            ++v;
        }

        if (2 == v) {
            bRequiresUIUpdate |= upgradeV3();
            ++v;
        }

        if (3 == v) {
            bRequiresUIUpdate |= upgradeV4();
            ++v;
        }

        if (4 == v) {
            bRequiresUIUpdate |= upgradeV5();
            ++v;
        }

        if (5 == v) {
            bRequiresUIUpdate |= upgradeV6();
            ++v;
        }

        if (6 == v) {
            bRequiresUIUpdate |= upgradeV7();
            ++v;
        }

        if (7 == v) {
            bRequiresUIUpdate |= upgradeV8();
            ++v;
        }

        if (8 == v) {
            bRequiresUIUpdate |= upgradeV9();
            ++v;
        }

        if (9 == v) {
            bRequiresUIUpdate |= upgradeV10();
            ++v;
        }

        if (10 == v) {
            bRequiresUIUpdate |= upgradeV11();
            ++v;
        }

        // Reached when the chain stops at a version other than the one requested. For example,
        // oldVersion 8 with newVersion 10 ends at v 11. The mismatch goes to DebugUtils as an
        // SQLiteException that carries all three numbers.
        if (newVersion != v) {
            DebugUtils.logThenFailOrRethrow(LOG.tag,
                    new SQLiteException(
                            String.format(
                                    Locale.ENGLISH,
                                    "DB Upgrade failure - old: %d, new: %d, upgraded: %d",
                                    oldVersion, newVersion, v)));
        }

        return bRequiresUIUpdate;
    }

    /*
        Version 2 upgrade tasks:
        - drop and re-create the message triggers
        - drop the 'me' view and the 'me' table
     */
    private boolean upgradeV2() {
        // drop the triggers
        ProviderUtils.dropTriggers(db, "only_me",
                "message_insert_trigger", "message_update_trigger");

        // drop the view
        ProviderUtils.dropViews(db, "user_me");

        // drop the table
        ProviderUtils.dropTables(db, "me");

        // re-create the V2 triggers
        MessageColumns.createV2Triggers(db);

        LOG.i("Database upgraded to v 2");

        return false;
    }

    /**
     * Rebuilds the request view: the old view is dropped by name, then RequestColumns.onCreate
     * runs against the same database.
     */
    private boolean upgradeV3() {
        AbstractHooktDBColumns.execSQL(db, "DROP VIEW IF EXISTS request_with_name");
        RequestColumns.onCreate(db);

        LOG.i("Database upgraded to v 3");

        return false;
    } // upgradeV3

    /**
     * Rebuilds the news feed view and moves the reaction table to a layout whose type column holds
     * a mapped id instead of the old int. The old table is renamed, a new one is created, every
     * row is copied over, and the old table is dropped. The new triggers are created only after
     * the copy, so the copied rows are inserted without them.
     */
    private boolean upgradeV4() {
        LOG.i("Upgrading the feeds filter view");

        // upgrade the view for feeds
        AbstractHooktDBColumns.execSQL(db, "DROP VIEW IF EXISTS news_feed_with_user");
        FeedColumns.createJoinQueryNewsViewV4(db);

        LOG.i("Upgrading the reactions table");

        // 1) drop the old accessories
        ReactionColumns.dropV3Accessories(db);

        // 2) move the old table
        AbstractHooktDBColumns.execSQL(db, String.format(Locale.ENGLISH, "ALTER TABLE %s RENAME TO %s",
                "reaction", "old_v3_reactions"));

        // 3) create the new table
        ReactionColumns.createV4Table(db);

        // 4) migrate
        Cursor migrationData = db.query("old_v3_reactions", null, null, null, null, null, null);

        if (migrationData.moveToFirst()) {
            try {
                // Column indexes are looked up by name once for the whole copy;
                // getColumnIndexOrThrow fails if the old table lacks any of them.
                final int idxId = migrationData.getColumnIndexOrThrow("id");
                final int idxUser = migrationData.getColumnIndexOrThrow("user");
                final int idxTargetId = migrationData.getColumnIndexOrThrow("target");
                final int idxType = migrationData.getColumnIndexOrThrow("type");
                final int idxTimestamp = migrationData.getColumnIndexOrThrow("timestamp");
                final int idxInteresting = migrationData.getColumnIndexOrThrow("is_interesting");
                final int idxReadState = migrationData.getColumnIndexOrThrow("read_state");

                // A single ContentValues is reused for every row and cleared after each insert, so
                // no value carries over into the next row.
                final ContentValues cv = new ContentValues();

                do {
                    // read the current row
                    final String id = migrationData.getString(idxId);
                    final String userId = migrationData.getString(idxUser);
                    final String targetId = migrationData.getString(idxTargetId);
                    final long timestamp = migrationData.getLong(idxTimestamp);
                    final int interesting = migrationData.getInt(idxInteresting);
                    final int read = migrationData.getInt(idxReadState);
                    final int oldTypeId = migrationData.getInt(idxType);
                    // The old int type goes through ReactionManager.mapOldId with its decimal
                    // string form as the second argument, and the result is stored as a string.
                    final String newTypeId = ReactionManager.mapOldId(oldTypeId, String.valueOf(oldTypeId));

                    cv.put("id", id);
                    cv.put("user", userId);
                    cv.put("target", targetId);
                    cv.put("timestamp", timestamp);
                    cv.put("is_interesting", interesting);
                    cv.put("read_state", read);

                    // the old int type id is mapped to the new type id
                    cv.put("type", newTypeId);
                    db.insert("reaction", null, cv);
                    cv.clear();

                } while (migrationData.moveToNext()); // do / while loop
            } finally {
                // The cursor is closed here for a non-empty table and in the else for an empty
                // one.
                migrationData.close();
            }
        } else {
            migrationData.close();
        } // running migration

        // 5) nuke the old table
        ReactionColumns.dropTable(db, "old_v3_reactions");

        // 6) re-create the triggers / accessories
        ReactionColumns.createV4Triggers(db);

        LOG.i("Database upgraded to v 4");

        return false;
    } // upgradeV4

    /**
     * Replaces the news feed view with its v5 definition; the v6 step runs this again.
     */
    private boolean upgradeV5() {
        AbstractHooktDBColumns.execSQL(db, "DROP VIEW IF EXISTS news_feed_with_user");
        FeedColumns.createJoinQueryNewsViewV5(db);

        LOG.i("Database upgraded to v 5");

        return false;
    } // upgradeV5

    /**
     * Drops the v5 constraints on chats and messages and the v5 comment accessories. It then adds
     * a content type column to comments and an is_removed flag to users. Finally it rebuilds the
     * comment triggers and view and the message and reaction triggers.
     */
    private boolean upgradeV6() {
        // Rebuilds the news feed view with the v5 definition before the v6 table changes.
        upgradeV5();

        ChatColumns.removeV5constraints(db);

        MessageColumns.removeV5constraints(db);

        CommentColumns.dropV5Accessories(db);

        // CommentColumns.contentTypeColumn builds the new comment column from the ordinal of
        // CommentType.TEXT; the comment triggers and view below are made only after this column
        // exists.
        AbstractHooktDBColumns.execSQL(db, String.format(Locale.ENGLISH, "ALTER TABLE '%s' ADD COLUMN %s",
                "comment",
                CommentColumns.contentTypeColumn(CommentType.TEXT.ordinal())));

        CommentColumns.mkV6Triggers(db);
        CommentColumns.mkV6View(db);

        // add the column then iterate through messages updating the type
        AbstractHooktDBColumns.execSQL(db, String.format(Locale.ENGLISH, "ALTER TABLE '%s' ADD COLUMN " +
                UserColumns.booleanColumn(UserColumns.IS_REMOVED, false),
                UserColumns.TABLE_NAME));

        Cursor c = db.query("message", null, null, null, null, null, null);
        if (c.moveToFirst()) {
            int idxType = c.getColumnIndexOrThrow("type");
            int idxId = c.getColumnIndexOrThrow("id");

            String idClause = "id=?";

            final ContentValues cv = new ContentValues();
            // The values are built once before the loop because every update writes the same type.
            cv.put("type", MessageFactory.MessageType.REMOVED.ordinal());

            try {
                do {
                    if (c.getInt(idxType) == MessageFactory.MessageType.REMOVED.ordinal()) {
                        db.update("message", cv, idClause,
                                new String[] { c.getString(idxId) });
                    }
                } while (c.moveToNext());
            } finally {
                c.close();
            }
        } else {
            c.close();
        }

        // The message and reaction triggers are recreated last, after all the table changes above.
        MessageColumns.createV6Triggers(db);

        ReactionColumns.createV6Triggers(db);

        LOG.i("Database upgraded to v 6");

        return false;
    } // upgradeV6

    /**
     * Adds a notified flag to the feed, comment and reaction tables, passing false to
     * booleanColumn each time. Each table's views are dropped before its ALTER TABLE and rebuilt
     * after it, so the new view definitions are created against tables that already have the
     * column.
     */
    private boolean upgradeV7() {
        LOG.i("Upgrading Feed table");
        FeedColumns.dropView(db, "feed_with_user");
        FeedColumns.dropView(db, "news_feed_with_user");
        AbstractHooktDBColumns.execSQL(db, String.format(Locale.ENGLISH,
                "ALTER TABLE '%s' ADD COLUMN %s",
                "feed", FeedColumns.booleanColumn("notified", false)));
        FeedColumns.createViewsV7(db);

        LOG.i("Upgrading Comment table");
        CommentColumns.dropView(db, "comment_view");
        AbstractHooktDBColumns.execSQL(db, String.format(Locale.ENGLISH,
                "ALTER TABLE '%s' ADD COLUMN %s",
                "comment",
                CommentColumns.booleanColumn("notified", false)));

        CommentColumns.mkV7View(db);

        LOG.i("Upgrading Reaction table");
        ReactionColumns.dropView(db, "reaction_view");
        AbstractHooktDBColumns.execSQL(db, String.format(Locale.ENGLISH,
                "ALTER TABLE '%s' ADD COLUMN %s",
                "reaction",
                ReactionColumns.booleanColumn("notified", false)));

        ReactionColumns.createV7View(db);

        LOG.i("Database upgraded to v 7");

        return false;
    } // upgradeV7

    /**
     * Creates the account table and copies the account info from AccountProvider into it as one
     * row. It then swaps the v5 message accessories for the v8 ones.
     */
    private boolean upgradeV8() {
        AccountColumns.createForV8(db);

        final User.AccountInfo account = AccountProvider.info();
        // With no account info the step ends here, before the legacy account info is deleted and
        // before the message accessories below are changed.
        if (null == account) {
            return false;
        }

        LOG.d("Committing '%s' to db", account.toString());
        final long row = db.insert("account", null, account.asValues());
        LOG.d("Account inserted at row %d", row);

        // a failed insert is a hard abort
        if (row <= 0) {
            // SQLiteDatabase.insert returns -1 on failure, so throwing here stops the upgrade
            // before the deletion below and leaves the legacy account info in storage.
            throw new IllegalStateException("Unable to insert account status in DB");
        }

        // on a successful insert there is no reason to leave the legacy info in storage
        PreferenceStore.deleteLegacyAccountInfo(context);

        MessageColumns.dropV5Accessories(db);
        MessageColumns.createV8Accessories(db);

        LOG.i("Database upgraded to v 8");

        return false;
    } // upgradeV8

    /**
     * Makes the v9 comment triggers, replaces the v6 reaction triggers with v9 ones, and runs the
     * v8 message accessory setup again.
     */
    private boolean upgradeV9() {
        CommentColumns.mkV9Triggers(db);

        ReactionColumns.dropV6Triggers(db);
        ReactionColumns.createV9Triggers(db);

        MessageColumns.createV8Accessories(db);

        LOG.i("Database upgraded to v 9");

        return false;
    } // upgradeV9

    /**
     * Drops both feed views and recreates them with the v7 definitions.
     */
    private boolean upgradeV10() {
        FeedColumns.dropView(db, "feed_with_user");
        FeedColumns.dropView(db, "news_feed_with_user");
        FeedColumns.createViewsV7(db);

        LOG.i("Database upgraded to v 10");

        return false;
    } // upgradeV10

    /**
     * Adds the intro feed items through FeedOperations, using this database and context.
     */
    private boolean upgradeV11() {
        FeedOperations.createIntroFeedItems(context, db);

        LOG.i("Database upgraded to v 11");

        return false;
    } // upgradeV11
}
