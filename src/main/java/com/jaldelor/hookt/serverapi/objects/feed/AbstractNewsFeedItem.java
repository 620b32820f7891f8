package com.jaldelor.hookt.serverapi.objects.feed;

import android.content.ContentValues;
import android.content.Context;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.provider.BulkInserter;
import com.jaldelor.hookt.provider.Constants;
import com.jaldelor.hookt.provider.FeedColumns;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.serverapi.objects.wall.WallPost;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed payload of a wall post's "d" object. Each subclass writes its own fields into the feed
 * JSON through fillFeedJSON.
 */
public abstract class AbstractNewsFeedItem implements WallPost.IFeedJSONProducer
{
    protected static final String LOGTAG = "FeedItem";

    /**
     * which content does this item represent?  Check the type and then cast.
     */
    public final UpdateType type;

    public static enum UpdateType
    {
        PROFILE_UPDATE,
        STATUS_UPDATE,

        UNSUPPORTED;

        /**
         * First match wins. A "pu" object holding "sts" is a status update, "pu" alone is a
         * profile update, and anything else is UNSUPPORTED. The "sts" test must stay first because
         * every status update also has "pu".
         */
        public static UpdateType which(JSONObject json)
        {
            try
            {
                if( json.has("pu") && json.getJSONObject("pu").has("sts"))
                {
                    return STATUS_UPDATE;
                }
                else if( json.has("pu"))
                {
                    return PROFILE_UPDATE;
                }
            }
            catch(JSONException e)
            {
                // If this returns without throwing, the payload is reported as UNSUPPORTED.
                DebugUtils.logThenFailOrRethrow(LOGTAG, e);
                e.printStackTrace();
            }

            return UNSUPPORTED;
        }
    }

    protected AbstractNewsFeedItem(UpdateType type)
    {
        this.type = type;
    }

    /**
     * add a new feed item to the content provider<br/>
     *
     * Also trims the feed as necessary
     *
     * @param context			passed to fillFeedJSON
     * @param post				Post to be added to the feed
     * @param readState			initial read state of the item
     * @param inserter			an inserter if doing a bulk operation, otherwise null
     *
     * @throws JSONException
     */
    public static void processFeedItem(final Context context, final WallPost post,
            final AbstractHooktChatMessage.MessageReadState readState, final BulkInserter inserter)
            throws JSONException
    {
        // true when the post belongs to the current user
        final boolean isOwn = AccountProvider.userId().equals(post.userId);

        final ContentValues cv = WallPost.getFeedContentValues(context, post, isOwn, readState);

        // With a bulk inserter the row is only queued, and the wall is not trimmed here. Trimming
        // happens only on the single-insert path.
        if( null != inserter )
        {
            // add to bulk inserter
            inserter.add(cv);
        }
        else
        {
            // immediately write to contentProvider
            context.getContentResolver().insert(FeedColumns.CONTENT_URI, cv);

            // Runs after the insert and trims the poster's wall, not the current user's.
            Queries.trimWall(context.getContentResolver(), post.userId, Constants.MAX_ITEMS_PER_WALL);
        }
    }

    /**
     * put this notification's info in the given JSONObject
     *
     * @param context the context
     * @param json the json object to fill in
     *
     */
    @Override
    public abstract void fillFeedJSON(Context context, JSONObject json)
            throws JSONException;
}
