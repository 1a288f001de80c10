/*
 * Reads and writes app-wide settings in one private preferences file, choosing the typed getter or
 * setter by the runtime class of the value passed in.
 */
package com.dordavex.gameintro.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordavex.gameintro.MyApplication;

/**
 * 公共配置，保存在同一个SharedPreferences文件中；取值的类型由默认值的类型决定
 */
public class PublicSPUtils {

	private static final String FILE_NAME = "public_sp";

	private static SharedPreferences getSp() {
		return MyApplication.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static Object get(String key, Object defaultObject) {
		SharedPreferences sp = getSp();
		// A default of another type, or null, matches no branch and returns null; callers cast the
		// result, so get("default_login", false) gives a Boolean.
		if (defaultObject instanceof String) {
			return sp.getString(key, (String) defaultObject);
		} else if (defaultObject instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultObject);
		} else if (defaultObject instanceof Integer) {
			return sp.getInt(key, (Integer) defaultObject);
		} else if (defaultObject instanceof Long) {
			return sp.getLong(key, (Long) defaultObject);
		} else if (defaultObject instanceof Float) {
			return sp.getFloat(key, (Float) defaultObject);
		}
		return null;
	}

	public static void put(String key, Object object) {
		SharedPreferences.Editor editor = getSp().edit();
		// A value of another type is skipped and the key stays unchanged, though apply still runs.
		if (object instanceof String) {
			editor.putString(key, (String) object);
		} else if (object instanceof Boolean) {
			editor.putBoolean(key, (Boolean) object);
		} else if (object instanceof Integer) {
			editor.putInt(key, (Integer) object);
		} else if (object instanceof Long) {
			editor.putLong(key, (Long) object);
		} else if (object instanceof Float) {
			editor.putFloat(key, (Float) object);
		}
		// apply updates the in-memory values at once and writes the file in the background, so a
		// following get sees the new value.
		editor.apply();
	}
}
