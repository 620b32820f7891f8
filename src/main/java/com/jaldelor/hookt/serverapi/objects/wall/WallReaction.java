/*
 * Parses a reaction on a wall post and maps it to a provider row holding the reaction type, the
 * target and an interest flag. It accepts both string reaction ids and older one-character numeric
 * ids.
 */
package com.jaldelor.hookt.serverapi.objects.wall;

import android.content.ContentValues;
import android.content.Context;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.emotics.ReactionManager;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.provider.Queries;

import org.json.JSONException;
import org.json.JSONObject;

public final class WallReaction extends WallReference
{
    public final String reaction;

	private WallReaction(JSONObject json) throws JSONException
	{
        super(AbstractWallContent.WallContentType.REACTION, json, json.getString("rid"));
	    String type = json.getString("ty");

        // For example, a "ty" of "3" has length 1, so getInt reads 3 and ReactionManager maps it.
        // A longer value is stored unchanged.
        if (type.length() == 1)
        {
            // try old code, 1 char ids!
            this.reaction = useOldIntId(json, type);
        }
        else
            this.reaction = type;
	}

    private String useOldIntId(JSONObject json, String type) throws JSONException {
        // A one-character value that is not a digit makes getInt throw, and fromJSON then reports
        // the failure.
        int intReaction = json.getInt("ty");
        return ReactionManager.mapOldId(intReaction, type);
    }

    public static WallReaction fromJSON(JSONObject obj)
	{
		try
		{
			return new WallReaction(obj);
		}
		catch(JSONException e)
		{
			Analytics.inboxElementParseFailed(WallReaction.class, e);
			e.printStackTrace();
		    DebugUtils.logThenFailOrRethrow(LOGTAG, e);
		}
		return null;
	}

	@Override
	public ContentValues toValues(Context connContext, boolean isOwn, AbstractHooktChatMessage.MessageReadState readState) {
        final ContentValues cv = super.toValues(connContext, isOwn, readState);

        cv.put("type", this.reaction);

		// Same rule as for comments: own reactions are uninteresting and read. Otherwise the
		// provider is asked whether the item is interesting, given the target, the current user
		// and the reactor.
		if( isOwn )
        {
			cv.put("is_interesting", 0);
            cv.put("read_state", AbstractHooktChatMessage.MessageReadState.READ.ordinal());
        }
        else
        {
            cv.put("is_interesting", (Queries.isFeedInteresting(connContext.getContentResolver(), target, AccountProvider.userId(), userId))?1:0);
            cv.put("read_state", readState.ordinal());
        }

        return cv;
	}
}
