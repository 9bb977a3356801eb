/*
 * Exercises the floating icon that FloatWindowService places on the WindowManager, driving the
 * service by hand. runStartedIntents replays each startService intent on one service instance, and
 * idling the main looper lets the service's one-second tick run. Touches are synthetic
 * MotionEvents whose raw and view coordinates coincide, so window positions can be worked out from
 * them. The bar is found among the WindowManager's views as FloatWindowSmallView icons or
 * ll_ad_sidebar views, and the @After step stops the service so no bar carries into the next test.
 */
package com.lanveria.boyaaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.admanager.AdWallManager;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.widget.ClassifyView;
import com.lanveria.boyaaad.widget.FloatWindowSmallView;
import com.lanveria.boyaaad.widget.GoldWebView;
import com.lanveria.boyaaad.widget.LanveriaPosterDialog;
import com.lanveria.boyaaad.widget.LanveriaSectorDialog;
import com.lanveria.boyaaad.widget.MyWindowManager;
import com.lanveria.boyaaad.widget.SudokuView;
import com.lanveria.boyaaad.widget.WebViewAdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating recommend bar: its icon, drag and snap, tap, idle sidebar and removal. */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest extends SdkTestSupport {
	/**
	 * Created by the first replayed intent and reused after that, so repeated starts reach one
	 * instance, as on a device.
	 */
	private ServiceController<FloatWindowService> service;
	private int startId;

	@After
	public void removeBar() {
		AdWallManager.getInstance().stopAdService(activity);
		if (service != null) {
			service.destroy();
		}
	}

	@Test
	public void barShowsIconWhoseTapOpensTheWallAndGoesAway() throws Exception {
		initSdk();
		runStartedIntents();
		assertEquals(0, barViews().size());
		AdWallManager.getInstance().showRecommendBar(activity);
		runStartedIntents();
		FloatWindowSmallView icon = onlyIcon();
		// A second show keeps the same icon instead of adding another.
		AdWallManager.getInstance().showRecommendBar(activity);
		runStartedIntents();
		assertSame(icon, onlyIcon());
		// started three times, the service still ticks the clock once a second
		long past = FloatWindowService.pastTime;
		idleSeconds(3);
		assertEquals(past + 3, FloatWindowService.pastTime);

		tap(icon);
		// Here the tap opens a dialog that holds a SudokuView.
		Dialog wall = ShadowDialog.getLatestDialog();
		assertTrue(wall.isShowing());
		assertNotNull(find(wall.getWindow().getDecorView(), SudokuView.class));

		AdWallManager.getInstance().removeRecommendBar(activity);
		runStartedIntents();
		assertNoBarAndNoDialog();

		AdWallManager.getInstance().showRecommendBar(activity);
		runStartedIntents();
		tap(onlyIcon());
		// Stopping only records a stop request, so the service is destroyed here as the system
		// would do it. After that the bar, the dialog and the clock are all gone.
		AdWallManager.getInstance().stopAdService(activity);
		assertNotNull(shadowOf(activity.getApplication()).getNextStoppedService());
		service.destroy();
		service = null;
		assertNoBarAndNoDialog();
		past = FloatWindowService.pastTime;
		idleSeconds(2);
		assertEquals(past, FloatWindowService.pastTime);
	}

	@Test
	public void floatStateNamesTheDialogATapOpens() throws Exception {
		AdDataManagement ads = initSdk();
		AdWallManager.getInstance().showRecommendBar(activity);
		runStartedIntents();
		// Each float state is paired with what a tap opens, matched either as the dialog's own
		// class or as the class of the view set as its content.
		String[] states = { "commend", "hybrid", "special_poster", "special_sector", "inspired",
				"inspired" };
		Class<?>[] opened = { ClassifyView.class, WebViewAdView.class, LanveriaPosterDialog.class,
				LanveriaSectorDialog.class, GoldWebView.class, LanveriaSectorDialog.class };
		for (int i = 0; i < states.length; i++) {
			if (i == 5) {
				// all gold tasks done and the state finished: the sector shows instead
				ads.getmGoldAdEntity().setTaskLength(0);
				ads.getmGoldAdEntity().setTaskState(1);
			}
			ads.getInitEntity().setFloatState(states[i]);
			tap(onlyIcon());
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(states[i], dialog.isShowing());
			assertTrue(states[i], opened[i].isInstance(dialog)
					|| shownView(dialog).getClass() == opened[i]);
			AdWallManager.getInstance().cancelSudokuDialog();
		}
	}

	@Test
	public void dragMovesTheIconAndReleaseSnapsToTheNearerEdge() throws Exception {
		initSdk();
		AdWallManager.getInstance().showRecommendBar(activity);
		runStartedIntents();
		FloatWindowSmallView icon = onlyIcon();
		int width = windowManager().getDefaultDisplay().getWidth();
		int statusBar = Resources.getSystem().getDimensionPixelSize(
				Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android"));
		// The edge of the tap square: 8 dp in pixels, so a move of slop - 1 stays inside it.
		float slop = 8 * activity.getResources().getDisplayMetrics().density;

		// jitter inside the tap square, held over 500 ms (wall clock): no dialog, it snaps
		int startX = params(icon).x;
		touch(icon, MotionEvent.ACTION_DOWN, 100, 200);
		touch(icon, MotionEvent.ACTION_MOVE, 100 + slop - 1, 200);
		// A move inside the square leaves the window where it was.
		assertEquals(startX, params(icon).x);
		Thread.sleep(600);
		touch(icon, MotionEvent.ACTION_UP, 100 + slop - 1, 200);
		assertNull(ShadowDialog.getLatestDialog());
		// The release is not a tap, because it came more than 500 ms after the down, so the icon
		// snaps to x = 0. Its y is raw 200 minus the status bar minus the grab point of 200.
		assertEquals(0, params(icon).x);
		assertEquals(200 - statusBar - 200, params(icon).y);

		// the window follows the grab point, and a release right of the middle snaps right,
		// the grab point staying under the finger
		touch(icon, MotionEvent.ACTION_DOWN, 10, 200);
		touch(icon, MotionEvent.ACTION_MOVE, width / 2 + 20, 300);
		// Window x is the finger's x minus the grab x: width / 2 + 20 - 10. Window y is 300 -
		// statusBar - 200 = 100 - statusBar.
		assertEquals(width / 2 + 10, params(icon).x);
		assertEquals(100 - statusBar, params(icon).y);
		touch(icon, MotionEvent.ACTION_UP, width / 2 + 20, 300);
		assertEquals(width, params(icon).x);
		assertEquals(100 - statusBar, params(icon).y);
		// The static FloatWindowSmallView.x and y keep the last snapped position, which the
		// sidebar's y is checked against below.
		assertEquals(width, FloatWindowSmallView.x);
		assertEquals(100 - statusBar, FloatWindowSmallView.y);

		// a release left of the middle snaps left
		touch(icon, MotionEvent.ACTION_DOWN, width - 10, 300);
		// Grabbed at width - 10 and dropped at width / 2 - 20, which is left of the middle.
		touch(icon, MotionEvent.ACTION_MOVE, width / 2 - 20, 250);
		touch(icon, MotionEvent.ACTION_UP, width / 2 - 20, 250);
		assertEquals(0, params(icon).x);
		assertEquals(0, FloatWindowSmallView.x);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void idleIconTurnsIntoTheSidebarWhoseTapBringsItBack() throws Exception {
		initSdk();
		AdWallManager.getInstance().showRecommendBar(activity);
		runStartedIntents();
		FloatWindowSmallView icon = onlyIcon();
		int width = windowManager().getDefaultDisplay().getWidth();
		touch(icon, MotionEvent.ACTION_DOWN, 10, 200);
		touch(icon, MotionEvent.ACTION_MOVE, width - 20, 200);
		touch(icon, MotionEvent.ACTION_UP, width - 20, 200);

		// the service and the touches keep time by the wall clock: untouched for 3 s it stays,
		// a held finger's move counts as a touch, untouched for 6 s it gives way to the sidebar
		MyWindowManager.lastTouchFloatViewTime = System.currentTimeMillis() - 3000;
		idleSeconds(2);
		assertSame(icon, onlyIcon());
		MyWindowManager.lastTouchFloatViewTime = 0;
		// With the finger held, time 0 is long past, yet the move refreshes the touch time, so the
		// icon stays.
		touch(icon, MotionEvent.ACTION_DOWN, width - 20, 200);
		touch(icon, MotionEvent.ACTION_MOVE, width - 20, 200);
		idleSeconds(2);
		assertSame(icon, onlyIcon());
		touch(icon, MotionEvent.ACTION_UP, width - 20, 200);
		MyWindowManager.lastTouchFloatViewTime = System.currentTimeMillis() - 6000;
		idleSeconds(2);
		List<View> bar = barViews();
		assertEquals(1, bar.size());
		View sidebar = bar.get(0);
		assertEquals(R.id.ll_ad_sidebar, sidebar.getId());
		// The sidebar sits on the right edge at the icon's last y.
		WindowManager.LayoutParams lp = params(sidebar);
		assertEquals(Gravity.RIGHT | Gravity.TOP, lp.gravity);
		assertEquals(FloatWindowSmallView.y, lp.y);

		// still a sidebar while the service ticks; a tap brings the icon back for a while
		idleSeconds(3);
		assertSame(sidebar, barViews().get(0));
		// A sidebar click puts an icon back at x = width, and it survives 3 s of ticks.
		sidebar.performClick();
		FloatWindowSmallView back = onlyIcon();
		assertEquals(width, params(back).x);
		idleSeconds(3);
		assertSame(back, onlyIcon());

		AdWallManager.getInstance().removeRecommendBar(activity);
		runStartedIntents();
		MyWindowManager.lastTouchFloatViewTime = 0;
		// After removal, idling with the touch time long past must not bring up a sidebar.
		idleSeconds(3);
		assertNoBarAndNoDialog();
	}

	/** Runs the intents the SDK started on one service instance, as the system does. */
	private void runStartedIntents() {
		Intent intent;
		while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
			// Each startId is new and rising, as the system hands them out.
			service = service == null ? Robolectric.buildService(FloatWindowService.class, intent)
					.create() : service.withIntent(intent);
			service.startCommand(0, ++startId);
		}
	}

	private FloatWindowSmallView onlyIcon() {
		List<View> bar = barViews();
		assertEquals(1, bar.size());
		return (FloatWindowSmallView) bar.get(0);
	}

	/** The bar's windows on the WindowManager: icons and sidebars. */
	private List<View> barViews() {
		List<View> bar = new ArrayList<View>();
		// Other views on the WindowManager, such as dialog windows, are left out.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(windowManager())).getViews()) {
			if (v instanceof FloatWindowSmallView || v.getId() == R.id.ll_ad_sidebar) {
				bar.add(v);
			}
		}
		return bar;
	}

	private void assertNoBarAndNoDialog() {
		assertEquals(0, barViews().size());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing());
		}
	}

	private WindowManager windowManager() {
		return (WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE);
	}

	private static View shownView(Dialog dialog) {
		View content = dialog.getWindow().findViewById(android.R.id.content);
		// The first child of the content frame is the view the dialog set as its content.
		return ((android.view.ViewGroup) content).getChildAt(0);
	}

	private static WindowManager.LayoutParams params(View v) {
		return (WindowManager.LayoutParams) v.getLayoutParams();
	}

	private static void idleSeconds(int s) {
		// Advances only the main looper's clock, not System.currentTimeMillis.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
	}

	private static void tap(View v) {
		// Down and up come at once at the same point, well inside both the tap square and the time
		// limit.
		touch(v, MotionEvent.ACTION_DOWN, 40, 60);
		touch(v, MotionEvent.ACTION_UP, 40, 60);
	}

	private static void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
