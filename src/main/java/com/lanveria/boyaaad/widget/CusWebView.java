/*
 * A WebView subclass with the two usual constructors, so layouts can inflate it by class name.
 */
package com.lanveria.boyaaad.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the H5 dialogs' layout.
 */
public class CusWebView extends WebView {

	public CusWebView(Context context) {
		super(context);
	}

	public CusWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
