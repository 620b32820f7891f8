package com.jaldelor.hookt.util;

import android.content.Context;

import com.jaldelor.android.core.util.HashUtils;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility for converting a phone number to Hookt's hashed phone number format.
 * 
 * This class is not thread safe.
 */
public final class PhoneNumberHasher {
	/**
	 * E.164 numbers have at most 15 digits, so this digit buffer cannot overflow.
	 */
	private static final int MAX_PHONE_NUMBER_LENGTH = 24;
	
	// Length of a SHA-1 digest in bytes
	private static final int NUM_BYTES_IN_SHA1 = 20;
	
	private static final int INITIAL_CACHE_SIZE = 213;
	
	private static String defaultRegion;
	/**
	 * Static and keyed by the raw input, so the cache is shared by all instances; its entries are
	 * valid only for one region, since the same raw text can normalize differently elsewhere.
	 */
	private static final ConcurrentHashMap<String, String> normalizedCache =
			new ConcurrentHashMap<String, String>(INITIAL_CACHE_SIZE);
	private final PhoneNumberUtil libPhoneNumberUtil = PhoneNumberUtil.getInstance();
	/**
	 * These buffers are reused by every call, so one instance must not hash on two threads at
	 * once.
	 */
	private final Phonenumber.PhoneNumber libPhoneNumber = new Phonenumber.PhoneNumber();
	private final StringBuilder libPhoneNumberNormalized = new StringBuilder(MAX_PHONE_NUMBER_LENGTH);
	private final byte[] phoneNumberDigits = new byte[MAX_PHONE_NUMBER_LENGTH];
	private final MessageDigest hashDigest = getDigestSha1();
	private final byte[] hashBytes = new byte[NUM_BYTES_IN_SHA1];

	public PhoneNumberHasher(Context context) {
		this(PhoneNumberUtils.getCountry(context).toUpperCase(Locale.ENGLISH));
	}

	PhoneNumberHasher(String region) {
		// Clears the cache when the region changes, since cached entries were normalized against
		// the old region.
		if (!StringUtils.equals(defaultRegion, region)) {
			defaultRegion = region;
			normalizedCache.clear();
		}
	}

	/**
	 * If the phone number is valid, its normalized digits are SHA1-hashed and returned, else returns null.
	 * Normalized numbers are cached until the default region changes.
	 *
	 * @param phoneNumber
	 *            A phone number (random formatting is okay).
	 * 
	 * @return The phone number's normalized digits SHA1-hashed or null.
	 */
	public String tryHash(String phoneNumber) {
		String normalized = normalizedCache.get(phoneNumber);
		if (normalized == null) {
			libPhoneNumber.clear();
			try {
				libPhoneNumberUtil.parse(phoneNumber, defaultRegion, libPhoneNumber);
			} catch (NumberParseException e) {
				// Parse failures are not cached, so a bad input is reparsed on every call.
				return null;
			}

			libPhoneNumberUtil.format(libPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164, libPhoneNumberNormalized);
			normalized = libPhoneNumberNormalized.toString();
			normalizedCache.put(phoneNumber, normalized);
		} 

		// Only ASCII digits are hashed, e.g. "+16045551234" hashes the 11 bytes "16045551234".
		int numNormalizedDigits = getPhoneNumberDigits(normalized.toCharArray());
		return hashDigits(numNormalizedDigits);
	}

	private String hashDigits(int numDigits) {
		hashDigest.update(phoneNumberDigits, 0, numDigits);
		try {
			// digest() also resets hashDigest, so the next call starts from an empty state.
			hashDigest.digest(hashBytes, 0, NUM_BYTES_IN_SHA1);
		} catch (DigestException e) {
			return null;
		}
		return HashUtils.toHexString(hashBytes);
	}

	private static MessageDigest getDigestSha1() {
		try {
			return MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e1) {
			return null;
		}
	}

	private int getPhoneNumberDigits(char[] phoneNumber) {
		int numDigits = 0;
		for (int i = 0; i < phoneNumber.length; i++) {
			if ('0' <= phoneNumber[i] && phoneNumber[i] <= '9') {
				phoneNumberDigits[numDigits++] = (byte) phoneNumber[i];
			}
		}
		return numDigits;
	}
}
