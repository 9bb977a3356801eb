package com.lanveria.boyaaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.admanager.AdWallManager;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.dao.DaoFactory;
import com.lanveria.boyaaad.dao.LocalReportEntity;
import com.lanveria.boyaaad.util.DownAppUtil;
import com.lanveria.boyaaad.widget.CusWebView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The H5 and gold H5 dialogs: the page they load and the page's callbacks (driven through the web
 * view's client, as Robolectric runs no page).
 */
@RunWith(RobolectricTestRunner.class)
public class H5DialogsTest extends SdkTestSupport {

	@Test
	public void h5DialogLoadsThePageAndHandsItTheAds() throws Exception {
		AdDataManagement ads = initSdk();
		// An apostrophe in an ad name checks that the JSON handed to the page survives quoting.
		String h5 = ads.getH5Value().replace("Jelly Jump", "Tom's Jelly");
		ads.setH5Value(h5);
		assertEquals(1, AdWallManager.getInstance().showH5Dialog(activity, true, false));
		CusWebView web = shownWebView();
		// The page url is built from the stub's base url.
		assertEquals(stub.baseUrl() + "www/h5.html", Config.serverH5Url);
		assertEquals(Config.serverH5Url, shadowOf(web).getLastLoadedUrl());

		shadowOf(web).getWebViewClient().onPageFinished(web, Config.serverH5Url);
		String show = shadowOf(web).getLastLoadedUrl();
		// each value is a quoted JavaScript string, also one with a quote in an ad's name
		assertTrue(show, show.startsWith("javascript:ad.show(" + JSONObject.quote(h5.trim()) + " ,\"[]\" ,\"["));
	}

	@Test
	public void h5PageCallbacksDownloadOpenAndReport() throws Exception {
		AdDataManagement ads = initSdk();
		AdWallManager.getInstance().showH5Dialog(activity, true, false);
		CusWebView web = shownWebView();
		WebViewClient client = shadowOf(web).getWebViewClient();
		JSONArray hybrid = new JSONObject(ads.getH5Value()).getJSONArray("data");
		JSONObject imei = hybrid.getJSONObject(0), url = hybrid.getJSONObject(1);
		// Query parameters on the link check that the whole link, not just its path, is kept for
		// the download.
		imei.put("link_url", imei.getString("link_url") + "?from=h5&page=2");

		// type 1, "imei": download the apk (its whole link) and report one click; again while
		// downloading: a toast only
		assertTrue(client.shouldOverrideUrlLoading(web, getdata(imei, 1)));
		assertTrue(DownAppUtil.checkIsDownload(301));
		assertEquals(imei.getString("link_url"),
				DownloadCompleteBroadcastReceiver.downLoadHashMap.values().iterator().next().getLink_url());
		waitFor(() -> events("click").size() == 1);
		assertTrue(events("click").get(0).contains("\"adgroup_id\":301"));
		// The repeat tap adds no download, and its toast names the ad in the start-download
		// string.
		client.shouldOverrideUrlLoading(web, getdata(imei, 1));
		assertEquals(1, DownloadCompleteBroadcastReceiver.downLoadHashMap.size());
		assertEquals(activity.getString(R.string.lanveria_ad_start_download_app, "Jelly Jump"), toastText());

		// reportdata: the ads shown are reported as exposure
		client.shouldOverrideUrlLoading(web, "http://reportdata?" + enc("[{\"adgroup_id\":301,\"adset_id\":\"s301\","
				+ "\"adcampaign_id\":\"c301\"},{\"adgroup_id\":302,\"adset_id\":\"s302\",\"adcampaign_id\":\"c302\"}]"));
		// Both ads go out in one exposure event, each keeping its own adgroup and adset ids.
		waitFor(() -> events("exposure").size() == 1);
		assertEquals(1, events("exposure").size());
		String shown = events("exposure").get(0);
		assertTrue(shown, shown.contains("\"adgroup_id\":301") && shown.contains("\"adset_id\":\"s302\""));

		// type 1, other report mode: open the click url at the server
		client.shouldOverrideUrlLoading(web, getdata(url, 1));
		// In url mode the click is reported by a view intent opening the stub's ad/event/receive
		// url with a click marker.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString(), view.getDataString().startsWith(stub.baseUrl())
				&& view.getDataString().contains("ad/event/receive") && view.getDataString().contains("click"));

		// type 2: open the installed app
		String pkg = url.getString("package_name");
		ComponentName main = installLauncher(pkg);
		// Type 2 starts the installed package's launcher activity.
		client.shouldOverrideUrlLoading(web, getdata(url, 2));
		assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

		// other type: install the apk already in Download_Ad
		File apk = new File(Environment.getExternalStorageDirectory(), "Download_Ad/Jelly Jump.apk");
		apk.getParentFile().mkdirs();
		apk.createNewFile();
		// Type 4 here falls to the install path, giving a file url with the package-archive type
		// and no new click event.
		client.shouldOverrideUrlLoading(web, getdata(imei, 4));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("file://" + apk.getPath(), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(1, events("click").size());

		// reportdata with the server down: the ads shown are stored for a later init
		stub.stop();
		// When the report fails, the shown ad is stored as one local exposure row, with its group
		// id as a string.
		client.shouldOverrideUrlLoading(web, "http://reportdata?" + enc("[{\"adgroup_id\":302,\"adset_id\":\"s302\","
				+ "\"adcampaign_id\":\"c302\"}]"));
		waitFor(() -> !DaoFactory.getLocalEventDao().getAllLocalReportEntityList("exposure").isEmpty());
		List<LocalReportEntity> stored = DaoFactory.getLocalEventDao().getAllLocalReportEntityList("exposure");
		assertEquals(1, stored.size());
		assertEquals("302", stored.get(0).getAdgroup_id());
	}

	@Test
	public void goldClaimReachesServerAndListener() throws Exception {
		AdDataManagement ads = initSdk();
		List<String> states = new ArrayList<String>();
		// The listener records state and group as text, for example 1:601.
		ads.setmGoldListener((state, group) -> states.add(state + ":" + group));
		assertEquals(1, AdWallManager.getInstance().showGoldH5Dialog(activity, true, false));
		CusWebView web = shownWebView();
		// The gold page load is waited for, not assumed to have happened right after show.
		waitFor(() -> Config.serverH5Url.equals(shadowOf(web).getLastLoadedUrl()));
		assertEquals(Config.serverH5Url, shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		JSONObject task = new JSONObject(ads.getH5GgoldValue()).getJSONObject("data").getJSONArray("tasks")
				.getJSONObject(0);

		// granted (1): the listener gets it, no toast, the dialog closes
		client.shouldOverrideUrlLoading(web, getdata(task, 3));
		// Type 3 claims the task at ad/inspired/receive with the ad group and user ids. Status 1
		// calls the listener with 1, shows no toast and closes the dialog.
		waitFor(() -> states.size() == 1);
		assertEquals("[1:601]", states.toString());
		Map<String, String> claim = stub.received("ad/inspired/receive").get(0);
		assertEquals("601", claim.get("ad_group_id"));
		assertEquals("user-1", claim.get("app_user_id"));
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// refused (0): the listener gets it, a toast says so
		stub.setGoldStatus(0);
		// Status 0 reaches the listener as 0 and shows the failure toast.
		client.shouldOverrideUrlLoading(web, getdata(task, 3));
		waitFor(() -> states.size() == 2);
		assertEquals(activity.getString(R.string.lanveria_ad_get_faile), toastText());

		// server failure (9), with no listener set: its toast
		ads.setmGoldListener(null);
		// Status 9 with no listener shows the server-failure toast instead.
		stub.setGoldStatus(9);
		client.shouldOverrideUrlLoading(web, getdata(task, 3));
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(activity.getString(R.string.lanveria_ad_get_server_faile), toastText());

		// no answer at all counts as refused
		ads.setmGoldListener((state, group) -> states.add(state + ":" + group));
		stub.stop();
		// With the stub down no status comes back, and the listener gets 0, the same as a refusal.
		client.shouldOverrideUrlLoading(web, getdata(task, 3));
		waitFor(() -> states.size() == 3);
		assertEquals("[1:601, 0:601, 0:601]", states.toString());
		assertEquals(activity.getString(R.string.lanveria_ad_get_faile), toastText());
	}

	@Test
	public void noH5OrGoldValueShowsNothing() throws Exception {
		// Without initSdk there is no H5 or gold value, so both calls return 0 and no dialog
		// appears.
		assertEquals(0, AdWallManager.getInstance().showH5Dialog(activity, true, false));
		assertEquals(0, AdWallManager.getInstance().showGoldH5Dialog(activity, true, false));
		assertNull(ShadowDialog.getLatestDialog());
	}

	private CusWebView shownWebView() {
		// Idling first ensures the dialog is built and shown before its web view is searched.
		shadowOf(Looper.getMainLooper()).idle();
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CusWebView.class);
	}

	/** The getdata url the stub's h5.html builds for the ad with that type. */
	private static String getdata(JSONObject ad, int type) throws Exception {
		// The fields are appended in this fixed order, each one URL-encoded.
		StringBuilder url = new StringBuilder("http://getdata?adgroup_id=" + ad.getInt("adgroup_id"));
		for (String key : new String[] { "adset_id", "adcampaign_id", "name", "link_url", "report_mode", "package_name" }) {
			url.append('&').append(key).append('=').append(enc(ad.getString(key)));
		}
		// The id is "ad" plus the group, for example ad301, and type picks the action.
		return url + "&id=ad" + ad.getInt("adgroup_id") + "&type=" + type;
	}

	private static String enc(String value) throws Exception {
		// URLEncoder writes a space as +, so Jelly Jump would come out as Jelly+Jump; %20 is used
		// instead.
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
	}

	/** The ad_info of each event of that type the server received. */
	private List<String> events(String type) {
		// Events are kept in arrival order, and those of other types are skipped.
		List<String> infos = new ArrayList<String>();
		for (Map<String, String> event : stub.received("ad/event/receive")) {
			if (type.equals(event.get("event_type"))) {
				infos.add(event.get("ad_info"));
			}
		}
		return infos;
	}

	private static String toastText() {
		// The SDK's toast uses its own view, so the text is read from its
		// lanveria_ad_toast_tv_text.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.lanveria_ad_toast_tv_text))
				.getText().toString();
	}
}
