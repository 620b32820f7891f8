package com.jaldelor.hookt.util;

import android.content.res.Resources;
import android.text.util.Linkify;
import android.widget.TextView;

import com.jaldelor.android.core.util.HashUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String rules of the older generation: defined/trim/compare checks, string resources with
 * format arguments, user hashes (SHA-1 hex), generated passwords and links in text.
 */
public class airGString {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Schemes whose prefix is written in lower case by normalizeURIs. */
	private static final Pattern URI_SCHEME = Pattern.compile("\\b(https?|rtsp)://", Pattern.CASE_INSENSITIVE);

	private static final char[] PASSWORD_CHARS =
			"abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
	private static final int PASSWORD_LENGTH = 12;
	private static final SecureRandom sRandom = new SecureRandom();

	private airGString() {}

	/** Not null and not empty. */
	public static boolean isDefined(final String s) {
		return s != null && s.length() > 0;
	}

	/** The text without leading and trailing white space; null stays null. */
	public static String trimString(final CharSequence s) {
		return (s == null) ? null : s.toString().trim();
	}

	/** Equal strings, or both null. */
	public static boolean sameString(final String a, final String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	/** The number in s, or defaultValue when s is not a long. */
	public static long parseLong(final String s, final long defaultValue) {
		if (s == null)
			return defaultValue;
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * The string resource, formatted with args when there are any (without args a "%" in the
	 * string is kept as it is).
	 */
	public static String getStringResource(final Resources res, final int resId, final Object... args) {
		if (args == null || args.length == 0)
			return res.getString(resId);
		return res.getString(resId, args);
	}

	/** Turns the parts of the view's text that match mask (Linkify.*) into links. */
	public static void addLinks(final TextView view, final int mask) {
		if (view != null)
			Linkify.addLinks(view, mask);
	}

	/** Writes the scheme of each http, https and rtsp URI in lower case, e.g. "HTTP://a.b" to "http://a.b". */
	public static String normalizeURIs(final String text) {
		if (text == null)
			return null;
		final Matcher m = URI_SCHEME.matcher(text);
		final StringBuffer sb = new StringBuffer(text.length());
		while (m.find())
			m.appendReplacement(sb, m.group().toLowerCase(Locale.ENGLISH));
		m.appendTail(sb);
		return sb.toString();
	}

	/** A random password of letters and digits. */
	public static String genUserPassword() {
		final char[] pwd = new char[PASSWORD_LENGTH];
		for (int i = 0; i < pwd.length; i++)
			pwd[i] = PASSWORD_CHARS[sRandom.nextInt(PASSWORD_CHARS.length)];
		return new String(pwd);
	}

	/** computeUserHash with a new SHA-1 digest. */
	public static String computeUserHash(final StringBuffer buffer, final String data) {
		return computeUserHash(null, buffer, data);
	}

	/**
	 * The user hash of data: the lower-case hex SHA-1 of its UTF-8 bytes, e.g. for a normalized
	 * phone number without "+" or a lower-case e-mail address. digest (SHA-1; null for a new one)
	 * and buffer (null for a new one) may be reused across calls; null data gives null.
	 */
	public static String computeUserHash(MessageDigest digest, StringBuffer buffer, final String data) {
		if (data == null)
			return null;
		if (digest == null) {
			try {
				digest = MessageDigest.getInstance("SHA-1");
			} catch (NoSuchAlgorithmException ex) {
				airGLogger.e(ex);
				return null;
			}
		}
		digest.reset();
		final String hex = HashUtils.toHexString(digest.digest(data.getBytes(UTF8)));
		if (buffer == null)
			return hex;
		buffer.setLength(0);
		buffer.append(hex);
		return buffer.toString();
	}
}
