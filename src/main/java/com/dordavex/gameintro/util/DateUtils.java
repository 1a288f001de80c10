/*
 * Formats timestamps given in seconds as short date strings and tests whether a millisecond
 * timestamp falls on the current calendar day, all in the device's default time zone.
 */
package com.dordavex.gameintro.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
	/**
	 * 将指定秒数转换成日期
	 */
	public static String second2Date(long second) {
		// Produces text such as "03-15 08:05", without the year.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
		// Seconds are scaled to milliseconds, e.g. 90 becomes 90000 ms.
		Date date = new Date(second * 1000);
		return sdf.format(date);
	}

	/**
	 * 将指定秒数转换成日期
	 */
	public static String second2YMD(long second) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		Date date = new Date(second * 1000);
		return sdf.format(date);
	}

	/**
	 * 判断是否是当天
	 */
	public static boolean isToday(long time) {
		boolean result = false;
		// Unlike the two formatters, isToday takes milliseconds, not seconds.
		Calendar old = Calendar.getInstance();
		old.setTimeInMillis(time);
		Calendar cur = Calendar.getInstance();

		int oldYear = old.get(Calendar.YEAR);
		int curYear = cur.get(Calendar.YEAR);
		int oldMonth = old.get(Calendar.MONTH);
		int curMonth = cur.get(Calendar.MONTH);
		int oldDay = old.get(Calendar.DAY_OF_MONTH);
		int curDay = cur.get(Calendar.DAY_OF_MONTH);

		// All three fields must match; the same day of the month in another month or year gives
		// false.
		if (oldYear == curYear && oldMonth == curMonth && oldDay == curDay) {
			result = true;
		}

		return result;
	}
}
