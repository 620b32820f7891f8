/*
 * Defines the account table: its name, content URI and column names, plus PROJECTION with matching
 * IDX_ constants, and the statements that create it. onCreate delegates to createForV8, which
 * builds the column specs with the inherited helpers and creates the table. It then adds a trigger
 * that empties the table before every insert, so the table holds at most one row.
 */
package com.jaldelor.hookt.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Locale;

public final class AccountColumns extends AbstractHooktDBColumns
{
    public static final String TABLE_NAME = "account";

    public static final Uri CONTENT_URI = Uri
	    .withAppendedPath(HooktContentProvider.BASE_CONTENT_URI,
		    TABLE_NAME);

    public static final String VERIFIED_PHONE_NUMBER =
	    "verified_phone";

    public static final String ACCOUNT_STATUS = "account_status";

    public static final String API_KEY = "api_key";
    public static final String PUSH_ENABLED = "push_enabled";
    public static final String NEEDS_PIN_TO_VERIFY = "needs_pin";
    public static final String IS_RESTORED = "is_restored";

    public static final String[] PROJECTION =
    { _ID, USER, VERIFIED_PHONE_NUMBER, ACCOUNT_STATUS, API_KEY,
  	PUSH_ENABLED, NEEDS_PIN_TO_VERIFY, IS_RESTORED };

    /**
     * Each IDX_ value is the position of its column in PROJECTION, so a cursor queried with
     * PROJECTION is read by these indexes; changing one list means changing the other.
     */
    public static final int IDX_ID = 0;
    public static final int IDX_USER = 1;
    public static final int IDX_VERIFIED_PHONE_NUMBER = 2;
    public static final int IDX_ACCOUNT_STATUS = 3;
    public static final int IDX_API_KEY = 4;
    public static final int IDX_PUSH_ENABLED = 5;
    public static final int IDX_NEEDS_PIN_TO_VERIFY = 6;
    public static final int IDX_IS_RESTORED = 7;

    public static void onCreate (final SQLiteDatabase db)
    {
	AccountColumns.createForV8 (db);
    }

    /**
     * Create the table for V8. Assumes that the table does not already exist
     */
    public static void createForV8 (final SQLiteDatabase db)
    {
	// The user column references user.id with CASCADE, so with SQLite foreign key enforcement on,
	// deleting a user deletes its account and changing the user id updates it here.
	final String[] columns =
	{
	  indexColumn (), // _ID
	  userIdFK (USER, "user", ID,
	         "CASCADE", "CASCADE"),
	  textNullOkColumn (VERIFIED_PHONE_NUMBER, true),
	  intNotNull (ACCOUNT_STATUS),
	  textNullOkColumn (API_KEY, true),
	  booleanColumn (PUSH_ENABLED, false),
	  intNotNull (NEEDS_PIN_TO_VERIFY),
	  booleanColumn (IS_RESTORED, false)
	};

	AbstractHooktDBColumns.createTable (db, TABLE_NAME, false, columns);

	final String[] triggerActions =
	{
	  String.format (Locale.ENGLISH, "DELETE FROM %s", TABLE_NAME)
	};

	// Passing clobberExisting as true drops any earlier only_account trigger first.
	createTrigger (db, "only_account", TABLE_NAME, "BEFORE INSERT", true, triggerActions);
    }

}
