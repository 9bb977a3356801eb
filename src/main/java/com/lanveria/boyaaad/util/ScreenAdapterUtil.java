/*
 * Holds the screen density and width set by init and uses the density to pick which of an ad's
 * three image urls to load.
 */
package com.lanveria.boyaaad.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.lanveria.boyaaad.Entity.AdEntity;

/**
 * The screen's density and size, for choosing images and sizing views.
 */
public class ScreenAdapterUtil {
	/**
	 * Stays 1.0 until init runs, which selects the ldpi url.
	 */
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

	/** The ad's image url for this density: ldpi from 1.0 to below 1.4, mdpi below 1.8, else hdpi. */
	public static String getImageUrl(AdEntity ad) {
		// The ranges give 1.0 and 1.3 ldpi, 1.5 mdpi, and 2.0 or 3.0 hdpi; a density below 1.0,
		// such as 0.75, also reaches hdpi.
		if (density >= 1.0f && density < 1.4f) {
			return ad.getLdpiImageurl();
		} else if (density >= 1.4f && density < 1.8f) {
			return ad.getMdpiImageurl();
		}
		return ad.getHdpiImageurl();
	}
}
