/*
 * Runs reads and writes for chat participants. Queries go to the chat_participants view and writes
 * go to the participant table. insert is an upsert keyed on the chat and user pair inside a
 * transaction, so adding an existing member updates that row, such as its is_active value, instead
 * of adding another. The table has no id column, so the by-id operations throw.
 */
package com.jaldelor.hookt.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

final class ParticipantOperations extends AbstractHooktDBOperations {
    
    protected ParticipantOperations(SQLiteDatabase db) {
        super(db);
    }
    
    /**
     * Both chat and user must be non-empty, or SQLiteException is thrown before any database work.
     */
    @Override
    Uri insert(ContentValues values) {
        long row = -1;
        // add/update chat member row
        String chat = values.getAsString("chat");
        String user = values.getAsString("user");
        if (TextUtils.isEmpty(chat)) {
            throw new SQLiteException("Missing chat id");
        }
        
        if (TextUtils.isEmpty(user)) {
            throw new SQLiteException("Missing user id");
        }
        
        try {
            mDB.beginTransaction();
            final String[] projection = {
                "_id",
                "chat",
                "user",
            };
            
            final String selection = "chat=?" + " AND " + "user=?";
            
            long existing = -1;
            boolean has_existing = false;
            // Only _id is read from this cursor. The same user in two chats matches two different
            // rows, so each pair is handled separately.
            final Cursor get_existing = mDB.query(ParticipantColumns.TABLE_NAME, projection, selection, new String[] { chat, user }, null, null, null);
            try {
                if (get_existing.moveToFirst()) {
                    has_existing = true;
                    existing = get_existing.getLong(0);
                }
            } finally {
                get_existing.close();
            }
            
            if (has_existing) {
                final String e_selection = "_id=?";
                // If the update touches no row, row becomes -1 and insert returns null even though
                // the pair exists.
                if (mDB.update(ParticipantColumns.TABLE_NAME, values, e_selection, new String[] { String.valueOf(existing) }) <= 0) {
                	row = -1;
                } else {
                	row = existing;
                }
            } else {
                // insert returns -1 on failure, which also leads to null below.
                row = mDB.insert(ParticipantColumns.TABLE_NAME, null, values);
            }
            
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
        
        return row <= 0 ? null :
            ProviderUtils.byRow(ParticipantColumns.CONTENT_URI, row);
    }
    
    @Override
    Cursor queryTable(String[] projection , String selection , String[] selectionArgs , String sortOrder) {
        // Reading from the view lets the projection include photo, name and lookup_key. The view's
        // _id is the participant table's _id, so the row numbers insert returns work here.
        return mDB.query(ParticipantColumns.VIEW_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }
    
    @Override
    Cursor queryRow(long row, String[] projection) {
        String selection = "_id=?";
        return mDB.query(ParticipantColumns.VIEW_NAME, projection, selection, new String[] { row + "" }, null, null, null);
    }
    
    @Override
    Cursor queryId(String id, String[] projection) {
        // The participant table has only the _id key, so lookups by server id are not offered.
        throw new UnsupportedOperationException("This table does not have an ID row.");
    }
    
    @Override
    int updateTable(ContentValues values, String selection, String[] selectionArgs) {
        return mDB.update(ParticipantColumns.TABLE_NAME, values, selection, selectionArgs);
    }
    
    @Override
    int updateRow(long row, ContentValues values) {
        // Zero or negative rows are rejected. deleteRow does no such check.
        if (row <= 0) {
            throw new IllegalArgumentException("Invalid row: " + row);
        }
        
        String selection = "_id=?";
        return mDB.update(ParticipantColumns.TABLE_NAME, values, selection, new String[] { row + "" });
    }
    
    @Override
    int updateId(String id, ContentValues values) {
        throw new UnsupportedOperationException("This table does not have an ID row.");
    }
    
    @Override    
    int deleteFromTable(String selection, String[] selectionArgs) {
        return mDB.delete(ParticipantColumns.TABLE_NAME, selection, selectionArgs);
    }
    
    @Override    
    int deleteRow(long row) {
        String selection = "_id=?";
        return mDB.delete(ParticipantColumns.TABLE_NAME, selection, new String[] { row + "" });
    }
    
    @Override
    int deleteId(String id) {
        throw new UnsupportedOperationException("This table does not have an ID row.");
    }
}
