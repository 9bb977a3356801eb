/*
 * Extends ImageView to draw a GIF decoded as a Movie. setGifData decodes it, and onDraw picks the
 * frame from the time elapsed since the first draw, scales it to the view and redraws again while
 * autoPlay is on. Without a movie, drawing falls back to the ImageView's own image.
 */
package com.lanveria.boyaaad.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lanveria.boyaaad.R;

/**
 * An ImageView that can show a GIF (as a Movie): animated while auto_play is on, else its
 * first frame. Without a movie it is a plain ImageView.
 */
public class LanveriaGifImageView extends ImageView {

	private Movie movie;
	private boolean autoPlay;
	/**
	 * Zero marks playback as not yet started; the first onDraw sets it.
	 */
	private long movieStart;

	public LanveriaGifImageView(Context context) {
		super(context);
	}

	public LanveriaGifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LanveriaGifImageView);
		// Read from XML; defaults to false, showing the first frame only.
		autoPlay = a.getBoolean(R.styleable.LanveriaGifImageView_auto_play, false);
		a.recycle();
	}

	/** Shows the GIF in data; if it does not decode, the current image stays. */
	public void setGifData(byte[] data, boolean autoPlay) {
		this.autoPlay = autoPlay;
		movie = Movie.decodeByteArray(data, 0, data.length);
		movieStart = 0;
		if (movie != null) {
			// Movie does not draw on a hardware-accelerated canvas.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		invalidate();
	}

	/** Stops and drops the GIF; the view shows its image again. */
	public void stopMovie() {
		movie = null;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			super.onDraw(canvas);
			return;
		}
		long now = SystemClock.uptimeMillis();
		// Timing starts at the first draw, not at setGifData.
		if (movieStart == 0) {
			movieStart = now;
		}
		int duration = movie.duration();
		if (duration == 0) {
			// A zero duration, as for a single frame, would make the modulo below divide by zero.
			duration = 1000;
		}
		// With a duration of 800 ms and 2100 ms elapsed, playback shows time 500 and loops.
		movie.setTime(autoPlay ? (int) ((now - movieStart) % duration) : 0);
		canvas.save();
		// Stretches the movie to the view's size without keeping its aspect ratio.
		canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
		movie.draw(canvas, 0, 0);
		canvas.restore();
		if (autoPlay) {
			// Requesting the next draw from onDraw keeps the animation running.
			invalidate();
		}
	}
}
