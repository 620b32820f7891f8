package com.jaldelor.hookt.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public final class Device {
	
	enum TimeFormat {
		MILITARY, AM_PM
	}

	/**
	 * Only the value 12 means AM_PM, and any other stored value means MILITARY. If the setting was
	 * never stored, AM_PM is returned.
	 */
	public static TimeFormat getTimeFormat(final Context context) {
		try {		
			final int timeSetting = Settings.System.getInt(context.getContentResolver(), Settings.System.TIME_12_24);
	
			return (12 == timeSetting) ? TimeFormat.AM_PM : TimeFormat.MILITARY;
			
		} catch (final Settings.SettingNotFoundException e) {
			return TimeFormat.AM_PM;
		}
	}
	
	public static void showHooktInPlayStore(final Context context) {
		com.jaldelor.android.core.util.Device.showInPlayStore(context, "com.jaldelor.hookt");
	}

	/**
	 * An ID that is shared by many devices and is therefore treated as missing.
	 */
	private static final String BROKEN_FROYO_DEV_ID = "9774d56d682e549c";
	
	/**
	 * DO NOT USE!
	 * This is here to return the old device id to any presently available users that have not yet migrated their data
	 */
	public static String getOldDeviceIdForMigrationPurposesOnly(final Context context) {
		final TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		final String devId = telMgr.getDeviceId();
		
		// A missing ID and the shared ID both map to the same fixed fallback string.
		return TextUtils.isEmpty(devId) || BROKEN_FROYO_DEV_ID.equals(devId) ? "00000000000" : devId;
	}

	/**
	 * Generates a UUID that represents this device.
	 * 
	 * The first available of the Android ID, the telephony device ID, the build serial
	 * or a random UUID is used to construct a type 3 UUID.
	 */
	public static String getId(final Context context) {
		// The sources are tried in order: Android ID, telephony device ID, build serial (only when
		// ApiLevel.POST_GINGERBREAD), and finally a random UUID.
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		if (BROKEN_FROYO_DEV_ID.equals(deviceId))
			deviceId = null;
		
		if(StringUtils.isBlank(deviceId))
		{
			final TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			
			if(telMgr!=null)
				deviceId = telMgr.getDeviceId();
		}
		
		if(StringUtils.isBlank(deviceId) && ApiLevel.POST_GINGERBREAD) 
			deviceId = getBuildSerial();
				
		// With the random fallback, every call returns a different ID, so callers should store the
		// result.
		if(StringUtils.isBlank(deviceId))
			deviceId = UUID.randomUUID().toString();
		
		try {
			// A name-based (type 3) UUID gives the same output for the same source string, so the
			// raw hardware ID itself is never returned.
			deviceId = UUID.nameUUIDFromBytes(deviceId.getBytes("UTF-8")).toString(); 
		} catch (UnsupportedEncodingException e) {
			// this/these should never be thrown... 				
			deviceId = "badf00d0-0000-0000-0000-bad0beef0bad";
		}

		return deviceId;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static String getBuildSerial() {
		return Build.SERIAL;
	}
}
