/*
 * Drives AdWallManager's poster and sector dialogs in Robolectric against the server from
 * SdkTestSupport, using synthetic touch events for swipes, turns and taps. Each dialog test first
 * shows its dialog before initSdk and expects 0. It then shows it after init and checks the views,
 * the exposure and click events the server received, and what a click starts. The CircleMenuLayout
 * test checks the snapping rule directly through its listener, and the last two tests check the
 * download progress bar. The helpers read child positions as angles and image tags as urls, and
 * step the main looper so posted UI work runs before each check.
 */
package com.lanveria.boyaaad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.adapter.PosterGalleryAdapter;
import com.lanveria.boyaaad.admanager.AdWallManager;
import com.lanveria.boyaaad.util.DownAppUtil;
import com.lanveria.boyaaad.widget.CircleMenuLayout;
import com.lanveria.boyaaad.widget.HorizontalProgressBarView;
import com.lanveria.boyaaad.widget.LanveriaGallery;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** The poster (gallery) and sector (circle) dialogs, and the circle's selection by turning. */
@RunWith(RobolectricTestRunner.class)
public class PosterSectorTest extends SdkTestSupport {

	@Test
	public void posterDialogShowsPostersReportsEachNewOneAndRunsClicks() throws Exception {
		AdWallManager wall = AdWallManager.getInstance();
		assertEquals(0, wall.showPosterDialog(activity, true, false));
		initSdk();
		assertEquals(1, wall.showPosterDialog(activity, true, false));
		Dialog dlg = ShadowDialog.getLatestDialog();
		LanveriaGallery gallery = find(dlg.getWindow().getDecorView(), LanveriaGallery.class);
		// Moves the looper clock 300 ms ahead so that work the dialog posts with a delay has run
		// before the visibility checks.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.VISIBLE, gallery.getVisibility());
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.lanveria_ad_ll_poster_tip).getVisibility());
		// Three visible cards come from two posters, so the list repeats.
		assertEquals(Arrays.asList(poster(1), poster(2), poster(1)), images(gallery));
		assertEquals(702, ((AdEntity) gallery.getSelectedItem()).getAdgroup_id());
		// Showing the dialog reports the selected poster once.
		waitForRequests("ad/event/receive", 1);
		// Swipes bring the next poster, then back to ones already reported.
		swipe(gallery, -150);
		waitForRequests("ad/event/receive", 2);
		// A side card's view recycled for the middle stands straight.
		int at = gallery.getSelectedItemPosition();
		View middle = gallery.getAdapter().getView(at, gallery.getAdapter().getView(at + 1, null, gallery), gallery);
		assertEquals("0.0 0.0 1.0", middle.getRotation() + " " + middle.getTranslationY() + " " + middle.getScaleX());
		swipe(gallery, 150);
		swipe(gallery, -150);
		// "imei" poster: downloads it and reports the click; a second click downloads nothing.
		click(gallery);
		waitFor(() -> events().contains("click 701"));
		click(gallery);
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		// Two clicks on the same poster queue only one DownloadManager request.
		assertEquals(1, shadowOf(dm).getRequestCount());
		// Exactly three events so far: the back-and-forth swipes onto posters already shown
		// reported no second exposure.
		assertEquals(Arrays.asList("exposure 702", "exposure 701", "click 701"), events());
		assertTrue(dlg.isShowing());
		// "url" poster: opens the click url and closes the dialog.
		swipe(gallery, 150);
		click(gallery);
		assertClickUrl(702);
		assertFalse(dlg.isShowing());
		// Closing the dialog leaves no receiver for the download progress action.
		assertTrue(downloadReceivers().isEmpty());
		// Shown again: no tip.
		assertEquals(1, wall.showPosterDialog(activity, true, false));
		assertEquals(View.GONE, dlg.findViewById(R.id.lanveria_ad_ll_poster_tip).getVisibility());
	}

	@Test
	public void sectorDialogLaysPostersRoundReportsTheSelectedOneAndRunsClicks() throws Exception {
		AdWallManager wall = AdWallManager.getInstance();
		assertEquals(0, wall.showSecterDialog(activity, true, false));
		initSdk();
		// Installs the poster's package with a launcher activity, so that a tap on the poster can
		// start it.
		installLauncher("com.demo.farmstory");
		assertEquals(1, wall.showSecterDialog(activity, true, false));
		Dialog dlg = ShadowDialog.getLatestDialog();
		shadowOf(getMainLooper()).idle();
		CircleMenuLayout circle = find(dlg.getWindow().getDecorView(), CircleMenuLayout.class);
		assertEquals(Arrays.asList(poster(1), poster(2)), images(circle));
		// With two items they sit opposite each other: the first at the top (-90) and the second
		// at the bottom (90).
		assertEquals(Arrays.asList(-90L, 90L), angles(circle));
		waitForRequests("ad/event/receive", 1);
		// 170° clockwise is one 180° step less 10°, so it rounds to one step and the items swap;
		// the new top item is reported as the second exposure.
		turn(circle, 170);
		assertEquals(Arrays.asList(90L, -90L), angles(circle));
		waitForRequests("ad/event/receive", 2);
		assertEquals(Arrays.asList("exposure 701", "exposure 702"), events());
		// A tap on the installed poster opens it and closes the dialog.
		tap(circle, circle.getWidth() / 2f, circle.getChildAt(1).getBottom() - 5);
		assertEquals("com.demo.farmstory", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
		assertFalse(dlg.isShowing());
		assertTrue(downloadReceivers().isEmpty());
	}

	@Test
	public void turningSelectsTheItemNearestTheTopAndTapsClickTheItemUnderTheFinger() throws Exception {
		CircleMenuLayout circle = new CircleMenuLayout(activity);
		circle.setMenuAdapter(Arrays.asList(new AdEntity(), new AdEntity(), new AdEntity(), new AdEntity()));
		final List<String> calls = new ArrayList<String>();
		circle.setOnMenuItemClickListener(new CircleMenuLayout.OnMenuItemClickListener() {
			@Override
			public void itemClick(View view, int pos) {
				calls.add("click " + pos);
			}

			@Override
			public void itemSelected(View view, int pos) {
				calls.add("select " + pos);
			}
		});
		activity.setContentView(circle);
		shadowOf(getMainLooper()).idle();
		// Four items sit 90° apart, the first at the top, going clockwise.
		assertEquals(Arrays.asList(-90L, 0L, 90L, 180L), angles(circle));
		// Clockwise by a step and a bit: the last item snaps to the top.
		turn(circle, 100);
		// 100° rounds to one 90° step, so each angle grows by 90, and 180 wraps round to -90.
		assertEquals(Arrays.asList(0L, 90L, 180L, -90L), angles(circle));
		// Less than half a step, or a whole turn: it stays.
		turn(circle, -40);
		turn(circle, -360);
		assertEquals(Arrays.asList(0L, 90L, 180L, -90L), angles(circle));
		// Back past the left side by two steps and a bit.
		turn(circle, -190);
		// -190° rounds to two steps back, taking 180 off each angle, so item 1 is now on top.
		assertEquals(Arrays.asList(180L, -90L, 0L, 90L), angles(circle));
		// A tap on the top item clicks it; a tap on the empty centre clicks nothing.
		tap(circle, circle.getWidth() / 2f, circle.getChildAt(1).getTop() + 5);
		tap(circle, circle.getWidth() / 2f, circle.getHeight() / 2f);
		// New items (the dialog shown again) start over with the first at the top, selected.
		circle.removeAllViews();
		circle.setMenuAdapter(Arrays.asList(new AdEntity(), new AdEntity(), new AdEntity()));
		turn(circle, 20);
		// Three items sit 120° apart; 20° is under half of that, so nothing moves.
		assertEquals(Arrays.asList(-90L, 30L, 150L), angles(circle));
		// Only turns that bring a new item to the top report a selection: the -40, -360 and 20
		// degree turns added none.
		assertEquals(Arrays.asList("select 3", "select 1", "click 1"), calls);
	}

	@Test
	public void posterGalleryAdapterShowsTheBarOnlyForAdsBeingDownloaded() throws Exception {
		// Starts a download for the second poster so that it counts as being downloaded.
		List<AdEntity> posters = initSdk().getAppPosterList();
		DownAppUtil.startDownApp(activity, posters.get(1));
		Gallery gallery = new Gallery(activity);
		gallery.setAdapter(new PosterGalleryAdapter(activity, posters));
		activity.setContentView(gallery);
		assertEquals(2, gallery.getCount());
		// 8 is View.GONE and 0 is View.VISIBLE, so only the poster being downloaded shows its bar.
		assertEquals(Arrays.asList(poster(1) + " 8", poster(2) + " 0"), Arrays.asList(shown(gallery, 0), shown(gallery, 1)));
	}

	/** A parent that leaves the width open (size 0) measures the bar (native graphics refuse a 0-wide bitmap). */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void progressBarMeasuresUnderAnOpenWidth() {
		View item = activity.getLayoutInflater().inflate(R.layout.lanveria_ad_poster_item, null);
		int open = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// The test passes when measuring under a 0-size UNSPECIFIED spec does not throw.
		find(item, HorizontalProgressBarView.class).measure(open, open);
	}

	/** The receivers registered for the download progress broadcast. */
	private List<?> downloadReceivers() {
		return shadowOf(activity.getApplication()).getReceiversForIntent(new Intent("com.report.download"));
	}

	/** The selected item's image url and progress bar visibility. */
	private static String shown(Gallery gallery, int pos) {
		gallery.setSelection(pos);
		shadowOf(getMainLooper()).idle();
		View item = gallery.getSelectedView();
		return find(item, ImageView.class).getTag() + " " + find(item, HorizontalProgressBarView.class).getVisibility();
	}



	/** Drags a finger from the top of the circle round its centre by sweep degrees (clockwise +). */
	private static void turn(View circle, double sweep) {
		// c serves as both centre coordinates, so the circle is taken to be square; r at 80% of
		// the half-width keeps the finger inside the circle.
		float c = circle.getWidth() / 2f, r = c * 0.8f;
		// The finger moves at most 10° per step, e.g. a 170° sweep gives 17 moves.
		int steps = (int) Math.ceil(Math.abs(sweep) / 10);
		long t = SystemClock.uptimeMillis();
		// Event 0 is DOWN at the top, events 1 to steps are MOVEs, and the last one is UP at the
		// final angle (min caps i at steps), each 20 ms apart.
		for (int i = 0; i <= steps + 1; i++) {
			// Screen y grows downward, so an angle growing from -90 moves clockwise.
			double a = Math.toRadians(-90 + sweep * Math.min(i, steps) / steps);
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			circle.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, c + r * (float) Math.cos(a), c + r * (float) Math.sin(a), 0));
		}
		shadowOf(getMainLooper()).idle();
	}

	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(getMainLooper()).idle();
	}

	/** The angle round the circle's centre of each item's centre, in degrees (-90: top). */
	private static List<Long> angles(ViewGroup circle) {
		List<Long> list = new ArrayList<Long>();
		for (int i = 0; i < circle.getChildCount(); i++) {
			View v = circle.getChildAt(i);
			// Takes atan2 of the child's centre minus the circle's centre in screen axes (-90 top,
			// 0 right, 90 bottom, 180 left), rounded so that tests compare whole degrees.
			list.add(Math.round(Math.toDegrees(Math.atan2((v.getTop() + v.getBottom() - circle.getHeight()) / 2.0,
					(v.getLeft() + v.getRight() - circle.getWidth()) / 2.0))));
		}
		return list;
	}

	private static void click(Gallery gallery) {
		gallery.performItemClick(gallery.getSelectedView(), gallery.getSelectedItemPosition(), 0);
		shadowOf(getMainLooper()).idle();
	}



	/**
	 * Drags a finger across the gallery by dx, then runs its scroll one frame at a time (the scroll
	 * reposts itself at the same instant, so idling the looper would never end).
	 */
	private static void swipe(View v, float dx) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves over 500 ms, then UP at 600 ms at the full offset.
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x + dx, y, 0));
		// 200 frames of 10 ms give the scroll 2 s of clock in which to settle.
		for (int i = 0; i < 200; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			shadowOf(getMainLooper()).runOneTask();
		}
	}

	private String poster(int n) {
		return stub.baseUrl() + "www/poster" + n + ".png";
	}

	/** The url each shown image waits for or shows. */
	private static List<Object> images(ViewGroup list) {
		List<Object> urls = new ArrayList<Object>();
		for (int i = 0; i < list.getChildCount(); i++) {
			urls.add(find(list.getChildAt(i), ImageView.class).getTag());
		}
		return urls;
	}

	/** "event_type adgroup_id" of each event the server got. */
	private List<String> events() {
		List<String> list = new ArrayList<String>();
		for (Map<String, String> e : stub.received("ad/event/receive")) {
			// Pulls the digits after adgroup_id out of the ad_info text, e.g. [{"adgroup_id":701}]
			// gives 701.
			list.add(e.get("event_type") + " " + e.get("ad_info").replaceAll(".*\"adgroup_id\":(\\d+).*", "$1"));
		}
		return list;
	}
}
