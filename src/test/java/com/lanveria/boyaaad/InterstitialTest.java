/*
 * Drives InterstitialAdManager's two showInterstitialAdDialog overloads against data from initSdk
 * and inspects the Robolectric dialog they build. The one-argument form takes a close callback and
 * shows a single close button. The four-argument form takes an OnInterstitialListener and two text
 * resource ids and shows a two-button row. Callbacks are recorded in calls, so their order can be
 * asserted. Exposure and click reports are read back from the stub's ad/event/receive requests.
 * Download progress arrives as a "com.report.download" broadcast, which is matched to the shown ad
 * through DownloadCompleteBroadcastReceiver.downLoadHashMap.
 */
package com.lanveria.boyaaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.admanager.InterstitialAdManager;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.util.ScreenAdapterUtil;
import com.lanveria.boyaaad.widget.HorizontalProgressBarView;
import com.lanveria.boyaaad.widget.InterstitialView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The interstitial ad: InterstitialAdManager's two show calls and the dialog they share. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest extends SdkTestSupport {

	/**
	 * Records each callback in the order it fires; tests compare its toString.
	 */
	private final List<String> calls = new ArrayList<String>();

	/**
	 * The listener for the four-argument overload; its left button fires cancel and its right
	 * button fires sure.
	 */
	private final InterstitialView.OnInterstitialListener twoButtons = new InterstitialView.OnInterstitialListener() {
		@Override
		public void onCancelListener() {
			calls.add("cancel");
		}

		@Override
		public void onSureListener() {
			calls.add("sure");
		}
	};

	/** The ad_info values of the exposure events the server got. */
	private List<String> exposures() {
		List<String> infos = new ArrayList<String>();
		for (Map<String, String> event : stub.received("ad/event/receive")) {
			// Click events are left out, so only exposures are counted.
			if ("exposure".equals(event.get("event_type"))) {
				infos.add(event.get("ad_info"));
			}
		}
		return infos;
	}

	private void sendProgress(long downId) {
		Intent progress = new Intent("com.report.download");
		// 50 bytes of 200 downloaded, so a bar for this download shows 25.
		progress.putExtra("filesize", 200);
		progress.putExtra("filedownlingsize", 50);
		progress.putExtra("downId", downId);
		activity.sendBroadcast(progress);
		// Running the main looper delivers the broadcast before the caller asserts on the bar.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View view(Dialog dialog, int id) {
		// Looks inside the dialog's own window, where the ad views live.
		return dialog.getWindow().getDecorView().findViewById(id);
	}

	@Test
	public void showsTheInterstitialAdAndReportsItsExposure() throws Exception {
		initSdk();
		InterstitialAdManager manager = new InterstitialAdManager();
		// With float set, the dialog opens as a TYPE_PHONE window.
		manager.setFloat(true);

		// The close-callback overload returns 1 when it shows an ad.
		int shown = manager.showInterstitialAdDialog(activity, () -> calls.add("close"));

		assertEquals(1, shown);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(WindowManager.LayoutParams.TYPE_PHONE, dialog.getWindow().getAttributes().type);
		final ImageView image = (ImageView) view(dialog, R.id.image_interstitial_ad);
		AdEntity ad = AdDataManagement.getInstance().getmCacheAD();
		assertEquals(201, ad.getAdgroup_id());
		// The image's tag holds the URL chosen for the screen density, here the ldpi one.
		assertEquals(ad.getLdpiImageurl(), image.getTag());
		// the stand-in's 72px png replaces the 64px default once fetched
		waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 72);
		assertEquals(72, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		// The close-callback overload shows only the single close button and hides the two-button
		// row.
		assertEquals(View.VISIBLE, view(dialog, R.id.btn_interstitial_single_close).getVisibility());
		assertEquals(View.GONE, view(dialog, R.id.ll_interstitial_btn_root).getVisibility());
		waitFor(() -> exposures().size() > 0);
		assertEquals(1, exposures().size());
		// The exposure's ad_info carries the shown ad's group id, 201.
		assertTrue(exposures().get(0).contains("201"));

		// The single close button runs the callback passed to the overload.
		view(dialog, R.id.btn_interstitial_single_close).performClick();
		assertEquals("[close]", calls.toString());
	}

	@Test
	public void activityOverloadShowsTwoButtonsWithTheCallersTexts() throws Exception {
		initSdk();
		InterstitialAdManager manager = new InterstitialAdManager();

		// The left button takes the text of the ok resource; -1 leaves the right button with its
		// layout text, "Exit".
		assertEquals(1, manager.showInterstitialAdDialog(activity, twoButtons, android.R.string.ok, -1));

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Without setFloat the window is not TYPE_PHONE.
		assertNotEquals(WindowManager.LayoutParams.TYPE_PHONE, dialog.getWindow().getAttributes().type);
		assertEquals(View.GONE, view(dialog, R.id.btn_interstitial_single_close).getVisibility());
		assertEquals(View.VISIBLE, view(dialog, R.id.ll_interstitial_btn_root).getVisibility());
		Button left = (Button) view(dialog, R.id.btn_interstitial_close);
		Button right = (Button) view(dialog, R.id.btn_interstitial_exit);
		assertEquals(activity.getString(android.R.string.ok), left.getText().toString());
		assertEquals("Exit", right.getText().toString());
		// The left button fires onCancelListener and the right fires onSureListener, in that
		// order.
		left.performClick();
		right.performClick();
		assertEquals("[cancel, sure]", calls.toString());
		waitFor(() -> exposures().size() > 0);
		assertEquals(1, exposures().size());
	}

	@Test
	public void withoutAnInterstitialAdTheOverloadsReturnDifferentStates() throws Exception {
		AdDataManagement ads = initSdk();
		// With no interstitial ad and a normal state, only the missing ad decides the result.
		ads.setmCacheAD(null);
		ads.setAppState(AdDataManagement.NROMAL);
		InterstitialAdManager manager = new InterstitialAdManager();

		// With no ad the two overloads differ: the close-callback one returns 0 and the listener
		// one returns NODATA.
		assertEquals(0, manager.showInterstitialAdDialog(activity, () -> calls.add("close")));
		assertEquals(AdDataManagement.NODATA,
				manager.showInterstitialAdDialog(activity, twoButtons, -1, -1));

		// No dialog was built and no exposure was sent.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(0, exposures().size());
	}

	@Test
	public void theImageUrlFollowsTheScreenDensity() throws Exception {
		AdDataManagement ads = initSdk();
		// density is static and shared with other tests, so it is saved here and restored in
		// finally.
		float density = ScreenAdapterUtil.density;
		try {
			// Traced mapping: 1.2 picks ldpi (red), 1.5 picks mdpi (blue), 2.0 picks hdpi (green),
			// and 0.75 also picks hdpi (green).
			float[] densities = { 1.2f, 1.5f, 2.0f, 0.75f };
			String[] files = { "red", "blue", "green", "green" };
			for (int i = 0; i < densities.length; i++) {
				ScreenAdapterUtil.density = densities[i];
				AdEntity ad = ads.getmCacheAD();
				// Each density has its own URL, so the tag shows which one was picked.
				ad.setLdpiImageurl(stub.baseUrl() + "www/red.png");
				ad.setMdpiImageurl(stub.baseUrl() + "www/blue.png");
				ad.setHdpiImageurl(stub.baseUrl() + "www/green.png");
				InterstitialAdManager manager = new InterstitialAdManager();
				manager.showInterstitialAdDialog(activity, () -> calls.add("close"));
				Dialog dialog = ShadowDialog.getLatestDialog();
				assertEquals(stub.baseUrl() + "www/" + files[i] + ".png",
						view(dialog, R.id.image_interstitial_ad).getTag());
				// Cancelling first means the next show builds new content; a call made while the
				// dialog shows would keep the old content.
				manager.cancelInterstitialAdDialog();
			}
		} finally {
			ScreenAdapterUtil.density = density;
		}
	}

	@Test
	public void theShownDialogTakesTheManagersCallsAndTheAdsClickAndProgress() throws Exception {
		initSdk();
		InterstitialAdManager manager = new InterstitialAdManager();
		manager.showInterstitialAdDialog(activity, twoButtons, -1, -1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Waiting for the exposure makes it the first event, so the click is the second.
		waitFor(() -> exposures().size() > 0);

		View root = view(dialog, R.id.rl_interstitial_root);
		// Takes a color resource id; the root then gets a ColorDrawable of the resolved color.
		manager.setInterstitialAdDialogBgColor(android.R.color.holo_red_dark);
		assertEquals(activity.getColor(android.R.color.holo_red_dark),
				((ColorDrawable) root.getBackground()).getColor());
		manager.setInterstitialAdDialogBgDrawble(R.drawable.lanveria_ad_common_bg);
		// A drawable resource gives the root a BitmapDrawable background.
		assertTrue(root.getBackground() instanceof BitmapDrawable);

		// a click on the "imei" ad downloads it and reports the click
		view(dialog, R.id.image_interstitial_ad).performClick();
		// The click is the second event, after the exposure.
		waitFor(() -> stub.received("ad/event/receive").size() > 1);
		assertEquals("click", stub.received("ad/event/receive").get(1).get("event_type"));
		assertTrue(stub.received("ad/event/receive").get(1).get("ad_info").contains("201"));
		// The click registers exactly one download in downLoadHashMap, keyed by its download id.
		assertEquals(1, DownloadCompleteBroadcastReceiver.downLoadHashMap.size());
		long downId = DownloadCompleteBroadcastReceiver.downLoadHashMap.keySet().iterator().next();

		// download progress shows only for this ad
		AdEntity other = new AdEntity();
		other.setAdgroup_id(101);
		// A second download under the next id belongs to another ad, group 101.
		DownloadCompleteBroadcastReceiver.downLoadHashMap.put(downId + 1, other);
		HorizontalProgressBarView bar = (HorizontalProgressBarView) view(dialog,
				R.id.lanveria_ad_interstitial_progressbar);
		sendProgress(downId + 1);
		// Progress for another ad's download leaves the bar hidden.
		assertEquals(View.GONE, bar.getVisibility());
		sendProgress(downId);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// 50 of 200 bytes gives 25.
		assertEquals(25, bar.getProgress());

		// a second call while it shows returns 1 and keeps the content (and sends nothing: below)
		assertEquals(1, manager.showInterstitialAdDialog(activity, () -> calls.add("close")));
		// The two-button row from the first call is still shown.
		assertEquals(View.VISIBLE, view(dialog, R.id.ll_interstitial_btn_root).getVisibility());

		// The dialog is not cancelable by default; setCancelble(true) turns on both back-cancel
		// and touch-outside cancel.
		assertFalse(shadowOf(dialog).isCancelable());
		manager.setCancelble(true);
		assertTrue(shadowOf(dialog).isCancelable());
		assertTrue(shadowOf(dialog).isCancelableOnTouchOutside());
		manager.cancelInterstitialAdDialog();
		assertFalse(dialog.isShowing());
		// shown again after the cancel, it reports again: two exposures in all
		assertEquals(1, manager.showInterstitialAdDialog(activity, () -> calls.add("close")));
		waitFor(() -> exposures().size() >= 2);
		// Exactly two exposures, so the call made while the dialog was showing sent none.
		assertEquals(2, exposures().size());
	}
}
