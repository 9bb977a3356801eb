/*
 * Shows a toast built from the SDK's own layout with the given text, duration and gravity.
 */
package com.lanveria.boyaaad.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.boyaaad.util.ResourceUtil;

/**
 * A toast with the SDK's own look (layout lanveria_toast).
 */
public class LanveriaToast {

	public static void show(Context ctx, String text, int duration, int gravity) {
		View view = LayoutInflater.from(ctx).inflate(ResourceUtil.getLayoutId(ctx, "lanveria_toast"), null);
		((TextView) view.findViewById(ResourceUtil.getId(ctx, "lanveria_ad_toast_tv_text"))).setText(text);
		Toast toast = new Toast(ctx);
		toast.setView(view);
		toast.setDuration(duration);
		// Only the gravity changes; the default offsets stay.
		toast.setGravity(gravity, toast.getXOffset(), toast.getYOffset());
		toast.show();
	}
}
