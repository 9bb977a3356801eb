/*
 * Checks how an ad click becomes a DownloadManager request, how progress reaches the wall's item,
 * and how a finished download is installed. The tracked downloads live in
 * DownloadCompleteBroadcastReceiver's static map, keyed by download id, and the tests read it
 * directly. A DownloadManager shadow makes the query cursor return sizes through getInt, so
 * progress queries see the sizes the tests set.
 */
package com.lanveria.boyaaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.admanager.AdWallManager;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.util.DownAppUtil;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * App downloads from ad clicks: DownloadManager, progress in the open dialog, install on completion.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadsTest.ProviderDownloadManager.class)
public class DownloadsTest extends SdkTestSupport {
	private static final String APK = "application/vnd.android.package-archive";
	/**
	 * This is the same static map object, not a copy, so entries the SDK adds show up here.
	 */
	private final Map<Long, AdEntity> downloads = DownloadCompleteBroadcastReceiver.downLoadHashMap;

	@Test
	public void imeiAdClickDownloadsShowsProgressAndInstalls() throws Exception {
		AdDataManagement ads = initSdk();
		GridView grid = showWall();
		AdEntity starPuzzle = ads.getAppWallLIst().get(0);

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(1, downloadManager().getRequestCount());
		long id = downloads.keySet().iterator().next();
		DownloadManager.Request request = downloadManager().getRequest(id);
		assertEquals(starPuzzle.getLink_url(), shadowOf(request).getUri().toString());
		// The apk goes to Download_Ad under external storage, named after the ad.
		String apk = Environment.getExternalStorageDirectory() + "/Download_Ad/Star Puzzle.apk";
		assertEquals(apk, shadowOf(request).getDestination().getPath());

		// A second tap while the download runs adds no request and shows one toast.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(1, downloadManager().getRequestCount());
		assertEquals(1, ShadowToast.shownToastCount());

		shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
		shadowOf(request).setTotalSize(200);
		shadowOf(request).setBytesSoFar(80);
		// Progress is pushed by a content change on CONTENT_URI with the download id appended. 80
		// of 200 bytes shows as 40 on item 0, while item 2's bar stays gone.
		activity.getContentResolver().notifyChange(ContentUris.withAppendedId(AdDataManagement.CONTENT_URI, id), null);
		shadowOf(Looper.getMainLooper()).idle();
		ProgressBar bar = find(grid.getChildAt(0), ProgressBar.class);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(40, bar.getProgress());
		assertEquals(View.GONE, find(grid.getChildAt(2), ProgressBar.class).getVisibility());

		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// On completion with STATUS_SUCCESSFUL, the receiver starts a view intent for the apk file
		// with the package-archive type, then forgets the download.
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(APK, install.getType());
		assertEquals(apk, install.getData().getPath());
		assertTrue(downloads.isEmpty());
	}

	@Test
	public void clickOpensAnInstalledAppAndInstallsAnApkAlreadyThere() throws Exception {
		initSdk();
		GridView grid = showWall();
		String gemFarm = "com.demo.gemfarm";
		// Gem Farm is installed, so tapping its item opens its launcher activity.
		ComponentName main = installLauncher(gemFarm);
		File apk = new File(Environment.getExternalStorageDirectory(), "Download_Ad/Star Puzzle.apk");
		apk.getParentFile().mkdirs();
		assertTrue(apk.createNewFile());

		grid.performItemClick(grid.getChildAt(2), 2, 2);
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(main, open.getComponent());

		// Star Puzzle's apk is already in place, so its tap installs that file and makes no
		// download request.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(APK, install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertEquals(0, downloadManager().getRequestCount());
	}

	@Test
	public void receiverForgetsEndedDownloadsOnlyAndInstallsNoFailedOne() throws Exception {
		DownAppUtil.startDownApp(activity, ad(1, "One"));
		DownAppUtil.startDownApp(activity, ad(2, "Two"));
		// The first key is marked failed; which of the two ads it belongs to does not matter.
		long failed = downloads.keySet().iterator().next();
		shadowOf(downloadManager().getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
		DownloadCompleteBroadcastReceiver receiver = new DownloadCompleteBroadcastReceiver();

		// An id the map does not hold leaves both entries in place.
		receiver.onReceive(activity, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 999L));
		assertEquals(2, downloads.size());
		// A failed download is removed but starts no install.
		receiver.onReceive(activity, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, failed));
		assertEquals(1, downloads.size());
		assertFalse(downloads.containsKey(failed));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void checkIsDownloadMatchesTheAdGroup() throws Exception {
		DownAppUtil.startDownApp(activity, ad(7, "Seven"));
		// checkIsDownload matches tracked downloads by ad group.
		assertTrue(DownAppUtil.checkIsDownload(7));
		assertFalse(DownAppUtil.checkIsDownload(8));
	}

	private GridView showWall() {
		assertEquals(1, AdWallManager.getInstance().showSudokuDialog(activity, true, false));
		// Idling first lets the work the dialog posts to the main looper finish before its grid is
		// searched.
		shadowOf(Looper.getMainLooper()).idle();
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
	}

	/**
	 * Returns the shadow of the activity's DownloadManager, which holds every request the SDK
	 * enqueued.
	 */
	private ShadowDownloadManager downloadManager() {
		return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	private static AdEntity ad(int group, String name) {
		// A bare ad with only group, name and an apk link set, which is enough for startDownApp.
		AdEntity ad = new AdEntity();
		ad.setAdgroup_id(group);
		ad.setName(name);
		ad.setLink_url("http://127.0.0.1/" + name + ".apk");
		return ad;
	}

	/** Reads the sizes with getInt as the download provider's cursor allows (Robolectric's gives 0). */
	@Implements(DownloadManager.class)
	public static class ProviderDownloadManager extends ShadowDownloadManager {
		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query query) {
			return new CursorWrapper(super.query(query)) {
				@Override
				public int getInt(int column) {
					// Only the status column keeps the plain int read; every other column is read
					// as a long and narrowed, so a total size set to 200 reads back as 200.
					return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column)
							: (int) getLong(column);
				}
			};
		}
	}
}
