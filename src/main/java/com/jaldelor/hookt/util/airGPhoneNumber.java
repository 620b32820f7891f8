package com.jaldelor.hookt.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jaldelor.android.core.util.Device;

import java.util.Locale;

/**
 * Phone numbers for the older generation, read in the device's country (SIM, network or locale)
 * unless they start with "+": the normalized form is E.164 (e.g. "+16045551234"), and so is the
 * formatted form, which screens show and send as the API takes it (an MSISDN without dashes).
 */
public class airGPhoneNumber {

	private static final PhoneNumberUtil sUtil = PhoneNumberUtil.getInstance();

	private airGPhoneNumber() {}

	/**
	 * The number in E.164. Input that cannot be read as a number gives its digits (with a
	 * leading "+" if it had one); null or input without digits gives null.
	 */
	public static String normalize(final Context context, final String number) {
		if (number == null)
			return null;
		final Phonenumber.PhoneNumber parsed = parse(context, number);
		if (parsed != null)
			return sUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);

		final String trimmed = number.trim();
		final StringBuilder digits = new StringBuilder(trimmed.length());
		for (int i = 0; i < trimmed.length(); i++) {
			final char c = trimmed.charAt(i);
			if (c >= '0' && c <= '9')
				digits.append(c);
		}
		if (digits.length() == 0)
			return null;
		return trimmed.startsWith("+") ? "+" + digits : digits.toString();
	}

	/** The number in E.164, for the field and the API; input that cannot be read as a number comes back trimmed. */
	public static String normalizeAndFormat(final Context context, final String number) {
		if (number == null)
			return null;
		final Phonenumber.PhoneNumber parsed = parse(context, number);
		if (parsed == null)
			return number.trim();
		return sUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
	}

	/** A number that exists in its country's numbering plan. */
	public static boolean isValidPhoneNumber(final Context context, final String number) {
		final Phonenumber.PhoneNumber parsed = parse(context, number);
		return parsed != null && sUtil.isValidNumber(parsed);
	}

	/** The same number once both are normalized (two missing numbers are the same). */
	public static boolean isSameNumber(final Context context, final String a, final String b) {
		return airGString.sameString(normalize(context, a), normalize(context, b));
	}

	/** The device's own number as the SIM reports it, or null. */
	public static String getDeviceNumber(final Context context) {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
			return null;
		try {
			return tm.getLine1Number();
		} catch (SecurityException ex) {
			airGLogger.w("No access to the device number: %s", ex.getMessage());
			return null;
		}
	}

	private static Phonenumber.PhoneNumber parse(final Context context, final String number) {
		if (number == null || number.trim().length() == 0)
			return null;
		try {
			return sUtil.parse(number.trim(), getRegion(context));
		} catch (NumberParseException ex) {
			return null;
		}
	}

	private static String getRegion(final Context context) {
		final String country = Device.getCountry(context);
		return (country == null) ? "" : country.toUpperCase(Locale.ENGLISH);
	}
}
