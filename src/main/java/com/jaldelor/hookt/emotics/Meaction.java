/*
 * A meaction reaction whose image path ImageServerUriBuilder builds from its size and name, with a
 * flag marking whether it is the user's own.
 */
package com.jaldelor.hookt.emotics;

import android.net.Uri;

import com.jaldelor.hookt.serverapi.ImageServerUriBuilder;

import java.util.Locale;

public final class Meaction extends BaseReaction {
	public final boolean mine;
	
	Meaction(final String name, final int size, boolean mine) {
		super(name, ImageServerUriBuilder.meaction(size, name));
		this.mine = mine;
	}

	@Override
	public String fullName() {
		return name;
	}

	/**
	 * Prefixes the short name, so "wave" becomes "ma/wave"; the result is never marked as mine.
	 */
	public static Meaction byShortName(final String name, final int size) {
		final String fullName = String.format(Locale.ENGLISH, "%s/%s", 
				"ma", name);
		return new Meaction(fullName, size, false);
	}

	public Uri uri() {
		return Uri.parse(path);
	}
}
