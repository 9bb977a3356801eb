package com.lanveria.boyaaad.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.lanveria.boyaaad.util.ImageCache;
import com.lanveria.boyaaad.widget.LanveriaGifImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads ad images into views off the main thread through ImageCache. A view is tagged with the
 * url it waits for, so a recycled view never gets an older request's image.
 */
public class ImageLoader {

	private static ImageLoader instance;

	private ImageCache cache;
	private ExecutorService executor;
	private Handler mainHandler;

	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	/** The default setup: the cache, a few worker threads and the main-thread handler. */
	public void initDefault() {
		cache = new ImageCache();
		executor = Executors.newFixedThreadPool(3);
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/** Shows the default image, then the url's image once it is fetched. */
	public void load(final String url, final ImageView view, int defaultResId) {
		view.setTag(url);
		view.setImageResource(defaultResId);
		if (url == null || url.equals("")) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap cached = cache.getCachedBitmap(url);
				final Bitmap bitmap = cached != null ? cached : cache.downloadBitmap(url);
				if (bitmap != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (url.equals(view.getTag())) {
								view.setImageBitmap(bitmap);
							}
						}
					});
				}
			}
		});
	}

	/** Shows the default image, then plays the gif at url; type 1 animates it, 0 shows it still. */
	public void load(final String url, final LanveriaGifImageView view, int resId, int type) {
		final boolean autoPlay = type == 1;
		view.setTag(url);
		view.stopMovie();
		view.setImageResource(resId);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final byte[] bytes = cache.getBytes(url);
				if (bytes != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (url.equals(view.getTag())) {
								view.setGifData(bytes, autoPlay);
							}
						}
					});
				}
			}
		});
	}
}
