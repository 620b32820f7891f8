/*
 * Builds SQLite column definitions and DDL statements as strings for the app's tables. Each column
 * helper returns one "name TYPE constraints" fragment. Subclasses gather these fragments into
 * arrays and pass them to createTable, while the trigger, view and index helpers build whole
 * statements from names and clauses. Every statement built here runs through execSQL, which can
 * first write it to a file on external storage and then runs it on the given database. The string
 * constants are column names shared by subclass tables, and DB_TRUE/DB_FALSE fix how booleans are
 * stored.
 */
package com.jaldelor.hookt.provider;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

@SuppressWarnings({"unused"})
public abstract class AbstractHooktDBColumns implements BaseColumns
{
	// standard columns for HooktDB
	public static final String	CHAT					= "chat";
	public static final String	USER					= "user";
	public static final String	ID						= "id";
	public static final String	NAME					= "name";
	public static final String	PHOTO					= "photo";
	public static final String	TYPE					= "type";
	public static final String	SENDER					= "sender";
	public static final String	TIMESTAMP				= "timestamp";
	public static final String	READ_STATE				= "read_state";
	public static final String	NOTIFIED				= "notified";
	public static final String	CONTENT					= "content";

	// Booleans are stored as these two integers, and the CHECK built by booleanColumn lets a
	// boolean column hold nothing else.
	public static final int	DB_TRUE					= 1;
	public static final int	DB_FALSE				= 0;

	// When true, execSQL copies each statement to SDCARD_LOGFILE in the external storage directory
	// before running it.
	private static final boolean LOG_TO_SDCARD = false;
	private static final String SDCARD_LOGFILE = "debug_sql_scripts.sql";

	// Example: booleanColumn("push_enabled", false) gives "push_enabled INTEGER DEFAULT (0) CHECK
	// (push_enabled IN (1,0))". Locale.ENGLISH keeps %d as ASCII digits whatever the device locale
	// is.
	protected static String booleanColumn (final String name,
			final boolean defaultValue)
	{
		return String.format (
				Locale.ENGLISH,
				"%s INTEGER DEFAULT (%d) CHECK (%s IN (%d,%d))",
				name, (defaultValue) ? DB_TRUE : DB_FALSE, name, DB_TRUE,
				DB_FALSE);
	}

	// Case-insensitive text uses COLLATE NOCASE, so SQLite comparisons on this column ignore ASCII
	// letter case.
	protected static String textNotNull (final String name,
			final boolean caseSensitive)
	{
		return name
				+ ((caseSensitive) ? " TEXT NOT NULL" : " TEXT NOT NULL COLLATE NOCASE");
	}

	protected static String textNullOkColumn (final String name,
			final boolean caseSensitive)
	{
		return name + ((caseSensitive) ? " TEXT" : " TEXT COLLATE NOCASE");
	}

	protected static String intNullOk (final String name)
	{
		return name + " INTEGER";
	}

	protected static String intNotNull (final String name)
	{
		return name + " INTEGER NOT NULL";
	}

	// Example: intNotNull("status", 2) gives "status INTEGER NOT NULL DEFAULT (2)".
	protected static String intNotNull (final String name, final int defaultVal)
	{
		return String.format (Locale.ENGLISH, "%s INTEGER NOT NULL DEFAULT (%d)", name, defaultVal);
	}

	// BETWEEN is inclusive at both ends, so intNotNull("n", 0, 4) accepts 0 through 4 and rejects
	// 5.
	protected static String intNotNull (final String name, final int minVal,
			final int maxVal)
	{
		return String.format (Locale.ENGLISH,
				"%s INTEGER NOT NULL CHECK (%s BETWEEN %d AND %d)", name,
				name, minVal, maxVal);
	}

	// Without NOT NULL, a NULL value passes the CHECK, because SQLite rejects a row only when a
	// CHECK evaluates to false.
	protected static String intNullOk (final String name, final int minVal,
			final int maxVal)
	{
		return String.format (Locale.ENGLISH,
				"%s INTEGER CHECK (%s BETWEEN %d AND %d)", name, name,
				minVal, maxVal);
	}

	protected static String intNotNull (final String name, final int defaultVal,
			final int minVal, final int maxVal)
	{
		return String.format (
				Locale.ENGLISH,
				"%s INTEGER NOT NULL DEFAULT (%d) CHECK (%s BETWEEN %d AND %d)",
				name, defaultVal, name, minVal, maxVal);
	}

	// Restricts the column to the listed values. For example, intFromList("type", false, 1, 2, 5)
	// gives "type INTEGER NOT NULL CHECK(type IN (1,2,5))". At least one value is required: with
	// none the builder stays empty and substring(1) throws StringIndexOutOfBoundsException.
	protected static String intFromList (final String columnName,
			final boolean nullOk, final int... values)
	{
		final StringBuilder sb = new StringBuilder ();

		for (final int i : values)
		{
			// Each value gets a comma in front of it, and substring(1) cuts the first comma so the
			// list has no leading separator.
			sb.append (',');
			sb.append (i);
		}

		return String.format (Locale.ENGLISH,
				"%s INTEGER %s CHECK(%s IN (%s))", columnName,
				(nullOk ? "" : "NOT NULL"), columnName, sb.substring (1));
	}

	// Same as above plus a DEFAULT. The default is not compared with the list here, so a default
	// outside the list only fails when SQLite applies it on insert.
	protected static String intFromList (final String columnName,
			final int defaultValue, final boolean nullOk, final int... values)
	{
		final StringBuilder sb = new StringBuilder ();

		for (final int i : values)
		{
			sb.append (',');
			sb.append (i);
		}

		return String.format (Locale.ENGLISH,
				"%s INTEGER %s DEFAULT (%d) CHECK (%s IN (%s))", columnName,
				(nullOk ? "" : "NOT NULL"), defaultValue, columnName,
				sb.substring (1));
	}

	protected static String userIdColumn (final String columnName)
	{
		return textNotNull (columnName, true);
	}

	// The column is nullable text followed by the REFERENCES clause from foreignKey, so a row may
	// have no referenced value.
	protected static String userIdFK (final String columnName,
			final String foreignTable, final String foreignColumn,
			final String onDelete, final String onUpdate)
	{
		return textNullOkColumn (columnName, true)
				+ foreignKey (foreignTable, foreignColumn, onDelete, onUpdate);
	}

	protected static String chatIdFK (final String columnName,
			final String foreignTable,
			final String foreignColumn, final String onDelete,
			final String onUpdate)
	{
		return textNullOkColumn (columnName, true)
				+ foreignKey (foreignTable, foreignColumn, onDelete, onUpdate);
	}

	protected static String msgIdColumn (final String columnName)
	{
		return textNotNull (columnName, true);
	}

	protected static String msgIdFK (final String columnName,
			final String foreignTable, final String foreignColumn,
			final String onDelete, final String onUpdate)
	{
		return textNullOkColumn (columnName, true)
				+ foreignKey (foreignTable, foreignColumn, onDelete, onUpdate);
	}

	// Returns the clause with a leading space so it can be appended straight after a column type.
	// Example: foreignKey("user", "id", "cascade", null) gives " REFERENCES user (id) ON DELETE
	// CASCADE". A null or empty action is left out, and a given action is upper-cased.
	protected static String foreignKey (final String foreignTable,
			final String foreignColumn, final String onDelete,
			final String onUpdate)
	{
		return String.format (Locale.ENGLISH, " REFERENCES %s (%s)", foreignTable, foreignColumn)
				+ ((TextUtils.isEmpty (onDelete)) ? ""
						: " ON DELETE " + onDelete.toUpperCase (Locale.ENGLISH))
				+ ((TextUtils.isEmpty (onUpdate)) ? ""
						: " ON UPDATE " + onUpdate.toUpperCase (Locale.ENGLISH));
	}

	protected static String photoIdColumn (final String columnName)
	{
		return textNullOkColumn (columnName, true);
	}

	protected static String timestampColumn (final String columnName)
	{
		return intNotNull (columnName);
	}

	protected static String timestampColumn (final String columnName,
			final boolean nullOk)
	{
		return (nullOk) ? intNullOk (columnName) : intNotNull (columnName);
	}

	protected static String idColumn ()
	{
		return ID + " TEXT NOT NULL";
	}

	// In SQLite an INTEGER PRIMARY KEY column is an alias for the rowid, so _ID is filled in on
	// insert and is the id that SQLiteDatabase.insert returns.
	protected static String indexColumn ()
	{
		return _ID + " INTEGER PRIMARY KEY";
	}

	// Stores the enum's ordinal and limits it to 0..values().length-1. The stored numbers
	// therefore depend on the order of the MessageReadState constants.
	protected static String readStateColumn (final String columnName,
			final AbstractHooktChatMessage.MessageReadState defaultValue)
	{
		return intNotNull (columnName, defaultValue.ordinal (), 0,
				AbstractHooktChatMessage.MessageReadState.values ().length - 1);
	}

	protected static String contentTypeColumn (final boolean nullOk)
	{
		return (nullOk) ? intNullOk (TYPE) : intNotNull (TYPE);
	}

	protected static String contentTypeColumn (final int defaultValue)
	{
		return intNotNull (TYPE, defaultValue);
	}

	protected static String contentColumn ()
	{
		return textNotNull (CONTENT, true);
	}

	protected static void dropTable (final SQLiteDatabase db,
			final String tableName)
	{
		String sql = String.format (Locale.ENGLISH,
				"DROP TABLE IF EXISTS %s", tableName);
		Log.d ("HooktDB", "Dropping table '%s'", tableName);
		AbstractHooktDBColumns.execSQL (db, sql);
	}

	// Column specs are joined with ", " and substring(2) removes the first separator, so at least
	// one spec is required. Without clobberExisting, CREATE TABLE on an existing table makes
	// execSQL throw.
	protected static void createTable (final SQLiteDatabase db,
			final String tableName, final boolean clobberExisting,
			final String... columnSpecs)
	{
		if (clobberExisting)
		{
			AbstractHooktDBColumns.execSQL (db, "DROP TABLE IF EXISTS "
					+ tableName);
		}

		final StringBuilder sb = new StringBuilder ();

		for (String s : columnSpecs)
		{
			sb.append (", ");
			sb.append (s);
		}

		final String sql = "CREATE TABLE " + tableName + " ("
				+ sb.substring (2) + ")";
		Log.d ("HooktDB", "Creating table '%s':\n%s", tableName, sql);
		AbstractHooktDBColumns.execSQL (db, sql);
	}

	protected static void dropTrigger(final SQLiteDatabase db, final String triggerName)
	{
		final String sql = String.format(Locale.ENGLISH, "DROP TRIGGER IF EXISTS %s", triggerName);
		AbstractHooktDBColumns.execSQL(db, sql);
	}

	// Each action gets a newline before it and a semicolon after it, and the first newline is cut.
	// Example: name "only_account", table "account", when "before insert" and the action "DELETE
	// FROM account" give "CREATE TRIGGER only_account BEFORE INSERT ON account BEGIN DELETE FROM
	// account; END".
	protected static void createTrigger (final SQLiteDatabase db,
			final String triggerName, final String tableName,
			final String when, final boolean clobberExisting,
			final String... actions)
	{
		if (clobberExisting)
		{
			dropTrigger(db, triggerName);
		}

		final StringBuilder sb = new StringBuilder ();

		for (String s : actions)
		{
			sb.append ('\n');
			sb.append (s);
			sb.append (';');
		}

		final String sql = String.format (Locale.ENGLISH,
				"CREATE TRIGGER %s %s ON %s BEGIN %s END", triggerName,
				when.toUpperCase (Locale.ENGLISH), tableName, sb.substring (1));

		AbstractHooktDBColumns.execSQL (db, sql);
	}

	protected static void dropView(final SQLiteDatabase db, final String viewName)
	{
		final String sql = String.format(Locale.ENGLISH, "DROP VIEW IF EXISTS %s", viewName);
		AbstractHooktDBColumns.execSQL(db, sql);
	}

	protected static void createView(final SQLiteDatabase db, final String viewName, final String select)
	{
		final String sql = String.format(Locale.ENGLISH, "CREATE VIEW %s AS %s", viewName, select);
		AbstractHooktDBColumns.execSQL(db, sql);
	}

	protected static void dropIndex(final SQLiteDatabase db, final String indexName)
	{
		final String sql = String.format(Locale.ENGLISH, "DROP INDEX IF EXISTS %s", indexName);
		AbstractHooktDBColumns.execSQL(db, sql);
	}

	// Unlike createTable and createTrigger there is no drop step, so the index name must not exist
	// yet. Column specs are joined as in createTable, and at least one is needed.
	protected static void createIndex (final SQLiteDatabase db,
			final String indexName, final String tableName,
			final boolean unique, final String... columnSpecs)
	{
		final StringBuilder sb = new StringBuilder ();

		for (String s : columnSpecs)
		{
			sb.append (", ");
			sb.append (s);
		}

		final String sql = String.format (Locale.ENGLISH, "CREATE %s INDEX %s ON %s (%s)",
				(unique) ? "UNIQUE" : "", indexName, tableName,
				sb.substring (2));

		AbstractHooktDBColumns.execSQL (db, sql);
	}

	// Every statement built in this class passes through here; db.execSQL runs a single statement
	// and returns no rows.
	public static void execSQL (final SQLiteDatabase db, final String sql)
	{
		if (LOG_TO_SDCARD)
		{
			logCommand (sql);
		}

		db.execSQL (sql);
	}

	// Writes the statement to the log file on external storage. An IOException is printed and
	// swallowed, so execSQL still runs the statement.
	private static void logCommand (final String sql)
	{
		final File file = new File (Environment.getExternalStorageDirectory (), SDCARD_LOGFILE);

		try
		{
			final BufferedWriter bw = new BufferedWriter (new FileWriter (file));
			bw.append (sql);
			bw.close ();
		}
		catch (IOException e)
		{
			e.printStackTrace ();
		}
	}

	// Deletes the SQL log file if it exists; the method is package-private.
	static void clearLog()
	{
		final File file = new File (Environment.getExternalStorageDirectory (), SDCARD_LOGFILE);

		if(file.exists()) file.delete();
	}
}
