/*
 * Builds SHA-1 hashes of normalized contact identifiers.
 */
package com.jaldelor.hookt.util;

import com.jaldelor.android.core.util.HashUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class UserHashUtils {
    private static final String FACEBOOK_PREFIX = "fb_";
    private final static Pattern NUMBERS_ONLY = Pattern.compile("\\D"); // non-numeric characters
    private final static Pattern NO_WHITESPACE = Pattern.compile("\\s");
	
    public static String calculateEmailHash(String emailAddress) {
		String cleanedEmail = NO_WHITESPACE.matcher(emailAddress.toLowerCase(Locale.ENGLISH)).replaceAll("");
		return HashUtils.sha1(cleanedEmail);
	}
    
    public static String calculateFacebookHash(String facebookId) {
        // Keeps only digits and adds the prefix, so "12-34" hashes "fb_1234".
        String cleaned = FACEBOOK_PREFIX + NUMBERS_ONLY.matcher(facebookId).replaceAll("");
        return HashUtils.sha1(cleaned);
    }

    private UserHashUtils() { }
}
