package com.jaldelor.hookt.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * SQLiteDatabase calls of the older data helpers. A failing statement is logged instead of
 * thrown: a query then gives null, an insert -1, an update or delete -1.
 */
public class airGDatabase {

	private airGDatabase() {}

	public static Cursor dbQuery(final SQLiteDatabase db, final String table, final String[] columns,
			final String selection, final String[] selectionArgs, final String groupBy, final String having,
			final String orderBy) {
		return dbQuery(db, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}

	public static Cursor dbQuery(final SQLiteDatabase db, final String table, final String[] columns,
			final String selection, final String[] selectionArgs, final String groupBy, final String having,
			final String orderBy, final String limit) {
		try {
			return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		} catch (SQLException ex) {
			airGLogger.e("query on %s failed: %s", table, ex.getMessage());
			return null;
		}
	}

	/** The new row id, or -1. */
	public static long dbInsert(final SQLiteDatabase db, final String table, final String nullColumnHack,
			final ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	/** The number of rows changed, or -1. */
	public static int dbUpdate(final SQLiteDatabase db, final String table, final ContentValues values,
			final String whereClause, final String[] whereArgs) {
		try {
			return db.update(table, values, whereClause, whereArgs);
		} catch (SQLException ex) {
			airGLogger.e("update of %s failed: %s", table, ex.getMessage());
			return -1;
		}
	}

	/** The number of rows deleted, or -1; a null whereClause deletes all rows. */
	public static int dbDelete(final SQLiteDatabase db, final String table, final String whereClause,
			final String[] whereArgs) {
		try {
			return db.delete(table, whereClause, whereArgs);
		} catch (SQLException ex) {
			airGLogger.e("delete from %s failed: %s", table, ex.getMessage());
			return -1;
		}
	}

	public static void dbExecSQL(final SQLiteDatabase db, final String sql) {
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			airGLogger.e("%s failed: %s", sql, ex.getMessage());
		}
	}

	public static void dbClose(final SQLiteDatabase db) {
		if (db != null && db.isOpen())
			db.close();
	}
}
