/*
 * Checks that RequestConfig signs GET urls and POST maps by the rule in the class comment,
 * recomputing the sn with the test's own sn helper. The static SDK settings and clock fields are
 * set directly, so no init or server is needed.
 */
package com.lanveria.boyaaad;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.util.TimeFormatUtil;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The request signature: sn = md5(urlencode(sorted "k=v&…" without sn) + "," + app secret). */
@RunWith(RobolectricTestRunner.class)
public class RequestConfigTest {

	@Test
	public void getAndPostAreSignedByTheDocumentedRule() throws Exception {
		AdDataManagement.LANVERIA_SDK_AD_ID = "demo_key";
		AdDataManagement.LANVERIA_SDK_AD_SEC = "demo_secret";
		AdDataManagement.LANVERIA_SDK_AD_CHANNEL = "demo_channel";
		FloatWindowService.firstServerTime = 1500000000000L;
		FloatWindowService.pastTime = 2;

		Map<String, Object> get = new HashMap<String, Object>();
		get.put("ad_type", "[\"1\",\"5\"]");
		get.put("device", "{\"model\":\"A b+c\"}");
		get.put("limit", 9);
		String url = RequestConfig.createApi("http://h/", "ad/get", get);
		// The timestamp is firstServerTime plus pastTime taken as seconds: 1500000000000 + 2 ×
		// 1000 = 1500000002000.
		assertEquals(TimeFormatUtil.getTimeWithZone(1500000002000L), get.get("timestamp"));
		assertEquals("demo_key", get.get("app_key"));
		// Every value arrives as signed, and the url carries the documented sn.
		Map<String, String> query = new TreeMap<String, String>();
		for (String pair : url.substring("http://h/ad/get?".length()).split("&")) {
			// Splits at the first = only, so a value holding = stays whole; decoding undoes the
			// url encoding so the values compare with the map's.
			String[] kv = pair.split("=", 2);
			query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
		}
		Map<String, String> expected = new TreeMap<String, String>();
		for (Map.Entry<String, Object> e : get.entrySet()) {
			expected.put(e.getKey(), String.valueOf(e.getValue()));
		}
		// The expected map holds every parameter as text, including the timestamp and app_key that
		// createApi added, plus sn.
		expected.put("sn", sn(get));
		assertEquals(expected, query);

		Map<String, Object> post = new HashMap<String, Object>();
		post.put("event_type", "click");
		post.put("ad_info", "[{\"adgroup_id\":101}]");
		// createPostApi adds its fields to the same map, which is checked afterwards.
		RequestConfig.createPostApi(post);
		assertEquals("demo_channel", post.get("channel_name"));
		assertEquals(sn(post), post.get("sn"));
	}

	private static String sn(Map<String, Object> params) throws Exception {
		StringBuilder plain = new StringBuilder();
		for (Map.Entry<String, Object> e : new TreeMap<String, Object>(params).entrySet()) {
			if (!e.getKey().equals("sn")) {
				plain.append(plain.length() == 0 ? "" : "&").append(e.getKey()).append("=").append(e.getValue());
			}
		}
		byte[] md5 = MessageDigest.getInstance("MD5")
				.digest((URLEncoder.encode(plain.toString(), "UTF-8") + ",demo_secret").getBytes(UTF_8));
		// %032x keeps leading zeros, so the hex always has 32 digits.
		return String.format("%032x", new BigInteger(1, md5));
	}
}
