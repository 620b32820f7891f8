/*
 * Carries out inserts, queries, updates and deletes on the user table by row id, by user id, or by
 * free selection. An insert works as an upsert: the values are sanitized, then search looks for
 * rows that share the incoming id or hash. When two such rows exist, search merges them into one,
 * and the surviving row is updated instead of a new row being inserted. insert runs all of this
 * inside its own transaction unless the caller already holds one. Updates pass through the same
 * sanitizing step, which edits the caller's ContentValues in place.
 */
package com.jaldelor.hookt.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.jaldelor.android.core.util.DebugUtils;

import org.apache.commons.lang3.StringUtils;

final class UserOperations extends AbstractHooktDBOperations {

    protected UserOperations(final SQLiteDatabase db) {
        super(db);
    }

    /**
     * Joins the caller's transaction when one is open. Otherwise it wraps the lookup, any merge
     * delete and the write in one transaction, so a failure part way through applies none of them.
     */
    @Override
    Uri insert(final ContentValues cvValues) {
        if (mDB.inTransaction()) {
            return insertWithOutTransaction(cvValues);
        }

        Uri uri = null;

        try {
            mDB.beginTransaction();
            uri = insertWithOutTransaction(cvValues);
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }

        return uri;
    }

    /**
     * Called by search with a cursor of exactly two matching rows. A system user is kept; failing
     * that, the first row with a non-empty hash. Two system users, or two rows without a hash,
     * fail. For example, rows 5 (matched by id, no hash) and 9 (matched by hash) keep 9 and delete
     * 5. The other row is deleted here, before the caller writes the incoming id and hash into the
     * kept row, so the unique indexes do not reject that update.
     */
    private long merge(final Cursor dupes, final String check_hash, final String check_id) {
        if (!dupes.moveToFirst()) {
            throw DebugUtils.logThenFailOrRethrow("Merge requested, but no users to merge");
        }

        long delete_id, keep_id;
        final MergeUser user0 = new MergeUser(dupes);

        // A single row needs no merge and is returned as is.
        if (!dupes.moveToNext()) {
            return user0.row;
        }

        final MergeUser user1 = new MergeUser(dupes);

        // two system users can't be merged
        if (user0.system && user1.system) {
            throw DebugUtils.logThenFailOrRethrow("Merging two system users. This should NEVER happen. EVER!");
        }
        // if one of the dupes is a system user, keep it and delete the other
        else if (user0.system) {
            keep_id = user0.row;
            delete_id = user1.row;
        } else if (user1.system) {
            keep_id = user1.row;
            delete_id = user0.row;
        }
        // otherwise keep the one that has a hash
        else if (!TextUtils.isEmpty(user0.hash)) {
            // When both rows have a hash, user0, the first in cursor order, is kept.
            keep_id = user0.row;
            delete_id = user1.row;
        } else if (!TextUtils.isEmpty(user1.hash)) {
            keep_id = user1.row;
            delete_id = user0.row;
        }
        // and the fallback, just in case
        else {
            throw DebugUtils.logThenFailOrRethrow("Unable to merge the two users matching hash: %s and/or uid: %s. Del: %d\tKeep: %d",
                    check_hash, check_id, user0.row, user1.row);
        }

        mDB.delete(
                UserColumns.TABLE_NAME,
                "_id=?",
                new String[]{String.valueOf(delete_id)}
        );

        return keep_id;
    }

    /**
     * Returns the _id of the one row matching the incoming id or hash, merging first when two rows
     * match. A result of -1 means no key was given or no row matched, which makes the caller
     * insert a new row.
     */
    private long search(final ContentValues cvValues) {
        final String check_id = cvValues.getAsString("id");
        final String check_hash = cvValues.getAsString(UserColumns.HASH);

        // without an id or a hash there is nothing to look up
        final boolean bHash = !TextUtils.isEmpty(check_hash);
        final boolean bId = !TextUtils.isEmpty(check_id);

        if (!bHash && !bId) {
            return -1;
        }

        final String sel;
        final String[] args;

        if (bHash && bId) {
            sel = "id=? OR hash=?";
            args = new String[] { check_id, check_hash };
        } else if (bId) {
            sel = "id=?";
            args = new String[] { check_id };
        } else {
            // it's not id, it must be hash
            sel = "hash=?";
            args = new String[] { check_hash };
        }

        // look up the users matching the id and/or hash; two matches get merged
        final Cursor dupes = mDB.query(UserColumns.TABLE_NAME, UserColumns.PROJECTION, sel, args, null, null, null);

        try {
            if (!dupes.moveToFirst()) {
                return -1;
            }

            final int ct = dupes.getCount();

            // since is read from the first matching row only. When that value is already above 0,
            // since is removed from the incoming values so the stored value survives the update.
            final long since = dupes.getLong(UserColumns.IDX_SINCE);
            if (since > 0) {
                cvValues.remove(UserColumns.SINCE);
            }

            // With unique id and hash indexes, two rows can match only as one by each key; any
            // higher count is reported as a failure.
            switch (ct) {
                case 0:
                    return -1;

                case 1:
                    return dupes.getLong(UserColumns.IDX_INDEX);

                case 2:
                    return merge(dupes, check_hash, check_id);

                default:
                    throw DebugUtils.logThenFailOrRethrow("More than two (%s in fact) users match hash: %s and/or uid: %s", ct, check_hash, check_id);
            } // switch: on number of dupes
        } finally {
            dupes.close();
        }
    } // search

    /**
     * Reports a present but null or empty value for key, then removes the key so that column is
     * not written at all.
     */
    private static void removeNullOrEmptyString(final ContentValues values, final String key) {
        if (values.containsKey(key) && StringUtils.isEmpty(values.getAsString(key))) {
            DebugUtils.logThenFailOrRethrow(
                    "[TALK TO MORGAN] User table insert with %s column being NULL or empty, entire ContentValues: %s",
                    key, values);

            values.remove(key);
        }
    }

    /**
     * Removes a null or empty hash, phone number or name, then trims the name. The emptiness check
     * has already run, so getAsString is non-null at the trim. For example, a name of '  Ann ' is
     * stored as 'Ann'.
     */
    private static void sanitize(final ContentValues values) {
        removeNullOrEmptyString(values, UserColumns.HASH);
        removeNullOrEmptyString(values, UserColumns.PHONE_NUMBER);
        removeNullOrEmptyString(values, UserColumns.NAME);

        // trimmage
        if (values.containsKey(UserColumns.NAME)) {
            values.put(UserColumns.NAME, values.getAsString(UserColumns.NAME).trim());
        }
    }

    /**
     * Upserts one user. A positive row from search is updated with all incoming values, and an
     * update that touches no row counts as a failure. Otherwise a new row is inserted, and
     * SQLiteDatabase.insert gives -1 on error. Any non-positive row ends as null; a success
     * becomes the content URI for that row.
     */
    private Uri insertWithOutTransaction(final ContentValues cvValues) {
        sanitize(cvValues);

        long rowid = search(cvValues);

        if (rowid > 0) {
            // update existing row
            final int ct = mDB.update(
                    UserColumns.TABLE_NAME, cvValues, "_id=?", new String[]{String.valueOf(rowid)}
            );

            if (ct <= 0) {
                rowid = -1;
            }
        } else {
            rowid = mDB.insert(UserColumns.TABLE_NAME, null, cvValues);
        }

        if (rowid <= 0) {
            return null;
        }

        return ProviderUtils.byRow(UserColumns.CONTENT_URI, rowid);
    } // insert(no transaction)

    @Override
    Cursor queryTable(final String[] cols, final String where, final String[] selection, final String order) {
        return mDB.query(UserColumns.TABLE_NAME, cols, where, selection, null, null, order);
    }

    @Override
    Cursor queryRow(final long uid, final String[] cols) {
        return mDB.query(
                UserColumns.TABLE_NAME, cols, "_id=?",
                new String[] { ""+uid }, null, null, null);
    }

    @Override
    int updateTable(final ContentValues cvValues, final String where, final String[] selection) {
        sanitize(cvValues);
        return mDB.update(UserColumns.TABLE_NAME, cvValues, where, selection);
    }

    @Override
    int updateRow(final long uid, final ContentValues cvValues) {
        // Row ids start at 1, so zero or a negative id is rejected before any write.
        if (uid <= 0) {
            throw new IllegalArgumentException("Invalid row: " + uid);
        }

        sanitize(cvValues);

        return mDB.update(UserColumns.TABLE_NAME, cvValues, "_id=?", new String[] { ""+uid });
    }

    @Override
    int deleteFromTable(final String where, final String[] selection) {
        return mDB.delete(UserColumns.TABLE_NAME, where, selection);
    }

    @Override
    int deleteRow(final long uid) {
        return mDB.delete(UserColumns.TABLE_NAME, "_id=?", new String[] { ""+uid });
    }

    @Override
    Cursor queryId(final String userId, final String[] cols) {
        // Matches on the user id column, not on _id.
        return mDB.query(UserColumns.TABLE_NAME,
                cols, "id=?", new String[] { userId },
                null, null, null);
    }

    @Override
    int updateId(final String originalUserId, final ContentValues cvValues) {
        // The given id selects the row; if the values carry a different id, the row's id changes
        // to it.
        sanitize(cvValues);
        return mDB.update(UserColumns.TABLE_NAME, cvValues, "id=?", new String[] { originalUserId });
    }

    @Override
    int deleteId(final String userId) {
        return mDB.delete(UserColumns.TABLE_NAME, "id=?", new String[] { userId });
    }

    /**
     * Snapshot of the fields merge needs from the cursor's current row, read through the IDX_*
     * positions of UserColumns.PROJECTION. system is true only when is_system holds 1.
     */
    private static class MergeUser {
        public final long row;
        public final String hash;
        public final boolean system;

        public MergeUser(final Cursor c) {
            row = c.getLong(UserColumns.IDX_INDEX);
            hash = c.getString(UserColumns.IDX_HASH);
            system = 1 == c.getInt(UserColumns.IDX_SYSTEM);
        }
    } // MergeUser
} // class UserOperations
