/*
 * Wraps a Profile parsed from a post's "pu" object as a feed item. The profile fills the feed
 * JSON, and isStatusUpdate lets the post pick its title.
 */
package com.jaldelor.hookt.serverapi.objects.feed;

import android.content.Context;
import android.text.TextUtils;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.serverapi.objects.Profile;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileUpdatedFeed extends AbstractNewsFeedItem
{
	final Profile profile;

	private ProfileUpdatedFeed(JSONObject json) throws JSONException
	{
		super(AbstractNewsFeedItem.UpdateType.PROFILE_UPDATE);
		profile = Profile.fromJSON(json);
		// A null Profile is turned into an exception so that fromJSON's catch reports it like any
		// other parse failure.
		if( null == profile )
			throw new NullPointerException("profile");
	}

	public static ProfileUpdatedFeed fromJSON(JSONObject o)
	{
		try
		{
			return new ProfileUpdatedFeed(o);
		}
		catch(Exception e)
		{
			Analytics.inboxElementParseFailed(ProfileUpdatedFeed.class, e);
			e.printStackTrace();
			DebugUtils.logThenFailOrRethrow(LOGTAG, e);
		}
		return null;
	}

	@Override
	public void fillFeedJSON(Context context, JSONObject json)
            throws JSONException
	{
		profile.fillFeedJSON(context, json);
	}

	public boolean isStatusUpdate()
	{
		// TextUtils.isEmpty counts null as empty, so either a status text or a status photo is
		// enough.
		return !TextUtils.isEmpty(profile.status) ||
				!TextUtils.isEmpty(profile.statusPhoto);
	}
}
