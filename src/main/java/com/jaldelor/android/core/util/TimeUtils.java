/*
 * Turns a millisecond timestamp into a short label whose form depends on how far back it lies in
 * calendar terms, and caches the device's 12/24-hour setting for same-day times.
 * getHumanReadableTimestamp reads that setting through getTimeFormat, which queries system
 * settings only on its first call.
 */
package com.jaldelor.android.core.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class TimeUtils
{
	public enum TimeFormat
	{
		NOT_YET_INITIALIZED,
		MILITARY,
		AM_PM
	}
	
	/**
	 * Cached for the life of the process, so a later change to the device's 12/24 setting is not
	 * picked up.
	 */
	private static TimeFormat timeFormat = TimeFormat.NOT_YET_INITIALIZED;
	
	static final SimpleDateFormat FORMAT_SAME_WEEK = new SimpleDateFormat("E", Locale.getDefault());

	static final SimpleDateFormat FORMAT_SAME_DAY_12 = new SimpleDateFormat("h:mm a", Locale.getDefault());
	/**
	 * Pattern "H" counts hours 0–23, so 00:05 prints as "0:05".
	 */
	static final SimpleDateFormat FORMAT_SAME_DAY_24 = new SimpleDateFormat("H:mm", Locale.getDefault());

	static final SimpleDateFormat FORMAT_SAME_YEAR = new SimpleDateFormat("MMM d", Locale.getDefault());
	
	static final SimpleDateFormat FORMAT_OLD_YEAR = new SimpleDateFormat("yyyy MMM d", Locale.getDefault());
	
	public static String getHumanReadableTimestamp(final long timestamp, Context context, String textYesterday)
	{
		final Calendar calNow = Calendar.getInstance();
		final Calendar calTimestamp = Calendar.getInstance();
		calTimestamp.setTimeInMillis(timestamp);
		
		// Day-of-year and year are compared separately. A timestamp three days earlier in the same
		// year gives dayCount 3 and yearsBetween 0, so it prints as a weekday name such as Mon.
		// Any timestamp in an earlier year uses the format with the year.
		int dayCount = calNow.get(Calendar.DAY_OF_YEAR) - calTimestamp.get(Calendar.DAY_OF_YEAR);
		int yearsBetween = calNow.get(Calendar.YEAR) - calTimestamp.get(Calendar.YEAR);
		
		String timeString;
		if(yearsBetween == 0)
		{
			if(dayCount == 0)
			{
				SimpleDateFormat format = (TimeFormat.AM_PM == TimeUtils.getTimeFormat(context)) ?
						FORMAT_SAME_DAY_12 : FORMAT_SAME_DAY_24;
				timeString = format.format(calTimestamp.getTime());
			}
			else if(dayCount == 1)
				timeString = textYesterday;
			else if(dayCount < 7)
				timeString = FORMAT_SAME_WEEK.format(calTimestamp.getTime());
			else
				timeString = FORMAT_SAME_YEAR.format(calTimestamp.getTime());
		}
		else
			timeString = FORMAT_OLD_YEAR.format(calTimestamp.getTime());
		
		return timeString;
	}
	
	public static TimeFormat getTimeFormat(Context context)
	{
		if(timeFormat != TimeFormat.NOT_YET_INITIALIZED)
		{
			return timeFormat;
		}
	
		final ContentResolver resolver = context.getContentResolver();
		try
		{
			// TIME_12_24 holds 12 for a 12-hour clock, and any other stored value selects the
			// 24-hour format.
			timeFormat = (12 == Settings.System.getInt(resolver, Settings.System.TIME_12_24))
				? TimeFormat.AM_PM
				: TimeFormat.MILITARY;
		}
		catch(SettingNotFoundException e)
		{
			//
			// Assume 12-hour clock
			//
			timeFormat = TimeFormat.AM_PM;
		}
		
		return timeFormat;
	}
}
