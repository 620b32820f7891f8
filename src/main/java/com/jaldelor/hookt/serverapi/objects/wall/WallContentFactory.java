/*
 * Turns server JSON into wall content objects, choosing the class from the keys that
 * WallContentType.which finds.
 */
package com.jaldelor.hookt.serverapi.objects.wall;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WallContentFactory
{

	public static ArrayList<AbstractWallContent> extractItems(JSONArray arr) throws JSONException
	{
		final ArrayList<AbstractWallContent> ret = new ArrayList<AbstractWallContent>();

		// A null array yields an empty list, not null.
		if( null == arr )
			return ret;

		// Unsupported entries, and entries whose parser returns null, are added as null, so the
		// list keeps the array's length and order.
		for( int i = 0, n = arr.length(); i < n; ++i )
			ret.add(fromJSON(arr.getJSONObject(i)));

		return ret;
	}

	public static AbstractWallContent fromJSON(JSONObject obj) throws JSONException
	{
        switch(AbstractWallContent.WallContentType.which(obj))
        {
	        case POST:
		        return WallPost.fromJSON(obj);
	        case COMMENT:
		        return WallComment.fromJSON(obj.getJSONObject("wc"));
	        case REACTION:
		        return WallReaction.fromJSON(obj.getJSONObject("ra"));
        }

		return null;
	}
}
