package com.jaldelor.hookt.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.android.core.util.Log;

/**
 * Base for per-table operations sharing one SQLiteDatabase. Subclasses throw
 * UnsupportedOperationException for operations they don't offer.
 */
public abstract class AbstractHooktDBOperations
{
	protected final Log.Tagged LOG = Log.tag("HooktDB");

	// provides direct control over the database
	protected final SQLiteDatabase mDB;

	// operates on the given database
	protected AbstractHooktDBOperations (final SQLiteDatabase db)
	{
		mDB = db;
	}

	// insert a row
	abstract Uri insert (ContentValues values);

	// update a row
	abstract int updateRow ( final long index, ContentValues values );

	// update by the UID
	abstract int updateId ( final String id, ContentValues values );

	// update based on a where clause
	abstract int updateTable ( final ContentValues values, final String where, final String[] selectionArgs );

	// delete a row
	abstract int deleteRow ( final long index );

	// delete based on UID
	abstract int deleteId ( final String id );

	// delete from a table
	abstract int deleteFromTable ( final String where, final String[] selectionArgs );

	// query a specific row
	abstract Cursor queryRow ( final long index, final String[] projection );

	// query a specific UID
	abstract Cursor queryId ( final String id, final String[] projection );

	// query a table
	abstract Cursor queryTable ( final String[] projection,
											final String selection,
												final String[] selectionArgs,
											final String sortOrder );

	/**
	 * All inserts share one transaction. rc counts calls to insert that did not throw, even ones
	 * returning null. If the handler rethrows, setTransactionSuccessful is skipped and
	 * endTransaction rolls back every insert in the batch.
	 */
	public int bulkInsert(final ContentValues[] values)
	{
		int rc = 0;
    	mDB.beginTransaction ();
    	try
    	{
        	for (ContentValues cv : values)
        	{
        		try
        		{
        			insert (cv);
        			rc++;
        		}
        		catch (Exception _e)
        		{
        			DebugUtils.logThenFailOrRethrow ("HooktDB", _e);
        		}

        	}

    		mDB.setTransactionSuccessful ();
    	}
    	finally
    	{
    		mDB.endTransaction ();
    	}

    	return rc;
	}
}
