package com.jaldelor.hookt.serverapi.objects;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.model.message.AbstractHooktMessage;
import com.jaldelor.hookt.model.message.MessageFactory;
import com.jaldelor.hookt.serverapi.objects.wall.AbstractWallContent;
import com.jaldelor.hookt.serverapi.objects.wall.WallContentFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inbox response containing new {@link #messages}, {@link #summary} and {@link #newsFeed} items.
 */
public final class Inbox
{
    /**
     * Package-visible so the other parsers in this package log under the same tag.
     */
    static final String LOGTAG = "Inbox Object";
	
	/** summary items */
	public final Summary summary;
	/** List<AbstractHooktMessage> of messages */
	public final ArrayList<AbstractHooktMessage> messages;
	/** News feed items */
	public final ArrayList<AbstractWallContent> newsFeed;

	/**
	 * Creates a new {@link Inbox} response by parsing a {@link JSONObject}
	 * @param o the {@link JSONObject} to parse
	 * @throws JSONException if the {@link JSONObject} is malformed.
	 */
	private Inbox(JSONObject o) throws JSONException {
		// "sum" is optional, while "msgs" and "nf" are required and a missing one throws.
		final JSONObject summary = o.optJSONObject("sum");
		// Null when "sum" is absent or Summary.fromJSON returned null; see hasSummary.
		this.summary = summary == null ? null : Summary.fromJSON(summary);
		
		this.messages = this.getMessages(o.getJSONArray("msgs"));
        this.newsFeed = WallContentFactory.extractItems(o.getJSONArray("nf"));
	}
	
	/**
	 * Parse a {@link JSONObject} and construct an {@link Inbox} response.
	 * @param o the {@link JSONObject} to parse.
	 * @return the new {@link Inbox} response object.
	 */
	public static Inbox fromJSON(final JSONObject o) {
		Inbox inbox = null;
		
		// Only JSONException is caught; a runtime exception from a nested parser propagates to the
		// caller.
		try {
			inbox = new Inbox(o); 
		} catch (JSONException e) {
			Analytics.inboxElementParseFailed(Inbox.class, e);
			e.printStackTrace();
			DebugUtils.logThenFailOrRethrow(LOGTAG, e);
		}
		
		return inbox;
	}
	
	/**
	 * Is the {@link #summary} present in this {@link Inbox} response?
	 * @return true if the summary is present, false otherwise.
	 */
	public boolean hasSummary() {
		return this.summary != null;
	}
	
	/**
	 * Get List<AbstractHooktMessage> of {@link AbstractHooktMessage} messages from the inbox.
	 * @param j the {@link JSONArray} of messages.
	 * @return the {@link ArrayList<AbstractHooktMessage>} of {@link AbstractHooktMessage}'s.
	 * @throws JSONException if a message can't be read from the array.
	 */
	private ArrayList<AbstractHooktMessage> getMessages(final JSONArray j) throws JSONException {
		final ArrayList<AbstractHooktMessage> list = new ArrayList<AbstractHooktMessage>();
		
		final int length = j.length();
		// Messages keep the array order. An element that is not a JSON object throws and aborts
		// the whole inbox.
		for(int ix = 0; ix < length; ix++){
            list.add(MessageFactory.fromJSON(j.getJSONObject(ix)));
		}
		
		return list;
	}
}
