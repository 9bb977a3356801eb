package com.lanveria.boyaaad.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * The screen's density and size, for choosing images and sizing views.
 */
public class ScreenAdapterUtil {
	public static float density = 1.0f;
	public static int width;

	public static void init(DisplayMetrics dm) {
		density = dm.density;
		width = dm.widthPixels;
	}

	/** True in landscape. */
	public static boolean isScreenChange(Context c) {
		return c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
