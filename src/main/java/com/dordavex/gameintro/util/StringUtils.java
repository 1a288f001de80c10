/*
 * Builds request parameters from a string map, and formats millisecond times as year-month-day
 * hours:minutes in the device's time zone.
 */
package com.dordavex.gameintro.util;

import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class StringUtils {
	/**
	 * 由参数Map生成请求参数
	 */
	public static RequestParams buildRequestParams(HashMap<String, String> params) {
		return new RequestParams(params);
	}

	/**
	 * 将毫秒数格式化为 yyyy-MM-dd HH:mm
	 */
	public static String formatDate(long millis) {
		// Creating a formatter on each call keeps callers from sharing a SimpleDateFormat, which
		// is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		return sdf.format(new Date(millis));
	}
}
