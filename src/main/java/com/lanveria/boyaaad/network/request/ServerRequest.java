/*
 * Wraps each ad-server call: a method fills a HashMap with request fields such as device info and
 * installed packages, then passes it to RequestConfig to be signed. Fetch calls use createApi to
 * get a GET address; event and install reports call createPostApi, which adds "sn" to the map,
 * then send that map as the body. Every request is a JsonAuthRequest handed to the ServerRequester
 * singleton, and the response reaches the given listener. Addresses are built from the static
 * RequestConfig bases, and reportInstall can rewrite ACTIVE_IP and PIECE_URL from a stored
 * referrer string.
 */
package com.lanveria.boyaaad.network.request;

import android.content.Context;
import android.util.Log;

import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.network.JsonAuthRequest;
import com.lanveria.boyaaad.network.ResponseListener;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.util.PackageUtil;
import com.lanveria.boyaaad.util.PhoneInfoUtil;
import com.lanveria.boyaaad.util.SharePreferenceUtil;
import com.lanveria.boyaaad.util.TimeFormatUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerRequest {

	public static final String TAG = "ServerRequest";

	/**
	 * 获取广告配置信息
	 * 
	 * @param context
	 * @param mResponseListener
	 */
	public static void getInitFromServer(final Context context,
			final ResponseListener mResponseListener) {
		Map<String, Object> param = new HashMap<String, Object>();
		// Uses SERVER_BASE rather than NORMAL_IP; apart from the identity fields added by
		// createApi, no parameters are sent.
		String url = RequestConfig.createApi(RequestConfig.SERVER_BASE, "app/get", param);
		JsonAuthRequest request = new JsonAuthRequest<JSONObject>(url,
				mResponseListener);
		ServerRequester.getInstance().doServerConnect(request);
	}

	/**
	 * 获取分类广告信息
	 * 
	 * @param context
	 * @param mResponseListener
	 */
	public static void getClassifyAdTypeDataFromServer(Context context,
			final ResponseListener mResponseListener) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("device", PhoneInfoUtil.getInfoAboutDevice(context));
		param.put("row_limit", AdDataManagement.pageCountLimt);
		// NORMAL_IP starts empty in RequestConfig, so it has to hold a base address before this
		// and the other NORMAL_IP requests are built.
		String url = RequestConfig.createApi(RequestConfig.NORMAL_IP,
				"ad/commend/get", param);

		Log.i(TAG, url);
		JsonAuthRequest request = new JsonAuthRequest<JSONObject>(url,
				mResponseListener);
		ServerRequester.getInstance().doServerConnect(request);
	}

	public static void getH5AdTypeDataFromServer(Context context,
			final ResponseListener mResponseListener) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("device", PhoneInfoUtil.getInfoAboutDevice(context));
		param.put("row_limit", AdDataManagement.pageCountLimt);
		param.put("package", getInstallList(context));
		String url = RequestConfig.createApi(RequestConfig.NORMAL_IP,
				"ad/get/hybrid", param);
		Log.i(TAG, url);
		JsonAuthRequest request = new JsonAuthRequest<JSONObject>(url,
				mResponseListener);
		ServerRequester.getInstance().doServerConnect(request);
	}

	/**
	 * 获取全部分类广告信息
	 * 
	 * @param context
	 * @param mResponseListener
	 */
	public static void getAllAdTypeDataFromServer(String[] adTypes,
			Context context, final ResponseListener mResponseListener) {
		Map<String, Object> param = new HashMap<String, Object>();
		JSONArray mJSONArray = new JSONArray();
		for (int i = 0; i < adTypes.length; i++) {
			mJSONArray.put(adTypes[i]);
		}
		String listAdType = mJSONArray.toString();
		// The types travel as one JSON array string, e.g. {"a","b"} becomes ["a","b"], which
		// createApi URL-encodes because "ad_type" is in its encoded key list.
		param.put("ad_type", listAdType);
		param.put("device", PhoneInfoUtil.getInfoAboutDevice(context));
		param.put("limit", AdDataManagement.pageCountLimt);
		// AdDataManagement.currentPage and pageCountLimt are read at call time, so paging state
		// must be updated before calling.
		param.put("page", AdDataManagement.currentPage);
		param.put("package", getInstallList(context));
		String url = RequestConfig.createApi(RequestConfig.NORMAL_IP, "ad/get",
				param);
		Log.i(TAG, url);
		JsonAuthRequest request = new JsonAuthRequest<JSONObject>(url,
				mResponseListener);
		ServerRequester.getInstance().doServerConnect(request);
	}

	/**
	 * 获取特殊广告数据
	 * 
	 * @param context
	 * @param mResponseListener
	 */
	public static void getSpecialDataFromServer(Context context,
			final ResponseListener mResponseListener) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("device", PhoneInfoUtil.getInfoAboutDevice(context));
		param.put("limit", AdDataManagement.pageCountLimt);
		param.put("page", AdDataManagement.currentPage);
		param.put("package", getInstallList(context));
		String url = RequestConfig.createApi(RequestConfig.NORMAL_IP,
				"/ad/get/special", param);
		Log.i(TAG, url);
		JsonAuthRequest request = new JsonAuthRequest<JSONObject>(url,
				mResponseListener);
		ServerRequester.getInstance().doServerConnect(request);
	}
	/**
	 *  激励广告
	 * 	@param context
	 * 	@param mResponseListener
	 */
	public static void getGoldData(Context context,
			final ResponseListener mResponseListener) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("device", PhoneInfoUtil.getInfoAboutDevice(context));
		param.put("app_user_id", AdDataManagement.getInstance().getUserID());
		param.put("package", getInstallList(context));
		String url = RequestConfig.createApi(RequestConfig.NORMAL_IP,
				"ad/get/inspired", param);
		Log.i(TAG, url);
		JsonAuthRequest request = new JsonAuthRequest<JSONObject>(url,
				mResponseListener);
		ServerRequester.getInstance().doServerConnect(request);
	}

	/**
	 * 上报广告事件
	 * 
	 * @param context
	 * @param mResponseListener
	 */
	public static void reportAdEvent(String reportType, String adinfos,
			Context context, final ResponseListener mResponseListener) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("event_type", reportType);
		param.put("app_id", AdDataManagement.APPID + "");
		param.put("ad_info", adinfos);
		param.put("app_user_id", AdDataManagement.getInstance().getUserID());
		param.put("device", PhoneInfoUtil.getInfoAboutDevice(context));

		// Must run after every field is put, because the digest covers only keys present at that
		// moment; fields added later would be sent but not signed.
		RequestConfig.createPostApi(param);

		JsonAuthRequest request = new JsonAuthRequest<JSONObject>(
				RequestConfig.NORMAL_IP + "ad/event/receive",
				mResponseListener, param);
		ServerRequester.getInstance().doServerConnect(request);
	}

	/**
	 * 上报广告事件（不带用户ID）
	 * 
	 * @param eventType
	 * @param adinfos
	 * @param context
	 * @param mResponseListener
	 */
	
		public static void reportLocalAdEvent(String eventType,
				String adinfos, Context context,
				final ResponseListener mResponseListener) {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("event_type", eventType);
			param.put("app_id", AdDataManagement.APPID + "");
			param.put("ad_info", adinfos);
			param.put("device", PhoneInfoUtil.getInfoAboutDevice(context));
			// Same POST as reportAdEvent but without app_user_id.
			RequestConfig.createPostApi(param);

			JsonAuthRequest request = new JsonAuthRequest<JSONObject>(
					RequestConfig.NORMAL_IP + "ad/event/receive",
					mResponseListener, param);
			ServerRequester.getInstance().doServerConnect(request);
		}
	

	/**
	 * 用户奖励
	 * 
	 * @param context
	 * @param mResponseListener
	 */
	public static void reportAdGoldEvent(String ad_group_id, Context context,
			final ResponseListener mResponseListener) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("ad_group_id", ad_group_id);
		param.put("app_user_id", AdDataManagement.getInstance().getUserID());
		param.put("type", "install"); // 上报的事件类型 install:安装
		// The signature covers ad_group_id, app_user_id, the fixed type "install" and the identity
		// fields createPostApi adds.
		RequestConfig.createPostApi(param);
		JsonAuthRequest request = new JsonAuthRequest<JSONObject>(
				RequestConfig.NORMAL_IP + "/ad/inspired/receive",
				mResponseListener, param);
		ServerRequester.getInstance().doServerConnect(request);
	}

	/**
	 * Builds and returns the signed GET address for an event report without sending it; event_time
	 * is fixed here to the current adjusted time.
	 */
	public static String getRequestUrl(String reportType, String adinfos,
			Context context) {
		Map<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("event_type", reportType);
		hashMap.put("app_id", AdDataManagement.APPID + "");
		hashMap.put("event_time", TimeFormatUtil
				.getTimeWithZone(FloatWindowService.firstServerTime
						+ FloatWindowService.pastTime * 1000L));
		hashMap.put("ad_info", adinfos);
		hashMap.put("device", PhoneInfoUtil.getInfoAboutDevice(context));
		hashMap.put("app_user_id", AdDataManagement.getInstance().getUserID());
		return RequestConfig.createApi(RequestConfig.NORMAL_IP,
				"ad/event/receive", hashMap);
	}

	/**
	 * Returns the package names from PackageUtil as a JSON array string; an empty list yields
	 * "[]".
	 */
	public static String getInstallList(Context context) {
		JSONArray arrayInstall = new JSONArray();
		List<String> allPackageName = PackageUtil.getAllPackageName(context);
		for (int i = 0; i < allPackageName.size(); i++) {
			arrayInstall.put(allPackageName.get(i));
		}
		return arrayInstall.toString();
	}

	/**
	 * With "imei" only report_mode, app_id and device are signed; otherwise fields are taken from
	 * the stored "referrer" value, and the request may go to a sub-domain read from it.
	 */
	public static void reportInstall(String reportType, Context context,
			final ResponseListener mResponseListener) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("report_mode", reportType);
		param.put("app_id", AdDataManagement.APPID + "");
		// 设备安装上报方式
		if (reportType.equals("imei")) {
			// do nothing
		} else {
			String referrerValue = SharePreferenceUtil.getStringValue(context,
					"referrer");
			// With no stored referrer the method returns before any request is made, so the
			// listener is never called.
			if (referrerValue.equals(""))
				return;
			String[] split = referrerValue.split("&");
			for (String value : split) {
				String[] keyValue = value.split("=");
				// Pieces with no "=" or more than one are dropped; "a=b=c" splits into three parts
				// and is ignored.
				if (keyValue.length == 2) {
					// Matching uses contains on the whole piece in this order, so a piece whose
					// text holds several of these names is assigned to the first match;
					// "click_id=abc&token=xyz" sets click_id "abc" and token "xyz".
					if (value.contains("click_id")) {
						param.put("click_id", keyValue[1]);
					} else if (value.contains("token")) {
						param.put("token", keyValue[1]);
					} else if (value.contains("adgroup_id")) {
						param.put("adgroup_id", keyValue[1]);
					} else if (value.contains("adset_id")) {
						param.put("adset_id", keyValue[1]);
					} else if (value.contains("adcampaign_id")) {
						param.put("adcampaign_id", keyValue[1]);
					} else if (value.contains("media_source")) {
						param.put("media_source", keyValue[1]);
					} else if (value.contains("report_sub_domain")) {
						// Only values passing isSubDomain replace PIECE_URL; others leave the
						// previous value in place.
						if (isSubDomain(keyValue[1])) {
							RequestConfig.PIECE_URL = keyValue[1];
						}
					}

				}
			}
		}
		param.put("device", PhoneInfoUtil.getInfoAboutDevice(context));
		RequestConfig.createPostApi(param);
		// This checks the global AdDataManagement.REPORT_TYPE, not the reportType argument, so
		// ACTIVE_IP is rebuilt from PIECE_URL and PIECE_URL_AFTER whenever that global is not
		// "imei".
		if (!AdDataManagement.REPORT_TYPE.equals("imei")) {
			RequestConfig.ACTIVE_IP="http://" + RequestConfig.PIECE_URL + RequestConfig.PIECE_URL_AFTER;
		}
		JsonAuthRequest request = new JsonAuthRequest<JSONObject>(
				RequestConfig.ACTIVE_IP + "ad/device/install",
				mResponseListener, param);
		ServerRequester.getInstance().doServerConnect(request);
	}

	/**
	 * Returns false for null or empty text, since the pattern needs at least one letter, digit,
	 * dot or hyphen and nothing else.
	 */
	private static boolean isSubDomain(String value) {
		return value != null && value.matches("[A-Za-z0-9.-]+");
	}

}
