/*
 * Invite text that acts as a CharSequence over its content while carrying an id and an optional
 * email subject. It can be read from JSON with the keys val and id and the optional key su. It
 * counts as an email invite only when the subject is non-empty.
 */
package com.jaldelor.hookt.model;

import android.text.TextUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class InviteString implements CharSequence {
	private final String content;
	public final String id;
	public final String subject;
	
	public InviteString(final String value, final String serviceName, final String emailSubject) {
		content = value;
		id = serviceName;
		subject = emailSubject;
	}
	
	public InviteString(final String value, final String contextId) {
		this(value, contextId, null);
	}
	
	public InviteString(final JSONObject in) throws JSONException {
		content = in.getString("val");
		id = in.getString("id");
		subject = in.optString("su", null);
	}
	
	public boolean isEmail() {
		return !TextUtils.isEmpty(subject);
	}
	
	@Override
	public char charAt(int location) {
		return content.charAt(location);
	}

	@Override
	public int length() {
		return content.length();
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return content.subSequence(start, end);
	}
	
	@Override
	public boolean equals(final Object other) {
		if(this == other)
			return true;

		if(!(other instanceof InviteString))
			return false;
		
		final InviteString that = (InviteString)other;
		
		return this.id.equals(that.id) 
				&& this.content.equals(that.content)
				&& (this.subject == that.subject || (null != this.subject && this.subject.equals(that.subject)));
	}
	
	@Override
	public int hashCode() {
		// A null subject hashes like an empty one, which still keeps equal objects hashing alike.
		return Arrays.hashCode(new Object[]{ id, content, subject == null ? "" : subject });
	}
	
	@Override
	public String toString() {
		return content;
	}
}
