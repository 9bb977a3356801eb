package com.lanveria.boyaaad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.lanveria.boyaaad.admanager.AdWallManager;
import com.lanveria.boyaaad.widget.LanveriaGallery;
import com.lanveria.boyaaad.widget.CircleMenuLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PosterSectorTest extends SdkTestSupport {

	@Test
	public void explore() throws Exception {
		assertEquals(0, AdWallManager.getInstance().showPosterDialog(activity, true, false));
		initSdk();
		int ev = stub.received("ad/event/receive").size();
		assertEquals(1, AdWallManager.getInstance().showPosterDialog(activity, true, false));
		Dialog d = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		LanveriaGallery g = find(d.getWindow().getDecorView(), LanveriaGallery.class);
		System.out.println("gallery vis " + g.getVisibility() + " children " + g.getChildCount() + " sel " + g.getSelectedItemPosition() + " size " + g.getWidth() + "x" + g.getHeight());
		for (int i = 0; i < g.getChildCount(); i++) {
			ImageView iv = find(g.getChildAt(i), ImageView.class);
			System.out.println(" child " + i + " tag " + iv.getTag() + " " + g.getChildAt(i).getLeft() + ".." + g.getChildAt(i).getRight());
		}
		waitForRequests("ad/event/receive", ev + 1);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("paths " + stub.paths());
		for (java.util.Map<String, String> m : stub.received("ad/event/receive")) System.out.println("ev " + m.get("event_type") + " " + m.get("ad_info"));
		View tip = d.findViewById(com.lanveria.boyaaad.R.id.lanveria_ad_ll_poster_tip);
		System.out.println("tip " + tip.getVisibility());
		long t = android.os.SystemClock.uptimeMillis();
		float y = g.getHeight() / 2f;
		g.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, 200, y, 0));
		for (int i = 1; i <= 10; i++) g.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, 2, 200 - i * 15, y, 0));
		g.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, 1, 50, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		System.out.println("sel " + g.getSelectedItemPosition());
		waitForRequests("ad/event/receive", ev + 2);
		for (java.util.Map<String, String> m : stub.received("ad/event/receive")) System.out.println("ev " + m.get("event_type") + " " + m.get("ad_info"));
	}

	@Test
	public void explore2() throws Exception {
		assertEquals(0, AdWallManager.getInstance().showSecterDialog(activity, true, false));
		initSdk();
		int ev = stub.received("ad/event/receive").size();
		assertEquals(1, AdWallManager.getInstance().showSecterDialog(activity, true, false));
		Dialog d = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		CircleMenuLayout c = find(d.getWindow().getDecorView(), CircleMenuLayout.class);
		System.out.println("circle " + c.getWidth() + "x" + c.getHeight() + " at " + c.getLeft() + "," + c.getTop() + " children " + c.getChildCount());
		for (int i = 0; i < c.getChildCount(); i++) {
			View v = c.getChildAt(i);
			System.out.println(" child " + i + " tag " + v.getTag() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth());
		}
		View center = d.findViewById(com.lanveria.boyaaad.R.id.lanveria_ad_rl_center);
		System.out.println("center " + center.getLeft() + "," + center.getTop() + " " + center.getWidth()+ " root " + d.getWindow().getDecorView().getWidth());
		waitForRequests("ad/event/receive", ev + 1);
		for (java.util.Map<String, String> m : stub.received("ad/event/receive")) System.out.println("ev " + m.get("event_type") + " " + m.get("ad_info"));
	}
}
