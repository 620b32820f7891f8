/*
 * Base for server records that hold an id and a creation time. They are built from explicit
 * values, from JSON or from a database cursor, and written back as content values under id and
 * timestamp.
 */
package com.jaldelor.hookt.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server Object View.
 */
public abstract class ServerContent implements ToContentValues {
	public enum ServerContentType {
		Chat,
		Message
	}
	
	public final String Id;
	public final long Created;
	
	protected ServerContent(final String id, final long created) {
		Id = id;
		Created = created;
	}
	
	protected ServerContent(final JSONObject in, final ServerContentType type) throws JSONException {
		// Chat records read their id from cid and all others from mid; both kinds need a ct
		// timestamp.
		Id = in.getString (type == ServerContentType.Chat ? "cid" : "mid");
		Created = in.getLong("ct");
	}
	
	protected ServerContent(final String id, final JSONObject in) throws JSONException {
		Id = id;
		Created = in.getLong("ct");
	}
	
	protected ServerContent(final Cursor cursor, final int idIndex, final int timestampIndex) {
		// Negative indexes, such as -1 for a column that was not found, are rejected before
		// anything is read.
		if(idIndex < 0 || timestampIndex < 0)
			throw new IllegalArgumentException("incorrect/incomplete cursor");
		
		Id = cursor.getString(idIndex);
		Created = cursor.getLong(timestampIndex);
	}
	
	@Override
	public ContentValues toContentValues() {
		final ContentValues cv = new ContentValues();
		
		// An empty or null id is left out, so only the timestamp is stored.
		if(!TextUtils.isEmpty(Id))
			cv.put("id", Id);
		
		cv.put("timestamp", Created);
		
		return cv;
	}
}
