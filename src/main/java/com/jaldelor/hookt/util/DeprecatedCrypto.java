package com.jaldelor.hookt.util;

import com.jaldelor.android.core.crypto.SaltnCrypt;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The password-based encryption that values in the device preferences were once stored with
 * (SaltnCrypt, keyed by a pass phrase, with the first 8 bytes of the phrase's MD5 as salt). Only
 * decryption is left, to move old values to plain storage.
 */
public class DeprecatedCrypto {

	/**
	 * @return the plain text of a Base64 value encrypted with seed, or null when it does not decrypt
	 */
	public static String decrypt(String seed, String encrypted) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		final byte[] salt = Arrays.copyOf(MessageDigest.getInstance("MD5").digest(seed.getBytes("UTF-8")), 8);
		return new SaltnCrypt(seed, salt).decrypt(encrypted);
	}
}
