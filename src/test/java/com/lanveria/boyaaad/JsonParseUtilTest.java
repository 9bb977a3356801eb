/*
 * Feeds hand-built server answers to JsonParseUtil's parse methods and reads the results back from
 * the AdDataManagement singleton, Config and FloatWindowService. An answer with status 0 must
 * leave all held data as it was. The ad parsers prefetch images through an ImageCache; here it is
 * replaced by one that only records URLs, so the density-chosen URLs can be checked without any
 * fetch.
 */
package com.lanveria.boyaaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.Entity.InitEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.util.ImageCache;
import com.lanveria.boyaaad.util.JsonParseUtil;
import com.lanveria.boyaaad.util.ScreenAdapterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each server answer parsed into what AdDataManagement holds; a refused or bad answer changes nothing. */
@RunWith(RobolectricTestRunner.class)
public class JsonParseUtilTest extends SdkTestSupport {
	/**
	 * An answer with status 0, which every parser must ignore.
	 */
	private static final String REFUSED = "{\"status\":0}";

	@Test
	public void initAnswerAndStatuses() {
		// A nonzero value shows that parsing resets pastTime to 0.
		FloatWindowService.pastTime = 7;
		// app_id is larger than an int can hold, so it must be read as a long.
		JsonParseUtil.parseAdInitialization("{\"status\":1,\"data\":{\"app_id\":12345678901,\"status\":1,"
				+ "\"ad_status\":1,\"ad_types\":[\"1\",\"5\"],\"server_path\":\"http://s/\",\"report_mode\":\"imei\","
				+ "\"report_domain\":\"http://r\",\"image_cache_time\":3,\"float_state\":\"sector\",\"icon_url\":"
				+ "\"http://i\",\"press_icon_url\":\"http://p\",\"h5_url\":\"http://h\",\"server_time\":1500000000000}}");
		InitEntity e = AdDataManagement.getInstance().getInitEntity();
		// ad_types becomes a string array, printed as "[1, 5]".
		assertEquals(Arrays.asList(12345678901L, 1, 1, "[1, 5]", "http://s/", "imei", "http://r", 3, "sector"),
				Arrays.asList(e.getApp_id(), e.getStatus(), e.getAd_status(), Arrays.toString(e.getAd_types()),
						e.getServer_path(), e.getReport_mode(), e.getReport_domain(), e.getImage_cache_time(),
						e.getFloatState()));
		assertEquals(Arrays.asList("http://i", "http://p", "http://h"),
				Arrays.asList(Config.serverIconUrl, Config.serverPressIconUrl, Config.serverH5Url));
		// firstServerTime is taken from server_time.
		assertEquals(1500000000000L, FloatWindowService.firstServerTime);
		assertEquals(0, FloatWindowService.pastTime);
		JsonParseUtil.parseAdInitialization(REFUSED);
		// The refused answer left the same InitEntity instance in place.
		assertSame(e, AdDataManagement.getInstance().getInitEntity());

		// Status 1 is enough, even when data is an empty array.
		assertTrue(JsonParseUtil.checkRequestState("{\"status\":1,\"data\":[]}"));
		assertTrue(JsonParseUtil.parseInstallData("{\"status\":1}"));
		// A refused answer, an empty string and non-JSON text all give false or 0.
		for (String bad : new String[] { REFUSED, "", "<html>" }) {
			assertFalse(JsonParseUtil.checkRequestState(bad));
			assertFalse(JsonParseUtil.parseInstallData(bad));
			assertEquals(0, JsonParseUtil.parseGetGoldSuccess(bad));
		}
		// parseGetGoldSuccess returns the status value as it is.
		assertEquals(9, JsonParseUtil.parseGetGoldSuccess("{\"status\":9}"));
	}

	@Test
	public void adAnswers() {
		final List<String> prefetched = new ArrayList<String>();
		// Records each prefetched URL and returns null, so nothing is fetched.
		ImageCache cache = new ImageCache() {
			@Override
			public Bitmap loadBitmap(String url, int unused, boolean unusedFlag) {
				prefetched.add(url);
				return null;
			}
		};
		// At density 1.5 the mdpi URLs are chosen, so prefetched URLs start with "m".
		ScreenAdapterUtil.density = 1.5f;
		AdDataManagement m = AdDataManagement.getInstance();
		// Type "1" fills the wall list, and type "2" sets the cached interstitial to its first ad,
		// ad 3.
		JsonParseUtil.parseAllAdData(answer("{\"1\":[" + ad(1) + "," + ad(2) + "],\"2\":[" + ad(3) + "," + ad(4) + "]}"),
				cache);
		assertAd(1, m.getAppWallLIst().get(0));
		assertEquals(Arrays.asList(2, 2, 3), Arrays.asList(m.getAppWallLIst().size(), m.getAppWallLIst().get(1)
				.getAdgroup_id(), m.getmCacheAD().getAdgroup_id()));
		assertTrue(m.getAppBannerList().isEmpty());
		// Only the wall ads were prefetched, not the interstitial ads 3 and 4.
		assertEquals(Arrays.asList("m1", "m2"), prefetched);
		// Without "1" the wall list is kept, the empty "2" clears the interstitial, and "5" fills
		// the banner list.
		JsonParseUtil.parseAllAdData(answer("{\"2\":[],\"5\":[" + ad(5) + "]}"), cache);
		JsonParseUtil.parseAllAdData(REFUSED, cache);
		assertEquals(2, m.getAppWallLIst().size());
		assertNull(m.getmCacheAD());
		assertEquals(5, m.getAppBannerList().get(0).getAdgroup_id());

		// Classify ads are prefetched as well, which adds m6 and m7.
		JsonParseUtil.parseClassifyData(answer("[{\"name\":\"Puzzle\",\"ads\":[" + ad(6) + "," + ad(7) + "]}]"), cache);
		JsonParseUtil.parseClassifyData(REFUSED, cache);
		assertEquals("Puzzle", m.getAppClassifyLIst().get(0).getName());
		assertAd(7, m.getAppClassifyLIst().get(0).getListAd().get(1));
		assertEquals(Arrays.asList("m1", "m2", "m5", "m6", "m7"), prefetched);

		// parsePoster takes no cache, so it prefetches nothing.
		JsonParseUtil.parsePoster(answer("[" + ad(8) + "]"));
		JsonParseUtil.parsePoster(REFUSED);
		assertAd(8, m.getAppPosterList().get(0));

		// taskLength counts the tasks array: two ads.
		JsonParseUtil.parseGoldAdData(answer("{\"task_state\":1,\"tasks\":[" + ad(9) + "," + ad(10) + "]}"));
		JsonParseUtil.parseGoldAdData(REFUSED);
		assertEquals(Arrays.asList(2, 1), Arrays.asList(m.getmGoldAdEntity().getTaskLength(),
				m.getmGoldAdEntity().getTaskState()));

		List<AdEntity> shown = JsonParseUtil
				.parseHtml5("[{\"adgroup_id\":11,\"adset_id\":\"s11\",\"adcampaign_id\":\"c11\"}]");
		assertEquals(Arrays.asList(11, "s11", "c11"), Arrays.asList(shown.get(0).getAdgroup_id(),
				shown.get(0).getAdset(), shown.get(0).getAdcampaign_id()));
		// Text that is not JSON gives an empty list.
		assertTrue(JsonParseUtil.parseHtml5("reportdata").isEmpty());
	}

	private static String answer(String data) {
		return "{\"status\":1,\"data\":" + data + "}";
	}

	private static String ad(int n) {
		// %1$d reuses n in every field, so each field of ad n ends in n.
		return String.format("{\"adcampaign_id\":\"c%1$d\",\"adgroup_id\":%1$d,\"adset_id\":\"s%1$d\",\"name\":\"n%1$d\","
				+ "\"package_name\":\"p%1$d\",\"title\":\"t%1$d\",\"description\":\"d%1$d\",\"hdpi_image_url\":\"h%1$d\","
				+ "\"mdpi_image_url\":\"m%1$d\",\"ldpi_image_url\":\"l%1$d\",\"link_url\":\"u%1$d\",\"report_mode\":\"imei\"}", n);
	}

	private static void assertAd(int n, AdEntity a) {
		// Checks all twelve fields; report_mode is always "imei".
		assertEquals(Arrays.asList("c" + n, n, "s" + n, "n" + n, "p" + n, "t" + n, "d" + n, "h" + n, "m" + n, "l" + n,
				"u" + n, "imei"), Arrays.asList(a.getAdcampaign_id(), a.getAdgroup_id(), a.getAdset(), a.getName(),
				a.getPackage_name(), a.getTitle(), a.getDescription(), a.getHdpiImageurl(), a.getMdpiImageurl(),
				a.getLdpiImageurl(), a.getLink_url(), a.getReport_mode()));
	}
}
