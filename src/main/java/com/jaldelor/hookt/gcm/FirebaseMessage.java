/*
 * Holds one push message in three immutable fields, built either from an Intent's string extras or
 * from a Firebase RemoteMessage, and classifies it by its collapse key. A NOTIFICATION key marks a
 * pullback. Any other key, including an unknown one that maps to null, means a poll is needed.
 */
package com.jaldelor.hookt.gcm;

import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public final class FirebaseMessage {

	private static final String KEY_COLLAPSE_KEY = "collapse_key";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_FROM = "from";

	public final CollapseKey collapseKey;
	public final String message;
	public final String sender;
	
	@Override
	public String toString() {
		return "FirebaseMessage(collapseKey=" + this.collapseKey + ", message=" + this.message + ", sender=" + this.sender + ")";
	}

	public FirebaseMessage(Intent intent) {
		collapseKey = CollapseKey.key(intent.getStringExtra(KEY_COLLAPSE_KEY));
		message = intent.getStringExtra(KEY_MESSAGE);
		sender = intent.getStringExtra(KEY_FROM);
	}

	public FirebaseMessage(RemoteMessage remoteMessage) {
		collapseKey = CollapseKey.key(remoteMessage.getCollapseKey());
		// Unlike the Intent form, which reads the text as a plain extra, this form takes it from
		// the data payload map under the message key.
		message = remoteMessage.getData().get(KEY_MESSAGE);
		sender = remoteMessage.getFrom();
	}
	
	public boolean isPullback() {
		return collapseKey == CollapseKey.NOTIFICATION;
	}
	
	/**
	 * This is the exact negation of isPullback, so a null collapse key counts as needing a poll.
	 */
	public boolean needsPoll() {
		return collapseKey != CollapseKey.NOTIFICATION;
	}
	
	/**
	 * Parses the text again on each call, and a message that is not a JSON object throws
	 * JSONException.
	 */
	public JSONObject messageAsJSON() throws JSONException {
		return new JSONObject(this.message);
	}

}
