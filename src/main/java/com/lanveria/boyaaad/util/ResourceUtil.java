/*
 * Resolves resource ids by name and type in the calling app's own package, so the SDK works
 * without compiled R references.
 */
package com.lanveria.boyaaad.util;

import android.content.Context;

/**
 * Looks resources up by name in the app's package.
 */
public class ResourceUtil {

	private static int getIdentifier(Context c, String name, String type) {
		// Returns 0 when the name is not found, which callers get back unchanged.
		return c.getResources().getIdentifier(name, type, c.getPackageName());
	}

	public static int getLayoutId(Context c, String name) {
		return getIdentifier(c, name, "layout");
	}

	public static int getId(Context c, String name) {
		return getIdentifier(c, name, "id");
	}

	public static int getDrawableId(Context c, String name) {
		return getIdentifier(c, name, "drawable");
	}

	public static int getStringId(Context c, String name) {
		return getIdentifier(c, name, "string");
	}

	public static int getStyleId(Context c, String name) {
		return getIdentifier(c, name, "style");
	}
}
