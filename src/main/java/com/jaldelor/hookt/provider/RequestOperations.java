/*
 * Serves requests from the request view. Reads query the view, and inserts and updates throw
 * because a view can't be written. Deletes instead write Queries.deleteRequestValues() into the
 * matching user rows, so the user row itself stays.
 */
package com.jaldelor.hookt.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

final class RequestOperations extends AbstractHooktDBOperations
{
    /**
     * Instantiate new request operations.
     *
     * @param db the database
     */
    protected RequestOperations(SQLiteDatabase db)
    {
        super(db);
    }

    @Override
    Cursor queryTable(String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return mDB.query(RequestColumns.VIEW_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    Cursor queryRow(long row, String[] projection)
    {
        return mDB.query(RequestColumns.VIEW_NAME, projection, "_id=?", new String[]{"" + row},
                null, null, null);
    }

    /**
     * Every insert and update path throws; callers must write the user table.
     */
    @Override
    int updateTable(ContentValues values, String selection, String[] selectionArgs)
    {
        // the request view can't be updated directly
        throw new UnsupportedOperationException("Update user table, request table is only a view");
    }

    @Override
    int updateRow(long row, ContentValues values)
    {
        // the request view can't be updated directly
        throw new UnsupportedOperationException("Update user table, request table is only a view");
    }

    /**
     * The selection runs against the user table, not the view, so it must use user column names
     * (phone_number, not phone) and isn't limited to users with a request.
     */
    @Override
    int deleteFromTable(String selection, String[] selectionArgs)
    {
        // delete = clear the request values on the matching users
        return mDB.update("user", Queries.deleteRequestValues(), selection, selectionArgs);
    }

    /**
     * The view's _id is user._id, so a row number from the view addresses the same user row.
     */
    @Override
    int deleteRow(long row)
    {
        return mDB.update("user", Queries.deleteRequestValues(), "_id=?",
                new String[]{"" + row});
    }

    /**
     * The projection argument is ignored; RequestColumns.PROJECTION is always used.
     */
    @Override
    Cursor queryId(String id, String[] projection)
    {
        final String selection = "id=?";
        return mDB.query(RequestColumns.VIEW_NAME, RequestColumns.PROJECTION, selection, new String[]{id}, null, null, null);
    }

    @Override
    int updateId(String id, ContentValues values)
    {
        // the request view can't be updated directly
        throw new UnsupportedOperationException("Update user table, request table is only a view");
    }

    @Override
    int deleteId(String id)
    {
        return mDB.update("user", Queries.deleteRequestValues(), "id=?", new String[]{id});
    }

    @Override
    Uri insert(ContentValues values)
    {
        // the request view can't be inserted into directly
        throw new UnsupportedOperationException("Insert into user table, request table is only a view");
    }
}
