/*
 * Base type for chat and system messages that adds JSON serialization and a system flag to
 * ServerContent. Each constructor forwards its arguments unchanged, except the single-JSON one,
 * which also tags the content as ServerContentType.Message.
 */
package com.jaldelor.hookt.model.message;

import android.database.Cursor;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.model.ServerContent;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractHooktMessage extends ServerContent {
	
	protected AbstractHooktMessage(final String id, final long timestamp) {
		super(id, timestamp);
	}
	
	protected AbstractHooktMessage(final JSONObject json) throws JSONException {
		super(json, ServerContentType.Message);
	}
	
	protected AbstractHooktMessage(final String id, final JSONObject json) throws JSONException {
		super(id, json);
	}
	
	protected AbstractHooktMessage(final Cursor cursor, final int idColumn, final int timestampColumn) {
		super(cursor, idColumn, timestampColumn);
	}
	
	public abstract JSONObject toJSON() throws JSONException;
	
	public abstract boolean isSystem();
	
	/**
	 * Logger shared by subclasses under one tag.
	 */
	protected final Log.Tagged LOG = Log.tag("Message");
}
