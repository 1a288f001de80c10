/*
 * Wraps android.util.Base64. encode returns one line with no line breaks, and decode turns the
 * text back into a String using the platform charset.
 */
package com.dordavex.gameintro.util;

/**
 * Base64编码，交由 android.util.Base64 完成
 */
public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static String decode(String str) {
		return new String(android.util.Base64.decode(str, android.util.Base64.DEFAULT));
	}
}
