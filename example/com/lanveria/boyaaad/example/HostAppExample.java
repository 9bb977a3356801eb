/*
 * Runs a Robolectric test that walks a host app through setting up the SDK and showing its wall,
 * and prints what happened instead of asserting. It starts the ad server stub and points the SDK
 * at it. It then calls init on the AdDataManagement singleton with demo values and polls until the
 * wall state is NROMAL and every list and value init fills is non-empty. Next it opens the wall
 * dialog through AdWallManager and waits for a new event report to reach the stub. Last it prints
 * the wall list, the shown grid's cells, the paths the stub received, each event and the install
 * report count.
 */
package com.lanveria.boyaaad.example;

import static com.lanveria.boyaaad.SdkTestSupport.find;
import static com.lanveria.boyaaad.SdkTestSupport.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.widget.GridView;
import android.widget.TextView;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.admanager.AdWallManager;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.stub.AdServerStub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * What a host app does with the SDK: init it against the ad server stand-in, then show the ad wall.
 * Run with {@code mvn -B test -Dtest=HostAppExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

	@Test
	public void initAndShowWall() throws Exception {
		AdServerStub stub = AdServerStub.start();
		// The static base url is set before init runs, so the SDK is handed the stub's address
		// instead of a real server.
		RequestConfig.SERVER_BASE = stub.baseUrl();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdDataManagement ads = AdDataManagement.getInstance();

		ads.init(activity, "demo_key", "demo_secret", "demo_channel", "user-1");
		// init's answers: the wall list, the classify groups, the posters, the H5 and gold values
		waitFor(() -> ads.getAppWallState() == AdDataManagement.NROMAL && !ads.getAppClassifyLIst().isEmpty()
				&& !ads.getAppPosterList().isEmpty() && !ads.getH5Value().isEmpty() && !ads.getH5GgoldValue().isEmpty());
		System.out.println("init: app state " + ads.getAppState() + ", wall state " + ads.getAppWallState());

		// The return value is only printed; nothing here checks it.
		int shown = AdWallManager.getInstance().showSudokuDialog(activity, true, false);
		// The event count is taken before waiting, so the next wait ends only on an event that
		// arrived after the wall was shown and not on one from init.
		int events = stub.received("ad/event/receive").size();
		waitFor(() -> stub.received("ad/event/receive").size() > events);
		System.out.println("showSudokuDialog returned " + shown);

		List<String> names = new ArrayList<String>();
		for (AdEntity ad : ads.getAppWallLIst()) {
			names.add(ad.getName());
		}
		System.out.println("wall list: " + names);
		// This is the last dialog Robolectric saw created; it is null when none was, which the
		// check below allows for.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			GridView grid = find(dialog.getWindow().getDecorView(), GridView.class);
			List<String> cells = new ArrayList<String>();
			// Testing grid inside the loop condition turns a dialog with no GridView into an empty
			// cell list.
			for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
				TextView text = find(grid.getChildAt(i), TextView.class);
				// A cell without a TextView is printed as "?" so the positions still line up with
				// the grid.
				cells.add(text == null ? "?" : text.getText().toString());
			}
			System.out.println("wall dialog grid: " + cells);
		}

		System.out.println("server got: " + stub.paths());
		for (Map<String, String> event : stub.received("ad/event/receive")) {
			System.out.println("event " + event.get("event_type") + " " + event.get("ad_info"));
		}
		System.out.println("install reports: " + stub.received("ad/device/install").size());
		// Stops the stub so its server does not outlive the test.
		stub.stop();
	}
}
