/*
 * Converts dp to pixels using the screen density and rounds to the nearest pixel: 3 dp at density
 * 1.5 is 4.5, and adding 0.5 truncates to 5.
 */
package com.dordavex.gameintro.util;

import com.dordavex.gameintro.MyApplication;

public class DimenUtils {
	/**
	 * dp 转 px，按屏幕密度换算
	 */
	public static int dp2px(int dp) {
		float density = MyApplication.getContext().getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
