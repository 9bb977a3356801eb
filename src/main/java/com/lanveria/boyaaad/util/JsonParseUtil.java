/*
 * Parses the ad server's JSON answers and stores the results in AdDataManagement, Config and
 * FloatWindowService. Each parser reads the top-level object, builds entities through parseAdList
 * and parseAd, and only then hands them to the singleton. A JSONException therefore aborts before
 * anything is stored, and the parsers that take an ImageCache then start image prefetches for the
 * stored ads. Status checks return booleans or ints instead of throwing.
 */
package com.lanveria.boyaaad.util;

import com.lanveria.boyaaad.Config;
import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.Entity.ClassifyAdEntity;
import com.lanveria.boyaaad.Entity.GoldAdEntity;
import com.lanveria.boyaaad.Entity.InitEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.service.FloatWindowService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the ad server's JSON answers into the entities AdDataManagement holds.
 * A malformed answer leaves the held state as it was.
 */
public class JsonParseUtil {

	/** Init answer: the InitEntity, Config's urls and the server clock. */
	public static void parseAdInitialization(String result) {
		try {
			// A missing or non-object "data" throws here, so nothing below is stored.
			JSONObject data = new JSONObject(result).getJSONObject("data");
			InitEntity entity = new InitEntity();
			// The opt calls give 0 or an empty string for missing fields, so after "data" parses
			// almost every field is stored even when absent.
			entity.setApp_id(data.optLong("app_id"));
			entity.setStatus(data.optInt("status"));
			entity.setAd_status(data.optInt("ad_status"));
			JSONArray types = data.optJSONArray("ad_types");
			if (types != null) {
				String[] adTypes = new String[types.length()];
				for (int i = 0; i < types.length(); i++) {
					adTypes[i] = types.getString(i);
				}
				entity.setAd_types(adTypes);
			}
			entity.setServer_path(data.optString("server_path"));
			entity.setReport_mode(data.optString("report_mode"));
			entity.setReport_domain(data.optString("report_domain"));
			entity.setImage_cache_time(data.optInt("image_cache_time"));
			entity.setFloatState(data.optString("float_state"));
			AdDataManagement.getInstance().setInitEntity(entity);
			Config.serverIconUrl = data.optString("icon_url");
			Config.serverPressIconUrl = data.optString("press_icon_url");
			Config.serverH5Url = data.optString("h5_url");
			// Without a server time the device clock stays the reference.
			FloatWindowService.firstServerTime = data.optLong("server_time", System.currentTimeMillis());
			// Reset together with firstServerTime each time an init answer arrives.
			FloatWindowService.pastTime = 0;
		} catch (JSONException e) {
		}
	}

	/** True when the answer's status is 1. */
	public static boolean checkRequestState(String result) {
		try {
			// A missing or non-numeric status counts as not successful.
			return new JSONObject(result).getInt("status") == 1;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Ads by type code: "1" the wall list, "2" the interstitial (its first ad), "5" the banner list.
	 * A code missing from the answer keeps what was held. The wall and banner images are prefetched.
	 */
	public static void parseAllAdData(String result, ImageCache cache) {
		try {
			JSONObject data = new JSONObject(result).getJSONObject("data");
			// All three lists are parsed before any is stored, so one malformed list leaves all
			// three held values unchanged.
			List<AdEntity> wall = data.has("1") ? parseAdList(data.getJSONArray("1")) : null;
			List<AdEntity> interstitial = data.has("2") ? parseAdList(data.getJSONArray("2")) : null;
			List<AdEntity> banner = data.has("5") ? parseAdList(data.getJSONArray("5")) : null;
			AdDataManagement manager = AdDataManagement.getInstance();
			if (wall != null) {
				manager.setAppWallLIst(wall);
				// Prefetch runs after storing, so the list is held even when an image fails.
				prefetchImages(wall, cache);
			}
			if (interstitial != null) {
				// An empty "2" array clears the held interstitial rather than keeping the old one.
				manager.setmCacheAD(interstitial.isEmpty() ? null : interstitial.get(0));
			}
			if (banner != null) {
				manager.setAppBannerList(banner);
				prefetchImages(banner, cache);
			}
		} catch (JSONException e) {
		}
	}

	/** Classify groups: data [{name, ads:[...]}]; their images are prefetched. */
	public static void parseClassifyData(String result, ImageCache cache) {
		try {
			// Every group is built before setAppClassifyLIst, so a group without an "ads" array
			// aborts the whole update.
			JSONArray data = new JSONObject(result).getJSONArray("data");
			List<ClassifyAdEntity> groups = new ArrayList<ClassifyAdEntity>();
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = data.getJSONObject(i);
				ClassifyAdEntity group = new ClassifyAdEntity();
				group.setName(item.optString("name"));
				group.setListAd(parseAdList(item.getJSONArray("ads")));
				groups.add(group);
			}
			AdDataManagement.getInstance().setAppClassifyLIst(groups);
			for (ClassifyAdEntity group : groups) {
				prefetchImages(group.getListAd(), cache);
			}
		} catch (JSONException e) {
		}
	}

	/** Poster ads: data [ads]. */
	public static void parsePoster(String result) {
		try {
			JSONArray data = new JSONObject(result).getJSONArray("data");
			// Replaces the poster list wholesale; an empty array stores an empty list.
			AdDataManagement.getInstance().setAppPosterList(parseAdList(data));
		} catch (JSONException e) {
		}
	}

	/** Gold tasks: data {task_state, tasks:[ads]}; keeps the task count and the state. */
	public static void parseGoldAdData(String result) {
		try {
			JSONObject data = new JSONObject(result).getJSONObject("data");
			GoldAdEntity entity = new GoldAdEntity();
			// getInt and getJSONArray throw when missing, so the entity is only stored with both
			// values present; the tasks themselves are only counted.
			entity.setTaskState(data.getInt("task_state"));
			entity.setTaskLength(data.getJSONArray("tasks").length());
			AdDataManagement.getInstance().setmGoldAdEntity(entity);
		} catch (JSONException e) {
		}
	}

	/** True when a report (install or event) was taken: status 1. */
	public static boolean parseInstallData(String result) {
		return checkRequestState(result);
	}

	/** The gold claim's status: 1 granted, 0 refused (also for an unreadable answer), 9 server failure. */
	public static int parseGetGoldSuccess(String result) {
		try {
			// The raw status is returned, so values other than 0, 1 and 9 reach the caller
			// unchanged.
			return new JSONObject(result).getInt("status");
		} catch (JSONException e) {
			return 0;
		}
	}

	/** The ads an H5 page reports as shown: a JSON array of {adgroup_id, adset_id, adcampaign_id}. */
	public static List<AdEntity> parseHtml5(String result) {
		try {
			// Unreadable input gives an empty list, never null.
			return parseAdList(new JSONArray(result));
		} catch (JSONException e) {
			return new ArrayList<AdEntity>();
		}
	}

	/**
	 * A non-object element throws, abandoning the whole list rather than skipping that element.
	 */
	private static List<AdEntity> parseAdList(JSONArray array) throws JSONException {
		List<AdEntity> ads = new ArrayList<AdEntity>();
		for (int i = 0; i < array.length(); i++) {
			ads.add(parseAd(array.getJSONObject(i)));
		}
		return ads;
	}

	/**
	 * Missing fields become an empty string or 0, so an ad object always parses.
	 */
	private static AdEntity parseAd(JSONObject json) {
		AdEntity ad = new AdEntity();
		ad.setAdcampaign_id(json.optString("adcampaign_id"));
		ad.setAdgroup_id(json.optInt("adgroup_id"));
		ad.setAdset(json.optString("adset_id"));
		ad.setName(json.optString("name"));
		ad.setPackage_name(json.optString("package_name"));
		ad.setTitle(json.optString("title"));
		ad.setDescription(json.optString("description"));
		ad.setHdpiImageurl(json.optString("hdpi_image_url"));
		ad.setMdpiImageurl(json.optString("mdpi_image_url"));
		ad.setLdpiImageurl(json.optString("ldpi_image_url"));
		ad.setLink_url(json.optString("link_url"));
		ad.setReport_mode(json.optString("report_mode"));
		return ad;
	}

	/** Starts loading each ad's image for this screen's density. */
	private static void prefetchImages(List<AdEntity> ads, ImageCache cache) {
		for (AdEntity ad : ads) {
			// Each uncached image starts a background download; ads whose chosen url is empty
			// start nothing.
			cache.loadBitmap(ScreenAdapterUtil.getImageUrl(ad), 0, true);
		}
	}
}
