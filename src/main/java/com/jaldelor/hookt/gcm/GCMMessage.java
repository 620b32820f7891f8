/*
 * Copies the extras of a GCM intent into final fields, mapping the collapse key to a CollapseKey
 * value. The message body stays a string until messageAsJSON parses it.
 */
package com.jaldelor.hookt.gcm;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public final class GCMMessage {
	private static final String KEY_COLLAPSE_KEY = "collapse_key";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_FROM = "from";

	public final CollapseKey collapseKey;
	public final String message;
	public final String sender;
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("GCMMessage(");
		sb.append("collapseKey=").append(collapseKey).append(", ");
		sb.append("message=").append(message).append(", ");
		sb.append("sender=").append(sender).append(")");
		return sb.toString();
	}
	
	public GCMMessage(final Intent from) {
		// An absent extra yields null here, so message and sender may be null, and key() receives
		// null.
		this.collapseKey = CollapseKey.key(from.getStringExtra(KEY_COLLAPSE_KEY));
		this.message = from.getStringExtra(KEY_MESSAGE);
		this.sender = from.getStringExtra(KEY_FROM);
	}
	
	public boolean isPullback() {
		return collapseKey == CollapseKey.NOTIFICATION;
	}
	
	public boolean needsPoll() {
		return collapseKey != CollapseKey.NOTIFICATION;
	}
	
	/**
	 * Parses again on every call. A malformed body throws JSONException, which callers must catch.
	 */
	public JSONObject messageAsJSON() throws JSONException {
		return new JSONObject(this.message);
	}
}
