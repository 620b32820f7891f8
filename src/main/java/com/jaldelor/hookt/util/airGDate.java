package com.jaldelor.hookt.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Date helpers of the older generation.
 */
public class airGDate {

	private airGDate() {}

	/**
	 * The number of days in the month (0 = January, as in Calendar and Time) of the year, or -1
	 * for a month outside 0-11.
	 */
	public static int getMonthDays(final int month, final int year) {
		if (month < Calendar.JANUARY || month > Calendar.DECEMBER)
			return -1;
		return new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
	}
}
