/*
 * Runs AdDataManagement.init end to end against the stub server from SdkTestSupport, as a host app
 * would, then checks the states, the data it holds, the install report and the stored events it
 * sends again. A restart is simulated with reflection: clearing the uniqueInstance singleton gives
 * a fresh manager. The local event store and the "is_first" preference are expected to survive
 * that restart. drain reads ServerRequester's executor and waits until it is idle, so counts of
 * received requests are final. startStub serves edited copies of stubs/ads.json, so one test can
 * use a server that refuses the install report.
 */
package com.lanveria.boyaaad;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.dao.DaoFactory;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.network.request.ServerRequester;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.stub.AdServerStub;
import com.lanveria.boyaaad.util.ImageCache;
import com.lanveria.boyaaad.util.SharePreferenceUtil;
import com.lanveria.boyaaad.util.TimeFormatUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AdDataManagement.init as a host app meets it: states, data, install report, stored events, clearAll. */
@RunWith(RobolectricTestRunner.class)
public class InitTest extends SdkTestSupport {
	/**
	 * Holds the data files that startStub writes; JUnit deletes them after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void initFillsTheSdkResendsStoredEventsAndClearAllEmptiesIt() throws Exception {
		// A nonzero value set before init lets the later check show that init reset pastTime to 0.
		FloatWindowService.pastTime = 42;
		long before = System.currentTimeMillis();
		AdDataManagement ads = initSdk();
		// "is_first" turns false only once the install report is accepted, so this wait marks init
		// as having finished.
		waitFor(() -> !SharePreferenceUtil.getBooleanValue(activity, "is_first"));
		// The arguments follow assertStates' order: app, wall, interstitial, banner.
		assertStates(ads, 1, 1, 1, 1);
		assertEquals(3, ads.getAppWallLIst().size());
		assertEquals(201, ads.getmCacheAD().getAdgroup_id());
		assertEquals(2, ads.getAppBannerList().size());
		assertEquals("Racing", ads.getAppClassifyLIst().get(1).getName());
		assertEquals(2, ads.getAppPosterList().size());
		assertEquals(2, ads.getmGoldAdEntity().getTaskLength());
		assertTrue(ads.getH5Value().contains("Ocean Quest"));
		// serverH5Url is taken from h5_url in the init answer, which here points into the stub's
		// www folder.
		assertEquals(stub.baseUrl() + "www/h5.html", Config.serverH5Url);
		// The time must fall between the moment taken before init and now.
		assertTrue(FloatWindowService.firstServerTime >= before
				&& FloatWindowService.firstServerTime <= System.currentTimeMillis());
		assertEquals(0, FloatWindowService.pastTime);
		// The install went out in "imei" mode, which the first install request's report_mode field
		// shows.
		assertEquals("imei", stub.received("ad/device/install").get(0).get("report_mode"));

		// Two failed reports are stored; the app restarts (a new process) and inits again.
		ads.saveReportData(ads.getAppWallLIst(), "exposure", 1000L);
		ads.saveReportData(ads.getAppBannerList(), "click", 2000L);
		// Init caches this image. Waiting until it is there means the null check after clearAll
		// shows that clearAll removed it, not that it was never fetched.
		String yellow = stub.baseUrl() + "www/yellow.png";
		ImageCache cache = new ImageCache();
		waitFor(() -> cache.getCachedBitmap(yellow) != null);
		// Only the singleton is dropped; the stored events and the "is_first" preference must
		// outlive it for the next init.
		restart();
		AdDataManagement again = initSdk();
		// Both stored lists becoming empty shows that the second init resent them.
		waitFor(() -> DaoFactory.getLocalEventDao().getAllLocalReportEntityList("exposure").isEmpty()
				&& DaoFactory.getLocalEventDao().getAllLocalReportEntityList("click").isEmpty());
		// Waits until every send has been answered, so the count below is not taken too early.
		drain();
		List<Map<String, String>> events = stub.received("ad/event/receive");
		// Each saveReportData call becomes one event whose ad_info carries the whole list, so
		// three wall ads and two banners give two events.
		assertEquals(2, events.size());
		assertEvent(events, "exposure", "c103", TimeFormatUtil.getTimeWithZone(1000L));
		assertEvent(events, "click", "c502", TimeFormatUtil.getTimeWithZone(2000L));
		// Still one install: the second init does not report again because "is_first" is already
		// false.
		assertEquals(1, stub.received("ad/device/install").size());

		// The image cache outlived the restart.
		assertNotNull(cache.getCachedBitmap(yellow));
		// A pending download entry under key 7, so clearAll can be seen emptying the map.
		DownloadCompleteBroadcastReceiver.downLoadHashMap.put(7L, new AdEntity());
		again.clearAll(activity);
		assertNull(cache.getCachedBitmap(yellow));
		assertTrue(DownloadCompleteBroadcastReceiver.downLoadHashMap.isEmpty());
		// clearAll also stops FloatWindowService.
		assertEquals(FloatWindowService.class.getName(),
				shadowOf(activity).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void nextInitResendsWhatTheServerDidNotTake() throws Exception {
		// The ad data file from the stubs folder, edited below into two server setups.
		String json = new String(Files.readAllBytes(Paths.get("stubs/ads.json")), UTF_8);
		// This server expects other_secret, so it refuses requests signed with demo_secret.
		AdServerStub refusing = startStub(json.replace("demo_secret", "other_secret"));
		// This server accepts demo_secret but names the refusing server as report_domain,
		// replacing the {base} placeholder in the data.
		AdServerStub first = startStub(json.replace("\"report_domain\": \"{base}\"",
				"\"report_domain\": \"" + refusing.baseUrl() + "\""));
		try {
			// Points the SDK at the accepting server for this first init.
			RequestConfig.SERVER_BASE = first.baseUrl();
			AdDataManagement ads = AdDataManagement.getInstance();
			ads.init(activity, "demo_key", "demo_secret", "demo_channel", "user-1");
			// Waits for the ads to load and for exactly one install report to reach the refusing
			// server.
			waitFor(() -> ads.getAppWallState() == AdDataManagement.NROMAL
					&& refusing.received("ad/device/install").size() == 1);
			drain();
			// imei mode reports to report_domain; it refused, so the install stays to report.
			assertTrue(first.received("ad/device/install").isEmpty());
			// The refused install leaves "is_first" true, so the next init reports it again.
			assertTrue(SharePreferenceUtil.getBooleanValue(activity, "is_first"));
			// Stores a click for the first wall ad (c101) at time 3000.
			ads.saveReportData(ads.getAppWallLIst().subList(0, 1), "click", 3000L);
		} finally {
			// Stopped in finally so both servers shut down even when an assertion fails.
			first.stop();
			refusing.stop();
		}
		restart();
		// Back to the default stub, which accepts both the install and the event.
		RequestConfig.SERVER_BASE = stub.baseUrl();
		initSdk();
		// The next init sends the install again and resends the stored click.
		waitFor(() -> !SharePreferenceUtil.getBooleanValue(activity, "is_first")
				&& DaoFactory.getLocalEventDao().getAllLocalReportEntityList("click").isEmpty());
		assertFalse(SharePreferenceUtil.getBooleanValue(activity, "is_first"));
		assertEvent(stub.received("ad/event/receive"), "click", "c101", TimeFormatUtil.getTimeWithZone(3000L));
	}

	@Test
	public void wrongSecretIsRefusedAndInitFails() throws Exception {
		AdDataManagement ads = AdDataManagement.getInstance();
		ads.init(activity, "demo_key", "wrong_secret", "demo_channel", "user-1");
		// A refused secret leaves INIT_FAILE as the wall state.
		waitFor(() -> ads.getAppWallState() == AdDataManagement.INIT_FAILE);
		// Only app/get was requested: a failed init asks for no ads and sends no install.
		assertEquals(Arrays.asList("app/get"), stub.paths());
		// The app state becomes 0 and the three ad states become 3.
		assertStates(ads, 0, 3, 3, 3);
	}

	@Test
	public void setAppStateGivesEachListedTypeItsState() {
		AdDataManagement ads = AdDataManagement.getInstance();
		// Lists types "1" and "2" only, which the parse test shows to be the wall list and the
		// interstitial ad.
		ads.adtypes = new String[] { "1", "2" };
		// The banner list has data, but banner is not a listed type.
		ads.setAppBannerList(Arrays.asList(new AdEntity()));
		ads.setAppState(AdDataManagement.NROMAL);
		// Listed types without data get 2; the unlisted banner stays 0 even though it has data.
		assertStates(ads, 1, 2, 2, 0);
		ads.setAppWallLIst(Arrays.asList(new AdEntity()));
		ads.setmCacheAD(new AdEntity());
		ads.setAppState(AdDataManagement.NROMAL);
		// Once they have data, both listed types get 1.
		assertStates(ads, 1, 1, 1, 0);
		ads.setAppState(AdDataManagement.ERROR);
		// ERROR gives 0 for the app and 3 for every ad type, whatever data is held.
		assertStates(ads, 0, 3, 3, 3);
	}

	/**
	 * Comparing whole lists makes a failure show all four states together.
	 */
	private static void assertStates(AdDataManagement ads, int app, int wall, int interstitial, int banner) {
		assertEquals(Arrays.asList(app, wall, interstitial, banner), Arrays.asList(ads.getAppState(),
				ads.getAppWallState(), ads.getAppInterstitialState(), ads.getAppBannerState()));
	}

	/** One received event of that type carries the ad's campaign with the stored time. */
	private static void assertEvent(List<Map<String, String>> events, String type, String campaign, String time) {
		// Only the first event of the given type is checked; later ones are ignored.
		for (Map<String, String> e : events) {
			if (e.get("event_type").equals(type)) {
				assertTrue(e.get("ad_info"), e.get("ad_info").contains(campaign) && e.get("ad_info").contains(time));
				return;
			}
		}
		throw new AssertionError("no " + type + " event in " + events);
	}

	private AdServerStub startStub(String data) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), data.getBytes(UTF_8));
		return AdServerStub.start(file.getPath(), 0);
	}

	/** Drops the SDK singleton, as a new process of the app would start without it. */
	private static void restart() throws Exception {
		// Setting the static uniqueInstance to null makes the next getInstance build a new
		// manager.
		Field field = AdDataManagement.class.getDeclaredField("uniqueInstance");
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Waits until every request sent so far has been answered and its answer handled. */
	private static void drain() throws Exception {
		// The executor field of the ServerRequester singleton runs every request.
		Field field = ServerRequester.class.getDeclaredField("executor");
		field.setAccessible(true);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(ServerRequester.getInstance());
		// Idle means no task is running and none is queued.
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}
}
