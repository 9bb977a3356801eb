/*
 * Caches ad images in two levels: a process-wide LruCache of bitmaps, and files in the app's cache
 * directory named by the md5 of the url. loadBitmap answers from memory or disk at once and
 * otherwise starts a background downloadBitmap. That call goes through getBytes, which reads the
 * disk file or downloads and writes it, then decodes the bytes and puts the bitmap in memory. The
 * next loadBitmap or getCachedBitmap for that url then finds it.
 */
package com.lanveria.boyaaad.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.network.JsonAuthRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Ad images cached in memory (shared by all instances) and as files in the app's cache dir,
 * each file named by the md5 of its url.
 */
public class ImageCache {

	/**
	 * The budget is an eighth of the heap and sizeOf counts bytes, so a 256 MB heap gives a 32 MB
	 * memory cache.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	/**
	 * The directory of the image files, under the cache dir of the context init gave (held by
	 * AdDataManagement's DBHelper).
	 */
	public static File getDiskCacheDir() {
		// Needs AdDataManagement already holding its DBHelper with a context; otherwise this chain
		// fails before any file work.
		File dir = new File(AdDataManagement.getInstance().getDBHelper().getContext().getCacheDir(),
				"lanveria_ad_image");
		// Runs on every call, so the directory exists again after clearAll or external deletion.
		dir.mkdirs();
		return dir;
	}

	/**
	 * The cached bitmap of the url; when neither memory nor disk holds it, a background download
	 * starts and null is returned. The int and boolean are unused (callers pass 0, true).
	 */
	public Bitmap loadBitmap(final String url, int unused, boolean unusedFlag) {
		if (url == null || url.equals("")) {
			return null;
		}
		Bitmap bitmap = getCachedBitmap(url);
		if (bitmap == null) {
			// Each miss starts its own thread, so two calls for one url before the first finishes
			// both download; their temporary files differ by thread id.
			new Thread(new Runnable() {
				@Override
				public void run() {
					downloadBitmap(url);
				}
			}).start();
		}
		return bitmap;
	}

	/** The bitmap from memory, else from its disk file (then kept in memory), else null. */
	public Bitmap getCachedBitmap(String url) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap == null) {
			// Same naming as getBytes, so a file written there is found here.
			File file = new File(getDiskCacheDir(), EncryptionUtil.md5(url));
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getPath());
				if (bitmap != null) {
					// Kept in memory so the next call skips decoding the file.
					memoryCache.put(url, bitmap);
				}
			}
		}
		return bitmap;
	}

	/** Blocking: fetches the url's bytes (disk file first) and keeps the decoded bitmap in memory. */
	public Bitmap downloadBitmap(String url) {
		byte[] bytes = getBytes(url);
		if (bytes == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (bitmap != null) {
			memoryCache.put(url, bitmap);
		}
		return bitmap;
	}

	/**
	 * Blocking: the url's bytes from its disk file, else downloaded and written to disk; null when
	 * the download fails.
	 */
	public byte[] getBytes(String url) {
		File file = new File(getDiskCacheDir(), EncryptionUtil.md5(url));
		try {
			if (file.exists()) {
				// An existing file is trusted as complete, since writes reach this name only by
				// the rename below.
				return JsonAuthRequest.readAll(new FileInputStream(file));
			}
			// Blocking network call through JsonAuthRequest; a failure surfacing as IOException
			// makes getBytes return null.
			byte[] bytes = new JsonAuthRequest<byte[]>(url, null).execute().result;
			// Written under a temporary name so a reader never sees a partial file.
			File tmp = new File(file.getPath() + ".tmp" + Thread.currentThread().getId());
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			tmp.renameTo(file);
			return bytes;
		} catch (IOException e) {
			return null;
		}
	}

	/** Empties the memory cache and deletes the image files. */
	public void clearCache() {
		// Memory goes first; the directory is recreated empty by getDiskCacheDir.
		memoryCache.evictAll();
		File[] files = getDiskCacheDir().listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
