/*
 * Gives each SDK test a fresh start: @Before drops the SDK singletons, clears its static settings,
 * starts an AdServerStub, points RequestConfig.SERVER_BASE at it and builds a resumed Activity;
 * @After stops the server. initSdk, waitFor and waitForRequests pump the main looper while the
 * SDK's background requests get their answers. The find, installLauncher and assertClickUrl
 * helpers inspect views, package state and started intents.
 */
package com.lanveria.boyaaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.admanager.AdWallManager;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.stub.AdServerStub;
import com.lanveria.boyaaad.widget.MyWindowManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Shared set-up for the SDK tests: a fresh SDK (its singletons dropped, as in a new process), the
 * stand-in ad server, an Activity, and a way to let the background answers arrive.
 */
public abstract class SdkTestSupport {
	protected AdServerStub stub;
	protected Activity activity;

	@Before
	public void startServer() throws Exception {
		reset(AdDataManagement.class);
		reset(AdWallManager.class);
		// Static state outlives a test, so the downloads, server urls and float window flag left
		// by an earlier test are cleared.
		DownloadCompleteBroadcastReceiver.downLoadHashMap.clear();
		Config.serverIconUrl = "";
		Config.serverPressIconUrl = "";
		Config.serverH5Url = "";
		RequestConfig.NORMAL_IP = "";
		RequestConfig.ACTIVE_IP = "";
		MyWindowManager.isShow = false;
		stub = AdServerStub.start();
		// Set after start, since only then is the server's url, with its port, known.
		RequestConfig.SERVER_BASE = stub.baseUrl();
		// setup() takes the Activity through create, start and resume.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() throws Exception {
		stub.stop();
	}

	/** Inits the SDK as the host app does and waits until every init answer is in. */
	protected AdDataManagement initSdk() throws Exception {
		final AdDataManagement ads = AdDataManagement.getInstance();
		ads.init(activity, "demo_key", "demo_secret", "demo_channel", "user-1");
		// Done when the wall state is NROMAL, the classify and poster lists and both H5 values are
		// filled, and the server has had a device install request.
		waitFor(() -> ads.getAppWallState() == AdDataManagement.NROMAL
				&& !ads.getAppClassifyLIst().isEmpty() && !ads.getAppPosterList().isEmpty()
				&& !ads.getH5Value().isEmpty() && !ads.getH5GgoldValue().isEmpty()
				&& stub.received("ad/device/install").size() > 0);
		return ads;
	}

	/** Runs the main looper until the condition holds, for at most 10 seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Runs up to 500 rounds of idle plus a 20 ms sleep, about 10 s in all; the sleep lets
		// background threads deliver answers. It never fails on its own: a condition that was
		// never met shows up in the caller's next assertion.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One last idle runs whatever the final answer posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the server has received count requests to path. */
	protected void waitForRequests(String path, int count) throws InterruptedException {
		waitFor(() -> stub.received(path).size() >= count);
	}

	/** The first view of that class in the tree under view. */
	public static <T extends View> T find(View view, Class<T> type) {
		// Searches depth-first, checking the view itself first; returns null when no view matches.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Installs the package with a launcher activity, so that the SDK can open it; returns that activity. */
	protected ComponentName installLauncher(String pkg) {
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		pm.installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		// Adds Main with a MAIN/LAUNCHER filter, so that a launch intent for pkg resolves to it.
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
		return main;
	}

	/** The next started activity opens the server's click url for that ad group. */
	protected void assertClickUrl(int adgroup) throws Exception {
		// Takes the next started intent off the shadow, so each call checks a new one.
		Intent it = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		Uri uri = it.getData();
		assertTrue(uri.toString().startsWith(stub.baseUrl() + "ad/event/receive?"));
		assertEquals("click", uri.getQueryParameter("event_type"));
		assertEquals(adgroup, new JSONArray(uri.getQueryParameter("ad_info")).getJSONObject(0).getInt("adgroup_id"));
	}

	private static void reset(Class<?> singleton) throws Exception {
		Field field = singleton.getDeclaredField("uniqueInstance");
		field.setAccessible(true);
		field.set(null, null);
	}
}
