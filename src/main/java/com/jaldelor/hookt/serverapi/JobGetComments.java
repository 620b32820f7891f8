/*
 * Fetches every comment of one wall item from the server and stores them in the local comment
 * table. createRequest builds a GET on the item's comment route with a large page size and offset
 * zero. processSuccessObject passes the JSON array to processComments, bulk-inserts the queued
 * rows, then clears the item's pull_comments flag in the feed table. getExistingReadStates fills
 * the inherited mExistingReadStates from stored comments for targetId, and getReadState combines
 * that map with defaultReadState for each comment. processComments is static, and JobGetWall calls
 * it too with its own inserter and read-state map.
 */
package com.jaldelor.hookt.serverapi;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.provider.BulkInserter;
import com.jaldelor.hookt.provider.CommentColumns;
import com.jaldelor.hookt.provider.FeedColumns;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.serverapi.objects.wall.WallComment;

import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JobGetComments extends BaseGetFeedJob {
	/**
	 * Constructor to fetch comments for a wall item
	 * 
	 * @param cb target callback (can be null)
	 * @param api the api itself
	 * @param targetId the id of the wall item
	 * @param defaultReadState read state used for comments not already stored
	 */
	protected JobGetComments(IServerAPICallback cb, ServerAPI api, String targetId, AbstractHooktChatMessage.MessageReadState defaultReadState) {
		super(cb, api, targetId, defaultReadState);
	}

	@Override
	protected HttpUriRequest createRequest() {
		// Stays null when targetId is null; only a debug line is logged in that case.
		HttpUriRequest req = null;
		if (targetId != null) {
			// size=10000 with offset 0 requests all comments in a single page instead of paging
			// through them.
			final String route = "wall/" + targetId + "/comment?size=10000&offset=0";
			final java.net.URI url = ServerAPIConfig.getServerUrl(route, null);
			req = HttpRequestFactory.withPayload(APIConstants.Method.GET, url, null);
		} else {
			LOG.d("No wall item specified");
		}

		return req;
	}

	@Override
	protected Object processSuccessObject(Object o) throws APIResultProcessException {
		final JSONArray commentJson = (JSONArray)o;
		final BulkInserter comments = new BulkInserter(CommentColumns.CONTENT_URI);
		
		final Context ctx = getContext();
		
		// Parsing only queues rows in the BulkInserter; nothing is written to the provider until
		// insert runs below.
		processComments(ctx, commentJson, comments, myId, mExistingReadStates, defaultReadState);

		final ContentResolver resolver = ctx.getContentResolver();
		// The returned count of written rows is used only for the log line.
		final int numComments = comments.insert(resolver);
		LOG.d("Inserted %d comments", numComments);

        {
            ContentValues vals = new ContentValues();
            vals.put("pull_comments", 0);
            // The pull_comments<>0 condition limits the update to the feed row with this id whose
            // flag is still set, so a row already at 0 is not rewritten.
            resolver.update(FeedColumns.CONTENT_URI, vals, "id=? AND pull_comments<>?", new String[] { targetId, String.valueOf(0)});
        }
        
		return null;
	}
	
	/**
	 * This is used to process comments while fetching a viewed wallfeed item
	 * 
	 * @param context
	 * @param jsonComments
	 * @param insertions
	 * @param myId
	 * @param commentReadStates 
	 */
	public static void processComments(final Context context, final JSONArray jsonComments, final BulkInserter insertions, final String myId, final Map<String, AbstractHooktChatMessage.MessageReadState> commentReadStates, final AbstractHooktChatMessage.MessageReadState defaultReadState) {
		for (int i = 0; i < jsonComments.length(); i++) {
			try {
				JSONObject temp = jsonComments.getJSONObject(i);
				WallComment tempComment = WallComment.fromJSON(temp);

				// A null result from WallComment.fromJSON skips the element without raising an
				// error.
				if (tempComment != null) {
					// The second argument is whether the comment's author equals myId; myId must
					// be non-null or equals throws NullPointerException.
					ContentValues commentValues = tempComment.toValues(context, myId.equals(tempComment.userId), getReadState(tempComment.id, commentReadStates, defaultReadState));
					insertions.add(commentValues);
				}

			} catch (JSONException e) {
				// A JSONException at one index goes to DebugUtils.logThenFailOrRethrow; if that
				// returns, the stack trace is printed and the loop moves on to the next element.
				DebugUtils.logThenFailOrRethrow(LOG.tag, e);
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void getExistingReadStates() {
        ContentResolver resolver = getContext().getContentResolver();
        // Fills the inherited mExistingReadStates with read states of comments already stored for
        // targetId.
        Queries.getExistingCommentsReadStates(resolver, targetId, mExistingReadStates);
	}
}
