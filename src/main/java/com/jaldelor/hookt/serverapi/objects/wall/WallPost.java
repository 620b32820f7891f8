/*
 * Parses a top-level wall post, with its counts and its update data, and turns it into a feed row.
 * The constructor's call to extractData builds the data item and sets mFeedType as a side effect,
 * and toValues and getFeedContentValues read that value later. getFeedContentValues joins two
 * halves: toValues supplies the columns and getFeedJSON supplies the JSON stored as the row's
 * content. AbstractNewsFeedItem.processFeedItem calls it to insert the row or to add it to a bulk
 * inserter.
 */
package com.jaldelor.hookt.serverapi.objects.wall;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.model.feed.FeedType;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.provider.FeedColumns;
import com.jaldelor.hookt.provider.ProviderUtils;
import com.jaldelor.hookt.serverapi.objects.feed.AbstractNewsFeedItem;
import com.jaldelor.hookt.serverapi.objects.feed.ProfileUpdatedFeed;
import com.jaldelor.hookt.serverapi.objects.feed.UnsupportedFeed;

import org.json.JSONException;
import org.json.JSONObject;

public final class WallPost extends AbstractWallContent
{
    public final long lastUpdate;
	public final int commentCount;
	public final int reactionCount;

	/**
	 * May be null when the update data failed to parse.
	 */
	public final AbstractNewsFeedItem data; // holds the parsed update data
    /**
     * Left null when the data is neither a profile update nor a status update.
     */
    public FeedType mFeedType;

	private WallPost(JSONObject json) throws JSONException
	{
		// The post id comes from "wid", and "cc", "rc", "lu" and "d" are all required, so a
		// missing key makes fromJSON report the failure and return null.
		super(WallContentType.POST, json, json.getString("wid"));
		commentCount = json.getInt("cc");
		reactionCount = json.getInt("rc");
        lastUpdate = json.getLong("lu");
		data = extractData(json.getJSONObject("d"));
	}

	public static WallPost fromJSON(JSONObject obj)
	{
		try
		{
			return new WallPost(obj);
		}
		catch(JSONException e)
		{
            Analytics.inboxElementParseFailed(WallPost.class, e);
			e.printStackTrace();
			DebugUtils.logThenFailOrRethrow(LOGTAG, e);
		}

		return null;
	}

	private AbstractNewsFeedItem extractData(JSONObject jsonData) throws JSONException
	{
		// Both update kinds parse the same "pu" object and differ only in the recorded feed type.
		// For example, {"pu":{"sts":...}} gives STATUS_UPDATE and {"pu":{}} gives PROFILE_UPDATE.
		switch(AbstractNewsFeedItem.UpdateType.which(jsonData))
		{
			case PROFILE_UPDATE:
                mFeedType = FeedType.PROFILE_UPDATE;
                return ProfileUpdatedFeed.fromJSON(jsonData.getJSONObject("pu"));
            case STATUS_UPDATE:
                mFeedType = FeedType.STATUS_UPDATE;
                return ProfileUpdatedFeed.fromJSON(jsonData.getJSONObject("pu"));
            default:
		        return UnsupportedFeed.fromJSON( jsonData );
		}
	}

	@Override
    public boolean hasFeed() {
	    return true;
    }

	/**
	 * get the JSON tailored for use in the app's feed content provider
	 */
	@Override
	public JSONObject getFeedJSON(Context c, boolean isOwn) throws JSONException {
		final JSONObject json = new JSONObject();
		// Without data the JSON holds at most the title.
		if( data != null )
			data.fillFeedJSON(c, json);

		if( isOwn )
		{
			// Own posts get a title: the statement string when the profile has a status text or
			// photo, otherwise the update string. Other users' posts get no title here.
			json.put("title", c.getString((data instanceof ProfileUpdatedFeed && ((ProfileUpdatedFeed) data).isStatusUpdate())
                    ? R.string.my_statement : R.string.my_update));
		}

		return json;
	}

    @Override
    public ContentValues toValues(Context c, boolean isOwn, AbstractHooktChatMessage.MessageReadState readState) {
        // Builds its own row instead of calling the base toValues, so it repeats id, user and
        // timestamp before adding the post-only columns.
        final ContentValues cv = new ContentValues();

        cv.put("id", id);
        cv.put("user", userId);
        cv.put("timestamp", timestamp);
        cv.put("comment_count", commentCount);
        cv.put("reaction_count", reactionCount);
        cv.put("pull_comments", 1);

        switch(mFeedType)
        {
            case PROFILE_UPDATE:
                cv.put("feed_type", FeedType.PROFILE_UPDATE.ordinal());
                break;
            case STATUS_UPDATE:
                cv.put("feed_type", FeedType.STATUS_UPDATE.ordinal());
                break;
            default:
                break;
        }

        // Own posts are stored as read, whatever state the caller passed.
        if( isOwn )
            cv.put("read_state", AbstractHooktChatMessage.MessageReadState.READ.ordinal());
        else
            cv.put("read_state", readState.ordinal());

        return cv;
    }

    /**
     * bind the post's update (including feed json) to a ContentValues
     *
     * @param context   the context
     * @param post   the post
     * @param isOwn whether the post belongs to the current user
     * @param readState initial read state
     * @return ContentValues
     */
    public static ContentValues getFeedContentValues(Context context, WallPost post,
        final boolean isOwn, final AbstractHooktChatMessage.MessageReadState readState)
            throws JSONException
    {
        final ContentValues cv = post.toValues(context, isOwn, readState);

        final JSONObject feedJSON = post.getFeedJSON(context, isOwn);

        // bind it
        feedJSON.put("action", Intent.ACTION_VIEW);
        // The item links to its own feed row by this id and is opened with ACTION_VIEW.
        feedJSON.put("uri", ProviderUtils.byId(FeedColumns.CONTENT_URI, post.id));
        cv.put("content", feedJSON.toString());
        cv.put("feed_type", post.mFeedType.ordinal());

        return cv;
    }

    /**
     * Implemented by feed items, which write their fields into a JSONObject that the caller owns.
     */
    public interface IFeedJSONProducer
    {
        void fillFeedJSON(Context context, JSONObject json) throws JSONException;
    }
}
