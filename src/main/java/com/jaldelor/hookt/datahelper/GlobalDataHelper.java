/*
 * Stores name/value string pairs in one SQLite table behind a single process-wide instance.
 * getInstance creates that instance on first call, opening the writable database through the inner
 * open helper, which builds the table when the database file is first created. getSystemData reads
 * one value by name, and setSystemData updates a row in place or inserts one when no row matched.
 * close releases the database and clears the shared instance, so the next getInstance opens it
 * again.
 */
package com.jaldelor.hookt.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGDatabase;

public class GlobalDataHelper {
	
	private static GlobalDataHelper mInstance = null;
	
	private Context mContext = null;
	
	private SQLiteDatabase mDatabase = null;
	private static final String DATABASE_NAME = "airGIM.db";
	private static final int DATABASE_VERSION = 2;
	
	public final static String SYSTEM_DATA_TABLE_NAME = "systemData";
	public final static String SYSTEM_DATA_COLUMN_NAME="dataName";
	public final static String SYSTEM_DATA_COLUMN_VALUE="dataValue";
	
	private static final String[] SYSTEM_DATA_COLUMNS = new String[]{ SYSTEM_DATA_COLUMN_VALUE};
	
	
	public static synchronized GlobalDataHelper getInstance(Context context){
		if (mInstance == null) {
			mInstance = new GlobalDataHelper(context);
		} 
		return mInstance;		
	}
	
	private GlobalDataHelper (Context context) {
		// The application context is kept, so the long-lived singleton holds no activity.
		mContext = context.getApplicationContext();
		GlobalOpenHelper sessionOpenHelper = new GlobalOpenHelper(mContext);
		mDatabase =  sessionOpenHelper.getWritableDatabase();
		mDatabase.acquireReference();
	}
	
	public String getSystemData(String dataName) {
		String retValue = null;		
		// A null name skips the query and yields null.
		if (dataName != null) {	
			Cursor systemDataCursor = airGDatabase.dbQuery(mDatabase, SYSTEM_DATA_TABLE_NAME, SYSTEM_DATA_COLUMNS, SYSTEM_DATA_COLUMN_NAME+ "=?", new String[]{dataName}, null, null, null);		
			retValue = airGCursor.getValueAndCloseCursor(systemDataCursor, SYSTEM_DATA_COLUMN_VALUE);
		}
		return retValue;
	}
	
	
	public boolean setSystemData(String dataName, String dataValue) {
		
		boolean retValue = true;
		
		// A null name or value returns false without touching the database, in line with the
		// table's NOT NULL columns.
		if (dataName != null && dataValue != null) {
			ContentValues values = new ContentValues();		
			values.put(SYSTEM_DATA_COLUMN_VALUE, dataValue);
			int updatedNum = airGDatabase.dbUpdate(mDatabase, SYSTEM_DATA_TABLE_NAME, values, SYSTEM_DATA_COLUMN_NAME+"=?", new String[]{dataName});
			// need to insert new data
			if (updatedNum == 0) {
				values.put(SYSTEM_DATA_COLUMN_NAME, dataName);
				long insertRet = airGDatabase.dbInsert(mDatabase, SYSTEM_DATA_TABLE_NAME, null, values);
				if (insertRet < 0) {
					retValue = false;
				}
			}	
			else if (updatedNum == -1){
				retValue = false;
			}
		} 
		else {
			retValue = false;
		}
		
		return retValue;
	}
	
	
	public void close( ) {		
		synchronized (mDatabase) {
			mDatabase.releaseReference();
			airGDatabase.dbClose(mDatabase);
			// The instance is cleared only while it is still this object, so a stale close cannot
			// drop a newer instance.
			synchronized (GlobalDataHelper.class) {
				if (mInstance == this) {
					mInstance = null;
				}
			}
		}
	}
	
	
	/* clean up all items in all tables */
	public void cleanUpTables() {
		airGDatabase.dbDelete(mDatabase, SYSTEM_DATA_TABLE_NAME, null, null);
	}
	
	private void createTables(SQLiteDatabase db){
		String createTableSQL = "";
		createTableSQL += "CREATE TABLE "+SYSTEM_DATA_TABLE_NAME+" (";
		createTableSQL += SYSTEM_DATA_COLUMN_NAME+" TEXT NOT NULL,";
		createTableSQL += SYSTEM_DATA_COLUMN_VALUE+" TEXT NOT NULL,";
		createTableSQL += "CONSTRAINT u_sessionId UNIQUE ("+SYSTEM_DATA_COLUMN_NAME+"))";
		airGDatabase.dbExecSQL(db, createTableSQL);
	}
	
	
	private class GlobalOpenHelper extends SQLiteOpenHelper {
				
		GlobalOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		/**
		 * This body is empty, so a version change leaves existing tables unchanged.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
    }
}
