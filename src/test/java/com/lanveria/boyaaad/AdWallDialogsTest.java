/*
 * Drives the wall and classify dialogs through AdWallManager after initSdk, finding views by
 * walking the dialog's view tree and reading what the stub server received. The first test covers
 * the ads shown, the background setters, hiding and re-showing, and one exposure event per dialog.
 * The second covers an empty wall list and a stopped server, and the third taps grid items and
 * checks each click path. The helpers are static tree searches plus a parser for an event's
 * ad_info JSON.
 */
package com.lanveria.boyaaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.admanager.AdWallManager;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.dao.DaoFactory;
import com.lanveria.boyaaad.dao.LocalReportEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The ad wall and classify dialogs, as a host app shows them after init, and a click on their ads. */
@RunWith(RobolectricTestRunner.class)
public class AdWallDialogsTest extends SdkTestSupport {

	@Test
	public void wallAndClassifyShowTheirAdsAndReportOneExposureEach() throws Exception {
		initSdk();
		AdWallManager wall = AdWallManager.getInstance();
		// A return of 1 means the wall was shown; the exposure report goes out asynchronously,
		// hence the wait below.
		assertEquals(1, wall.showSudokuDialog(activity, true, false));
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		waitForRequests("ad/event/receive", 1);
		assertEquals(Arrays.asList("Star Puzzle", "Cloud Racer", "Gem Farm"), texts(grid(dlg)));

		View root = dlg.findViewById(R.id.ll_lanveria_ad_root);
		wall.setSudokuAdDialogBgColor(0xFF123456);
		assertEquals(0xFF123456, ((ColorDrawable) root.getBackground()).getColor());
		wall.setSudokuAdDialogBgDrawble(R.drawable.lanveria_ad_act_bg);
		// The drawable setter replaces the colour, and the shadow records the resource the
		// background was created from.
		assertEquals(R.drawable.lanveria_ad_act_bg, shadowOf(root.getBackground()).getCreatedFromResId());

		// Already showing: 1, and no second exposure (the next event is the classify one).
		assertEquals(1, wall.showSudokuDialog(activity, true, false));
		// Cancelling hides the dialog without dropping it: showDerecte shows that same dialog
		// again, still holding the same three ads.
		wall.cancelSudokuDialog();
		assertFalse(dlg.isShowing());
		wall.showDerecte();
		assertTrue(dlg.isShowing());
		assertEquals(Arrays.asList("Star Puzzle", "Cloud Racer", "Gem Farm"), texts(grid(dlg)));

		assertEquals(1, wall.showClassifyDialog(activity, true, false));
		Dialog classify = ShadowDialog.getLatestDialog();
		assertTrue(classify.isShowing());
		assertEquals(Arrays.asList("Puzzle", "Block Drop", "Maze Cat", "Racing", "Turbo Kart", "Drift King"),
				texts(classify.getWindow().getDecorView()));
		// Waiting for two events shows that the repeated showSudokuDialog sent none; they arrive
		// in order, with the wall's group ids first and then the classify ones.
		waitForRequests("ad/event/receive", 2);
		List<Map<String, String>> events = stub.received("ad/event/receive");
		assertEquals(2, events.size());
		assertEquals("exposure", events.get(0).get("event_type"));
		assertEquals(Arrays.asList(101, 102, 103), groups(events.get(0).get("ad_info")));
		assertEquals("exposure", events.get(1).get("event_type"));
		assertEquals(Arrays.asList(401, 402, 403, 404), groups(events.get(1).get("ad_info")));

		// Shown from another Activity (as after a rotation): a wall of its own, on that Activity.
		wall.cancelSudokuDialog();
		// A fresh Activity gets a new dialog whose base context is that Activity, not the one the
		// first wall used.
		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals(1, wall.showSudokuDialog(next, true, false));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertSame(next, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
	}

	@Test
	public void noWallAdsShowsNothingAndServerDownStoresTheExposure() throws Exception {
		AdDataManagement ads = initSdk();
		List<AdEntity> listed = ads.getAppWallLIst();
		// With the wall list emptied and the state set to NROMAL, showSudokuDialog returns NODATA
		// and creates no dialog at all.
		ads.setAppWallLIst(new ArrayList<AdEntity>());
		ads.setAppState(AdDataManagement.NROMAL);
		assertEquals(AdDataManagement.NODATA, AdWallManager.getInstance().showSudokuDialog(activity, true, false));
		assertNull(ShadowDialog.getLatestDialog());

		ads.setAppWallLIst(listed);
		ads.setAppState(AdDataManagement.NROMAL);
		// With the stub stopped the exposure cannot be sent, so it goes to the local event store
		// as one row per ad group, with the ids kept as strings.
		stub.stop();
		assertEquals(1, AdWallManager.getInstance().showSudokuDialog(activity, true, false));
		waitFor(() -> DaoFactory.getLocalEventDao().getAllLocalReportEntityList("exposure").size() > 0);
		List<String> stored = new ArrayList<String>();
		for (LocalReportEntity e : DaoFactory.getLocalEventDao().getAllLocalReportEntityList("exposure")) {
			stored.add(e.getAdgroup_id());
		}
		assertEquals(Arrays.asList("101", "102", "103"), stored);
		assertEquals(0, stub.received("ad/event/receive").size());
	}

	@Test
	public void clickOpensInstalledDownloadsImeiAdOnceAndOpensUrlOfOthers() throws Exception {
		initSdk();
		// Only the first ad's package is installed, so only item 0 takes the open-app path.
		ComponentName main = installLauncher("com.demo.starpuzzle");

		AdWallManager wall = AdWallManager.getInstance();
		wall.showSudokuDialog(activity, true, false);
		Dialog dlg = ShadowDialog.getLatestDialog();
		GridView grid = grid(dlg);
		waitForRequests("ad/event/receive", 1);

		// Installed: opens it and closes the wall.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
		assertFalse(dlg.isShowing());

		// "imei": downloads it and reports the click; a second click only toasts.
		wall.showDerecte();
		// The first tap on item 2 starts one download and reports a click. The second tap only
		// shows a toast, so there is still one request, one tracked download for group 103, and
		// the wall stays open.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		waitForRequests("ad/event/receive", 2);
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		assertEquals(1, DownloadCompleteBroadcastReceiver.downLoadHashMap.size());
		assertEquals(103, DownloadCompleteBroadcastReceiver.downLoadHashMap.values().iterator().next().getAdgroup_id());
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(Arrays.asList("Gem Farm is downloading"), texts(ShadowToast.getLatestToast().getView()));
		assertTrue(dlg.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Its progress shows on its item, also on a wall shown again by showDerecte.
		long id = DownloadCompleteBroadcastReceiver.downLoadHashMap.keySet().iterator().next();
		// A com.report.download broadcast reporting 50 of 200 bytes sets the item's bar to 50 /
		// 200 = 25 percent; idling the main looper delivers it.
		activity.sendBroadcast(new Intent("com.report.download").putExtra("downId", id)
				.putExtra("filesize", 200).putExtra("filedownlingsize", 50));
		shadowOf(Looper.getMainLooper()).idle();
		ProgressBar bar = find(cell(grid, "Gem Farm"), ProgressBar.class);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(25, bar.getProgress());

		// Other mode: opens the click url and closes the wall.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertClickUrl(102);
		assertFalse(dlg.isShowing());

		// The classify dialog's items take the same path.
		wall.showClassifyDialog(activity, true, false);
		// A classify item takes a plain view click, not a grid item click, yet it opens group
		// 402's click url just like the wall's url-mode item.
		cell(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Maze Cat").performClick();
		assertClickUrl(402);
		waitForRequests("ad/event/receive", 3);
		List<String> types = new ArrayList<String>();
		for (Map<String, String> e : stub.received("ad/event/receive")) {
			types.add(e.get("event_type") + groups(e.get("ad_info")));
		}
		// The imei download is the only click event the server receives directly; url-mode clicks
		// travel through the opened url instead.
		assertEquals(Arrays.asList("exposure[101, 102, 103]", "click[103]", "exposure[401, 402, 403, 404]"), types);
	}



	private static GridView grid(Dialog dlg) {
		// Finds the wall's only GridView anywhere under the dialog's decor view.
		return find(dlg.getWindow().getDecorView(), GridView.class);
	}

	/** The ad item view under view that shows name. */
	private static View cell(View view, String name) {
		// The search is depth-first, so the outermost rl_sodu_root holding name wins; it returns
		// null when none matches.
		if (view.getId() == R.id.rl_sodu_root && texts(view).contains(name)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = cell(((ViewGroup) view).getChildAt(i), name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The non-empty texts under view, in order. */
	private static List<String> texts(View view) {
		List<String> found = new ArrayList<String>();
		// Empty TextViews add nothing, and only ViewGroups are descended, so the texts come out in
		// depth-first child order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			found.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}

	private static List<Integer> groups(String adInfo) throws Exception {
		// ad_info is a JSON array of ad objects; only each adgroup_id is kept, in array order.
		JSONArray a = new JSONArray(adInfo);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < a.length(); i++) {
			ids.add(a.getJSONObject(i).getInt("adgroup_id"));
		}
		return ids;
	}
}
