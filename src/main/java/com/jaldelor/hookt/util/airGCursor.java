package com.jaldelor.hookt.util;

import android.database.Cursor;

/**
 * Cursor helpers of the older generation; all of them accept a null cursor.
 */
public class airGCursor {

	private airGCursor() {}

	public static void CloseCursor(final Cursor cursor) {
		if (cursor != null && !cursor.isClosed())
			cursor.close();
	}

	/** True when the cursor has a row; it is then on its first row. */
	public static boolean cursorRecordExists(final Cursor cursor) {
		return cursor != null && !cursor.isClosed() && cursor.moveToFirst();
	}

	/** The column's value in the current row; null when the cursor has no such column. */
	public static String getStringFromCursor(final Cursor cursor, final String column) {
		if (cursor == null)
			return null;
		final int index = cursor.getColumnIndex(column);
		return (index < 0) ? null : cursor.getString(index);
	}

	/** The column's value in the current row; -1 when the cursor has no such column. */
	public static int getIntFromCursor(final Cursor cursor, final String column) {
		if (cursor == null)
			return -1;
		final int index = cursor.getColumnIndex(column);
		return (index < 0) ? -1 : cursor.getInt(index);
	}

	/** The column's value in the first row (null when there is none), then closes the cursor. */
	public static String getValueAndCloseCursor(final Cursor cursor, final String column) {
		String value = null;
		if (cursorRecordExists(cursor))
			value = getStringFromCursor(cursor, column);
		CloseCursor(cursor);
		return value;
	}
}
