/*
 * Serves one SQLite database to other components through content URIs, sending each query, insert,
 * bulk insert, update and delete to a per-table operations object chosen by the match code of the
 * URI. Write methods collect the URIs to notify in a set, widen it through the notify helpers to
 * related views such as chat, feed, wall, news and requests, and send the notifications only after
 * the write reports a change. A batch whose first operation is the transaction marker runs every
 * operation inside one database transaction. One static database helper, set in onCreate, backs
 * every call and creates or upgrades the schema when the database is first opened.
 */
package com.jaldelor.hookt.provider;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.syncadapter.FriendFinderService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("javadoc")
public final class HooktContentProvider extends ContentProvider {
	
	public static final String AUTHORITY = "com.jaldelor.hookt";
	public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	/**
	 * A delete on this URI matches WIPE and empties the tables through wipeAll, skipping all
	 * per-table handling.
	 */
	public static final Uri WIPE_CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "wipe");
	  
	/**
	 * ContentProviderOperation that may be used in the first position to force {@link #applyBatch(ArrayList)} to execute
	 * all operations in a single transaction.
	 */
	public static final ContentProviderOperation APPLY_BATCH_IN_TRANSACTION = ContentProviderOperation.newUpdate(BASE_CONTENT_URI).withValue("transaction", true).build();
	
    /**
     * Match codes returned by sUriMatcher. Every switch below, and the Constants.MIME_TYPE_MAP
     * lookup in getType, keys on them, so each value must stay distinct across all the groups.
     */
    private static final int 
        ACCOUNT = 1,
        
        USER = 10,
        USER_ROW = 11,
        USER_SILENT = 12,
        USER_SILENT_ID = 13,
        USER_SILENT_ROW = 14;
    
    private static final int
        CHAT = 20,
        CHAT_ROW = 21,
        CHAT_SILENT = 22,
        
        MESSAGE = 30,
        MESSAGE_ROW = 31,
        MESSAGE_SILENT = 32,
        
        PARTICIPANT = 25,
        PARTICIPANT_ROW = 26;
        
    /**
     * NEWS and WALL are handled only by query, which sends them to the joined news and wall reads;
     * any write on them throws.
     */
    private static final int
    	FEED = 40,
    	FEED_ROW = 41,
    	FEED_SILENT = 42,
    	
    	NEWS = 43,
    	WALL = 44,
    	
    	FEED_SILENT_ROW = 45;
    
    /**
     * Request URIs are served by query, delete and bulkInsert only; insert and update have no case
     * for them and throw.
     */
    private static final int
		REQUEST = 60,
		REQUEST_ROW = 61,
		REQUEST_SILENT = 62;
    
    private static final int
		COMMENT = 70,
		COMMENT_ROW = 71,
		COMMENT_SILENT = 72;
    
    /**
     * REACTION_VIEW_UPDATE runs the same table update as REACTION but reaches it past the notify
     * steps, so it never adds a URI to notify.
     */
    private static final int
		REACTION = 80,
		REACTION_ROW = 81,
		REACTION_SILENT = 82,
		
		//only works with update()
		REACTION_VIEW_UPDATE = 83;
		
    /**
     * Handled only by delete, which returns straight after wipeAll.
     */
    private static final int
		WIPE = 666;
    
    /**
     * URIs with no registered pattern match UriMatcher.NO_MATCH (-1), which reaches the default
     * branch of each switch and throws.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Paths are relative to AUTHORITY. ProviderUtils.byRow and byId build the single-row and
     * single-id patterns whose values the methods below read back with getRowIdFromUri and
     * getIdFromUri.
     */
    static
    {
    	sUriMatcher.addURI(AUTHORITY, "account", ACCOUNT);
        sUriMatcher.addURI(AUTHORITY, "user", USER);
        sUriMatcher.addURI(AUTHORITY, ProviderUtils.byRow("user"), USER_ROW);
        
        sUriMatcher.addURI(AUTHORITY, "feed", FEED);
        sUriMatcher.addURI(AUTHORITY, "news_feed_with_user", NEWS);
        sUriMatcher.addURI(AUTHORITY, "feed_with_user", WALL);
        sUriMatcher.addURI(AUTHORITY, ProviderUtils.byRow("feed"), FEED_ROW);
        
        sUriMatcher.addURI(AUTHORITY, "request_with_name", REQUEST);
        sUriMatcher.addURI(AUTHORITY, ProviderUtils.byRow("request_with_name"), REQUEST_ROW);
        
        sUriMatcher.addURI(AUTHORITY, "chat", CHAT);
        sUriMatcher.addURI(AUTHORITY, ProviderUtils.byRow("chat"), CHAT_ROW);
        
        sUriMatcher.addURI(AUTHORITY, "message", MESSAGE);
        sUriMatcher.addURI(AUTHORITY, ProviderUtils.byRow("message"), MESSAGE_ROW);
        
        sUriMatcher.addURI(AUTHORITY, "participant", PARTICIPANT);
        sUriMatcher.addURI(AUTHORITY, ProviderUtils.byRow("participant"), PARTICIPANT_ROW);
        
        sUriMatcher.addURI(AUTHORITY, "comment", COMMENT);
        sUriMatcher.addURI(AUTHORITY, ProviderUtils.byRow("comment"), COMMENT_ROW);
        
        sUriMatcher.addURI(AUTHORITY, "reaction/silent", REACTION_VIEW_UPDATE);
        
        sUriMatcher.addURI(AUTHORITY, "reaction", REACTION);
        sUriMatcher.addURI(AUTHORITY, ProviderUtils.byRow("reaction"), REACTION_ROW);
    	
    	// FEED_SILENT_ROW is used only by update and USER_SILENT_ROW only by delete; every other
    	// method throws for them.
    	sUriMatcher.addURI(AUTHORITY, ProviderUtils.byRow("feed/silent"), FEED_SILENT_ROW);
        sUriMatcher.addURI(AUTHORITY, ProviderUtils.byRow("user/silent"), USER_SILENT_ROW);
        
        // The plain byId("user") pattern maps to USER_SILENT, which update and delete still notify
        // on the user URI; only the "user/silent" id pattern (USER_SILENT_ID) skips it.
        sUriMatcher.addURI(AUTHORITY, ProviderUtils.byId("user/silent"), USER_SILENT_ID);
        sUriMatcher.addURI(AUTHORITY, ProviderUtils.byId("user"), USER_SILENT);
        sUriMatcher.addURI(AUTHORITY, ProviderUtils.byId("reaction"), REACTION_SILENT);
        sUriMatcher.addURI(AUTHORITY, ProviderUtils.byId("comment"), COMMENT_SILENT);
        sUriMatcher.addURI(AUTHORITY, ProviderUtils.byId("message"), MESSAGE_SILENT);
        sUriMatcher.addURI(AUTHORITY, ProviderUtils.byId("chat"), CHAT_SILENT);
        sUriMatcher.addURI(AUTHORITY, ProviderUtils.byId("request_with_name"), REQUEST_SILENT);
        sUriMatcher.addURI(AUTHORITY, ProviderUtils.byId("feed"), FEED_SILENT);
        
        // Kept as a plain path so WIPE_CONTENT_URI matches it.
        sUriMatcher.addURI(AUTHORITY, "wipe", WIPE);
    }
    
    /**
     * MIME types follow the Android convention of a dir type for collection URIs and an item type
     * for single rows.
     */
    public static final class MIME
    {
    	public static final String 
    		ACCOUNT = "vnd.android.cursor.item/vnd.hookt.account",
    		
    		HASHES ="vnd.android.cursor.dir/vnd.hookt.hash",
    		HASH = "vnd.android.cursor.item/vnd.hookt.hash",
    		
    		CHAT = "vnd.android.cursor.item/vnd.hookt.chat",
    		CHATS ="vnd.android.cursor.dir/vnd.hookt.chat",
    		
    		MESSAGE = "vnd.android.cursor.item/vnd.hookt.message",
    		MESSAGES = "vnd.android.cursor.dir/vnd.hookt.message",
    		
    		USER = "vnd.android.cursor.item/vnd.hookt.user",
    		USERS = "vnd.android.cursor.dir/vnd.hookt.user",    		
    		
    		PARTICIPANT = "vnd.android.cursor.item/vnd.hookt.participant",
    		PARTICIPANTS = "vnd.android.cursor.dir/vnd.hookt.participant",
    		
    		FEED_ITEM = "vnd.android.cursor.item/vnd.hookt.feed",
    		FEED = "vnd.android.cursor.dir/vnd.hookt.feed",

 		   REQUEST = "vnd.android.cursor.item/vnd.hookt.request",
 		   REQUESTS = "vnd.android.cursor.dir/vnd.hookt.request",
 		   
 		   COMMENT = "vnd.android.cursor.item/vnd.hookt.comment",
 		   COMMENTS ="vnd.android.cursor.dir/vnd.hookt.comment",

	 	   REACTION ="vnd.android.cursor.item/vnd.hookt.reaction",
	 	   REACTIONS = "vnd.android.cursor.dir/vnd.hookt.reaction";
    }
    
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions on the
     * next open.
     */
    private static final int DB_VERSION = 11;
    private static final String DB_NAME = "hookt.db";
    static final String LOGTAG = "HooktDB";
    
    /**
     * Exposes the match code so callers can sort URIs the same way this provider does; unknown
     * URIs give -1.
     */
    public static int getUriType(final Uri uri) {
    	return sUriMatcher.match(uri);
    }
    
    private final Log.Tagged LOG = Log.tag(LOGTAG);

	/**
	 * The marker is compared by reference, so only the shared APPLY_BATCH_IN_TRANSACTION instance
	 * switches to one transaction; an equal operation built elsewhere runs through the default
	 * per-operation path. The marker is removed from the caller's list, so the results array holds
	 * one entry fewer than the list that was passed in. An empty list returns an empty array
	 * without touching the database.
	 */
	@Override
	public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		if (operations.size() == 0) return new ContentProviderResult[0];
		
		if (operations.get(0) == APPLY_BATCH_IN_TRANSACTION) {
			//strip it
			operations.remove(0);

			return applyBatchInTransaction(operations);
		}
		
		return super.applyBatch(operations);
	}

	/**
	 * SQLiteOpenHelper hands back the same database object on each getWritableDatabase call. Each
	 * operation's apply calls back into this provider's insert, update or delete, which use that
	 * same object, so on this thread their writes join the transaction opened here. An exception
	 * from any operation skips setTransactionSuccessful, and endTransaction then rolls back every
	 * write in the batch.
	 */
	public ContentProviderResult[] applyBatchInTransaction(final ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();

		db.beginTransaction();
		try
		{
			final int numOperations = operations.size();
			ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				// Passing the partly filled results array lets later operations read the results
				// of earlier ones through back-references.
				results[i] = operations.get(i).apply(this, results, i);
			}
			
			db.setTransactionSuccessful();
			
			return results;
		}
		finally
		{
			// Commits only if setTransactionSuccessful was reached; otherwise rolls back.
			db.endTransaction();
		}
		
	}

	/**
	 * Only whole-table URIs are accepted. Row, id, news and wall URIs reach the default branch and
	 * throw. The request URI is added for user inserts, the chat URI for participant and message
	 * inserts, and the feed, wall and news URIs for feed, comment and reaction inserts. Chat and
	 * request inserts notify only the URI passed in. The returned count is whatever the operations
	 * object reports.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values)
	{
		// A set, so a URI added both here and by a notify helper is notified once. For example, a
		// bulk insert on FeedColumns.CONTENT_URI adds that URI again through notifyFeedObservers,
		// yet it is sent only once.
		final Set<Uri> uris =  new HashSet<Uri>();
		uris.add(uri);

		final int uriType = sUriMatcher.match(uri);
		
		int result;
		switch(uriType)
		{
		case USER:
			result = new UserOperations(mDBHelper.getWritableDatabase()).bulkInsert(values);
			notifyRequestsView(uris);
			break;
		case CHAT:
			result = new ChatOperations(mDBHelper.getWritableDatabase()).bulkInsert(values);
			break;
		case PARTICIPANT:
			result = new ParticipantOperations(mDBHelper.getWritableDatabase()).bulkInsert(values);
			notifyChatObservers(uris);
			break;
		case MESSAGE:
			result = new MessageOperations(mDBHelper.getWritableDatabase()).bulkInsert(values);
			notifyChatObservers(uris);
			break;
		case FEED:
			result = new FeedOperations(mDBHelper.getWritableDatabase()).bulkInsert(values);
			notifyFeedObservers(uris);
			break;
		case COMMENT:
			result = new CommentOperations(mDBHelper.getWritableDatabase()).bulkInsert(values);
			notifyFeedObservers(uris);
			break;
		case REACTION:
			result = new ReactionOperations(mDBHelper.getWritableDatabase()).bulkInsert(values);
			notifyFeedObservers(uris);
			break;
		case REQUEST:
			result = new RequestOperations(mDBHelper.getWritableDatabase()).bulkInsert(values);
			break;
		default:
			throw new UnsupportedOperationException("the default bulkinsert just runs a loop. Implement your own.");
		}
		
		// A count of zero sends no notification at all, not even for the URI passed in.
		if (result > 0) {
			notifyUris(getContext().getContentResolver(), uris);
		}
		
		return result;
	}
	
	/**
	 * Passing null as the observer means no registered observer is excluded from the change.
	 */
	private void notifyUris(ContentResolver resolver, Iterable<Uri> notifyUris) {
		for (Uri uri : notifyUris) {
			resolver.notifyChange(uri, null);
		}
	}

	/**
	 * Most branches notify a fixed table URI rather than the row or id URI passed in. Several call
	 * a notify helper before the delete runs; the helpers only add URIs to the set, and nothing is
	 * sent until the count is checked below. WIPE returns before that check and before the log
	 * line.
	 */
	@Override
	public int delete(Uri uri, String selection,	String[] selectionArgs)
	{		
		final Set<Uri> uris =  new HashSet<Uri>();
		
		int type = sUriMatcher.match(uri);
		int result;
		switch(type)
		{
		case ACCOUNT:
			uris.add(AccountColumns.CONTENT_URI);
			result = new AccountOperations(mDBHelper.getWritableDatabase()).deleteFromTable(selection, selectionArgs);
			break;
		case FEED_ROW:
			uris.add(FeedColumns.CONTENT_URI);
			notifyFeedObservers(uris);
			result = new FeedOperations(mDBHelper.getWritableDatabase()).deleteRow(ProviderUtils.getRowIdFromUri(uri));
			break;
		case FEED:
			uris.add(FeedColumns.CONTENT_URI);
			notifyFeedObservers(uris);
			result = new FeedOperations(mDBHelper.getWritableDatabase()).deleteFromTable(selection, selectionArgs);
			break;
		case REACTION_SILENT:
			uris.add(ReactionColumns.CONTENT_URI);
			notifyFeedObservers(uris);
			result =  new ReactionOperations(mDBHelper.getWritableDatabase()).deleteId(ProviderUtils.getIdFromUri(uri));
			break;
		case COMMENT_SILENT:
			uris.add(CommentColumns.CONTENT_URI);
			notifyFeedObservers(uris);
			result =  new CommentOperations(mDBHelper.getWritableDatabase()).deleteId(ProviderUtils.getIdFromUri(uri));
			break;
		case REACTION:
			uris.add(ReactionColumns.CONTENT_URI);
			notifyFeedObservers(uris);
			result = new ReactionOperations(mDBHelper.getWritableDatabase()).deleteFromTable(selection, selectionArgs);
			break;
		case REQUEST_ROW:
			uris.add(RequestColumns.CONTENT_URI);
			result = new RequestOperations(mDBHelper.getWritableDatabase()).deleteRow(ProviderUtils.getRowIdFromUri(uri));
			break;
		case REQUEST:
			uris.add(RequestColumns.CONTENT_URI);
			result = new RequestOperations(mDBHelper.getWritableDatabase()).deleteFromTable(selection, selectionArgs);
			break;
		case COMMENT:
			uris.add(CommentColumns.CONTENT_URI);
			notifyFeedObservers(uris);
			result = new CommentOperations(mDBHelper.getWritableDatabase()).deleteFromTable(selection, selectionArgs);
		    break;
		case PARTICIPANT_ROW:
			uris.add(ParticipantColumns.CONTENT_URI);
			notifyChatObservers(uris);
			result = new ParticipantOperations(mDBHelper.getWritableDatabase()).deleteRow(ProviderUtils.getRowIdFromUri(uri));
			break;
		case MESSAGE:
			uris.add(MessageColumns.CONTENT_URI);
			notifyChatObservers(uris);
			result = new MessageOperations(mDBHelper.getWritableDatabase()).deleteFromTable(selection, selectionArgs);
			break;
		case CHAT_SILENT:
			uris.add(ChatColumns.CONTENT_URI);
			result = new ChatOperations(mDBHelper.getWritableDatabase()).deleteId(ProviderUtils.getIdFromUri(uri));
			break;
		case REQUEST_SILENT:
			uris.add(RequestColumns.CONTENT_URI);
			result = new RequestOperations(mDBHelper.getWritableDatabase()).deleteId(ProviderUtils.getIdFromUri(uri));
			break;
		case CHAT_ROW:
			uris.add(ChatColumns.CONTENT_URI);
			result = new ChatOperations(mDBHelper.getWritableDatabase()).deleteRow(ProviderUtils.getRowIdFromUri(uri));
			break;
		case PARTICIPANT:
			uris.add(ParticipantColumns.CONTENT_URI);
			notifyChatObservers(uris);
			result = new ParticipantOperations(mDBHelper.getWritableDatabase()).deleteFromTable(selection, selectionArgs);
			break;
		case MESSAGE_ROW:
			uris.add(MessageColumns.CONTENT_URI);
			notifyChatObservers(uris);
			result = new MessageOperations(mDBHelper.getWritableDatabase()).deleteRow(ProviderUtils.getRowIdFromUri(uri));
			break;
		case MESSAGE_SILENT:
			uris.add(MessageColumns.CONTENT_URI);
			notifyChatObservers(uris);
			result = new MessageOperations(mDBHelper.getWritableDatabase()).deleteId(ProviderUtils.getIdFromUri(uri));
			break;
		case CHAT:
			uris.add(ChatColumns.CONTENT_URI);
			result = new ChatOperations(mDBHelper.getWritableDatabase()).deleteFromTable(selection, selectionArgs);
			break;
		case USER_ROW:
			// No break: USER_ROW adds the user URI, then shares the row delete with
			// USER_SILENT_ROW. A silent delete leaves the set empty, so even a positive count
			// notifies no one.
			uris.add(UserColumns.CONTENT_URI);
		case USER_SILENT_ROW: //the silent uri skips the user notification
			result = new UserOperations(mDBHelper.getWritableDatabase()).deleteRow(ProviderUtils.getRowIdFromUri(uri));
			break;
		case USER:
			uris.add(UserColumns.CONTENT_URI);
			result = new UserOperations(mDBHelper.getWritableDatabase()).deleteFromTable(selection, selectionArgs);
			break;
		case USER_SILENT:
			// No break: the plain id URI adds the user URI, then falls into the same id delete as
			// USER_SILENT_ID, which adds nothing.
			uris.add(UserColumns.CONTENT_URI);
		case USER_SILENT_ID: //the silent uri skips the user notification
			result = new UserOperations(mDBHelper.getWritableDatabase()).deleteId(ProviderUtils.getIdFromUri(uri));
			break;
		case WIPE:
			// Returns wipeAll's result directly, so no URIs are notified and nothing is logged.
			return wipeAll();
		default:
			throw new UnsupportedOperationException(String.format("Uri '%s' is not recognized for delete", uri));
		}
		
		// Zero rows deleted means no notifications are sent.
		if (result > 0) {
			notifyUris(getContext().getContentResolver(), uris);
		}
		
		LOG.d("Deleted: %d on %s", result, uri);

		return result;
	}
	
	/**
	 * Empties eight tables with unfiltered deletes and always returns 0, whatever the number of
	 * rows removed. No observers are notified.
	 */
	private int wipeAll() {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			// Inside one transaction, so either all eight deletes commit together or, if one
			// throws, none of them do.
			db.delete("reaction", null, null);
			db.delete("comment", null, null);
			db.delete("feed", null, null);
			db.delete("message", null, null);
			db.delete("participant", null, null);
			db.delete("chat", null, null);
			db.delete("user", null, null);
			db.delete("account", null, null);
			
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}

		return 0;
	}

	/**
	 * Reads use the readable database. Whole-table URIs pass the caller's projection, selection
	 * and sort on to the operations object, while row and id URIs pass only the value taken from
	 * the path and the projection. Several write-only codes, such as REQUEST_ROW, USER_SILENT_ID
	 * and FEED_SILENT_ROW, have no case here and throw.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, 
			String selection, String[] selectionArgs,
			String sortOrder)
	{		
		Cursor result;
		switch(sUriMatcher.match(uri))
		{
		case ACCOUNT:
			result = new AccountOperations(mDBHelper.getReadableDatabase()).queryTable(projection, selection, selectionArgs, sortOrder);
			break;
		case USER:
			result = new UserOperations(mDBHelper.getReadableDatabase()).queryTable(projection, selection, selectionArgs, sortOrder);
			break;
		case USER_SILENT:
			result = new UserOperations(mDBHelper.getReadableDatabase()).queryId(ProviderUtils.getIdFromUri(uri), projection);
			break;
		case USER_ROW:
			result = new UserOperations(mDBHelper.getReadableDatabase()).queryRow(ProviderUtils.getRowIdFromUri(uri), projection);
			break;
		case PARTICIPANT:
			result = new ParticipantOperations(mDBHelper.getReadableDatabase()).queryTable(projection, selection, selectionArgs, sortOrder);
			break;
		case PARTICIPANT_ROW:
			result = new ParticipantOperations(mDBHelper.getReadableDatabase()).queryRow(ProviderUtils.getRowIdFromUri(uri), projection);
			break;
		case CHAT_ROW:
			result = new ChatOperations(mDBHelper.getReadableDatabase()).queryRow(ProviderUtils.getRowIdFromUri(uri), projection);
			break;
		case MESSAGE_ROW:
			result = new MessageOperations(mDBHelper.getReadableDatabase()).queryRow(ProviderUtils.getRowIdFromUri(uri), projection);
			break;
		case MESSAGE:
			result = new MessageOperations(mDBHelper.getReadableDatabase()).queryTable(projection, selection, selectionArgs, sortOrder);
			break;
		case CHAT:
			result = new ChatOperations(mDBHelper.getReadableDatabase()).queryTable(projection, selection, selectionArgs, sortOrder);
			break;
		case CHAT_SILENT:
			result = new ChatOperations(mDBHelper.getReadableDatabase()).queryId(ProviderUtils.getIdFromUri(uri), projection);
			break;
		case MESSAGE_SILENT:
			result = new MessageOperations(mDBHelper.getReadableDatabase()).queryId(ProviderUtils.getIdFromUri(uri), projection);
			break;
		case FEED:
			result = new FeedOperations(mDBHelper.getReadableDatabase()).queryTable(projection, selection, selectionArgs, sortOrder);
			break;
		case FEED_SILENT:
			result = new FeedOperations(mDBHelper.getReadableDatabase()).queryId(ProviderUtils.getIdFromUri(uri), projection);
			break;
		case FEED_ROW:
			result = new FeedOperations(mDBHelper.getReadableDatabase()).queryRow(ProviderUtils.getRowIdFromUri(uri), projection);
			break;
		case NEWS:
			result = new FeedOperations(mDBHelper.getReadableDatabase()).queryNews(projection, selection, selectionArgs, sortOrder);
			break;
		case WALL:
			result = new FeedOperations(mDBHelper.getReadableDatabase()).queryWall(projection, selection, selectionArgs, sortOrder);
			break;
		case COMMENT:
			result = new CommentOperations(mDBHelper.getReadableDatabase()).queryTable(projection, selection, selectionArgs, sortOrder);
			break;
		case COMMENT_ROW:
			result = new CommentOperations(mDBHelper.getReadableDatabase()).queryRow(ProviderUtils.getRowIdFromUri(uri), projection);
			break;
		case COMMENT_SILENT:
			result = new CommentOperations(mDBHelper.getReadableDatabase()).queryId(ProviderUtils.getIdFromUri(uri), projection);
			break;
		case REACTION_SILENT:
			result = new ReactionOperations(mDBHelper.getReadableDatabase()).queryId(ProviderUtils.getIdFromUri(uri), projection);
			break;
		case REACTION_ROW:
			result = new ReactionOperations(mDBHelper.getReadableDatabase()).queryRow(ProviderUtils.getRowIdFromUri(uri), projection);
			break;
		case REACTION:
			result = new ReactionOperations(mDBHelper.getReadableDatabase()).queryTable(projection, selection, selectionArgs, sortOrder);
			break;
		case REQUEST:
			result = new RequestOperations(mDBHelper.getReadableDatabase()).queryTable(projection, selection, selectionArgs, sortOrder);
			break;
		case REQUEST_SILENT:
			result = new RequestOperations(mDBHelper.getReadableDatabase()).queryId(ProviderUtils.getIdFromUri(uri), projection);
			break;
		default:
			// The message includes the match code, which is -1 when no pattern matched.
			throw new UnsupportedOperationException(String.format("Uri '%s' (id = %d) is not recognized for query", uri, sUriMatcher.match(uri)));
		}
		
        // The cursor watches the exact URI it was queried with, so it sees the change only when a
        // write notifies that URI or one the resolver links to it.
        result.setNotificationUri(getContext().getContentResolver(), uri);

		return result;
	}
	
	/**
	 * Each operations object signals failure by returning null. On success, the URI passed in is
	 * notified together with any URIs added by the notify helpers. Account and chat inserts notify
	 * only the URI passed in. Row and id URIs are rejected.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		Uri result;
		AccountOperations ao;

		final Set<Uri> uris =  new HashSet<Uri>();

		final int match = sUriMatcher.match(uri);
		switch(match)
		{
		case ACCOUNT:
			ao = new AccountOperations(mDBHelper.getWritableDatabase());
			result = ao.insert(values);
			break;
		case FEED:
			result = new FeedOperations(mDBHelper.getWritableDatabase()).insert(values);
			notifyFeedObservers(uris);
			break;
		case COMMENT:
			result =  new CommentOperations(mDBHelper.getWritableDatabase()).insert(values);
			notifyFeedObservers(uris);
			break;
		case REACTION:
			result =  new ReactionOperations(mDBHelper.getWritableDatabase()).insert(values);
			notifyFeedObservers(uris);
			break;
		case PARTICIPANT:
			result = new ParticipantOperations(mDBHelper.getWritableDatabase()).insert(values);
			notifyChatObservers(uris);
			break;
		case MESSAGE:
			result =  new MessageOperations(mDBHelper.getWritableDatabase()).insert(values);
			notifyChatObservers(uris);
			break;
		case CHAT:
			result =  new ChatOperations(mDBHelper.getWritableDatabase()).insert(values);
			break;
		case USER:
			result =  new UserOperations(mDBHelper.getWritableDatabase()).insert(values);
			// Adds the request URI only when the user row was actually inserted.
			if (result != null) notifyRequestsView(uris);
			break;	
		default:
			throw new UnsupportedOperationException(String.format("Uri '%s' is not recognized for insert", uri));
		}
		
		// A null result means nothing was inserted, so no observer is told and the caller gets
		// null back.
		if (result != null) {
			uris.add(uri);
			notifyUris(getContext().getContentResolver(), uris);
		}
		
		return result;
	}

	/**
	 * Three cases fall through to a quieter case: USER_SILENT into USER_SILENT_ID, FEED_ROW into
	 * FEED_SILENT_ROW, and REACTION into REACTION_VIEW_UPDATE. The louder case adds its URIs
	 * first, while the quieter one adds none. Feed updates add the feed and news URIs but not the
	 * wall URI. Comment, reaction and message updates add the feed or chat views through the
	 * notify helpers. The log line runs before the count check, so zero-row updates are logged
	 * too.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		final Set<Uri> uris =  new HashSet<Uri>();
		
		final int match = sUriMatcher.match(uri);
		int result;
		switch(match)
		{
		case ACCOUNT:
			result = new AccountOperations(mDBHelper.getWritableDatabase()).updateTable(values, selection, selectionArgs);
			uris.add(AccountColumns.CONTENT_URI);
			break;
		case USER:
			result = new UserOperations(mDBHelper.getWritableDatabase()).updateTable(values, selection, selectionArgs);
			uris.add(UserColumns.CONTENT_URI);
			//If its a request notify the request view
			if (values.containsKey("has_incoming_request")) notifyRequestsView(uris);
			break;
		case USER_ROW:
			result = new UserOperations(mDBHelper.getWritableDatabase()).updateRow(ProviderUtils.getRowIdFromUri(uri), values);
			uris.add(UserColumns.CONTENT_URI);
			//If its a request notify the request view
			if (values.containsKey("has_incoming_request")) notifyRequestsView(uris);
			break;
		case USER_SILENT:
			uris.add(UserColumns.CONTENT_URI);
		case USER_SILENT_ID: //the silent uri skips the user notification
			result = new UserOperations(mDBHelper.getWritableDatabase()).updateId(ProviderUtils.getIdFromUri(uri), values);
			break;
		case CHAT:
			result = new ChatOperations(mDBHelper.getWritableDatabase()).updateTable(values, selection, selectionArgs);
			// Unlike the other chat cases, this notifies the URI exactly as passed in rather than
			// ChatColumns.CONTENT_URI.
			uris.add(uri);
			break;
		case CHAT_ROW:
			result = new ChatOperations(mDBHelper.getWritableDatabase()).updateRow(ProviderUtils.getRowIdFromUri(uri), values);
			uris.add(ChatColumns.CONTENT_URI);
			break;
		case CHAT_SILENT:
			result = new ChatOperations(mDBHelper.getWritableDatabase()).updateId(ProviderUtils.getIdFromUri(uri), values);
			uris.add(ChatColumns.CONTENT_URI);
			break;
		case PARTICIPANT:
			result = new ParticipantOperations(mDBHelper.getWritableDatabase()).updateTable(values, selection, selectionArgs);
			uris.add(ParticipantColumns.CONTENT_URI);
			break;
		case PARTICIPANT_ROW:
			result = new ParticipantOperations(mDBHelper.getWritableDatabase()).updateRow(ProviderUtils.getRowIdFromUri(uri), values);
			uris.add(ParticipantColumns.CONTENT_URI);
			break;
		case MESSAGE:
			result = new MessageOperations(mDBHelper.getWritableDatabase()).updateTable(values, selection, selectionArgs);
			uris.add(MessageColumns.CONTENT_URI);
			notifyChatObservers(uris);
			break;
		case MESSAGE_ROW:
			result = new MessageOperations(mDBHelper.getWritableDatabase()).updateRow(ProviderUtils.getRowIdFromUri(uri), values);
			uris.add(MessageColumns.CONTENT_URI);
			notifyChatObservers(uris);
			break;
		case MESSAGE_SILENT:
			result = new MessageOperations(mDBHelper.getWritableDatabase()).updateId(ProviderUtils.getIdFromUri(uri), values);
			uris.add(MessageColumns.CONTENT_URI);
			notifyChatObservers(uris);
			break;
		case FEED:
			uris.add(FeedColumns.CONTENT_URI);
			// Adds only the news URI to the feed URI, not the wall URI that notifyFeedObservers
			// would add.
			notifyNewsUri(uris);
			result = new FeedOperations(mDBHelper.getWritableDatabase()).updateTable(values, selection, selectionArgs);
			break;
		case FEED_ROW:
			uris.add(FeedColumns.CONTENT_URI);
			notifyNewsUri(uris);
		// No break: FEED_ROW adds the feed and news URIs and then runs the same row update as the
		// silent row URI, which adds none.
		case FEED_SILENT_ROW: //the silent uri skips the feed notifications
			result = new FeedOperations(mDBHelper.getWritableDatabase()).updateRow(ProviderUtils.getRowIdFromUri(uri), values);
			break;
		case FEED_SILENT:
			result = new FeedOperations(mDBHelper.getWritableDatabase()).updateId(ProviderUtils.getIdFromUri(uri), values);
			uris.add(FeedColumns.CONTENT_URI);
			notifyNewsUri(uris);
			break;
		case COMMENT:
			result = new CommentOperations(mDBHelper.getWritableDatabase()).updateTable(values, selection, selectionArgs);
			uris.add(CommentColumns.CONTENT_URI);
			notifyFeedObservers(uris);
			break;
		case COMMENT_ROW:
			result = new CommentOperations(mDBHelper.getWritableDatabase()).updateRow(ProviderUtils.getRowIdFromUri(uri), values);
			uris.add(CommentColumns.CONTENT_URI);
			notifyFeedObservers(uris);
			break;
		case COMMENT_SILENT:
			result = new CommentOperations(mDBHelper.getWritableDatabase()).updateId(ProviderUtils.getIdFromUri(uri), values);
			uris.add(CommentColumns.CONTENT_URI);
			notifyFeedObservers(uris);
			break;
		case REACTION_ROW:
			result = new ReactionOperations(mDBHelper.getWritableDatabase()).updateRow(ProviderUtils.getRowIdFromUri(uri), values);
			uris.add(ReactionColumns.CONTENT_URI);
	    	notifyFeedObservers(uris);
			break;
		case REACTION_SILENT:
			result = new ReactionOperations(mDBHelper.getWritableDatabase()).updateId(ProviderUtils.getIdFromUri(uri), values);
			uris.add(ReactionColumns.CONTENT_URI);
	    	notifyFeedObservers(uris);
			break;
		case REACTION:
			uris.add(ReactionColumns.CONTENT_URI);
	    	notifyFeedObservers(uris);
		// No break: REACTION adds the reaction and feed-view URIs, then shares the table update
		// with the silent path, which adds none.
		case REACTION_VIEW_UPDATE: //the silent uri skips the notifications
			result = new ReactionOperations(mDBHelper.getWritableDatabase()).updateTable(values, selection, selectionArgs);
			break;
		default:
			throw new UnsupportedOperationException(String.format("Uri '%s' is not valid for update", uri));
		}

		LOG.d("Updated: %d on %s", result, uri);
		
		// Nothing is sent when no rows changed, even if URIs were added to the set above.
		if (result > 0) {
			notifyUris(getContext().getContentResolver(), uris);
		}
		
		return result;
	}
	
	/**
	 * User inserts and updates to has_incoming_request route here, so observers of the request URI
	 * learn about those user changes.
	 */
	private void notifyRequestsView(Set<Uri> uris) {
		uris.add(RequestColumns.CONTENT_URI);
	}
	
	/**
	 * Adds the news feed uri to the set of uris to notify.
	 */
	private void notifyNewsUri(Set<Uri> uris) {
		uris.add(FeedColumns.NEWS_CONTENT_URI);
	}
	
	/**
	 * Adds the chat uri to the set of uris to notify.
	 */
	private void notifyChatObservers(Set<Uri> uris) {
		uris.add(ChatColumns.CONTENT_URI);
	}
	
	/**
	 * Adds the feed, wall and news uris to the set of uris to notify.
	 */
	private void notifyFeedObservers(Set<Uri> uris) {
		// Reuses notifyNewsUri, so the news URI is named in one place only.
		uris.add(FeedColumns.CONTENT_URI);
		uris.add(FeedColumns.WALL_CONTENT_URI);
		notifyNewsUri(uris);
	}
	
	/**
	 * Looks up Constants.MIME_TYPE_MAP by match code. An unmatched URI, or a code with no entry in
	 * the map, throws instead of returning null.
	 */
	@Override
	public String getType(Uri uri)
	{
		String result = Constants.MIME_TYPE_MAP.get(sUriMatcher.match(uri));
		if (result == null) throw new UnsupportedOperationException(String.format("Uri '%s' is not recognized", uri));
		return result;
	}
	
	/**
	 * Static, so every instance of this provider in the process shares one helper, and each
	 * onCreate replaces it. The helper is an inner class, so it keeps a reference to the instance
	 * that created it and uses that instance's context and logger.
	 */
	private static HooktDBHelper mDBHelper;
	@Override
	public boolean onCreate()
	{
		mDBHelper = new HooktDBHelper();
		// A constructor never returns null, so this always reports success; a failing helper
		// constructor throws instead.
		return (mDBHelper != null);
	}
	
	private final class HooktDBHelper extends SQLiteOpenHelper
	{
		HooktDBHelper() {
			// Opens nothing yet; SQLiteOpenHelper creates or upgrades the file on the first
			// getReadableDatabase or getWritableDatabase call.
			super(getContext(), DB_NAME, null, DB_VERSION);
		}

		/**
		 * Called once when no database exists under DB_NAME. insertHooktAsFriendZero is called
		 * right after UserColumns.onCreate, so the user schema exists before it runs. The
		 * remaining tables are then created in the order listed.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			LOG.d("onCreate ...");
			
			//databases left behind by older versions of the app
			removeOldDatabases(getContext());
			AbstractHooktDBColumns.clearLog();
			
			UserColumns.onCreate(db);
			UserColumns.insertHooktAsFriendZero(getContext(), db);

			AccountColumns.onCreate(db);
			ChatColumns.onCreate(db);
			ParticipantColumns.onCreate(db);
			MessageColumns.onCreate(db);
			FeedColumns.onCreate(db);
			CommentColumns.onCreate(db);
			RequestColumns.onCreate(db);
			ReactionColumns.onCreate(db);

			LOG.d("Created.");
		}

		/**
		 * Deletes any of the named files found in the app's database directory. The result of each
		 * delete is ignored, so a file that can't be removed is left without error.
		 */
		private void removeOldDatabases(Context context) {
			for (String del : new String[]{"airGIM.db", "airGIMContacts.db", "airGIMMessages.db", "airGIMSessions.db" }) {
				File db = context.getDatabasePath(del);
				if (db.exists()) db.delete();
			}
		}

		/**
		 * SQLiteOpenHelper runs this inside its own upgrade transaction. UpgradeHelper performs
		 * the steps from oldVersion to newVersion and returns true when the friend finder service
		 * must be started again afterward; only then is it started.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			LOG.d("Database needs upgrading to version %d (currently at v%d", newVersion, oldVersion);
			
			Context context = getContext();
			boolean restartFriendFinder = new UpgradeHelper(db, context).upgrade(oldVersion, newVersion);
			
			if (restartFriendFinder) FriendFinderService.start(context, true);
		}
	}

	/**
	 * Closes the static helper, which is shared by every instance of this provider in the process.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void shutdown()
	{
		mDBHelper.close();
		super.shutdown();
	}
}
