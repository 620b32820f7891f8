/*
 * Reads and writes feed rows for the content provider, and builds feed items that the app creates
 * itself. Reads go through the views from FeedColumns, which join each item with its user, while
 * inserts, updates and deletes target the base feed table. Inserts are keyed on the server id:
 * when the id already exists, the stored row is left untouched and its URI is returned. The static
 * helpers compose JSON content for suggested-friends, intro, new-friend and joined items and write
 * it through the ContentResolver, except the database overload of createIntroFeedItems, which
 * writes straight to the given database.
 */
package com.jaldelor.hookt.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.model.feed.FeedType;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class FeedOperations extends AbstractHooktDBOperations {

	protected FeedOperations(SQLiteDatabase db) {
		super(db);
	}

	@Override
	Cursor queryTable(String[] projection, String selection,
			String[] selectionArgs, final String sortOrder) {
		// The view inner-joins user, so a feed row whose user has no row in the user table is not
		// returned here.
		return mDB.query(FeedColumns.VIEW_NAME, projection, selection, selectionArgs, null, null, sortOrder);
	}
	
	Cursor queryNews(String[] projection,
			String selection, String[] selectionArgs, final String sortOrder) {
		// Results are distinct rows of the news view, sorted newest UPDATED first and limited to
		// 100; the view's WHERE clause has already filtered them by friendship and feed type.
		return mDB.query(true, FeedColumns.NEWS_VIEW_NAME, projection, selection, selectionArgs, null, null, FeedColumns.UPDATED + " DESC", "100");
	}
	
	Cursor queryWall(String[] projection,
			String selection, String[] selectionArgs, final String sortOrder) {
		// Uses the same 100-row distinct cap as queryNews, but over the unfiltered wall view and
		// with the caller's sort order.
		return mDB.query(true, FeedColumns.VIEW_NAME, projection, selection, selectionArgs, null, null, sortOrder, "100");
	}
	
	@Override
	Cursor queryRow(long rowId, String[] projection) {
		return mDB.query(
				FeedColumns.VIEW_NAME, projection,
				FeedColumns._ID + "=?",
				new String[]{""+rowId},
				null, null, null);
	}

	@Override
	Cursor queryId(String id, String[] projection) {
		return mDB.query(
				FeedColumns.VIEW_NAME, projection,
				FeedColumns.ID + "=?",
				new String[]{id},
				null, null, null);
	}
	
	@Override
	Uri insert(ContentValues values) {
		// UPDATED starts equal to TIMESTAMP, so a fresh item sorts in the news view by its own
		// creation time.
		values.put(FeedColumns.UPDATED, values.getAsLong(FeedColumns.TIMESTAMP));
		//NEVER do a "nested" operation (with transaction)
		if(mDB.inTransaction())
			return insertWithoutTransaction(values);
		else
			return insertWithTransaction(values);
	}
	
	private Uri insertWithTransaction(ContentValues values) {
		values.put(FeedColumns.UPDATED, values.getAsLong(FeedColumns.TIMESTAMP));
		try {
			mDB.beginTransaction();
			final Uri retVal = insertWithoutTransaction(values);
			// This is marked successful only after the insert returns; if the lookup or insert
			// throws, endTransaction in the finally block rolls back.
			mDB.setTransactionSuccessful();
			return retVal;
		} finally {
			mDB.endTransaction();
		}
	}
	private Uri insertWithoutTransaction(ContentValues values) {
		values.put(FeedColumns.UPDATED, values.getAsLong(FeedColumns.TIMESTAMP));
		final String id = values.getAsString(FeedColumns.ID);
		// An absent or empty server id is rejected with an exception rather than stored, since
		// both the duplicate check below and the unique index on ID depend on it.
		if(TextUtils.isEmpty(id)) {
			throw new SQLiteException("Missing feed id");
		}
		final Cursor check = mDB.query(FeedColumns.TABLE_NAME, new String[]{FeedColumns._ID, FeedColumns.ID},
				FeedColumns.ID + "=?",
				new String[]{id},
				null, null, null);
		long rowID = -1;
		try {
			// A duplicate id is not merged: the existing row keeps all its values, and its row id
			// is returned as if it had been inserted.
			if(check.moveToFirst()) {
				rowID = check.getLong(0);
				LOG.d("Feed %s exists. Not inserting", id);
			} else {
				rowID = mDB.insert(FeedColumns.TABLE_NAME, null, values);
			}
		} finally {
			check.close();
		}
		// SQLiteDatabase.insert returns -1 on failure, which becomes null here; submit, for one,
		// treats null as failure.
		if(rowID <= 0) {
			return null;
		}
		return ProviderUtils.byRow(FeedColumns.CONTENT_URI, rowID);
	}

	@Override
	int updateTable(ContentValues values, String selection,
			String[] selectionArgs) {
		// Writes target the base feed table, not the joined views used for reads.
		return mDB.update(FeedColumns.TABLE_NAME, values, selection, selectionArgs);
	}

	@Override
	int updateRow(long rowId, ContentValues values) {
		return mDB.update(
				FeedColumns.TABLE_NAME,
				values,
				FeedColumns._ID + "=?",
				new String[]{""+rowId});
	}

	@Override
	int updateId(String id, ContentValues values) {
		return mDB.update(
				FeedColumns.TABLE_NAME,
				values,
				FeedColumns.ID + "=?",
				new String[]{id});
	}

	@Override
	int deleteFromTable(String selection, String[] selectionArgs) {
		// Each deleted row fires the delete trigger created in FeedColumns.onCreate, which also
		// removes comments and reactions targeting its id.
		return mDB.delete(FeedColumns.TABLE_NAME, selection, selectionArgs);
	}

	@Override
	int deleteRow(long rowId) {
		//will recursively delete comments & reactions!
		return mDB.delete(FeedColumns.TABLE_NAME, FeedColumns._ID + "=?", new String[]{""+rowId});
	}
	@Override
	int deleteId(String id) {
		return 0;
	}
	
	/**
	 * Picks one Hookt user as the face of the suggested-friends item. Candidates are ordered with
	 * photos first, then by name, and the first whose lookup key loads a Contact is used together
	 * with the total candidate count. When there are no candidates, or none of them loads, no item
	 * is created or changed.
	 */
	public static void createSuggestedFriendsMessage(Context context) {
		Log.d("HooktDB", "Creating suggested friends feed item");
		final Cursor candidates = Queries.getHooktUsers(context.getContentResolver(),
			"photo DESC, name ASC",
			"id NOT NULL", null, UserColumns.PROJECTION);
		try {
		if(candidates.moveToFirst()) {
			// The count covers every candidate row, not only loadable ones; with 5 rows, the
			// message names one contact plus 4 others.
			final int count = candidates.getCount();
			final ContentResolver r = context.getContentResolver();
			do {
				final String lkey = candidates.getString(1);
				if(!TextUtils.isEmpty(lkey)) {
					final Contact c = Contact.load(r, lkey);
					if(null != c) {
						createSuggestedFriendsMessage(context, count, c);
					    // The method returns after the first loadable contact, so each call writes
					    // at most one item.
					    return;
					}
				}
				
			} while(candidates.moveToNext());
		} else {
			Log.d("HooktDB", "No candidates for suggested friends");
		}
		} finally {
			if(candidates != null) {
				candidates.close();
			}
		}
	}
	
	
	/**
	 * Builds the suggested-friends JSON, upserts it under the fixed feed id, and on success
	 * notifies the news URI so observers reload.
	 */
	private static void createSuggestedFriendsMessage(Context context, int count, Contact c) {
		try {
			final JSONObject content = new JSONObject();
			content.put(FeedColumns.JSON_ACTION, "com.jaldelor.hookt.ACTION_SUGGEST_FRIENDS");
			content.put(FeedColumns.JSON_HIDE_FEEDBACK, 1);	//hide socialization like comments/likes. Not supported in this case
			// The zero-suggestion texts are also used when the contact has no name or a name made
			// only of digits, even if the count is positive.
			if (count == 0 || null == c || null == c.displayName || TextUtils.isDigitsOnly(c.displayName)) {
				//no friends
				content.put(FeedColumns.JSON_TITLE, context.getString(R.string.feed_0_suggested_friends_title));
				content.put(FeedColumns.JSON_MESSAGE, context.getString(R.string.feed_0_suggested_friends_text));
			} else {
				//in-range include 1-N
				content.put(FeedColumns.JSON_TITLE, context.getString(R.string.feed_n_suggested_friends_title));
				// A count of 1 names only the contact; a count of 5 formats the name with 4
				// others.
				if(count == 1)
					content.put(FeedColumns.JSON_MESSAGE, context.getString(R.string.feed_1_suggested_friends_text, c.displayName));
				else
					content.put(FeedColumns.JSON_MESSAGE, context.getString(R.string.feed_n_suggested_friends_text, c.displayName, (count-1)));
				content.put(FeedColumns.JSON_LOOKUP_KEY, c.lookupKey);
				// THUMB is added only when the contact has a photo, and it holds that photo's id.
				if(c.hasPhoto())
					content.put(FeedColumns.JSON_THUMB, c.photoId);
				content.put(FeedColumns.JSON_LOOKUP_KEY, c.lookupKey);
				content.put(FeedColumns.JSON_HIDE_FEEDBACK, 1);	//hide socialization like comments/likes. Not supported in this case
			}
			if(!submit(context, content))
				Log.e("HooktDB","Unable to create default suggested friends feed item");
			else {
				Log.d("HooktDB", "Created new Suggested Friends message");
				context.getContentResolver().notifyChange(FeedColumns.NEWS_CONTENT_URI, null);
			}
		} catch (JSONException e) {
			Log.e("HooktDB","Unable to create default suggested friends content");
		}
	}
	
	/**
	 * Inserts or updates a feed item for Suggested Friends.
	 * @param context
	 * @param content
	 * @return true if the item was inserted or updated
	 */
	private static boolean submit(Context context, JSONObject content) {
		final ContentValues vals = new ContentValues();
		final ContentResolver r = context.getContentResolver();
		vals.put(FeedColumns.CONTENT, content.toString());
		// On update only CONTENT is replaced, so the item's timestamp, read state and type keep
		// their first-insert values.
		if(suggestedFriendsFeedExists(r)) {
			final String where = FeedColumns.ID + "=?";
			final String []args = new String[] {FeedColumns.SUGGESTED_FRIENDS_FIXED_FEED_ID};			
			return (r.update(FeedColumns.CONTENT_URI, vals, where, args) > 0);
		} else {
			// The fixed id, together with the duplicate check on insert, keeps a single
			// suggested-friends row.
			vals.put(FeedColumns.USER, "_HOOKT_");
			vals.put(FeedColumns.ID, FeedColumns.SUGGESTED_FRIENDS_FIXED_FEED_ID);
			vals.put(FeedColumns.READ_STATE, AbstractHooktChatMessage.MessageReadState.UNREAD.ordinal());
			vals.put(FeedColumns.TIMESTAMP, System.currentTimeMillis());
			vals.put(FeedColumns.FEED_TYPE, FeedType.SUGGESTED_FRIENDS.ordinal());
			return (null != r.insert(FeedColumns.CONTENT_URI, vals));
		}		
	}
	
	/**
	 * True when any row with the fixed suggested-friends id comes back from the provider query.
	 */
	private static boolean suggestedFriendsFeedExists(ContentResolver r) {
		final Cursor c = r.query(FeedColumns.CONTENT_URI, new String[]{FeedColumns.ID},
				FeedColumns.ID + "=?",
				new String [] {FeedColumns.SUGGESTED_FRIENDS_FIXED_FEED_ID }, null);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}
	
	/**
	 * Inserts the intro feed items through the content resolver.
	 * 
	 * @param context
	 */
	public static void createIntroFeedItems(final Context context) {
		Log.d("HooktDB", "+++++ creating welcome feeds. +++++");
		final ContentValues[] bulkIntroFeed = getIntroFeedBulk(context);
		context.getContentResolver().bulkInsert(FeedColumns.CONTENT_URI,
				bulkIntroFeed);
	}
	
	/**
	 * Inserts the intro feed items directly into the given database.
	 * 
	 * @param context
	 * @param db
	 */
	public static void createIntroFeedItems(final Context context, final SQLiteDatabase db) {
		Log.d("HooktDB", "+++++ creating welcome feeds. +++++");
		final ContentValues[] bulkIntroFeed = getIntroFeedBulk(context);
		// Wraps the given database in a FeedOperations, so the items go through its bulkInsert
		// without a ContentResolver.
		final FeedOperations ops = new FeedOperations(db);
		ops.bulkInsert(bulkIntroFeed);
	}
	
	/**
	 * Each constant is one intro card, inserted in declaration order. A null action means the JSON
	 * carries no action key. MEACTION_TUTORIAL and REACTION_TUTORIAL share the INTRO_REACTIONS
	 * feed type.
	 */
	private static enum IntroFeedItem {
		FIND_FRIENDS(	R.string.find_friends_card_title,	R.string.find_friends_card_text,		R.drawable.ic_launcher, 	FeedType.INTRO_FIND_FRIENDS,	"com.jaldelor.hookt.ACTION_ADD_FRIENDS"),
		INVITE_FRIENDS(	R.string.invite_friends,			R.string.invite_wizard, 				R.drawable.ic_invitefriends,FeedType.INTRO_NATIVE_SHARE,	null),
		MEACTION_TUTORIAL(	R.string.meaction_card_title,			R.string.meaction_card_text,				R.drawable.ic_meactionpost, FeedType.INTRO_REACTIONS,		"com.jaldelor.hookt.ACTION_MEACTION_TUTORIAL"),
		REACTION_TUTORIAL(	R.string.reaction_card_title,			R.string.reaction_card_text,				R.drawable.ic_reactionpost, FeedType.INTRO_REACTIONS,		"com.jaldelor.hookt.ACTION_REACTION_TUTORIAL"),
		FIRST_STATUS(	R.string.share_card_title,	R.string.share_card_text,			R.drawable.ic_whatareyoudoing, 	FeedType.INTRO_STATUS,		"com.jaldelor.hookt.ACTION_NEW_POST");

		public final int titleRes;
		public final int messageRes;
		public final int thumbRes;
		public final FeedType feedType;
		public final String action;

		private IntroFeedItem(
				final int titleRes,
				final int messageRes,
				final int thumbRes,
				final FeedType feedType,
				final String action) {
			this.titleRes = titleRes;
			this.messageRes = messageRes;
			this.thumbRes = thumbRes;
			this.feedType = feedType;
			this.action = action;
		}
	}
	
	/**
	 * Timestamps rise by one millisecond per item in enum order, so the five items get distinct
	 * times: starting from t, FIND_FRIENDS gets t and FIRST_STATUS gets t+4.
	 */
	public static ContentValues[] getIntroFeedBulk(final Context context) {
		final List<ContentValues> bulkReceiver = new ArrayList<ContentValues>();
		long timestamp = System.currentTimeMillis();
		for(final IntroFeedItem item : IntroFeedItem.values()) {
			bulkReceiver.add(getIntroFeedValues(context, item, timestamp));
			timestamp++;	//increment by a millisecond 
		}
		return bulkReceiver.toArray(new ContentValues[bulkReceiver.size()]);
	}
	
	public static ContentValues getIntroFeedValues(final Context context,
			final IntroFeedItem item, final long timestamp) {
		final JSONObject json = new JSONObject();
		// On a JSONException the item is still returned, holding whatever keys were added before
		// the failure.
		try {
			json.put("title", context.getString(item.titleRes));
			json.put("message", context.getString(item.messageRes));
			// set flag not to allow feedback
			json.put("hide_feedback", 1);	//hide socialization like comments/likes. 
			// thumb here holds a drawable resource id, not a contact photo id.
			json.put("thumb", item.thumbRes);
			if(null != item.action)
				json.put("action", item.action);
		} catch (final JSONException e) {
			// this should never happen. If it does, a greater error occurred
			// and there is no content to write
			Log.d("HooktDB",
					"couldn't add to json object when creating welcome message",
					e);
		}

		// intro items are not tied to an external user and have a
		// unique UUID
		final ContentValues itemCV = new ContentValues();
		// A random UUID means every call creates new intro rows, because the duplicate check never
		// matches them.
		itemCV.put(FeedColumns.ID, UUID.randomUUID().toString());
		itemCV.put(FeedColumns.USER, "_HOOKT_");
		// each item uses the timestamp it was given
		itemCV.put(FeedColumns.TIMESTAMP, timestamp);
		itemCV.put(FeedColumns.CONTENT, json.toString());
		itemCV.put(FeedColumns.FEED_TYPE, item.feedType.ordinal());
		return itemCV;
	}

	
	/**
	 * Writes a NEW_FRIEND item for a user already in the user table, titled with their name and
	 * linking to their user URI. The id is NF_ plus the user id, so calling again for the same
	 * user leaves the first row unchanged. The news view shows NEW_FRIEND items whatever the
	 * friendship state.
	 */
	public static void createNewFriendFeed(final Context context, final String user_id) {
		final ContentResolver r= context.getContentResolver();
		String name = null;
		String luk = null;
    	final Cursor data = r.query(UserColumns.CONTENT_URI,
    		      new String[] {"name", "lookup_key", "photo" },
    		      "id=?", new String[]{user_id}, null);
    	
    	try {
    		if(data.moveToFirst()) {
    			name = data.getString(0);
    			luk = data.getString(1);
    		} else {
    			// When the user row is missing, this logs and returns without inserting.
    			Log.e("HooktDB", "Friend '%s' not found. Not creating new friend feed item.", user_id);
    			return;
    		}
    	} finally {
    		data.close();
    	}
    	Log.i("HooktDB", "Found friend '%s'. Creating new friend feed item.", user_id);
    	JSONObject content = null;
    	try {
    		content = new JSONObject();
			content.put(FeedColumns.JSON_TITLE, name);
			content.put(FeedColumns.JSON_LOOKUP_KEY, luk);
			content.put(FeedColumns.JSON_MESSAGE, context.getString(R.string.accepted_request));
			content.put(FeedColumns.JSON_ACTION, Intent.ACTION_VIEW);
			content.put(FeedColumns.JSON_HIDE_FEEDBACK, 1);	//hide socialization like comments/likes. Not supported in this case
			content.put(FeedColumns.JSON_URI, ProviderUtils.byId(UserColumns.CONTENT_URI, user_id));
		} catch (JSONException e) {
			Log.e("HooktDB", "Could not create new friend feed item for %s", user_id);
			return;
		}
    	
    	final ContentValues itemCV = new ContentValues();
		itemCV.put(FeedColumns.ID, FeedColumns.FEED_ID_PREFIX_NEW_FRIEND + user_id);
		itemCV.put(FeedColumns.USER, user_id);
		itemCV.put(FeedColumns.CONTENT,  content.toString());
		itemCV.put(FeedColumns.TIMESTAMP,  System.currentTimeMillis());
		itemCV.put(FeedColumns.FEED_TYPE,  FeedType.NEW_FRIEND.ordinal());
		final Uri u = r.insert(FeedColumns.CONTENT_URI, itemCV);
		Log.d("HooktDB", "Inserted new friend feed item at %s.", u);
	}
	
	// gets whether feed item with given ID already exists
	private static boolean feedItemExists(final ContentResolver r,
			final String id) {
		final Cursor check = r.query(FeedColumns.CONTENT_URI,
				new String[] { FeedColumns.ID }, FeedColumns.ID + "=?",
				new String[] { id }, null);
		try {
			return check.moveToFirst();
		} finally {
			if (check != null) {
				check.close();
			}
		}
	}

	/**
	 * Builds the feed id shared by the create and delete of joined-Hookt items; for user 42 it is
	 * new_hu_42. Locale.ENGLISH keeps the formatting independent of the device locale.
	 */
	private static String userJoinedFeedItemKey(final String user_id) {
		return String.format(Locale.ENGLISH, "new_hu_%s", user_id);
	}
	
	/**
	 * Inserts a JOINED_HOOKT item for the contact unless an item with the same derived id already
	 * exists. The news view shows such items even for users who are not friends.
	 */
	public static void createJoinedHooktFeedItem(final Context context,
			final Contact who) {
		final String id = userJoinedFeedItemKey(who.ID);
		// do nothing if feed item already exists
		final ContentResolver r = context.getContentResolver();
		if (feedItemExists(r, id)) {
			Log.d("HooktDB", "Item %s already exists. Not generating another",
					id);
			return;
		}

		JSONObject content = null;
		try {
			content = new JSONObject();
			content.put(FeedColumns.JSON_TITLE, who.displayName);
			content.put(FeedColumns.JSON_LOOKUP_KEY, who.lookupKey);
			content.put(FeedColumns.JSON_MESSAGE,
					context.getString(R.string.joined_hookt));
			content.put(FeedColumns.JSON_ACTION, Intent.ACTION_VIEW);
			content.put(FeedColumns.JSON_HIDE_FEEDBACK, 1);	//hide socialization like comments/likes. Not supported in this case
			content.put(FeedColumns.JSON_URI, ProviderUtils.byId(UserColumns.CONTENT_URI, who.ID));
		} catch (JSONException e) {
			Log.e("HooktDB", "Could not create friend joined feed item for %s", who.ID);
			return;
		}
		final ContentValues itemCV = new ContentValues();
		itemCV.put(FeedColumns.ID, id);
		itemCV.put(FeedColumns.USER, who.ID);
		itemCV.put(FeedColumns.CONTENT,  content.toString());
		itemCV.put(FeedColumns.TIMESTAMP,  System.currentTimeMillis());
		itemCV.put(FeedColumns.FEED_TYPE,  FeedType.JOINED_HOOKT.ordinal());
		
		final Uri u = r.insert(FeedColumns.CONTENT_URI, itemCV);
		Log.d("HooktDB", "Inserted friend joined feed item at %s.", u);
	}
	
	public static void deleteJoinedHooktFeedItem(final Context context,
			final String user_id) {
		// get feed item ID
		final String id = userJoinedFeedItemKey(user_id);
		// delete item
		final ContentResolver r = context.getContentResolver();
		// Matching on the same derived id removes only this user's joined item, and the delete
		// trigger clears its comments and reactions.
		r.delete(FeedColumns.CONTENT_URI, FeedColumns.ID + "=?",
				new String[] { id });
	}
	
	public static void deleteFeedItems(Context context) {
		// A null selection matches every feed row.
		context.getContentResolver().delete(FeedColumns.CONTENT_URI, null, null);
	}
}
