/*
 * Collects phone, SIM and system identifiers once per process and derives a device id from them.
 * The lazily created singleton reads everything in its constructor. The first getInstance call
 * therefore needs the application context and the telephony service, and later calls return the
 * same values.
 */
package com.dordavex.gameintro.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dordavex.gameintro.MyApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public class DeviceInfo {
	private String udid;
	private String imeiId;
	private String systemId; // android_id
	private String serialId; // SIM卡序列号
	private String mobile; // 手机号
	private String systemInfo; // 系统信息

	private static volatile DeviceInfo instance;

	/**
	 * Double-checked locking on the volatile field yields one instance even when threads race on
	 * first use.
	 */
	public static DeviceInfo getInstance() {
		if (instance == null) {
			synchronized (DeviceInfo.class) {
				if (instance == null) {
					instance = new DeviceInfo();
				}
			}
		}
		return instance;
	}

	@SuppressWarnings("deprecation")
	private DeviceInfo() {
		TelephonyManager tm =
				(TelephonyManager) MyApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		mobile = tm.getLine1Number();
		if (TextUtils.isEmpty(mobile)) {
			// An empty or null line number is replaced by a fixed placeholder, so getMobile never
			// returns null or empty.
			mobile = "+0000";
		}
		imeiId = tm.getDeviceId();
		serialId = tm.getSimSerialNumber();
		String model = "";
		try {
			// The model is URL-encoded, e.g. release "9" with model "AB 1" gives systemInfo
			// "9@AB+1"; if encoding fails the model stays empty.
			model = URLEncoder.encode(Build.MODEL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		systemInfo = Build.VERSION.RELEASE + "@" + model;
		systemId = Settings.Secure.getString(MyApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// 该固定的android_id值不可用作设备标识，改用imei或随机值
		try {
			if (systemId != null && !"9774d56d682e549c".equals(systemId)) {
				// A name-based UUID of the android_id bytes, so the same android_id always gives
				// the same udid; otherwise the IMEI is used the same way, and only when both are
				// unusable is a random UUID taken, which differs on each process start.
				udid = UUID.nameUUIDFromBytes(systemId.getBytes("utf8")).toString();
			} else {
				// 创建UUID
				udid = imeiId != null ? UUID.nameUUIDFromBytes(imeiId.getBytes("utf8")).toString() : UUID
						.randomUUID().toString();
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public String getUdid() {
		// Appending "" turns a null field into the text "null" rather than returning null.
		return udid + "";
	}

	public String getImeiId() {
		return imeiId + "";
	}

	public String getSystemId() {
		return systemId + "";
	}

	public String getSerialId() {
		return serialId + "";
	}

	public String getMobile() {
		return mobile;
	}

	public String getSystemInfo() {
		return systemInfo + "";
	}
}
