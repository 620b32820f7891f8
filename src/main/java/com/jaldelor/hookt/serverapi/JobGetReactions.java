/*
 * Fetches every reaction of one wall item and bulk-inserts them into the local reaction table.
 * getExistingReadStates loads stored reaction read states for targetId into mExistingReadStates,
 * createRequest builds a single-page GET on the item's react route, and processSuccessObject
 * passes the JSON array to processReactions before inserting. processReactions is static and
 * JobGetWall also calls it with its own map and inserter. Unlike the comment job, no flag on the
 * feed row is cleared afterwards.
 */
package com.jaldelor.hookt.serverapi;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.provider.BulkInserter;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.provider.ReactionColumns;
import com.jaldelor.hookt.serverapi.objects.wall.WallReaction;

import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JobGetReactions extends BaseGetFeedJob {

	protected JobGetReactions(final IServerAPICallback cb, final ServerAPI api, String targetId, AbstractHooktChatMessage.MessageReadState defaultReadState) {
		super(cb, api, targetId, defaultReadState);
	}
	
	@Override
	protected void getExistingReadStates() {
        final ContentResolver resolver = getContext().getContentResolver();
        Queries.getExistingReactionsReadStates(resolver, targetId, mExistingReadStates);
	}

	@Override
	protected HttpUriRequest createRequest() {
		HttpUriRequest req = null;
		if (targetId != null) {
			// size=10000 with offset 0 requests all reactions in one page.
			final String route = "wall/" + targetId + "/react?size=10000&offset=0";
			final java.net.URI url = ServerAPIConfig.getServerUrl(route, null);
			req = HttpRequestFactory.withPayload(APIConstants.Method.GET, url, null);
		} else {
			LOG.d("No wall item specified");
		}

		return req;
	}

	public static void processReactions(final Context context, final JSONArray reactions,
			final BulkInserter insertions, final String myId,
			final Map<String, AbstractHooktChatMessage.MessageReadState> reactionReadStates, final AbstractHooktChatMessage.MessageReadState defaultReadState) {
		
		// Each readable element becomes one ContentValues row in the batch; elements for which
		// fromJSON returns null are skipped and the rest still go in.
		for (int i = 0; i < reactions.length(); ++i) {
			try {
				final JSONObject jr = reactions.getJSONObject(i);
				WallReaction wa = WallReaction.fromJSON(jr);
				if (wa != null) {
					// The second argument is whether the reaction's author equals myId; myId must
					// be non-null here.
					ContentValues reactionValues = wa.toValues(context, myId.equals(wa.userId), getReadState(wa.id, reactionReadStates, defaultReadState));
					insertions.add(reactionValues);
				}
			} catch (JSONException e) {
				// If logThenFailOrRethrow returns, the stack trace is printed and the next element
				// is processed.
				DebugUtils.logThenFailOrRethrow(LOG.tag, e);
				e.printStackTrace();
			}
		}
	}

	@Override
	protected Object processSuccessObject(Object o) throws APIResultProcessException {
		LOG.w("Default reponse handler running");
		
		final BulkInserter reactions = new BulkInserter(ReactionColumns.CONTENT_URI);
		final Context ctx = getContext();
		
		final JSONArray reactionsJson = (JSONArray) o;
        processReactions(ctx, reactionsJson, reactions, myId, mExistingReadStates, defaultReadState);

        // Nothing reaches the provider until this insert; the returned count only feeds the log.
        final int numReacts = reactions.insert(ctx.getContentResolver());
        LOG.d("Inserted %d reactions", numReacts);

        return null;
	}
}
