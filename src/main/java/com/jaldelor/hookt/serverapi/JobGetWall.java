/*
 * Fetches a user's wall along with each post's comments and reactions, writes all three into local
 * tables, then trims the stored wall. getExistingReadStates fills three maps: feed read states for
 * targetId, and reaction and comment read states queried with null instead of an id. createRequest
 * asks for mMaxItems posts at offset 0 with cc and rc set to ALL_ITEMS. processSuccessObject walks
 * the posts, queues feed rows, comments and reactions into three BulkInserters, inserts them in
 * that order, trims to Constants.MAX_ITEMS_PER_WALL and returns targetId.
 */
package com.jaldelor.hookt.serverapi;

import android.content.ContentResolver;
import android.content.Context;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.provider.BulkInserter;
import com.jaldelor.hookt.provider.CommentColumns;
import com.jaldelor.hookt.provider.Constants;
import com.jaldelor.hookt.provider.FeedColumns;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.provider.ReactionColumns;
import com.jaldelor.hookt.serverapi.objects.feed.AbstractNewsFeedItem;
import com.jaldelor.hookt.serverapi.objects.wall.WallPost;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JobGetWall extends BaseGetFeedJob {
	private final int mMaxItems;
	
	/**
	 * Read states of stored comments and reactions, handed to the static helpers of the comment
	 * and reaction jobs; both maps are created empty in the constructor, so they are never null.
	 */
	protected final Map<String, AbstractHooktChatMessage.MessageReadState> mExistingCommentReadStates;
	protected final Map<String, AbstractHooktChatMessage.MessageReadState> mExistingReactionReadStates;
	
	/**
	 * Set to false in the constructor and final, so getExistingReadStates always runs its three
	 * queries.
	 */
	private final boolean mSkipReadStateEval;

	/**
	 * Constructor to fetch wall for some user
	 * 
	 * @param cb
	 *            target callback
	 * @param api
	 *            the api itself
	 * @param targetId
	 *            the id of the user being fetched
	 * @param maxItems
	 *            number of wall items to request
	 * @param defaultReadState
	 *            read state used for items not already stored
	 */
	protected JobGetWall(final IServerAPICallback cb, final ServerAPI api,
			String targetId, final int maxItems, AbstractHooktChatMessage.MessageReadState defaultReadState) {
		super(cb, api, targetId, defaultReadState);

		mMaxItems = maxItems;
		
		mExistingCommentReadStates = new HashMap<String, AbstractHooktChatMessage.MessageReadState>();
		mExistingReactionReadStates = new HashMap<String, AbstractHooktChatMessage.MessageReadState>();

		mSkipReadStateEval = false;
	}
	
	@Override
	protected void getExistingReadStates() {
		if(mSkipReadStateEval) {
			return;
		}
		
        final ContentResolver resolver = getContext().getContentResolver();
        Queries.getExistingFeedReadStates(resolver, targetId, mExistingReadStates);
        // Reactions and comments are queried with null where the feed query passes targetId.
        Queries.getExistingReactionsReadStates(resolver, null, mExistingReactionReadStates);
        Queries.getExistingCommentsReadStates(resolver, null, mExistingCommentReadStates);
	}
	
	@Override
	protected HttpUriRequest createRequest() {
		HttpUriRequest req = null;
		if (targetId != null) {
			final Map<String, String> cgiArgs = new HashMap<String, String>();
			cgiArgs.put("size", String.valueOf(mMaxItems));
			cgiArgs.put("offset", String.valueOf(0));
			// cc and rc are both set to APIConstants.CGI_PARAM.ALL_ITEMS; each post's com and ra
			// arrays are read in processSuccessObject.
			cgiArgs.put("cc", String.valueOf(APIConstants.CGI_PARAM.ALL_ITEMS));
			cgiArgs.put("rc", String.valueOf(APIConstants.CGI_PARAM.ALL_ITEMS));

			final String route = "wall/" + targetId;
			final java.net.URI url = ServerAPIConfig.getServerUrl(route, ApiUtils.getCGIQuery(cgiArgs));
			req = HttpRequestFactory.withPayload(APIConstants.Method.GET, url, null);
		} else {
			LOG.d("No user item specified");
		}

		return req;
	}

	@Override
	protected Object processSuccessObject(Object o) throws APIResultProcessException {
		final JSONArray wallJson = (JSONArray) o;
		final Context ctx = getContext();
		
		final BulkInserter feedItems = new BulkInserter(FeedColumns.CONTENT_URI);
		final BulkInserter comments = new BulkInserter(CommentColumns.CONTENT_URI);
		final BulkInserter reactions = new BulkInserter(ReactionColumns.CONTENT_URI);

		for (int i = 0; i < wallJson.length(); i++) {
			try {
				final JSONObject temp = wallJson.getJSONObject(i);
				final WallPost post = WallPost.fromJSON(temp);

				if (post != null) {
					// The post is queued as a feed item before its com and ra arrays are looked
					// at, so a post with neither is still stored.
					AbstractNewsFeedItem.processFeedItem(getContext(), post, getReadState(post.id), feedItems);
					
					// optJSONArray yields null for a missing or non-array com, so such a post adds
					// nothing to the comment batch.
					final JSONArray commentsJson = temp.optJSONArray("com");
					if (commentsJson != null) {
						// Comments and reactions from every post share one inserter each, so each
						// table gets a single batch insert after the loop.
						JobGetComments.processComments(ctx, commentsJson, comments, myId, mExistingCommentReadStates, defaultReadState);
					}

					final JSONArray reactionsJson = temp.optJSONArray("ra");
					if (reactionsJson != null) {
						JobGetReactions.processReactions(ctx, reactionsJson,
								reactions, myId, mExistingReactionReadStates, defaultReadState);
					}
				}
			} catch (JSONException e) {
				// A malformed post goes to DebugUtils; if that returns, the stack trace is printed
				// and the loop moves on to the next post.
				DebugUtils.logThenFailOrRethrow(LOG.tag, e);
				e.printStackTrace();
			}
		}
		
		ContentResolver resolver = ctx.getContentResolver();

		// Feed items are inserted before comments and reactions, and trimWall runs only after all
		// three inserts.
		final int numActivity = feedItems.insert(resolver);
		LOG.d("Inserted %d feed items", numActivity);

		final int numComments = comments.insert(resolver);
		LOG.d("Inserted %d comments", numComments);

		final int numReacts = reactions.insert(resolver);
		LOG.d("Inserted %d reactions", numReacts);

		// trim the wall DB
		Queries.trimWall(ctx.getContentResolver(), targetId, Constants.MAX_ITEMS_PER_WALL);

		// Returns targetId rather than the parsed posts; the wall data itself lives only in the
		// provider tables.
		return targetId;
	}
}
