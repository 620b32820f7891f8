/*
 * Holds boolean flags for four Android releases, each computed once when the class loads by
 * comparing the device SDK level. Each POST_ flag is the negation of its PRE_ flag, so it is also
 * true on that release itself.
 */
package com.jaldelor.hookt.util;

import android.os.Build;

public final class ApiLevel {
	private ApiLevel() {}

	public static final boolean PRE_ICS       = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	public static final boolean PRE_FROYO     = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
	public static final boolean PRE_HONEYCOMB = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	public static final boolean PRE_GINGERBREAD = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD;

	public static final boolean POST_ICS       = !PRE_ICS;
	public static final boolean POST_FROYO     = !PRE_FROYO;
	public static final boolean POST_HONEYCOMB = !PRE_HONEYCOMB;
	public static final boolean POST_GINGERBREAD = !PRE_GINGERBREAD;
}
