/*
 * Builds the signed request parameters and JSON report payloads that ServerRequest sends to the ad
 * server. Both builders add the shared identity fields and a timestamp to the caller's map, sort
 * the keys, join them as key=value pairs and take an md5 of that string plus
 * AdDataManagement.LANVERIA_SDK_AD_SEC. createApi returns a complete GET address, while
 * createPostApi only stores the digest back into the map as "sn". The timestamp and event times
 * are computed from FloatWindowService.firstServerTime plus pastTime scaled by 1000.
 */
package com.lanveria.boyaaad.network.request;

import android.util.Log;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.dao.LocalReportEntity;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.util.EncryptionUtil;
import com.lanveria.boyaaad.util.TimeFormatUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestConfig {
	public static final String SDK_VERSION = "3.2.0";
	public static String SERVER_BASE = "http://api.union.example/";
	/**
	 * Base addresses that ServerRequest puts in front of request paths; they start empty, and
	 * ACTIVE_IP is rebuilt from PIECE_URL and PIECE_URL_AFTER during install reporting.
	 */
	public static String NORMAL_IP = "";
	public static String ACTIVE_IP = "";
	public static String PIECE_URL = "" ;
	public static String PIECE_URL_AFTER = "";

	/**
	 * The first argument is placed verbatim before api, so callers pass a base address there. A
	 * null map gives empty parameter strings and a URL ending in "?&sn=" plus the digest of the
	 * empty string and secret.
	 */
	public static String createApi(String method, String api,
			Map<String, Object> map) {

		StringBuilder stringBuilderRaw = new StringBuilder();
		StringBuilder stringBuilderEncoded = new StringBuilder();
		String paramStrEncoded = "";
		String paramStr = "";
		if (map != null) {
			// Writes into the caller's map, so any caller values under these four keys are
			// replaced and the map keeps the added entries afterwards.
			map.put("app_key", AdDataManagement.LANVERIA_SDK_AD_ID);
			map.put("channel_name", AdDataManagement.LANVERIA_SDK_AD_CHANNEL);
			map.put("version", SDK_VERSION);
			map.put("timestamp", TimeFormatUtil
					.getTimeWithZone(FloatWindowService.firstServerTime
							+ FloatWindowService.pastTime * 1000L));
			Set<String> keySet = map.keySet();
			List<String> listKey = new ArrayList<String>();
			Iterator<String> iterator = keySet.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				listKey.add(key);
			}
			// Sorting fixes the key order so the signed string does not depend on HashMap
			// iteration order; e.g. {row_limit} becomes app_key, channel_name, row_limit,
			// timestamp, version.
			Collections.sort(listKey);
			for (int i = 0; i < listKey.size(); i++) {
				String key = listKey.get(i);
				Object obj = map.get(key);
				String value = "";
				String valueEncoded = "";
				if (obj != null) {
					// Only these keys have their values URL-encoded in the returned query; other
					// values go in as plain toString() text, and a null value yields "key=".
					if (key.equals("ad_type") || key.equals("timestamp")
							|| key.equals("device") || key.equals("ad_info")
							|| key.equals("event_time") || key.equals("package")) {
						try {
							valueEncoded = URLEncoder.encode(obj.toString(), "UTF-8");
							value = obj.toString();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						value = obj.toString();
						valueEncoded = obj.toString();
					}
				}
				if (i != 0) {
					stringBuilderRaw.append("&");
					stringBuilderEncoded.append("&");
				}
				stringBuilderRaw.append(key + "=" + value);
				stringBuilderEncoded.append(key + "=" + valueEncoded);
			}
			paramStr = stringBuilderRaw.toString();
			paramStrEncoded = stringBuilderEncoded.toString();
		}
		String sn = "";
		try {
			// The digest is taken over the raw (per-value unencoded) string after encoding it as a
			// whole, not over the query that is returned, so both forms must be built from the
			// same sorted keys.
			sn = EncryptionUtil.md5(URLEncoder.encode(paramStr, "UTF-8")
					+ "," + AdDataManagement.LANVERIA_SDK_AD_SEC);
			Log.i("ServerRequest",URLEncoder.encode(paramStr, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Example: method "B/", api "ad/get" gives
		// "B/ad/get?app_key=..&channel_name=..&...&version=3.2.0&sn=<md5>".
		return method + api + "?" + paramStrEncoded + "&sn=" + sn;
	}

	/**
	 * Same signing as createApi, but values are never encoded individually and nothing is
	 * returned; the map itself, now holding "sn", becomes the POST body.
	 */
	public static void createPostApi(Map<String, Object> map) {

		StringBuilder stringBuilder = new StringBuilder();
		String paramStr = "";
		if (map != null) {
			map.put("app_key", AdDataManagement.LANVERIA_SDK_AD_ID);
			map.put("version", SDK_VERSION);
			map.put("timestamp", TimeFormatUtil
					.getTimeWithZone(FloatWindowService.firstServerTime
							+ FloatWindowService.pastTime * 1000L));
			map.put("channel_name", AdDataManagement.LANVERIA_SDK_AD_CHANNEL);
			Set<String> keySet = map.keySet();
			List<String> listKey = new ArrayList<String>();
			Iterator<String> iterator = keySet.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				listKey.add(key);
			}
			Collections.sort(listKey);
			for (int i = 0; i < listKey.size(); i++) {
				Object obj = map.get(listKey.get(i));
				String value = "";
				if (obj != null) {
					value = obj.toString();
				}
				if (i != 0)
					stringBuilder.append("&");
				stringBuilder.append(listKey.get(i) + "=" + value);
			}
			paramStr = stringBuilder.toString();
		}
		String sn = "";
		try {
			// The whole joined string is URL-encoded before hashing, matching how createApi signs,
			// so both request styles produce comparable digests.
			paramStr = URLEncoder.encode(paramStr, "UTF-8");
			sn = EncryptionUtil.md5(paramStr + ","
					+ AdDataManagement.LANVERIA_SDK_AD_SEC);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		map.put("sn", sn);
	}

	/**
	 * Each non-null entity becomes one JSON object, and all share the same current adjusted time
	 * as event_time; a JSONException makes the method return the empty string.
	 */
	public static String getReportData(List<AdEntity> currentAds) {
		JSONArray jsonArray = new JSONArray();
		String reportData = "";
		try {
			for (int i = 0; i < currentAds.size(); i++) {
				AdEntity entity = currentAds.get(i);
				JSONObject jsonObject = new JSONObject();
				if (entity != null) {
					jsonObject.put("adcampaign_id",
							entity.getAdcampaign_id());
					jsonObject.put("adset_id", entity.getAdset());
					jsonObject.put("adgroup_id", entity.getAdgroup_id());
					jsonObject.put("event_time", TimeFormatUtil
							.getTimeWithZone(FloatWindowService.firstServerTime
									+ FloatWindowService.pastTime * 1000L));
					jsonArray.put(jsonObject);
				}
			}
			reportData = jsonArray.toString();
		} catch (JSONException e) {
		}
		return reportData;
	}

	/**
	 * Unlike getReportData, event_time comes from each entity's own stored time, and because
	 * reportData is assigned inside the loop an empty list yields the empty string rather than
	 * "[]".
	 */
	public static String getLocalReportData(List<LocalReportEntity> currentAds) {
		JSONArray jsonArray = new JSONArray();
		String reportData = "";
		try {
			for (int i = 0; i < currentAds.size(); i++) {
				LocalReportEntity entity = currentAds.get(i);
				JSONObject jsonObject = new JSONObject();
				if (entity != null) {
					jsonObject.put("adcampaign_id",
							entity.getAdcampaign_id());
					jsonObject.put("adset_id", entity.getAdset_id());
					jsonObject.put("adgroup_id", entity.getAdgroup_id());
					jsonObject.put("event_time", TimeFormatUtil.getTimeWithZone(entity.getEvent_time()));
					jsonArray.put(jsonObject);
				}
				reportData = jsonArray.toString();
			}
		} catch (JSONException e) {
		}
		return reportData;
	}

}
