/*
 * Performs chat reads and writes for the content provider. Queries read the joined chat_view, so
 * results carry the user's photo and lookup key, while inserts, updates and deletes go to the chat
 * table. Rows are addressed by selection, by the _id row number or by the chat id string, and
 * insert acts as an upsert keyed on the chat id.
 */
package com.jaldelor.hookt.provider;

import static com.jaldelor.hookt.provider.ChatColumns.ID;
import static com.jaldelor.hookt.provider.ChatColumns.TIMESTAMP;
import static com.jaldelor.hookt.provider.ChatColumns._ID;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

final class ChatOperations extends AbstractHooktDBOperations {
	
	protected ChatOperations(SQLiteDatabase db) {
		super(db);
	}

	/**
	 * Requires a non-empty chat id, and runs the existence check and the write in one transaction
	 * so they apply together. An existing chat is updated in place and keeps its TIMESTAMP; a new
	 * chat gets the current time put into values, which changes the caller's ContentValues. For id
	 * "c1" already at _id 7, a successful update returns the URI for row 7. The result is null
	 * when the update touched no row or the insert returned -1.
	 */
	@Override
	Uri insert(ContentValues values) {
		Uri result = null;
		
		final String id = values.getAsString( ID );
        if( TextUtils.isEmpty( id ) ) {
        	throw new SQLiteException("Missing chat id");
        }

        long rowId = -1;
        mDB.beginTransaction();
        try {
        	final Cursor c = mDB.query(ChatColumns.VIEW_NAME, new String[]{ _ID, ID}, ID+"=?", new String[]{id}, null, null, null);
        	try {
        		if( c.moveToFirst() ) {
        			final long existingRow = c.getLong( 0 );
        			LOG.d("Chat %s exists. Updating", id);
        			// the existing row is only reported when the update touched it
        			if( mDB.update( ChatColumns.TABLE_NAME, values, ID+"=?", new String[]{id} ) > 0 ) {
        				rowId = existingRow;
        			}
        		}
        		else {
        			values.put( TIMESTAMP, System.currentTimeMillis() ); 
        			rowId = mDB.insert( ChatColumns.TABLE_NAME, null, values );
        		}
        	}
        	finally {
        		c.close();
        	}
        	// Marked successful even when nothing was written, so an update of zero rows still
        	// ends with a commit.
        	mDB.setTransactionSuccessful();
        }
        finally {
        	mDB.endTransaction();
        }
        
        if( rowId > 0 )
        	result = ProviderUtils.byRow(ChatColumns.CONTENT_URI, rowId);
        
        return result;
	}

	@Override
	Cursor queryTable(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return mDB.query( ChatColumns.VIEW_NAME, projection, selection, selectionArgs, null, null, sortOrder );
	}
	
	@Override
	Cursor queryRow(long rowid, String[] projection) {
		// The row number goes in as a string bind argument, e.g. 7 becomes "7".
		return mDB.query( ChatColumns.VIEW_NAME, projection, _ID+"=?", new String[] { (""+rowid) }, null, null, null );
	}
	
	@Override
	int updateTable(ContentValues values, String selection,
			String[] selectionArgs) {
		return mDB.update( ChatColumns.TABLE_NAME, values, selection, selectionArgs );
	}
	
	@Override
	int updateRow(long rowid, ContentValues values) {
		// Zero and negative row numbers throw before any database call.
		if( rowid <= 0 )
			throw new IllegalArgumentException("Invalid row: " + rowid);
		
		return mDB.update( ChatColumns.TABLE_NAME, values, _ID+"=?", new String[] { (""+rowid) } );
	}
	
	@Override
	int deleteFromTable(String selection, String[] selectionArgs) {
		return mDB.delete( ChatColumns.TABLE_NAME, selection, selectionArgs );
	}
	
	@Override
	int deleteRow(long rowid) {
		return mDB.delete( ChatColumns.TABLE_NAME, _ID+"=?", new String[] { (""+rowid) } );			
	}

	// the requested projection is ignored; the full chat projection is always returned
	@Override
	Cursor queryId(String id, String[] projection) {
		return mDB.query( ChatColumns.VIEW_NAME, ChatColumns.PROJECTION, ID+"=?", new String[] { id }, null, null, null );
	}

	@Override
	int updateId(String id, ContentValues values) {
		return mDB.update( ChatColumns.TABLE_NAME, values, ID+"=?", new String[] { id } );
	}

	@Override
	int deleteId(String id) {
		return mDB.delete( ChatColumns.TABLE_NAME, ID+"=?", new String[] { id } );
	}

}
