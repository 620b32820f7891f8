/*
 * Runs account table operations for the provider on the SQLiteDatabase given at construction. Only
 * insert, updateTable, deleteFromTable and queryTable do work; the row and id variants throw
 * UnsupportedOperationException. updateTable acts as an upsert: inside one transaction it looks up
 * a matching _id with getRow, then updates the match or inserts the values.
 */
package com.jaldelor.hookt.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public final class AccountOperations extends AbstractHooktDBOperations
{
    AccountOperations (final SQLiteDatabase db)
    {
	super (db);
    }

    @Override
    Uri insert (final ContentValues values)
    {
	final long _id = mDB.insert (AccountColumns.TABLE_NAME, null, values);

	// SQLiteDatabase.insert returns -1 on error, so any non-positive id yields null rather than a
	// URI.
	if (_id > 0) { return ContentUris.withAppendedId (AccountColumns.CONTENT_URI, _id); }

	return null;
    }

    /**
     * Updates the matching row if there is one, otherwise inserts the values.
     * Returns the number of updated rows, or 1 / 0 depending on whether the
     * insert succeeded.
     */
    @Override
    int updateTable (final ContentValues values, final String where,
	    final String[] selectionArgs)
    {
	int rc = 0;
	mDB.beginTransaction ();

	try
	{
	    final long index = getRow (where, selectionArgs);
	    // getRow returns 0 when nothing matches, so only a positive _ID counts as a match.
	    if (index > 0)
	    {
		rc = mDB.update (AccountColumns.TABLE_NAME, values, where,
			selectionArgs);
	    }
	    else
	    {
		// Inserting fires the only_account trigger, which empties the table first. So when the
		// where clause matches no row, the existing account row is replaced by these values.
		rc = (insert (values) == null) ? 0 : 1;
	    }
	    // Marking success before endTransaction commits the lookup and the write together; if
	    // either throws, endTransaction rolls back.
	    mDB.setTransactionSuccessful ();
	}
	finally
	{
	    mDB.endTransaction ();
	}

	return rc;
    }

    @Override
    int deleteFromTable (final String where, final String[] selectionArgs)
    {
	return mDB.delete (AccountColumns.TABLE_NAME, where, selectionArgs);
    }

    /**
     * Returns the _ID of the first row that matches where, or 0 if none does; the finally block
     * closes the cursor.
     */
    private long getRow (final String where, final String[] selectionArgs)
    {
	long rc = 0;
	final Cursor c = mDB.query (AccountColumns.TABLE_NAME,
		new String []
	{
	  AccountColumns._ID
	}, where, selectionArgs, null, null, null);
	try
	{
	    if (c.moveToFirst ())
	    {
		rc = c.getLong (0);
	    }
	}
	finally
	{
	    if (c != null)
	    {
		c.close ();
	    }
	}

	return rc;
    }

    @Override
    Cursor queryTable (final String[] projection,
	    final String selection, final String[] selectionArgs,
	    final String sortOrder)
    {
	return mDB.query (AccountColumns.TABLE_NAME, projection,
		selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    Cursor queryRow (final long index, final String[] projection)
    {
	throw new UnsupportedOperationException ("Not supported");
    }

    @Override
    Cursor queryId (final String id, final String[] projection)
    {
	throw new UnsupportedOperationException ("Not supported");
    }

    @Override
    int updateRow (final long index, final ContentValues values)
    {
	throw new UnsupportedOperationException ("Not supported");
    }

    @Override
    int updateId (final String id, final ContentValues values)
    {
	throw new UnsupportedOperationException ("Not supported");
    }

    @Override
    int deleteRow (final long index)
    {
	throw new UnsupportedOperationException ("Not supported");
    }

    @Override
    int deleteId (final String id)
    {
	throw new UnsupportedOperationException ("Not supported");
    }
}
