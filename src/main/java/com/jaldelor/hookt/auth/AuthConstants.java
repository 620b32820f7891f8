/*
 * Decides whether a string of digits may be sent for PIN verification: it must be non-null, all
 * digits and at least six long.
 */
package com.jaldelor.hookt.auth;

import com.jaldelor.hookt.Config;
import com.jaldelor.hookt.serverapi.ServerAPIConfig;

import org.apache.commons.lang3.StringUtils;

public final class AuthConstants {

	// numbers starting with +1555 are not accepted against the production server
	private static final String NORTH_AMERICAN_555_NUMBERS_ARE_NOT_OK = "1555";
    private static final int MIN_PHONE_NUMBER_DIGITS_TO_VERIFY = 6;

    public static boolean isPhoneNumberUsableForVerification(final String digits) {
        if (digits == null) return false;
        if (! StringUtils.isNumeric(digits)) return false;
        // The 1555 prefix is refused only against the production server; example: "15551234" fails
        // there but passes on any other server.
        if (digits.startsWith(NORTH_AMERICAN_555_NUMBERS_ARE_NOT_OK) && Config.API_SERVER.equals(ServerAPIConfig.Server.Production))
            return false;
        if (digits.length() < MIN_PHONE_NUMBER_DIGITS_TO_VERIFY) return false;
        return true;
    }
}
