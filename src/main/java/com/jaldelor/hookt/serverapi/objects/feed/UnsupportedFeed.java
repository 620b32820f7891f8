/*
 * Keeps the raw data object of a post whose update type is not recognised, so the post still
 * parses, but it cannot produce feed JSON.
 */
package com.jaldelor.hookt.serverapi.objects.feed;

import android.content.Context;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.hookt.analytics.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

public final class UnsupportedFeed extends AbstractNewsFeedItem
{
	// don't care
	final JSONObject content;

	private UnsupportedFeed(JSONObject json) throws JSONException
	{
		super(AbstractNewsFeedItem.UpdateType.UNSUPPORTED);
		content = json;
	}

	public static UnsupportedFeed fromJSON(JSONObject o)
	{
		try
		{
			return new UnsupportedFeed(o);
		}
		catch(JSONException e)
		{
			Analytics.inboxElementParseFailed(UnsupportedFeed.class, e);
			e.printStackTrace();
			DebugUtils.logThenFailOrRethrow(LOGTAG, e);
		}

		return null;
	}
	
	@Override
	public void fillFeedJSON(Context context, JSONObject json)
            throws JSONException
	{
		// Throws on every call, so WallPost.getFeedJSON on a post holding this item throws rather
		// than returning partial JSON.
		throw new UnsupportedOperationException("Not implemented");
	}
}
