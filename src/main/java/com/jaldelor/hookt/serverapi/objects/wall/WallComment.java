/*
 * Parses a comment on a wall post and maps it to provider ContentValues. The row starts from
 * WallReference's target column and the base id, user, timestamp and read state, then adds the
 * text and an interest flag.
 */
package com.jaldelor.hookt.serverapi.objects.wall;

import android.content.ContentValues;
import android.content.Context;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.provider.Queries;

import org.json.JSONException;
import org.json.JSONObject;

public final class WallComment extends WallReference
{
	public final String text;

    private WallComment(JSONObject json) throws JSONException
    {
		// The id comes from "cid", while "uid", "ct" and "wid" are read by the superclasses, and
		// any missing key throws.
		super(WallContentType.COMMENT, json, json.getString("cid"));
		text = json.getString("txt");
	}

	public static WallComment fromJSON(JSONObject obj)
	{
		try
		{
			return new WallComment(obj);
		}
		catch(JSONException e)
		{
			Analytics.inboxElementParseFailed(WallComment.class, e);
			e.printStackTrace();
		    DebugUtils.logThenFailOrRethrow(LOGTAG, e);
		}
		return null;
	}

	@Override
	public ContentValues toValues(Context connContext, boolean isOwn, AbstractHooktChatMessage.MessageReadState readState) {
        final ContentValues cv = super.toValues(connContext, isOwn, readState);

       cv.put("content", text);

        // Own comments are never interesting and always read, overwriting the read_state the base
        // class put from the caller's value.
        if( isOwn )
        {
		    cv.put("is_interesting", 0);
            cv.put("read_state", AbstractHooktChatMessage.MessageReadState.READ.ordinal());
        }
        else
        {
            cv.put("is_interesting",
                    (Queries.isFeedInteresting(connContext.getContentResolver(), target, AccountProvider.userId(), userId))
                            ? 1 : 0);

            cv.put("read_state", readState.ordinal());
        }

        return cv;
	}
}
