/*
 * Fetches one wall post for a given user, with all of its comments and reactions, and stores the
 * results locally. getExistingReadStates loads the read states already stored for the post, its
 * reactions and its comments into three maps. createRequest builds a GET on wall/<user>/<item>.
 * processSuccessObject parses the response into three bulk inserters and hands the comment and
 * reaction maps to their parsers along with defaultReadState. It then writes feed rows, comments
 * and reactions in that order, and finally trims that user's wall.
 */
package com.jaldelor.hookt.serverapi;

import android.content.ContentResolver;
import android.content.Context;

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

/**
 * Job for updating a news feed item and any associated comments and reactions.
 */
final class JobGetWallItem extends BaseGetFeedJob {
    
    /**
     * Read states of reactions already stored for this post, filled by
     * Queries.getExistingReactionsReadStates and passed to JobGetReactions.processReactions.
     */
    protected final Map<String, AbstractHooktChatMessage.MessageReadState> mExistingReactionReadStates = new HashMap<String, AbstractHooktChatMessage.MessageReadState>();
    /**
     * Read states of comments already stored for this post, filled by
     * Queries.getExistingCommentsReadStates and passed to JobGetComments.processComments.
     */
    protected final Map<String, AbstractHooktChatMessage.MessageReadState> mExistingCommentReadStates = new HashMap<String, AbstractHooktChatMessage.MessageReadState>();
    
    /**
     * Wall owner: forms the middle path segment of the request and selects which wall
     * Queries.trimWall trims after insertion.
     */
    private final String mUserId;
    
    protected JobGetWallItem(IServerAPICallback callback, ServerAPI parent, String userId, String feedItemId, AbstractHooktChatMessage.MessageReadState defaultReadState) {
        super(callback, parent, feedItemId, defaultReadState);
        
        mUserId = userId;
    }
    
    /**
     * Fills all three maps for targetId; the post's own state goes into the inherited
     * mExistingReadStates, which processSuccessObject reads through getReadState.
     */
    @Override
    protected void getExistingReadStates()
    {
        final ContentResolver resolver = getContext().getContentResolver();
        
        Queries.getExistingFeedReadStates(resolver, targetId, mExistingReadStates);
        Queries.getExistingReactionsReadStates(resolver, targetId, mExistingReactionReadStates);
        Queries.getExistingCommentsReadStates(resolver, targetId, mExistingCommentReadStates);
    }
    

    @Override
    protected HttpUriRequest createRequest()
    {
    	// With no target item there is nothing to fetch, so null is returned instead of a request.
    	if (targetId == null) {
    		LOG.d("No user item specified");
    		return null;
    	}
    	
    	final Map<String, String> params = new HashMap<String, String>();
    	
    	// Starts at offset 0 and sets both cc and rc to ALL_ITEMS; the com and ra arrays that
    	// processSuccessObject reads come from this response.
    	params.put("offset", String.valueOf(0));
    	params.put("cc", String.valueOf(APIConstants.CGI_PARAM.ALL_ITEMS));
    	params.put("rc", String.valueOf(APIConstants.CGI_PARAM.ALL_ITEMS));
    	
    	// Example: user "u1" and item "p9" give the path wall/u1/p9, sent with the query string
    	// built from params and no body.
    	String path = new StringBuilder().append("wall").append('/').
				append(mUserId).append('/').
				append(targetId).toString();    	
    	
        return HttpRequestFactory.withPayload(APIConstants.Method.GET,
                ServerAPIConfig.getServerUrl(path,
                        ApiUtils.getCGIQuery(params)),
                        null);    	
    }
    
    @SuppressWarnings("null")
	@Override
    protected Object processSuccessObject(final Object obj) throws APIResultProcessException
    {
        // Rows are only collected during parsing and written after the try block, so a
        // JSONException leaves everything in these three inserters unwritten.
        final BulkInserter feedInserter = new BulkInserter(FeedColumns.CONTENT_URI);
        final BulkInserter comInserter = new BulkInserter(CommentColumns.CONTENT_URI);
        final BulkInserter reactInserter = new BulkInserter(ReactionColumns.CONTENT_URI);
        
        final JSONObject json = (JSONObject) obj;
        
        final Context context = getContext();
        
        try {
            WallPost wallPost;

            // A null parse result returns null at once, before comments or reactions are read and
            // without any insert or trim.
            wallPost = WallPost.fromJSON(json);
            if(wallPost == null)
            	return null;
            AbstractNewsFeedItem.processFeedItem(context,
                                             wallPost,
                                             getReadState(wallPost.id),
                                             feedInserter);

			// com is optional: a missing key, a JSON null or a non-array value all skip comment
			// parsing.
			if (json.has("com")
					&& !json.isNull("com")) {
				final JSONArray comJson = json.optJSONArray("com");
				if (comJson != null) {
					JobGetComments.processComments(context, comJson, comInserter,
							myId, mExistingCommentReadStates, defaultReadState);
				}
			}
			
			// ra follows the same rule as com: missing, null or non-array means no reactions are
			// parsed.
			if (json.has("ra")
					&& !json.isNull("ra")) {
				final JSONArray reactJson = json.optJSONArray("ra");
				if (reactJson != null) {
					JobGetReactions.processReactions(context, reactJson,
							reactInserter, myId,
							mExistingReactionReadStates, defaultReadState);
				}
			}
		} catch (final JSONException e) {
            e.printStackTrace();
            // Every parse error is reported as LOCAL_PARSE_FAILED and carries the raw response
            // object.
            throw new APIResultProcessException(APIConstants.ERROR_CODE.LOCAL_PARSE_FAILED, e, obj);
        }
        
        final ContentResolver cp = context.getContentResolver();
        // Order of writes is feed, then comments, then reactions; the returned counts are only
        // logged.
        int inserted = feedInserter.insert(cp);
        LOG.d("Inserted %d feed items", inserted);
        inserted = comInserter.insert(cp);
        LOG.d("Inserted %d comments", inserted);
        inserted = reactInserter.insert(cp);
        LOG.d("Inserted %d reactions", inserted);
        
        // Runs after the inserts, so the trim sees the newly written item when it applies
        // Constants.MAX_ITEMS_PER_WALL to mUserId's wall.
        Queries.trimWall(context.getContentResolver(), mUserId, Constants.MAX_ITEMS_PER_WALL);
        // Returns the requested item id, not the parsed post.
        return targetId;
    }
    
}
