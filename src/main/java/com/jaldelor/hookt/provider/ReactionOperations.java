/*
 * Carries out SQLite operations on reactions. Writes go to the reaction table, while reads go to
 * the reaction view, which joins each reaction with its user's photo and name. insert works as an
 * upsert keyed on the server id inside one transaction. Row methods select by _id and id methods
 * by the server id.
 */
package com.jaldelor.hookt.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Manage database operations for the {@link ReactionColumns} table.
 *
 *
 */
final class ReactionOperations extends AbstractHooktDBOperations
{
    /**
     * Instantiate new reaction operations.
     *
     * @param db the database
     */
    protected ReactionOperations(SQLiteDatabase db)
    {
        super(db);
    }

    /**
     * Updates the existing row when a non-empty id is already stored, otherwise inserts, and
     * returns the row's URI either way.
     */
    @Override
    Uri insert(ContentValues values)
    {
        final SQLiteDatabase db = mDB;

        long rowId;
        // The lookup and the write share one transaction, so the existence check and the chosen
        // write are applied together.
        db.beginTransaction();
        try {
            final String id = values.getAsString("id");

            // TextUtils.isEmpty treats both null and "" as no id.
            if (TextUtils.isEmpty(id)) {
                // no id, can't be an update, INSERT
                rowId = db.insert(ReactionColumns.TABLE_NAME, null, values);
            }
            else {
                // look for the ID
                final String[] selectionArgs = new String[]{id};
                final Cursor cursor = db.query(ReactionColumns.TABLE_NAME, new String[]{"_id"}, "id=?",
                        selectionArgs, null, null, null);
                try {
                    // Only the first match's _id is returned, but the update applies to every row
                    // with that id.
                    if (cursor.moveToFirst()) {
                        // already exists, do update
                        rowId = cursor.getLong(0);
                        db.update(ReactionColumns.TABLE_NAME, values, "id=?", selectionArgs);
                    }
                    else
                        rowId = db.insert(ReactionColumns.TABLE_NAME, null, values);
                }
                finally {
                    cursor.close();
                }
            }

            // Without this call endTransaction rolls the write back.
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        // db.insert returns -1 on failure, which maps to null; e.g. row 7 -> CONTENT_URI/7.
        return (rowId <= 0) ? null : ProviderUtils.byRow(ReactionColumns.CONTENT_URI, rowId);
    }

    @Override
    Cursor queryTable(String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return mDB.query(ReactionColumns.VIEW_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    Cursor queryRow(long row, String[] projection)
    {
        String selection = "_id=?";
        String[] selectionArgs = {String.valueOf(row)};

        return mDB.query(ReactionColumns.VIEW_NAME, projection, selection, selectionArgs, null, null, null);
    }

    @Override
    Cursor queryId(String id, String[] projection)
    {
        final String selection = "id=?";
        final String[] selectionArgs = {id};

        return mDB.query(ReactionColumns.VIEW_NAME, projection, selection, selectionArgs, null, null, null);
    }

    @Override
    int updateTable(ContentValues values, String selection, String[] selectionArgs)
    {
        // Writes target the table, since the view only serves reads.
        return mDB.update(ReactionColumns.TABLE_NAME, values, selection, selectionArgs);
    }

    /**
     * Rejects 0 and negatives, such as the -1 getRowIdFromUri gives for a non-numeric URI.
     */
    @Override
    int updateRow(long row, ContentValues values)
    {
        // make sure a valid row is selected for update
        if (row <= 0)
            throw new IllegalArgumentException("Invalid row: " + row);

        final String where = "_id=?";

        return mDB.update(ReactionColumns.TABLE_NAME, values, where, new String[]{String.valueOf(row)});
    }

    @Override
    int deleteFromTable(String selection, String[] selectionArgs)
    {
        return mDB.delete(ReactionColumns.TABLE_NAME, selection, selectionArgs);
    }

    @Override
    int deleteRow(long row)
    {
        final String selection = "_id=?";
        final String[] selectionArgs = {String.valueOf(row)};
        return mDB.delete(ReactionColumns.TABLE_NAME, selection, selectionArgs);
    }

    @Override
    int updateId(String id, ContentValues values)
    {
        final String selection = "id=?";
        final String[] selectionArgs = {id};
        return mDB.update(ReactionColumns.TABLE_NAME, values, selection, selectionArgs);
    }

    @Override
    int deleteId(String id)
    {
        final String selection = "id=?";
        final String[] selectionArgs = {id};
        return mDB.delete(ReactionColumns.TABLE_NAME, selection, selectionArgs);
    }
}
