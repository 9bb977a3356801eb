/*
 * A Gallery subclass with the two usual constructors, so the poster layout can inflate it by class
 * name.
 */
package com.lanveria.boyaaad.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/** The Gallery of the poster dialog (layout lanveria_ad_poster_main). */
@SuppressWarnings("deprecation")
public class LanveriaGallery extends Gallery {

	public LanveriaGallery(Context context) {
		super(context);
	}

	public LanveriaGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
