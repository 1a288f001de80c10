/*
 * Maps the active network to one code: 0 when there is none or it is not connected, 4 for wifi,
 * and 1, 2 or 3 by subtype for other networks.
 */
package com.dordavex.gameintro.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.dordavex.gameintro.MyApplication;

public class NetUtils {
	/**
	 * 当前网络类型：0 无网络，1 2G，2 3G，3 4G，4 wifi
	 */
	public static int getNetWorkType() {
		ConnectivityManager cm = (ConnectivityManager) MyApplication.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 4;
		}
		// Only the listed older subtypes give 1, and only LTE gives 3; every other subtype,
		// including unknown ones, falls to 2.
		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return 1;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return 3;
			default:
				return 2;
		}
	}
}
