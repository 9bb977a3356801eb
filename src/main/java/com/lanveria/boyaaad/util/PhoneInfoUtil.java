/*
 * Builds a JSON string describing the device (ANDROID_ID, model, brand, OS version, screen size
 * and language) for the ad server.
 */
package com.lanveria.boyaaad.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Describes the device for the server.
 */
public class PhoneInfoUtil {

	/** A JSON string: device id, model, OS, screen and language. */
	public static String getInfoAboutDevice(Context c) {
		JSONObject device = new JSONObject();
		try {
			DisplayMetrics dm = c.getResources().getDisplayMetrics();
			device.put("device_id", Settings.Secure.getString(c.getContentResolver(),
					Settings.Secure.ANDROID_ID));
			device.put("model", Build.MODEL);
			device.put("brand", Build.BRAND);
			device.put("os", "android");
			device.put("os_version", Build.VERSION.RELEASE);
			device.put("screen", dm.widthPixels + "x" + dm.heightPixels);
			device.put("language", Locale.getDefault().getLanguage());
		} catch (Exception e) {
		}
		// Keys put before an exception stay, so the string may lack the later fields; it is at
		// worst an empty object.
		return device.toString();
	}
}
