package com.jaldelor.android.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digests written as lower-case hex.
 */
public final class HashUtils {
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * @return two lower-case hex digits for each byte
	 */
	public static String toHexString(final byte[] bytes) {
		final char[] hex = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			hex[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
			hex[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0f];
		}
		return new String(hex);
	}

	/**
	 * @return the SHA-1 of the string's UTF-8 bytes, in hex
	 */
	public static String sha1(final String s) {
		return toHexString(sha1Digest().digest(s.getBytes(UTF8)));
	}

	/**
	 * @return the SHA-1 of the file's content, in hex
	 */
	public static String sha1(final File file) throws IOException {
		final MessageDigest digest = sha1Digest();
		final InputStream in = new FileInputStream(file);
		try {
			final byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				digest.update(buffer, 0, n);
		} finally {
			in.close();
		}
		return toHexString(digest.digest());
	}

	private static MessageDigest sha1Digest() {
		try {
			return MessageDigest.getInstance("SHA-1");
		} catch (final NoSuchAlgorithmException e) {
			// every Java platform must provide SHA-1
			throw new IllegalStateException(e);
		}
	}

	private HashUtils() { }
}
