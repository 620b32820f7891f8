package com.jaldelor.hookt.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.jaldelor.android.core.util.Device;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.auth.AccountProvider;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Phone number helpers that take the default region from the account's phone number when available.
 */
public final class PhoneNumberUtils {
    
    //
    // FIELDS
    //
    
	private static String mockDevicePhoneNumberOverride = null;
	/**
	 * Read only in debuggable builds; when present, its first line replaces the device's own
	 * number.
	 */
	private static final File MOCK_PHONE_NUMBER_OVERRIDE_FILE = new File(
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), 
			"hookt-phone-number-of-a-unicorn.txt");
	
	private static final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
	
	/**
	 * Preload libPhoneNumbers with the hope that by the time the user hits a screen that uses
	 * libPhoneNumbers, it will already be initialized.
	 */
	public static synchronized void initialize(Context context) {
		// Warms the library on a daemon thread so this call returns without waiting for metadata
		// loading.
		triggerLibPhoneNumberInitialize(true);
		if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			maybeInitializeMockPhoneNumberOverrides();
		}
	}
	
	/**
	 * Try to get the normalized phone number digits of the device, or the override read from the
	 * mock phone number file if there is one.
	 *
	 * @return The normalized phone number digits of the device or null.
	 */
	public static synchronized String tryGetNormalizedDevicePhoneNumberDigits(Context context) {
		// An override, even an empty one from a blank file, always wins over the telephony number.
		String phoneNumber = mockDevicePhoneNumberOverride != null ? mockDevicePhoneNumberOverride
				: actualTryGetNormalizedDevicePhoneNumberDigits(context);
		toastDevicePhoneNumberOverride(context, phoneNumber);
		return phoneNumber;
	}
	
	/**
	 * Region comes from the account number first, then from the device country; the result is
	 * upper case.
	 */
	public static String getCountry(Context context) {
	    final String phoneNumber = AccountProvider.info().phoneNumber();
	    if (StringUtils.isNotBlank(phoneNumber)) {
    	    try {
    	        // The stored number carries no "+", and a null region requires one; e.g.
    	        // "16045551234" becomes "+16045551234", country code 1, region "US".
    	        Phonenumber.PhoneNumber number = phoneNumberUtil.parse("+" + phoneNumber, null);
    	        String region = phoneNumberUtil.getRegionCodeForCountryCode(number.getCountryCode());
    	        if(StringUtils.isNotBlank(region)) {
    	            return region.toUpperCase(Locale.ENGLISH);
    	        }
    	    } catch (NumberParseException ex) {}
	    }
		
        /**
         * Best fallback is the device's country.
         */
        return Device.getCountry(context).toUpperCase(Locale.ENGLISH);
	}
	
	/**
	 * Get a phone number's normalized digits.
	 * 
	 * @param rawInput
	 *            A phone number.
	 * 
	 * @return A phone number's normalized digits.
	 */
	public static String getNormalizedDigits(Context context, String rawInput) {
	    return getNormalizedDigits(context, rawInput, null);
	}

	/**
	 * Get a phone number's normalized digits.
	 *
	 * @param rawInput
	 *            A phone number.
	 * @param defaultRegion
	 *            A specific region to look in.
	 * @return A phone number's normalized digits.
	 */
	public static String getNormalizedDigits(Context context, String rawInput, String defaultRegion) {
	    // A blank region falls back to getCountry.
	    defaultRegion = StringUtils.defaultIfBlank(defaultRegion, getCountry(context));
	    return getNormalizedDigitsWithDefaultRegion(rawInput, defaultRegion);
	}

	/**
	 * Get a phone number's normalized digits. Call triggerLibPhoneNumberInitialize(true) to trigger once
	 * early in the application for best results.
	 * 
	 * @param rawInput
	 *            A phone number.
	 * @param defaultRegionCode
	 *            A specific region to look in.
	 * @return A phone number's normalized digits.
	 */
	public static String getNormalizedDigitsWithDefaultRegion(String rawInput,
			String defaultRegionCode) {
		// Empty or null regions are rejected up front.
		if (TextUtils.isEmpty(defaultRegionCode)) {
			throw new NullPointerException("No default region provided");
		}
		try {
			// Parsing the stripped digits drops any "+", so the digits are read as a number in
			// defaultRegionCode.
			Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(stripNonDigits(rawInput), defaultRegionCode);

			/*
			 * If the national number already starts with the country code, return it as is,
			 * except for the IN and KZ cases below.
			 */
			String countryCode = String.valueOf(phoneNumber.getCountryCode());
			String nationalNumber = String.valueOf(phoneNumber.getNationalNumber());
			// In IN and KZ a national number can really begin with the country code's digits, so
			// there it is always reformatted.
			Boolean ignoreFormattingCheck = (defaultRegionCode.equals("IN") && nationalNumber.startsWith("91"))
					|| (defaultRegionCode.equals("KZ") && nationalNumber.startsWith("7"));
			if (nationalNumber.startsWith(countryCode) && !ignoreFormattingCheck) {
				return nationalNumber; // Is already "normalized", no need to re-format.
			} else {
				// Reparses the raw input so a leading "+" counts; e.g. "+1 604-555-1234" gives
				// "16045551234".
				return stripNonDigits(phoneNumberUtil.format(phoneNumberUtil.parse(rawInput, defaultRegionCode),
						PhoneNumberUtil.PhoneNumberFormat.E164));
			}
		} catch (NumberParseException e) {
			// Unparseable input still yields its bare digits.
			return stripNonDigits(rawInput);
		}
	}
	
	/**
	 * To be actually possible a number must both satisfy the formatting rules for its region AND be part of known valid
	 * number blocks in its area.
	 * @param country
	 * 			A country (presumably derived from the SIM card). Most certainly NOT derived from the device's current location!
	 * @param number
	 * 			A telephone number
	 * @return <code>true</code> if the number as provided is possible for the supplied <code>region</code> 
	 */
	public static boolean isPossiblePhoneNumber(String country, String number) {
		// Null and unparseable numbers both count as not possible.
		if (number == null) {
			return false;
		}
		
		try {
			return phoneNumberUtil.isPossibleNumber(phoneNumberUtil.parse(number, country));
		} catch (NumberParseException e) {
			return false;
		}
	}
    
    //
    // PRIVATE HELPERS
    //
    
	private static String stripNonDigits(String rawInput) {
		// Keeps ASCII 0-9 only; a null input throws.
		StringBuilder normalizedPhoneNumber = new StringBuilder(rawInput.length());
		for (char c : rawInput.toCharArray()) {
			if ('0' <= c && c <= '9') {
				normalizedPhoneNumber.append(c);
			}
		}
		return normalizedPhoneNumber.toString();
	}
	
	private static void triggerLibPhoneNumberInitialize(boolean startBackgroundThread) {
		Runnable initializer = new Runnable() {
			@Override
			public void run() {
				try {
					// A fixed parse and format forces the library to load its metadata now, not on
					// first real use.
					Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse("+15555555555", "US");
					phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
				} catch (NumberParseException e) {
					// ignored
				}
			}
		};

		if (startBackgroundThread) {
			Thread thread = new Thread(initializer);
			thread.setName("PhoneNumberUtils[libPhoneNumber.preInitializer]");
			thread.setPriority(Thread.MAX_PRIORITY);
			// A daemon thread does not keep the process alive at exit.
			thread.setDaemon(true); // Make sure the init thread doesn't
			// prevent application termination.
			thread.start();
		} else {
			initializer.run();
		}
	}
	
	private static String actualTryGetNormalizedDevicePhoneNumberDigits(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
				Context.TELEPHONY_SERVICE);
		// Null when there is no telephony service, no phone radio or no line number.
		if (telephonyManager == null) {
			return null;
		} else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return null;
		}

		String rawDevicePhoneNumber = telephonyManager.getLine1Number();
		if (TextUtils.isEmpty(rawDevicePhoneNumber)) {
			return null;
		}

		return PhoneNumberUtils.getNormalizedDigits(context, rawDevicePhoneNumber);
	}
	
	private synchronized static void maybeInitializeMockPhoneNumberOverrides() {
		if (MOCK_PHONE_NUMBER_OVERRIDE_FILE.exists() && MOCK_PHONE_NUMBER_OVERRIDE_FILE.canRead()) {
			try (FileReader fileReader = new FileReader(MOCK_PHONE_NUMBER_OVERRIDE_FILE);
					BufferedReader bufferedReader = new BufferedReader(fileReader)) {
				// Only the first line is used, trimmed; a read error is logged and leaves the
				// override null.
				mockDevicePhoneNumberOverride = StringUtils.trimToEmpty(bufferedReader.readLine());
			} catch (Exception ex) {
				Log.e("PhoneNumbers", ex);
			}
		}
	}

	public static void toastDevicePhoneNumberOverride(final Context context, final String devicePhoneNumber) {
		// The application context keeps the posted toast from holding an Activity.
		final Context appContext = context.getApplicationContext();
		Runnable makeToast = new Runnable() {
			@Override
			public void run() {
				if (mockDevicePhoneNumberOverride != null) {
					Toast.makeText(
									appContext,
									String.format("%s: %s", MOCK_PHONE_NUMBER_OVERRIDE_FILE, devicePhoneNumber),
									Toast.LENGTH_LONG).show();
				}
			}
		};
		// Toasts must be shown from a looper thread, so calls from other threads are posted to the
		// main looper.
		if (Device.isOnMainThread()) {
			makeToast.run();
		} else {
			new Handler(Looper.getMainLooper()).post(makeToast);
		}
	}
	
}
