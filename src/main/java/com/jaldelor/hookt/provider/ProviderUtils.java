/*
 * Builds content URIs and the path patterns that match them, reads ids back out of URIs, and maps
 * stored ints or names to ServerContentState constants. Also wraps ContentResolver batch and bulk
 * writes, marks chat messages read and drops schema objects. byRow and byId each have a pattern
 * form for strings and a concrete form for URIs, and getRowIdFromUri and getIdFromUri read back
 * the segment the concrete forms append. applyBatch and bulkInsert clear the caller's list only
 * after a write succeeds, so the list can be refilled for the next batch.
 */
package com.jaldelor.hookt.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.model.message.MessageFactory;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ProviderUtils
{
    /**
     * Path pattern for one row picked by a numeric last segment, e.g. "reaction" -> "reaction/#".
     */
    public static String byRow(String tableName)
    {
        return tableName + "/#";
    }

    public static String byId(String tableName)
    {
        return tableName + ((tableName.endsWith("/")) ? "" : "/") + "id/*";
    }

    /**
     * Appends the row number as the last segment, e.g. row 42 -> ".../reaction/42", which
     * getRowIdFromUri reads back.
     */
    public static Uri byRow(Uri uri, long row)
    {
        return ContentUris.withAppendedId(uri, row);
    }

    /**
     * Appends "id/" plus the server id, so the id ends up in the last segment, where getIdFromUri
     * looks for it.
     */
    public static Uri byId(Uri uri, String id)
    {
        return Uri.withAppendedPath(uri, "id/" + id);
    }

    /**
     * Matches on ordinal position, so the int must be an ordinal saved earlier, and reordering the
     * enum constants changes what stored values mean; an unmatched value throws.
     */
    public static BaseServerContentColumns.ServerContentState getContentState(final int state)
    {
        for (BaseServerContentColumns.ServerContentState currentState : BaseServerContentColumns.ServerContentState.values())
        {
            if (currentState.ordinal() == state)
                return currentState;
        }
        throw new IllegalArgumentException(state + " does not translate to any ServerContentState");
    }

    /**
     * Matches on the constant's exact name; Enum.valueOf throws for an unknown name.
     */
    public static BaseServerContentColumns.ServerContentState getContentState(final String stateString)
    {
        return BaseServerContentColumns.ServerContentState.valueOf(stateString);
    }

    /**
     * Parses the last path segment, e.g. ".../reaction/42" -> 42, while ".../reaction/id/abc"
     * fails to parse and gives -1.
     */
    public static long getRowIdFromUri(Uri uri)
    {
        try {
            final List<String> pathSegments = uri.getPathSegments();
            final String lastSegment = pathSegments.get(pathSegments.size() - 1);
            return Long.valueOf(lastSegment);
        }
        catch (NumberFormatException nfe) {
            // last segment is not a row number
        }

        return -1;
    }

    /**
     * Returns the first matching user's name, or null when the query gives no cursor or no rows;
     * the cursor is always closed.
     */
    public static String getNameFromUserId(final ContentResolver cr, final String userId)
    {
        final Cursor cursor = cr.query(UserColumns.CONTENT_URI, new String[]{"name"}, "id=?", new String[]{userId}, null);
        if (null != cursor) {
            try {
                if (cursor.getCount() != 0 && cursor.moveToFirst())
                    return cursor.getString(0);
            }
            finally {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Returns the last segment as text without parsing, so a row URI gives its number as a string.
     */
    public static String getIdFromUri(final Uri uri)
    {
        final List<String> pathSegments = uri.getPathSegments();

        // assume the last segment is the ID
        return pathSegments.get(pathSegments.size() - 1);
    }

    public static ContentProviderResult[] applyBatch(final ContentResolver cr, final ArrayList<ContentProviderOperation> values)
    {
        return applyBatch(cr, values, "com.jaldelor.hookt");
    }

    /**
     * Both checked exceptions are logged and rethrown unchecked; on failure the list keeps its
     * operations.
     */
    public static ContentProviderResult[] applyBatch(final ContentResolver cr, final ArrayList<ContentProviderOperation> values, final String authority)
    {
        try {
            final ContentProviderResult results[] = cr.applyBatch(authority, values);

            values.clear();
            return results;
        }
        catch (RemoteException remoteEx) {
            Log.e("HooktDB", remoteEx);
            throw new RuntimeException(remoteEx.getMessage(), remoteEx);
        }
        catch (OperationApplicationException operationEx) {
            Log.e("HooktDB", operationEx);
            throw new RuntimeException(operationEx.getMessage(), operationEx);
        }
    }

    /**
     * Throws SQLiteException when fewer or more rows went in than were given, e.g. 5 values but 3
     * inserted; the list is cleared only after a full success.
     */
    public static int bulkInsert(final ContentResolver cr, final Uri uri, final ArrayList<ContentValues> values)
    {
        final int count = values.size();

        int inserted = cr.bulkInsert(uri, values.toArray(new ContentValues[count]));
        if (inserted != count)
            throw new SQLiteException(String.format(Locale.ENGLISH, "Expected to insert %d rows, but inserted %d", count, inserted));

        Log.i("HooktDB", "Bulk inserted %d rows in %s", count, uri);
        values.clear();
        return inserted;
    }

    /**
     * Loads the message by server id, then sets every message in the same chat with a timestamp at
     * or before its creation time to READ, and returns how many rows changed.
     */
    public static int markOlderMessagesInChatAsRead(final ContentResolver cr, final String messageId)
    {

        final Cursor cursor = cr.query(ProviderUtils.byId(MessageColumns.CONTENT_URI, messageId), new String[]{"timestamp"}, null, null, null);
        AbstractHooktChatMessage message;

        try {
            if (!cursor.moveToFirst())
                throw new IllegalArgumentException("Tried to mark missing message as read. Something is broken. Crash");
            message = MessageFactory.fromCursor(cursor);
            if (null == message)
                throw new IllegalArgumentException("Unable to parse message");
        }
        finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();

        // The read state is stored as the ordinal of READ.
        values.put("read_state", AbstractHooktChatMessage.MessageReadState.READ.ordinal());
        return cr.update(MessageColumns.CONTENT_URI, values, "chat=? AND timestamp<=?",
                new String[]{message.ChatId, String.valueOf(message.Created)});
    }

    /**
     * Turns the -1 that getColumnIndex gives for a missing column into an exception, so callers
     * never index with -1.
     */
    public static int ensureColumn(final Cursor cursor, final String columnName)
    {
        final int colIndex = cursor.getColumnIndex(columnName);
        if (colIndex < 0){
            throw new IllegalArgumentException(String.format(Locale.ENGLISH, "Cursor does not contain %s column (%d)", columnName, colIndex));
        }
        return colIndex;
    }

    /**
     * The constant's name is written verbatim as the SQL keyword after DROP.
     */
    private enum DBObject
    {
        TABLE, // have to specify 'TABLE' when dropping
        VIEW,
        TRIGGER,
        INDEX,
    }

    /**
     * Builds e.g. (VIEW, "reaction_view") -> "DROP VIEW reaction_view"; no IF EXISTS clause is
     * added.
     */
    private static void dropObject(final SQLiteDatabase db, final DBObject objectType, final String objectName)
    {
        final StringBuilder sb = new StringBuilder(64);

        // "DROP TABLE OBJECT"
        sb.append("DROP ").append(objectType.name()).append(' ').append(objectName);

        AbstractHooktDBColumns.execSQL(db, sb.toString());
    }

    /**
     * Drops the names in the order given; an empty argument list drops nothing.
     */
    static void dropTables(final SQLiteDatabase db, final String... tables)
    {
        for (String table : tables)
        dropObject(db, DBObject.TABLE, table);
    }

    static void dropViews(final SQLiteDatabase db, final String... views)
    {
        for (String view : views)
            dropObject(db, DBObject.VIEW, view);
    }

    static void dropTriggers(final SQLiteDatabase db, final String... triggers)
    {
        for (String trigger : triggers)
            dropObject(db, DBObject.TRIGGER, trigger);
    }

    static void dropIndice(final SQLiteDatabase db, final String... indice)
    {
        for (String index : indice)
            dropObject(db, DBObject.INDEX, index);
    }
}
