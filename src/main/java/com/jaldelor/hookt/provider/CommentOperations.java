/*
 * Performs comment reads and writes for the content provider. Queries read comment_view, so rows
 * carry the author's photo and name, while writes go to the comment table, where the triggers keep
 * the parent feed row's counts current. insert acts as an upsert keyed on the comment id, and the
 * other methods address rows by selection, by _id or by id.
 */
package com.jaldelor.hookt.provider;

import static com.jaldelor.hookt.provider.CommentColumns.ID;
import static com.jaldelor.hookt.provider.CommentColumns._ID;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

final class CommentOperations extends AbstractHooktDBOperations {
	protected CommentOperations(final SQLiteDatabase db) {
		super(db);
	}
	
	/**
	 * The lookup and the insert or update share one transaction. When a comment with this id
	 * exists, its _id is kept and the row is updated with values, and that row's URI is returned
	 * whatever the update count. Otherwise values are inserted as given, with no timestamp added
	 * here, and an insert that returns -1 yields null.
	 */
	@Override
	Uri insert(ContentValues values) {
		long rowId = -1;
		
		mDB.beginTransaction();
		try {
			boolean proceed = true;
			final String id = values.getAsString( CommentColumns.ID );
			// without an id the row is inserted directly
			if( !TextUtils.isEmpty(id) ) {
				// Looks in the comment table itself, not the view, and reads back only the _id.
				final Cursor c = mDB.query( CommentColumns.TABLE_NAME, new String[]{ _ID }, ID+"=?", new String[]{ id }, null, null, null );
				try {
					if( c.moveToFirst() ) {
						rowId = c.getLong( 0 );
						proceed = false;
					}
				}
				finally {
					if( c != null )
						c.close();
				}
			}
			
			if( proceed )
				rowId = mDB.insert( CommentColumns.TABLE_NAME, null, values );
			else
				mDB.update( CommentColumns.TABLE_NAME, values, ID+"=?", new String[]{ id } );
			
			mDB.setTransactionSuccessful();
		}
		finally {
			mDB.endTransaction();
		}
		
		return rowId > 0 ? ProviderUtils.byRow(CommentColumns.CONTENT_URI, rowId) : null;
	}

	@Override
	Cursor queryTable(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return mDB.query( CommentColumns.VIEW_NAME, projection, selection, selectionArgs, null, null, sortOrder );
	}

	@Override
	Cursor queryRow(long rowid, String[] projection) {
		return mDB.query( CommentColumns.VIEW_NAME, projection, _ID+"=?", new String[]{ (""+rowid) }, null, null, null );			
	}
	
	@Override
	Cursor queryId(String id, String[] projection) {
		return mDB.query( CommentColumns.VIEW_NAME, projection, ID+"=?", new String[]{ id }, null, null, null );			
	}
	
	@Override
	int updateTable(ContentValues values, String selection, String[] selectionArgs) {
		return mDB.update( CommentColumns.TABLE_NAME, values, selection, selectionArgs ); 
	}

	@Override
	int updateRow(long rowid, ContentValues values) {
		// Zero and negative row numbers throw before any database call.
		if( rowid <= 0 )
			throw new IllegalArgumentException("Invalid row: " + rowid);
		
		return mDB.update( CommentColumns.TABLE_NAME, values, _ID+"=?", new String[] { (""+rowid) } );
	}

	@Override
	int deleteFromTable(String selection, String[] selectionArgs) {
		return mDB.delete( CommentColumns.TABLE_NAME, selection, selectionArgs );
	}
	
	@Override
	int deleteRow(long rowid) {
		return mDB.delete( CommentColumns.TABLE_NAME, _ID+"=?", new String[] { (""+rowid) } );				
	}
	
	@Override
	int updateId(String id, ContentValues values) {
		return mDB.update( CommentColumns.TABLE_NAME, values, ID+"=?", new String[] { id } );
	}
	
	@Override
	int deleteId(String id) {
		return mDB.delete( CommentColumns.TABLE_NAME, ID+"=?", new String[] { id } );
	}
}
