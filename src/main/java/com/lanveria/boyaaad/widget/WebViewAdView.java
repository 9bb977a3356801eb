/*
 * A view that adds nothing to GoldWebView, so all its behaviour comes from there.
 */
package com.lanveria.boyaaad.widget;

import android.content.Context;

/**
 * The H5 ad-list view: a GoldWebView, which loads the page and runs its callbacks.
 */
public class WebViewAdView extends GoldWebView {

	public WebViewAdView(Context context) {
		super(context);
	}
}
