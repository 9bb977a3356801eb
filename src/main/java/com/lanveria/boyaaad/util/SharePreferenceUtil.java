/*
 * Stores the SDK's booleans and strings in its own private SharedPreferences file, separate from
 * the host app's.
 */
package com.lanveria.boyaaad.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences.
 */
public class SharePreferenceUtil {
	private static final String NAME = "lanveria_ad";

	private static SharedPreferences get(Context c) {
		return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/** True for a key never saved: "is_first" and "isFirstShow" start as a first time. */
	public static boolean getBooleanValue(Context c, String key) {
		// A key never saved reads as true.
		return get(c).getBoolean(key, true);
	}

	/**
	 * commit writes synchronously, so the value is on disk when this returns.
	 */
	public static void saveBoolean(Context c, boolean value, String key) {
		get(c).edit().putBoolean(key, value).commit();
	}

	public static String getStringValue(Context c, String key) {
		// A key never saved reads as an empty string.
		return get(c).getString(key, "");
	}

	public static void saveString(Context c, String value, String key) {
		get(c).edit().putString(key, value).commit();
	}
}
