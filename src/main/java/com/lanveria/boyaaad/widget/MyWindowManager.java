/*
 * Keeps the recommend bar's two floating windows in static fields: a draggable small window and a
 * sidebar pinned to the screen edge. At most one of them is shown at a time. Tapping the sidebar
 * removes it and brings the small window back, which works only because the sidebar is cleared
 * first. Both windows sit above other apps through the system WindowManager.
 */
package com.lanveria.boyaaad.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.util.ResourceUtil;

/**
 * Adds and removes the recommend bar's floating windows: the small window and the edge sidebar.
 */
public class MyWindowManager {

	/** Whether the recommend bar is wanted. */
	public static boolean isShow;

	/** Last time the small window was touched (ms). */
	public static long lastTouchFloatViewTime;

	/**
	 * Null whenever the small window is not added; the create and remove methods keep this true.
	 */
	private static FloatWindowSmallView smallWindow;

	private static View sidebarWindow;

	/**
	 * Adds the small floating window at its last position, unless a bar window is already shown.
	 */
	public static void createSmallWindow(Context context) {
		// Either window being present makes this a no-op, so the sidebar must be removed first to
		// get the small window back.
		if (smallWindow != null || sidebarWindow != null) {
			return;
		}
		WindowManager windowManager = getWindowManager(context);
		smallWindow = new FloatWindowSmallView(context,
				AdDataManagement.LANVERIA_SDK_AD_ID, "");
		WindowManager.LayoutParams params = newParams();
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.width = FloatWindowSmallView.viewWidth;
		params.height = FloatWindowSmallView.viewHeight;
		// The position comes from FloatWindowSmallView's static x and y, so the window reappears
		// where it was last left.
		params.x = FloatWindowSmallView.x;
		params.y = FloatWindowSmallView.y;
		// The view gets the same params object that is added, so it can move its own window.
		smallWindow.setParams(params);
		windowManager.addView(smallWindow, params);
	}

	public static void removeSmallWindow(Context context) {
		if (smallWindow != null) {
			getWindowManager(context).removeView(smallWindow);
			// Cleared after removal so createSmallWindow can add it again.
			smallWindow = null;
		}
	}

	/**
	 * Adds the sidebar at the screen edge the small window sat on, at its height. A tap on it
	 * brings the small window back.
	 */
	public static void createSidebarWindow(final Context context) {
		if (sidebarWindow != null) {
			return;
		}
		WindowManager windowManager = getWindowManager(context);
		// The edge follows the side of the screen centre the small window sat on: with width 1080,
		// x 300 gives the left edge.
		boolean onLeft = FloatWindowSmallView.x < windowManager
				.getDefaultDisplay().getWidth() / 2;
		sidebarWindow = LayoutInflater.from(context).inflate(
				ResourceUtil.getLayoutId(context, "lanveria_ad_float_sidebar_small"),
				null);
		View layout = sidebarWindow.findViewById(ResourceUtil.getId(context,
				"ll_ad_sidebar"));
		TextView text = (TextView) sidebarWindow.findViewById(ResourceUtil.getId(
				context, "ad_tv_sidebar"));
		text.setText(ResourceUtil.getStringId(context, "lanveria_ad_float_text"));
		layout.setBackgroundResource(ResourceUtil.getDrawableId(context,
				onLeft ? "lanveria_ad_sidebar_left" : "lanveria_ad_sidebar_right"));
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removed first because createSmallWindow returns at once while a sidebar exists.
				removeSidebarWindow(context);
				lastTouchFloatViewTime = System.currentTimeMillis();
				createSmallWindow(context);
			}
		});
		WindowManager.LayoutParams params = newParams();
		params.gravity = (onLeft ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// With the left or right gravity, x 0 puts the sidebar flush against that edge.
		params.x = 0;
		params.y = FloatWindowSmallView.y;
		windowManager.addView(sidebarWindow, params);
	}

	public static void removeSidebarWindow(Context context) {
		if (sidebarWindow != null) {
			getWindowManager(context).removeView(sidebarWindow);
			sidebarWindow = null;
		}
	}

	/**
	 * Whether the small window is shown.
	 */
	public static boolean isWindowShowing() {
		// Only the small window counts; a shown sidebar still gives false.
		return smallWindow != null;
	}

	private static WindowManager.LayoutParams newParams() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// TYPE_PHONE draws above other apps, which needs the overlay permission.
		params.type = WindowManager.LayoutParams.TYPE_PHONE;
		params.format = PixelFormat.RGBA_8888;
		// Touches outside the window go to what lies behind, and the window never takes key focus.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		return params;
	}

	private static WindowManager getWindowManager(Context context) {
		return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}
}
