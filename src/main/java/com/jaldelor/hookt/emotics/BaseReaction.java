/*
 * A named reaction with an optional path string, whose full name subclasses define. The split
 * helper breaks a value into lowercase tokens.
 */
package com.jaldelor.hookt.emotics;

import android.net.Uri;

import java.util.Locale;

/**
 * Representation of a member in a ReactionPack
 *
 */
public abstract class BaseReaction {

	BaseReaction(final String _name, final String _path) {
		this.name = _name;
		this.path = _path;
	}
	
	BaseReaction(final String _name, final Uri path) {
		this.name = _name;
		// A null Uri leaves path null.
		this.path = (path == null) ? null : path.toString();
	}

	protected static final String SPLITTER = "[_/]";

	public final String name;
	public final String path;
	
	public abstract String fullName();
	
	static String[] split(final String value)
	{
		// For example, "Foo_Bar/Baz" gives ["foo", "bar", "baz"]. The fixed English locale keeps
		// lowercasing the same on every device.
		return value.toLowerCase(Locale.ENGLISH).split(SPLITTER);
	}
}
