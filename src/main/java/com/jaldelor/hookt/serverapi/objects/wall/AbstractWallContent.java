package com.jaldelor.hookt.serverapi.objects.wall;

import android.content.ContentValues;
import android.content.Context;

import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common base of everything parsed from a wall array. Every type requires "uid" for the poster and
 * "ct" for the creation time.
 */
public abstract class AbstractWallContent
{
	protected static final String LOGTAG = "Wall Content";

    public static enum WallContentType
    {
        /** top level wall post */
        POST,
        COMMENT,
        REACTION,
        REMOVED_WALL_ITEM,
        REMOVED_WALL_COMMENT,
        REMOVED_WALL_REACTION,

        UNSUPPORTED;

        /**
         * First match wins, so an object with "wid" is always a POST, even if it also carries
         * other keys.
         */
        public static WallContentType which(JSONObject json)
        {
            if( json.has("wid"))
                return POST;
            if( json.has("wc"))
                return COMMENT;
            else if( json.has("com"))
                return COMMENT;
            else if( json.has("ra"))
                return REACTION;
            else if( json.has("rwi"))
                return REMOVED_WALL_ITEM;
            else if( json.has("rwc"))
                return REMOVED_WALL_COMMENT;
            else if( json.has("rra"))
                return REMOVED_WALL_REACTION;

            return UNSUPPORTED;
        }
    }

	public final String id;
	public final String userId;
	public final WallContentType type;
	public final long timestamp;

	/**
	 * Throws JSONException if "uid" or "ct" is missing. The subclass fromJSON factories turn that
	 * into a null result.
	 */
	protected AbstractWallContent(WallContentType type, JSONObject json, String id) throws JSONException
	{
        this.id = id;
		this.type = type;
        userId = json.getString("uid");
        timestamp = json.getLong("ct");
	}

	/**
	 * this method will only return an object if {@linkplain #hasFeed()}
	 * is true
	 */
	public JSONObject getFeedJSON(Context c, boolean isOwn) throws JSONException
	{
		// The base type never has feed JSON. Only subclasses whose hasFeed() returns true override
		// this.
		throw new UnsupportedOperationException("Check 'hasFeed()' first");
	}

	/**
	 * default implementation.  subclasses should call super.toValues() to
	 * get this stuff then make whatever modifications are necessary.
	 */
	public ContentValues toValues(Context c, boolean isOwn, AbstractHooktChatMessage.MessageReadState readState) {
        final ContentValues cv = new ContentValues();

        cv.put("id", id);
		cv.put("user", userId);
		cv.put("timestamp", timestamp);
        // Stores the enum ordinal, so reordering MessageReadState changes the meaning of rows
        // already stored.
        cv.put("read_state", readState.ordinal());

        return cv;
	}

	/**
	 * some feed items (posts) have feed objects, in which case this returns true and
	 * {@linkplain #getFeedJSON(Context, boolean)} will work.  Default impl: false
	 */
	public boolean hasFeed() {
		return false;
	}
}
