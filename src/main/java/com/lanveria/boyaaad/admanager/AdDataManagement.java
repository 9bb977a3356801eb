/*
 * Keeps the SDK's ad state in one lazily created singleton. init stores the app credentials in
 * static fields, creates the database helper and image cache, starts the server initialization
 * request and registers an observer on the download provider. When initialization succeeds, the
 * response decides which ad types are on; the class then fetches data for each enabled type,
 * reports the first install, and uploads stored exposure events before click events. setAppState
 * derives the wall, interstitial and banner states from the enabled type codes and the cached
 * data. Download progress changes for tracked ids are re-sent as broadcasts.
 */
package com.lanveria.boyaaad.admanager;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.lanveria.boyaaad.Config;
import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.Entity.ClassifyAdEntity;
import com.lanveria.boyaaad.Entity.GoldAdEntity;
import com.lanveria.boyaaad.Entity.InitEntity;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.dao.DBHelper;
import com.lanveria.boyaaad.dao.DaoFactory;
import com.lanveria.boyaaad.dao.LocalReportEntity;
import com.lanveria.boyaaad.dao.impl.LocalEventDao;
import com.lanveria.boyaaad.httpUtil.HttpResult;
import com.lanveria.boyaaad.image.ImageLoader;
import com.lanveria.boyaaad.network.ResponseListener;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.network.request.ServerRequest;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.util.BLog;
import com.lanveria.boyaaad.util.FileUtil;
import com.lanveria.boyaaad.util.ImageCache;
import com.lanveria.boyaaad.util.JsonParseUtil;
import com.lanveria.boyaaad.util.ScreenAdapterUtil;
import com.lanveria.boyaaad.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告数据管理类
 */
public class AdDataManagement {

	/**
	 * Written by init from its appId, appSec and channelId arguments; these fields stay at their
	 * initial values until init runs.
	 */
	public static String LANVERIA_SDK_AD_ID = "";
	public static String LANVERIA_SDK_AD_SEC = "";
	public static String LANVERIA_SDK_AD_CHANNEL = "";
	private static AdDataManagement uniqueInstance = null;
	/**
	 * Filled from the init response only when initialization is accepted: the report mode and the
	 * app id.
	 */
	public static String REPORT_TYPE = "";
	public static long APPID = 0;
	public static int currentPage = 1;
	public static int pageCountLimt = 9;
	// 有緩存数据
	public static final int NROMAL = 1;
	// 没有缓存广告数据
	public static final int NODATA = 2;
	// 广告初始化失败
	public static final int INIT_FAILE = 3;
	// 错误
	public static final int ERROR = 0;
	/**
	 * All four states start at ERROR. setAppState overwrites the three per-type states every time
	 * it runs, so their setters only matter between calls to it.
	 */
	private int appState = ERROR;
	private int appWallState = ERROR;
	private int appBannerState = ERROR;
	private int appInterstitialState = ERROR;
	// 广告类型
	public String[] adtypes = null;
	// 用户id
	private String userID = "";
	// 广告是否初始化成功
	private int adInitSuccess = 0;
	/**
	 * The lists start empty rather than null, so the size checks in setAppState work before any ad
	 * data has arrived. The setters replace the list reference instead of copying.
	 */
	private List<AdEntity> appWallLIst = new ArrayList<AdEntity>();
	private List<AdEntity> appBannerList = new ArrayList<AdEntity>();
	private List<ClassifyAdEntity> appClassifyLIst = new ArrayList<ClassifyAdEntity>();
	private List<AdEntity> appPosterList = new ArrayList<AdEntity>();
	private String H5Value = "";
	// h5金币缓存数据
	private String H5GgoldValue = "";

	public int getAppBannerState() {
		return appBannerState;
	}

	public void setAppBannerState(int appBannerState) {
		this.appBannerState = appBannerState;
	}

	private GoldAdEntity mGoldAdEntity;

	public GoldAdEntity getmGoldAdEntity() {
		return mGoldAdEntity;
	}

	public void setmGoldAdEntity(GoldAdEntity mGoldAdEntity) {
		this.mGoldAdEntity = mGoldAdEntity;
	}

	public int getAppWallState() {
		return appWallState;
	}

	/**
	 * 获取用户id
	 */
	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setAppWallState(int appWallState) {
		this.appWallState = appWallState;
	}

	public int getAppInterstitialState() {
		return appInterstitialState;
	}

	public void setAppInterstitialState(int appInterstitialState) {
		this.appInterstitialState = appInterstitialState;
	}

	public int getAdInitSuccess() {
		return adInitSuccess;
	}

	public void setAdInitSuccess(int adInitSuccess) {
		this.adInitSuccess = adInitSuccess;
	}

	public List<AdEntity> getAppPosterList() {
		return appPosterList;
	}

	public void setAppPosterList(List<AdEntity> appPosterList) {
		this.appPosterList = appPosterList;
	}

	public String getH5GgoldValue() {
		return H5GgoldValue;
	}

	public void setH5GgoldValue(String h5GgoldValue) {
		H5GgoldValue = h5GgoldValue;
	}

	public String getH5Value() {
		return H5Value;
	}

	public void setH5Value(String h5Value) {
		H5Value = h5Value;
	}

	public List<ClassifyAdEntity> getAppClassifyLIst() {
		return appClassifyLIst;
	}

	public void setAppClassifyLIst(List<ClassifyAdEntity> appClassifyLIst) {
		this.appClassifyLIst = appClassifyLIst;
	}

	public List<AdEntity> getAppBannerList() {
		return appBannerList;
	}

	public void setAppBannerList(List<AdEntity> appBannerList) {
		this.appBannerList = appBannerList;
	}

	private InitEntity initEntity;

	public InitEntity getInitEntity() {
		return initEntity;
	}

	public void setInitEntity(InitEntity initEntity) {
		this.initEntity = initEntity;
	}

	// 插屏广告
	private AdEntity mCacheAD;

	public AdEntity getmCacheAD() {
		return mCacheAD;
	}

	public void setmCacheAD(AdEntity mCacheAD) {
		this.mCacheAD = mCacheAD;
	}

	// 迷你墙广告
	public List<AdEntity> getAppWallLIst() {
		return appWallLIst;
	}

	public void setAppWallLIst(List<AdEntity> appWallLIst) {
		this.appWallLIst = appWallLIst;
	}

	private InitEntity mInitEntity;

	public InitEntity getmInitEntity() {
		return mInitEntity;
	}

	public void setmInitEntity(InitEntity mInitEntity) {
		this.mInitEntity = mInitEntity;
	}

	private Context mContext;

	/**
	 * Instances come only from getInstance.
	 */
	private AdDataManagement() {
	}

	/**
	 * The first call creates the instance and runs ImageLoader's default initialization; later
	 * calls return the same object and do not repeat that setup.
	 */
	public static AdDataManagement getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new AdDataManagement();
			// imageloader初始化
			ImageLoader.getInstance().initDefault();
		}
		return uniqueInstance;
	}

	private DBHelper dbHelper;

	public DBHelper getDBHelper() {
		return dbHelper;
	}

	private ImageCache mCache;

	/** 初始化 */
	public void init(Context c, String appId, String appSec, String channelId,
			String userId) {
		// The order matters. dbHelper, mContext and mCache must exist before the init request's
		// callbacks use them. An exception at any step ends init silently and skips every step
		// after it, such as the observer registration.
		try {
			dbHelper = new DBHelper(c);
			mContext = c;
			DisplayMetrics dm = c.getResources().getDisplayMetrics();
			LANVERIA_SDK_AD_ID = appId;
			LANVERIA_SDK_AD_SEC = appSec;
			LANVERIA_SDK_AD_CHANNEL = channelId;
			mCache = new ImageCache();
			ScreenAdapterUtil.init(dm);
			initAdInfoFromServer(c);
			userID = userId;
			// With a null Handler, onChange is delivered directly instead of being posted to a
			// looper. Registering with descendants set to true lets changes to each download's own
			// URI under CONTENT_URI reach the observer.
			downloadObserver = new DownloadChangeObserver(null);
			manager = (DownloadManager) c
					.getSystemService(Context.DOWNLOAD_SERVICE);
			c.getContentResolver().registerContentObserver(CONTENT_URI, true,
					downloadObserver);
		} catch (Exception e) {
		}

	}

	/**
	 * Sends the initialization request. On success it sets adInitSuccess to 1 and starts
	 * FloatWindowService with type 2 before it checks the response content. It then parses the
	 * result and decides whether ads are enabled.
	 */
	private void initAdInfoFromServer(final Context context) {
		ServerRequest.getInitFromServer(context, new ResponseListener<HttpResult>() {
					@Override
					public void onSuccess(HttpResult response) {
						adInitSuccess = 1;
						Intent intent = new Intent(context,FloatWindowService.class);
						intent.putExtra("type", 2);
						context.startService(intent);
						String result = new String(response.result);
						JsonParseUtil.parseAdInitialization(result);
						// The pressed and normal icon URLs are read after parsing. A URL
						// containing ".gif" is not preloaded into mCache.
						if (!Config.serverIconUrl.contains(".gif")) {
							// 儲存服務器图标
							mCache.loadBitmap(Config.serverIconUrl, 0, true);

						}
						if (!Config.serverPressIconUrl.contains(".gif")) {
							// 按壓效果图标
							mCache.loadBitmap(Config.serverPressIconUrl, 0,
									true);
						}
						BLog.i("AD", "initAdInfoFromServer success");
						// initEntity is read after parsing and must be set by then. Ads are
						// enabled only when ad_status and status are both 1, there is at least one
						// ad type, and the server path is non-empty. Any other outcome calls
						// setAppState(ERROR), which marks wall, interstitial and banner as
						// INIT_FAILE.
						if (initEntity != null) {
							FileUtil.deleteImage(initEntity
									.getImage_cache_time());
							String url = initEntity.getServer_path();
							if (initEntity.getAd_status() == 1
									&& initEntity.getStatus() == 1
									&& initEntity.getAd_types() != null
									&& initEntity.getAd_types().length != 0
									&& url != null && !url.equals("")) {
								RequestConfig.NORMAL_IP = url;
								// Report mode "imei" sets ACTIVE_IP to the report domain plus "/".
								// Any other mode sets PIECE_URL_AFTER instead.
								if (initEntity.getReport_mode().equals("imei")) {
									RequestConfig.ACTIVE_IP = initEntity
											.getReport_domain() + "/";
								} else {
									RequestConfig.PIECE_URL_AFTER=initEntity
									.getReport_domain() + "/";
								}
								// adtypes must be set before setAppState, because adtypeExist
								// reads it. setAppState(NROMAL) must come before
								// getAllAdCacheData, because that method does nothing unless
								// appState is NROMAL.
								adtypes = initEntity.getAd_types();
								setAppState(NROMAL);
								getAllAdCacheData(initEntity.getAd_types(), context);
								// Type code "4" gates the classify fetch, "7" the poster fetch and
								// "6" the H5 gold fetch. The H5 data below is fetched whatever the
								// types are.
								boolean classifyExist = adtypeExist("4");
								if (classifyExist) {
									getClassifyData(context);
								}
								boolean isSpecialData = adtypeExist("7");
								if (isSpecialData) {
									getPosterData(mContext);

								}
								boolean ish5Gold = adtypeExist("6");
								if (ish5Gold) {
									getH5GoldData(context);
								}
								getH5Data(context);
								APPID = initEntity.getApp_id();
								REPORT_TYPE = initEntity.getReport_mode();
								reportInstallData(context, REPORT_TYPE);
								List<LocalReportEntity> exposureList = DaoFactory
										.getLocalEventDao()
										.getAllLocalReportEntityList(
												"exposure");
								String data = RequestConfig.getLocalReportData(exposureList);
								// Stored exposure events are sent first. Click events are sent
								// after exposure succeeds, or at once when there are no exposure rows.
								ResponseListener<HttpResult> exposureSent = new ResponseListener<HttpResult>() {
												@Override
												public void onSuccess(HttpResult response) {
													List<LocalReportEntity> clickList = DaoFactory
															.getLocalEventDao()
															.getAllLocalReportEntityList(
																	"click");
													String dataclick = RequestConfig.getLocalReportData(clickList);
													DaoFactory
															.getLocalEventDao()
															.deleteDataByType(
																	"exposure");
													// Exposure rows are deleted before the click upload
													// starts, even when no click rows exist. Click rows
													// are deleted only after their upload succeeds. If
													// the exposure upload fails, nothing is deleted and
													// both kinds stay stored.
													if (clickList.size() != 0) {
														aDshowLocalReport(
																"click",
																dataclick,
																context,
																new com.lanveria.boyaaad.network.ResponseListener<HttpResult>() {

																	@Override
																	public void onSuccess(
																			HttpResult response) {
																		DaoFactory
																				.getLocalEventDao()
																				.deleteDataByType(
																						"click");

																	}

																	@Override
																	public void onError(
																			HttpResult response) {

																	}
																});
													}

												}

												@Override
												public void onError(
														HttpResult response) {

												}
											};
								if (exposureList.size() != 0) {
									aDshowLocalReport("exposure", data, context, exposureSent);
								} else {
									// Calling the listener directly works because its success
									// handler never reads the response argument, so null is enough
									// here.
									exposureSent.onSuccess(null);
								}
							} else {
								setAppState(ERROR);
							}
						} else {
							setAppState(ERROR);
						}
					}

					@Override
					public void onError(HttpResult response) {
						// A failed request leaves adInitSuccess at 0. It also sets all three
						// per-type states to INIT_FAILE through setAppState(ERROR).
						adInitSuccess = 0;
						BLog.i("AD", "initAdInfoFromServer faile");
						setAppState(ERROR);
					}
				});
	}

	/**
	 * Reports the install only while the stored "is_first" flag is true. The flag is cleared only
	 * when parseInstallData accepts the reply, so a failed or rejected report is sent again the
	 * next time this runs.
	 */
	public void reportInstallData(final Context c, final String reportType) {
		boolean isFirst = SharePreferenceUtil.getBooleanValue(c, "is_first");
		if (isFirst) {
			// 安装包上报
			ServerRequest.reportInstall(reportType, c,
					new ResponseListener<HttpResult>() {
						@Override
						public void onSuccess(HttpResult response) {
							String result = new String(response.result);
							boolean isSuccess = JsonParseUtil
									.parseInstallData(result);
							if (isSuccess) {
								SharePreferenceUtil.saveBoolean(c, false,
										"is_first");
							}

						}

						@Override
						public void onError(HttpResult response) {
							// 安装包上报失败没什么好说的
						}
					});
		}
	}

	/**
	 * Stores the raw response text only when checkRequestState accepts it. A rejected reply or a
	 * network error keeps the previous H5Value.
	 */
	public void getH5Data(final Context context) {
		ServerRequest.getH5AdTypeDataFromServer(context, new ResponseListener<HttpResult>() {
					@Override
					public void onSuccess(HttpResult response) {
						String result = new String(response.result);
						boolean isSuccess = JsonParseUtil.checkRequestState(result);
						if (isSuccess) {
							AdDataManagement.getInstance().setH5Value(result);
						}
					}

					@Override
					public void onError(HttpResult response) {

					}
				});
	}

	/** 获取h5金币广告 */
	public void getH5GoldData(final Context context) {
		// An accepted reply is both parsed as gold ad data and kept as raw text. On error the
		// earlier values stay.
		ServerRequest.getGoldData(context, new ResponseListener<HttpResult>() {
					@Override
					public void onSuccess(HttpResult response) {
						String result = new String(response.result);
						boolean isSuccess = JsonParseUtil.checkRequestState(result);
						if (isSuccess) {
							JsonParseUtil.parseGoldAdData(result);
							AdDataManagement.getInstance().setH5GgoldValue(result);
						}
					}

					@Override
					public void onError(HttpResult response) {
						// 获取h5数据失败不做处理
					}
				});
	}

	/** 获取特殊广告Poster */
	public void getPosterData(final Context context) {
		// Only replies accepted by checkRequestState are parsed as poster data.
		ServerRequest.getSpecialDataFromServer(context, new ResponseListener<HttpResult>() {
					@Override
					public void onSuccess(HttpResult response) {
						String result = new String(response.result);
						boolean isSuccess = JsonParseUtil.checkRequestState(result);
						if (isSuccess) {
							JsonParseUtil.parsePoster(result);
						}
					}

					@Override
					public void onError(HttpResult response) {

					}
				});
	}

	/**
	 * Unlike the H5, gold and poster fetches, this passes the whole reply to the parser with no
	 * checkRequestState gate, together with mCache.
	 */
	public void getClassifyData(final Context context) {
		ServerRequest.getClassifyAdTypeDataFromServer(context,
				new ResponseListener<HttpResult>() {
					@Override
					public void onSuccess(HttpResult response) {
						String result = new String(response.result);
						JsonParseUtil.parseClassifyData(result, mCache);
					}

					@Override
					public void onError(HttpResult response) {

					}
				});
	}

	/**
	 * Does nothing unless appState is NROMAL. On success it parses the reply and then calls
	 * setAppState(appState) to re-derive the per-type states from the refreshed lists and
	 * mCacheAD. On error it re-derives them from whatever is already cached.
	 */
	public void getAllAdCacheData(String[] adTypes, final Context context) {
		if (appState == NROMAL) {
			ServerRequest.getAllAdTypeDataFromServer(adTypes, context,
					new ResponseListener<HttpResult>() {

						@Override
						public void onSuccess(HttpResult response) {
							String result = new String(response.result);
							JsonParseUtil.parseAllAdData(result, mCache);
							setAppState(appState);
							if (mCacheAD != null) {
								String url = "";
								// Density picks the image. From 1.0 up to but not including 1.4
								// uses ldpi; from 1.4 up to but not including 1.8 uses mdpi;
								// everything else uses hdpi. For example, 1.5 gives mdpi, 2.0
								// gives hdpi, and 0.75 also gives hdpi because it falls to the
								// else branch.
								float dpi = ScreenAdapterUtil.density;
								if (dpi >= 1.0f && dpi < 1.4f) {
									url = mCacheAD.getLdpiImageurl();
								} else if (dpi >= 1.4f && dpi < 1.8f) {
									url = mCacheAD.getMdpiImageurl();
								} else {
									url = mCacheAD.getHdpiImageurl();
								}
								mCache.loadBitmap(url, 0, true);
							}
						}

						@Override
						public void onError(HttpResult response) {
							// 如果没有获取到服务器你就使用缓存数据
							setAppState(appState);
						}
					});
		}
	}

	/**
	 * Both report methods hand the request to ServerRequest and always return false. The real
	 * outcome reaches the caller only through the listener.
	 */
	public boolean aDshowReport(String type, String data, Context context,
			ResponseListener<HttpResult> listen) {
		ServerRequest.reportAdEvent(type, data, context, listen);
		return false;
	}

	public boolean aDshowLocalReport(String type, String data,
			Context context, ResponseListener<HttpResult> listen) {
		ServerRequest.reportLocalAdEvent(type, data, context, listen);
		return false;
	}

	public int getAppState() {
		return appState;
	}

	/**
	 * Checks for an exact string match against the enabled codes. A null adtypes, as before a
	 * successful init, gives false. For example, with {"1","5"}, "5" is true and "2" is false.
	 */
	public boolean adtypeExist(String type) {
		if (adtypes != null) {
			for (int i = 0; i < adtypes.length; i++) {
				if (type.equals(adtypes[i])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Stores the given value as appState. NROMAL maps each type to ERROR when it is not enabled,
	 * NODATA when it is enabled with no cached data, and NROMAL otherwise. Any other value,
	 * including ERROR, marks all three as INIT_FAILE. For example, types {"1","2"} with mCacheAD
	 * null and three wall ads give interstitial NODATA, wall NROMAL and banner ERROR.
	 */
	public void setAppState(int appState) {
		this.appState = appState;
		if (appState == NROMAL) {
			boolean interstitialExist = adtypeExist("2");
			if (interstitialExist) {
				if (mCacheAD == null) {
					setAppInterstitialState(NODATA);
				} else {
					setAppInterstitialState(NROMAL);
				}
			} else {
				setAppInterstitialState(ERROR);
			}
			boolean adWallExist = adtypeExist("1");
			if (adWallExist) {
				if (appWallLIst.size() == 0) {
					setAppWallState(NODATA);
				} else {
					setAppWallState(NROMAL);
				}
			} else {
				setAppWallState(ERROR);
			}
			boolean isBannerExist = adtypeExist("5");
			if (isBannerExist) {
				if (appBannerList.size() == 0) {
					setAppBannerState(NODATA);
				} else {
					setAppBannerState(NROMAL);
				}
			} else {
				setAppBannerState(ERROR);
			}
		} else {
			setAppWallState(INIT_FAILE);
			setAppInterstitialState(INIT_FAILE);
			setAppBannerState(INIT_FAILE);
		}

	}

	/**
	 * 上报获取元宝的状态
	 * 
	 */
	public void reportGoldSuccessData(Context c, String type,
			ResponseListener listener) {
		ServerRequest.reportAdGoldEvent(type, c,listener);
	}

	/**
	 * 清空所有广告缓存
	 * 
	 */
	public void clearAll(Context context) {
		// mCache stays null when init never reached its creation. Clearing downLoadHashMap leaves
		// queryDownloadStatus with no ids to check. The observer is unregistered, but the field
		// keeps its reference.
		if (mCache != null) {
			mCache.clearCache();
		}
		AdWallManager.getInstance().removeRecommendBar(context);
		AdWallManager.getInstance().stopAdService(context);
		DownloadCompleteBroadcastReceiver.downLoadHashMap.clear();
		if (downloadObserver != null) {
			context.getContentResolver().unregisterContentObserver(downloadObserver);
		}
		

	}


	/**
	 * 保存上报数据
	 */
	public void saveReportData(List<AdEntity> ads, String eventType, long eventtime) {
		// Builds one row per ad, all sharing the given event type and time, and saves them in a
		// single DAO call. The group id is stored as text through string concatenation. An empty
		// ad list passes an empty list to the DAO.
		LocalEventDao dao = DaoFactory.getLocalEventDao();
		List<LocalReportEntity> list = new ArrayList<LocalReportEntity>();
		for (int i = 0; i < ads.size(); i++) {
			AdEntity en = ads.get(i);
			LocalReportEntity e = new LocalReportEntity();
			e.setAdcampaign_id(en.getAdcampaign_id());
			e.setAdgroup_id(en.getAdgroup_id() + "");
			e.setAdset_id(en.getAdset());
			e.setEvent_type(eventType);
			e.setEvent_time(eventtime);
			list.add(e);
		}
		dao.saveLocalReportEntityList(list);
	}



	public static interface  GetGoldListener{
		/***
		 * 用于元宝的获取，每成功增加一次，这个状态就改变
		 */
		public void getGoldState(int goldCount, String name);
	}
	GetGoldListener mGoldListener;

	public GetGoldListener getmGoldListener() {
		return mGoldListener;
	}

	public void setmGoldListener(GetGoldListener mGoldListener) {
		this.mGoldListener = mGoldListener;
	}


	/**
	 * Static, while manager is per instance; init creates and assigns both.
	 */
	private static DownloadChangeObserver downloadObserver;
	DownloadManager manager;
	/**
	 * 用于监听下载状态变化
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://downloads/my_downloads");

	/**
	 * An inner, non-static class so onChange can reach the outer instance's queryDownloadStatus.
	 * Every change re-queries all tracked downloads whatever selfChange is.
	 */
	public class DownloadChangeObserver extends ContentObserver {

		public DownloadChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			queryDownloadStatus();
		}
	}

	/**
	 * Queries the download manager once per tracked id, reusing one Query object with a new id
	 * filter each time. The cursor from the previous id is closed before the next query, and
	 * finally closes the last one. Any exception ends the loop silently.
	 */
	@SuppressLint("NewApi")
	private void queryDownloadStatus() {
		Cursor c = null;
		try {
			DownloadManager.Query query = new DownloadManager.Query();
			for (long key : DownloadCompleteBroadcastReceiver.downLoadHashMap
					.keySet()) {
				query.setFilterById(key);
				if (c != null) {
					c.close();
				}
				c = manager.query(query);
				if (c != null && c.moveToFirst()) {
					int columnIndex = c
							.getColumnIndex(DownloadManager.COLUMN_STATUS);
					int columnReason = c
							.getColumnIndex(DownloadManager.COLUMN_REASON);
					int titleIndex = c
							.getColumnIndex(DownloadManager.COLUMN_TITLE);
					int filesizeIndex = c
							.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
					int downIndex = c
							.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
					String title = c.getString(titleIndex);
					int size = c.getInt(filesizeIndex);
					int downloadedSize = c.getInt(downIndex);
					int status = c.getInt(columnIndex);
					int reason = c.getInt(columnReason);

					StringBuilder sb = new StringBuilder();
					sb.append(title).append("\n");
					sb.append("Downloaded ").append(downloadedSize).append(" / ")
							.append(size);
					// Only paused, pending and running downloads produce a broadcast, carrying
					// total size, bytes so far and the download id. Successful and failed
					// downloads send nothing here.
					switch (status) {
					case DownloadManager.STATUS_PAUSED:
					case DownloadManager.STATUS_PENDING:
					case DownloadManager.STATUS_RUNNING:
						// 下载未完成时广播进度
						Intent intent = new Intent();
						intent.setAction("com.report.download");
						intent.putExtra("filesize", size);
						intent.putExtra("filedownlingsize", downloadedSize);
						intent.putExtra("downId", key);
						mContext.sendBroadcast(intent);
						break;
					case DownloadManager.STATUS_SUCCESSFUL:
						break;
					case DownloadManager.STATUS_FAILED:
						break;
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

}
