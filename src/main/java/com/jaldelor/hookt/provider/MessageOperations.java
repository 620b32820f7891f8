/*
 * Runs reads, writes and deletes on the message table of the database passed in, addressing rows
 * by SQLite _id or by server id. insert acts as an upsert on the id column inside one transaction,
 * so a message delivered twice updates the existing row instead of adding a copy. The message
 * table's triggers update the chat summary within the same write.
 */
package com.jaldelor.hookt.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

final class MessageOperations extends AbstractHooktDBOperations {
    
    protected MessageOperations(SQLiteDatabase db) {
        super(db);
    }
    
    /**
     * Rows without an id are always inserted. When id matches, the existing _id is kept and the
     * row is updated, so the AFTER UPDATE trigger fires instead of the insert trigger. For
     * example, id m1 matching _id 7 returns the URI for row 7, even if the update changed nothing.
     */
    @Override
    Uri insert(ContentValues values) {
        long row = -1;
        mDB.beginTransaction();
        try {
            // if the message exists (based on msgId) update it
        	final String msgId = values.getAsString("id");
        	if (TextUtils.isEmpty(msgId)) {
        		row = mDB.insert(MessageColumns.TABLE_NAME, null, values);
        	} else {
        		// The existence query and the update share this selection, so both address the
        		// same rows.
        		final String selection = "id=?";
	        	final Cursor existing = 
	        			mDB.query(MessageColumns.TABLE_NAME,
	        					new String[] { "_id" } ,
	        					selection, new String[] {msgId}, 
	        					null, null, null);
	        	try {
		        	if (existing.moveToFirst()) {
		                row = existing.getLong(0);
		                mDB.update(MessageColumns.TABLE_NAME, values, selection, new String[] {msgId});
		            } else {
		            	row = mDB.insert(MessageColumns.TABLE_NAME, null, values);
		            }
	        	} finally {
	        		if (existing != null) {
	        			existing.close();
	        		} 
	        	}
        	}
            
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
        // SQLiteDatabase.insert returns -1 on failure, which yields null here.
        return row <= 0 ? null :
        	ProviderUtils.byRow(MessageColumns.CONTENT_URI, row);
    }
    
    @Override
    Cursor queryTable(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDB.query(MessageColumns.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }
    
    @Override 
    Cursor queryRow(long row, String[] projection) {
        String selection = "_id=?";
        return mDB.query(MessageColumns.TABLE_NAME, projection, selection, new String[] {row + ""}, null, null, null);
    }
    
    @Override 
    Cursor queryId(String id, String[] projection) {
        String selection = "id=?";
        return mDB.query(MessageColumns.TABLE_NAME, MessageColumns.PROJECTION, selection, new String[] {id}, null, null, null);
    }
    
    @Override
    int updateTable(ContentValues values, String selection, String[] selectionArgs) {
        return mDB.update(MessageColumns.TABLE_NAME, values, selection, selectionArgs);
    }
    
    @Override    
    int updateRow(long row, ContentValues values) {
        // Zero or negative rows are rejected with an exception before any update runs. deleteRow
        // has no such check.
        if (row <= 0) {
            throw new IllegalArgumentException("Invalid row: " + row);
        }
        
        String selection = "_id=?";
        return mDB.update(MessageColumns.TABLE_NAME, values, selection, new String[] { row + "" });
    }
    
    @Override    
    int updateId(String id, ContentValues values) {
        // Updates by server id fire the same AFTER UPDATE trigger as the update path of insert.
        String selection = "id=?";
        return mDB.update(MessageColumns.TABLE_NAME, values, selection, new String[] { id });
    }
    
    @Override
    int deleteFromTable(String selection, String[] selectionArgs) {
        return mDB.delete(MessageColumns.TABLE_NAME, selection, selectionArgs);
    }
    
    @Override    
    int deleteRow(long row) {
        String selection = "_id=?";
        return mDB.delete(MessageColumns.TABLE_NAME, selection, new String[] { row + "" });
    }
    
    @Override    
    int deleteId(String id) {
        String selection = "id=?";
        return mDB.delete(MessageColumns.TABLE_NAME, selection, new String[] { id });
    }
}
