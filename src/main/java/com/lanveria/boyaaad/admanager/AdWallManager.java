/*
 * Shows a family of ad dialogs (grid wall, web page, classified list, poster, sector poster and
 * gold web page) and starts, updates or stops the floating-window service through intents. Each
 * show method follows the same path. It makes or reuses its dialog and builds a fresh content
 * view. It then reads cached ad data from AdDataManagement. If the dialog is already open it just
 * reports that; otherwise, when data is present, it shows the dialog, sets its content, sends an
 * exposure report and asks for fresh data for later calls. The dialog and view fields are state
 * shared across calls, and the cancel and remove methods act on all of them together.
 */
package com.lanveria.boyaaad.admanager;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.lanveria.boyaaad.Config;
import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.Entity.ClassifyAdEntity;
import com.lanveria.boyaaad.httpUtil.HttpResult;
import com.lanveria.boyaaad.network.ResponseListener;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.network.request.ServerRequest;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.util.JsonParseUtil;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.widget.LanveriaPosterDialog;
import com.lanveria.boyaaad.widget.LanveriaSectorDialog;
import com.lanveria.boyaaad.widget.ClassifyView;
import com.lanveria.boyaaad.widget.GoldWebView;
import com.lanveria.boyaaad.widget.MyWindowManager;
import com.lanveria.boyaaad.widget.SudokuView;
import com.lanveria.boyaaad.widget.WebViewAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the ad-wall dialogs as fields and reuses them across calls from the same Context; a call
 * from another Context (a new Activity) makes that dialog anew. Each dialog keeps the cancel flags
 * of the call that created it.
 */
public class AdWallManager {

	private AdWallManager() {
	}

	private static AdWallManager uniqueInstance = null;

	/**
	 * Makes the single instance on the first call and returns that same object afterwards, so the
	 * dialog fields below persist between calls.
	 */
	public static AdWallManager getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new AdWallManager();
		}
		return uniqueInstance;
	}

	/**
	 * 启动服务，显示推荐栏
	 */
	public void showRecommendBar(Context activity) {
		// Marks the bar as shown and stamps the current time in MyWindowManager's static fields,
		// then starts the service with an intent whose type extra is 1.
		MyWindowManager.isShow = true;
		MyWindowManager.lastTouchFloatViewTime = System.currentTimeMillis();
		Intent intent = new Intent(activity, FloatWindowService.class);
		intent.putExtra("type", 1);
		activity.startService(intent);
	}

	/**
	 * 移除推荐栏，并关闭所有广告对话框
	 */
	public void removeRecommendBar(Context activity) {
		// Unlike stopAdService, this does not stop the service but sends it an intent with type 3,
		// then closes every dialog and both floating windows on this side as well.
		MyWindowManager.isShow = false;
		Intent intent = new Intent(activity, FloatWindowService.class);
		intent.putExtra("type", 3);
		activity.startService(intent);

		cancelSudokuDialog();
		MyWindowManager.removeSmallWindow(activity);
		MyWindowManager.removeSidebarWindow(activity);
	}

	/**
	 * 停止广告服务，并关闭所有广告对话框和悬浮窗
	 */
	public void stopAdService(Context activity) {
		// Stops the service outright, then clears the same dialogs and windows as
		// removeRecommendBar.
		MyWindowManager.isShow = false;
		Intent intent = new Intent(activity, FloatWindowService.class);
		activity.stopService(intent);

		cancelSudokuDialog();
		MyWindowManager.removeSmallWindow(activity);
		MyWindowManager.removeSidebarWindow(activity);
	}

	/** True when dialog is not made yet, or was made for another Context than context. */
	private static boolean isForOtherContext(Dialog dialog, Context context) {
		// Dialog wraps the Context it is given in a theme wrapper, so the base context of the
		// dialog's context is the one passed at creation. Because the comparison is by reference,
		// two calls from one Activity share one Dialog, while a call from a second Activity makes
		// a new one.
		return dialog == null
				|| ((ContextWrapper) dialog.getContext()).getBaseContext() != context;
	}

	/**
	 * h5dlg is shared by showH5Dialog and showGoldH5Dialog, so whichever method creates it fixes
	 * its cancel flags, and while one is open the other returns 1 without setting its own content.
	 */
	Dialog dlg, h5dlg, classifydlg;
	/**
	 * Replaced on every showSudokuDialog call even when nothing is shown, so the background
	 * setters act on the view built by the latest call.
	 */
	SudokuView sudokuView;
	ClassifyView classifyView;
	LanveriaPosterDialog mLanveriaPosterDialog;
	LanveriaSectorDialog mLanveriaSectorDialog;

	/**
	 * 展示广告列表 *
	 */
	public int showSudokuDialog(final Context mContext, boolean isCancelble,
			boolean isFloat) {
		// Returns 1 when the wall is newly shown or was already showing, and otherwise the wall
		// state as read. isCancelble only takes effect when the dialog is created.
		if (isForOtherContext(dlg, mContext)) {
			dlg = new Dialog(mContext, ResourceUtil.getStyleId(mContext,
					"boyaaaAdDialog"));
			dlg.setCanceledOnTouchOutside(isCancelble);
			dlg.setCancelable(isCancelble);
		}

		sudokuView = new SudokuView(mContext);
		List<AdEntity> data = AdDataManagement.getInstance().getAppWallLIst();
		sudokuView.setWallList(data);
		Window window = dlg.getWindow();
		window.setGravity(Gravity.CENTER);

		if (isFloat) {
			// TYPE_PHONE places the dialog as a system-level window that needs the overlay
			// permission; it is applied even when the dialog is already open.
			window.setType(android.view.WindowManager.LayoutParams.TYPE_PHONE);
		}
		// When the dialog is not already open, the cached wall state becomes the return value; any
		// state other than NROMAL is returned unchanged and nothing is shown.
		int isAdWall = AdDataManagement.getInstance().getAppWallState();
		if (dlg != null && dlg.isShowing()) {
			isAdWall = 1;
		} else if (isAdWall == AdDataManagement.NROMAL) {
			dlg.show();
			// 广告展示上报
			String urlParam = RequestConfig.getReportData(AdDataManagement
					.getInstance().getAppWallLIst());
			// Exposure is reported for the whole cached wall list. On error the same list is saved
			// with the time firstServerTime plus pastTime times 1000, so pastTime 5 stores
			// firstServerTime + 5000, and the L suffix keeps the product in long arithmetic.
			AdDataManagement.getInstance().aDshowReport("exposure", urlParam,
					mContext, new ResponseListener<HttpResult>() {

						@Override
						public void onSuccess(HttpResult response) {
						};

						@Override
						public void onError(HttpResult response) {
							AdDataManagement.getInstance().saveReportData(
									AdDataManagement.getInstance()
											.getAppWallLIst(), "exposure",
									FloatWindowService.firstServerTime
											+ FloatWindowService.pastTime
											* 1000L);
						};
					});
			window.setContentView(sudokuView);
			window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);

			sudokuView.setDialog(dlg);
			String[] string = { "1" };
			// After showing, the cache is refreshed by passing a one-element code array; the view
			// already shown keeps the list it was given above.
			AdDataManagement.getInstance().getAllAdCacheData(string, mContext);
		}
		return isAdWall;
	}

	/**
	 * 展示网页广告列表 *
	 */
	public int showH5Dialog(final Context mContext, boolean isCancelble,
			boolean isFloat) {
		if (isForOtherContext(h5dlg, mContext)) {
			h5dlg = new Dialog(mContext, ResourceUtil.getStyleId(mContext,
					"boyaaaAdDialog"));
			h5dlg.setCanceledOnTouchOutside(isCancelble);
			h5dlg.setCancelable(isCancelble);
		}

		WebViewAdView webViewAdView = new WebViewAdView(mContext);
		Log.i("AD", Config.serverH5Url);
		webViewAdView.setData(Config.serverH5Url,
				AdDataManagement.getInstance().getH5Value());
		Window window = h5dlg.getWindow();
		window.setGravity(Gravity.CENTER);

		if (isFloat) {
			window.setType(android.view.WindowManager.LayoutParams.TYPE_PHONE);
		}
		Log.i("AD", AdDataManagement.getInstance().getH5Value());
		int isWebData;
		// An empty string or the literal "[]" counts as no data, so "[]" returns 0 and leaves the
		// dialog hidden; getH5Value must not return null here or equals throws.
		if (AdDataManagement.getInstance().getH5Value().equals("")
				|| AdDataManagement.getInstance().getH5Value().equals("[]")) {
			isWebData = 0;
		} else {
			isWebData = 1;
		}
		if (h5dlg != null && h5dlg.isShowing()) {
			isWebData = 1;
		} else if (isWebData == 1) {
			h5dlg.show();
			window.setContentView(webViewAdView);
			window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);

			webViewAdView.setDialog(h5dlg);
			// Fresh H5 data is requested only after the dialog has been shown, for use by later
			// calls.
			AdDataManagement.getInstance().getH5Data(mContext);
		}
		return isWebData;
	}

	/**
	 * 展示分类广告列表 *
	 */
	public int showClassifyDialog(final Context mContext, boolean isCancelble,
			boolean isFloat) {
		if (isForOtherContext(classifydlg, mContext)) {
			classifydlg = new Dialog(mContext, ResourceUtil.getStyleId(
					mContext, "boyaaaAdDialog"));
			classifydlg.setCanceledOnTouchOutside(isCancelble);
			classifydlg.setCancelable(isCancelble);
		}

		classifyView = new ClassifyView(mContext);
		Window window = classifydlg.getWindow();
		window.setGravity(Gravity.CENTER);

		if (isFloat) {
			window.setType(android.view.WindowManager.LayoutParams.TYPE_PHONE);
		}
		List<ClassifyAdEntity> data = AdDataManagement.getInstance().getAppClassifyLIst();

		int isAdClassify;
		// A null or empty category list gives 0; setAdapter below still runs on the new view
		// either way.
		if (data != null && data.size() > 0) {
			isAdClassify = 1;
		} else {
			isAdClassify = 0;
		}

		classifyView.setAdapter();
		if (classifydlg != null && classifydlg.isShowing()) {
			isAdClassify = 1;
		} else if (isAdClassify == 1) {
			classifydlg.show();
			// 广告展示上报
			final List<AdEntity> listAll = new ArrayList<AdEntity>();
			// Flattens the ads of every category into one list, so the exposure report and the
			// copy saved on error cover each shown ad; categories of 3 and 4 ads give a list of 7.
			for (ClassifyAdEntity classifyadEntity : data) {
				listAll.addAll(classifyadEntity.getListAd());
			}
			String urlParam = RequestConfig.getReportData(listAll);
			AdDataManagement.getInstance().aDshowReport("exposure", urlParam,
					mContext, new ResponseListener<HttpResult>() {

						@Override
						public void onSuccess(HttpResult response) {
						};

						@Override
						public void onError(HttpResult response) {
							AdDataManagement.getInstance().saveReportData(
									listAll, "exposure",
									FloatWindowService.firstServerTime
											+ FloatWindowService.pastTime
											* 1000L);
						};
					});
			window.setContentView(classifyView);
			window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			classifyView.setDialog(classifydlg);
			AdDataManagement.getInstance().getClassifyData(mContext);
		}
		return isAdClassify;
	}

	/**
	 * 展示海报广告 *
	 */
	public int showPosterDialog(final Context mContext, boolean isCancelble,
			boolean isFloat) {
		if (isForOtherContext(mLanveriaPosterDialog, mContext)) {
			mLanveriaPosterDialog = new LanveriaPosterDialog(mContext,
					ResourceUtil.getStyleId(mContext, "boyaaaAdDialog"));
			mLanveriaPosterDialog.setCanceledOnTouchOutside(isCancelble);
			mLanveriaPosterDialog.setCancelable(isCancelble);
		}

		Window window = mLanveriaPosterDialog.getWindow();
		window.setGravity(Gravity.CENTER);

		if (isFloat) {
			window.setType(android.view.WindowManager.LayoutParams.TYPE_PHONE);
		}

		// The poster dialog uses its own animation style and a full-screen MATCH_PARENT layout;
		// showSecterDialog reads the same poster list with a different animation style.
		window.setWindowAnimations(ResourceUtil.getStyleId(mContext,
				"boyaaaAdDialog2"));
		List<AdEntity> data = AdDataManagement.getInstance().getAppPosterList();

		int isAdPoster;
		if (data != null && data.size() > 0) {
			isAdPoster = 1;
		} else {
			isAdPoster = 0;
		}
		if (mLanveriaPosterDialog != null && mLanveriaPosterDialog.isShowing()) {
			isAdPoster = 1;
		} else if (isAdPoster == 1) {
			mLanveriaPosterDialog.show();
			// No exposure report is sent for posters; the adapter gets the poster list read again
			// from AdDataManagement, then poster data is requested for later calls.
			mLanveriaPosterDialog.setAdapter(AdDataManagement.getInstance()
					.getAppPosterList());
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT);
			AdDataManagement.getInstance().getPosterData(mContext);
		}
		return isAdPoster;
	}

	/**
	 * 以扇形样式展示海报广告 *
	 */
	public int showSecterDialog(final Context mContext, boolean isCancelble,
			boolean isFloat) {
		if (isForOtherContext(mLanveriaSectorDialog, mContext)) {
			mLanveriaSectorDialog = new LanveriaSectorDialog(mContext,
					ResourceUtil.getStyleId(mContext, "boyaaaAdDialog"));
			mLanveriaSectorDialog.setCanceledOnTouchOutside(isCancelble);
			mLanveriaSectorDialog.setCancelable(isCancelble);
		}

		Window window = mLanveriaSectorDialog.getWindow();
		window.setGravity(Gravity.CENTER);

		if (isFloat) {
			window.setType(android.view.WindowManager.LayoutParams.TYPE_PHONE);
		}

		window.setWindowAnimations(ResourceUtil.getStyleId(mContext,
				"boyaaaAdDialog1"));
		List<AdEntity> data = AdDataManagement.getInstance().getAppPosterList();

		int isAdPoster;
		if (data != null && data.size() > 0) {
			isAdPoster = 1;
		} else {
			isAdPoster = 0;
		}
		if (mLanveriaSectorDialog != null && mLanveriaSectorDialog.isShowing()) {
			isAdPoster = 1;
		} else if (isAdPoster == 1) {
			mLanveriaSectorDialog.show();
			// An exception from setAdapter is printed and swallowed, so the layout and data
			// request below still run with the dialog already open.
			try {
				mLanveriaSectorDialog.setAdapter(AdDataManagement.getInstance()
						.getAppPosterList());
			} catch (Exception e) {
				e.printStackTrace();
			}
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT);
			AdDataManagement.getInstance().getPosterData(mContext);
		}
		return isAdPoster;
	}

	/**
	 * 展示金币网页广告 *
	 */
	public int showGoldH5Dialog(final Context mContext, boolean isCancelble,
			boolean isFloat) {
		if (isForOtherContext(h5dlg, mContext)) {
			h5dlg = new Dialog(mContext, ResourceUtil.getStyleId(mContext,
					"boyaaaAdDialog"));
			h5dlg.setCanceledOnTouchOutside(isCancelble);
			h5dlg.setCancelable(isCancelble);
		}

		// Declared final so the asynchronous callback can fill this view once gold data arrives.
		final GoldWebView goldWebViewView = new GoldWebView(mContext);
		Log.i("AD", Config.serverH5Url);
		Window window = h5dlg.getWindow();
		window.setGravity(Gravity.CENTER);

		if (isFloat) {
			window.setType(android.view.WindowManager.LayoutParams.TYPE_PHONE);
		}
		Log.i("AD", AdDataManagement.getInstance().getH5GgoldValue());
		int isWebData;
		// Same empty and "[]" rule as showH5Dialog, applied to the cached gold value.
		if (AdDataManagement.getInstance().getH5GgoldValue().equals("")
				|| AdDataManagement.getInstance().getH5GgoldValue()
						.equals("[]")) {
			isWebData = 0;
		} else {
			isWebData = 1;
		}
		if (h5dlg != null && h5dlg.isShowing()) {
			isWebData = 1;
		} else if (isWebData == 1) {
			h5dlg.show();
			// The dialog opens with an empty gold view. Only a success response that passes the
			// state check is parsed, cached and loaded into the view; an error leaves the view
			// empty.
			ServerRequest.getGoldData(mContext, new ResponseListener<HttpResult>() {

				@Override
				public void onSuccess(HttpResult response) {
					String result = new String(response.result);
					boolean isSuccess = JsonParseUtil.checkRequestState(result);
					if (isSuccess) {
						JsonParseUtil.parseGoldAdData(result);
						AdDataManagement.getInstance().setH5GgoldValue(result);
						goldWebViewView.setData(Config.serverH5Url,
								AdDataManagement.getInstance()
										.getH5GgoldValue());
					}

				}

				@Override
				public void onError(HttpResult response) {

				}
			});
			window.setContentView(goldWebViewView);
			window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);

			goldWebViewView.setDialog(h5dlg);
		}
		return isWebData;
	}

	/**
	 * 设置了广告列表的样式
	 * 
	 * @param color 背景颜色
	 */
	public void setSudokuAdDialogBgColor(int color) {
		if (sudokuView != null) {
			sudokuView.setSudokuDialogBgColor(color);
		}
	}

	/**
	 * 设置了广告列表的样式
	 * 
	 * @param Drawble 背景图资源
	 */
	public void setSudokuAdDialogBgDrawble(int Drawble) {
		if (sudokuView != null) {
			sudokuView.setSudokuDialogBgDrawble(Drawble);
		}
	}

	/**
	 * 直接展示广告列表 *
	 */
	public void showDerecte() {
		// Reopens the existing grid dialog as it is, with no data check, exposure report or
		// content update; does nothing before the first showSudokuDialog.
		if (dlg != null) {
			dlg.show();
		}

	}

	/**
	 * Changes back-button cancelling only for the grid, classify and web dialogs; the poster and
	 * sector dialogs and the touch-outside flags stay as they were.
	 */
	public void setCancelable(boolean isCancel) {
		if (dlg != null) {
			dlg.setCancelable(isCancel);
		}
		if (classifydlg != null) {
			classifydlg.setCancelable(isCancel);
		}
		if (h5dlg != null) {
			h5dlg.setCancelable(isCancel);
		}
	}

	/**
	 * Dismisses all five dialogs but keeps the fields, so a later show from the same Context
	 * reuses them.
	 */
	public void cancelSudokuDialog() {

		if (dlg != null) {
			dlg.dismiss();
		}
		if (classifydlg != null) {
			classifydlg.dismiss();
		}
		if (h5dlg != null) {
			h5dlg.dismiss();
		}
		if (mLanveriaPosterDialog != null)
			mLanveriaPosterDialog.dismiss();

		if (mLanveriaSectorDialog != null) {
			mLanveriaSectorDialog.dismiss();
		}

	}

}
