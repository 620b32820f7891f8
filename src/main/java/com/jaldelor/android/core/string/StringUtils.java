package com.jaldelor.android.core.string;

import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;

import java.util.Collection;

public final class StringUtils {

	/**
	 * @return true if s has the form of an email address
	 */
	public static boolean isPossibleEmail(final String s) {
		return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
	}

	/**
	 * @return the strings separated by ", ", in the collection's iteration order
	 */
	public static String join(final Collection<String> strings) {
		return TextUtils.join(", ", strings);
	}

	/**
	 * Adds links for the Linkify mask to text and draws them in color, underlined or not.
	 * @return text
	 */
	public static CharSequence linkify(final Spannable text, final int mask, final int color, final boolean underline) {
		Linkify.addLinks(text, mask);
		for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
			final int start = text.getSpanStart(span);
			final int end = text.getSpanEnd(span);
			final int flags = text.getSpanFlags(span);
			text.removeSpan(span);
			text.setSpan(new URLSpan(span.getURL()) {
				@Override
				public void updateDrawState(final TextPaint ds) {
					ds.setColor(color);
					ds.setUnderlineText(underline);
				}
			}, start, end, flags);
		}
		return text;
	}

	private StringUtils() { }
}
