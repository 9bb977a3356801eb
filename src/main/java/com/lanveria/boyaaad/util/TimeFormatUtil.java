/*
 * Formats a millisecond time as the device's local date and time followed by its zone offset.
 */
package com.lanveria.boyaaad.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats times for the server: local time with its zone offset.
 */
public class TimeFormatUtil {

	public static String getTimeWithZone(long ms) {
		// Built per call, so concurrent callers never share a SimpleDateFormat; Z appends the
		// offset, for example +0800.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
		return format.format(new Date(ms));
	}
}
