/*
 * Deletes the files of ImageCache's disk directory whose last-modified time is older than the
 * given number of days.
 */
package com.lanveria.boyaaad.util;

import java.io.File;

/**
 * Housekeeping of the SDK's cached files.
 */
public class FileUtil {

	/** Deletes the cached image files last written more than that many days ago. */
	public static void deleteImage(int days) {
		// The 24L keeps the product long, so large day counts do not overflow int; days 7 puts the
		// cutoff 604800000 ms back.
		long limit = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
		File[] files = ImageCache.getDiskCacheDir().listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.lastModified() < limit) {
					f.delete();
				}
			}
		}
	}
}
