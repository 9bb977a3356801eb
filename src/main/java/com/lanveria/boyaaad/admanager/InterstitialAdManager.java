/*
 * Shows one interstitial ad dialog built from the single cached ad held by AdDataManagement, and
 * reports its exposure. Each instance keeps one Dialog for its whole life but makes a fresh
 * InterstitialView on every show call, so the background setters reach the view from the latest
 * call. The two show overloads differ in view mode, buttons, listener type, float handling and
 * what they return when nothing is shown.
 */
package com.lanveria.boyaaad.admanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.httpUtil.HttpResult;
import com.lanveria.boyaaad.network.ResponseListener;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.widget.InterstitialView;

import java.util.ArrayList;
import java.util.List;

public class InterstitialAdManager {

	/**
	 * Made on the first show call with that call's Context and never remade, unlike AdWallManager.
	 * It starts out non-cancellable.
	 */
	Dialog dlg;
	InterstitialView interstitialView;
	/**
	 * Read only by the single-listener overload, so it must be set before that call.
	 */
	private boolean isMFloat = false;

	public void setInterstitialAdDialogBgColor(int color) {
		if (interstitialView != null) {
			interstitialView.setDialogBgColor(color);
		}
	}

	/**
	 * 设置插屏广告的背景图
	 * 
	 * @param Drawble 背景图资源
	 */
	public void setInterstitialAdDialogBgDrawble(int Drawble) {

		if (interstitialView != null) {
			interstitialView.setDialogBgDrawble(Drawble);
		}
	}

	public void setFloat(boolean isFloat) {
		isMFloat = isFloat;
	}

	public int showInterstitialAdDialog(final Context mContext,
			InterstitialView.OnInterstitiaSinglelListener interstitialListener) {

		if (dlg == null) {

			dlg = new Dialog(mContext, ResourceUtil.getStyleId(mContext,
					"boyaaaAdDialog"));
			dlg.setCanceledOnTouchOutside(false);
			dlg.setCancelable(false);

		}
		// Mode 0 with the bottom button hidden; the mode value is only passed on to
		// InterstitialView.
		interstitialView = new InterstitialView(mContext, 0);

		interstitialView
				.setOnInterstitiaSinglelListener(interstitialListener);
		interstitialView.setAdEntity(AdDataManagement.getInstance()
				.getmCacheAD());
		interstitialView.hideBottomButton(true);
		Window window = dlg.getWindow();

		if (isMFloat) {
			window.setType(android.view.WindowManager.LayoutParams.TYPE_PHONE);
		}
		int isAdInterstitial;

		window.setGravity(Gravity.CENTER);

		// Returns 1 when the dialog is already open and shows it when the state is NROMAL; any
		// other state returns 0.
		isAdInterstitial = AdDataManagement.getInstance().getAppInterstitialState();

		interstitialView.setmDialog(dlg);

		if (dlg != null && dlg.isShowing()) {
			isAdInterstitial = 1;
		} else if (isAdInterstitial == AdDataManagement.NROMAL) {

			dlg.show();
			// 广告展示上报
			List<AdEntity> ads = new ArrayList<AdEntity>();
			// The report covers just the one cached ad; on error that list is saved with
			// firstServerTime + pastTime * 1000L, so pastTime 2 adds 2000.
			ads.add(AdDataManagement.getInstance().getmCacheAD());
			String urlParam = RequestConfig.getReportData(ads);
			AdDataManagement.getInstance().aDshowReport("exposure", urlParam,
					mContext, new ResponseListener<HttpResult>() {

						@Override
						public void onSuccess(HttpResult response) {
						};

						@Override
						public void onError(HttpResult response) {
							AdDataManagement.getInstance().saveReportData(ads,
									"exposure",
									FloatWindowService.firstServerTime
											+ FloatWindowService.pastTime
											* 1000L);
						};
					});
			window.setContentView(interstitialView);
			window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);

			String[] string = { "2" };
			// Requests new cache data with a one-element code array after showing, so the next
			// call may get another cached ad.
			AdDataManagement.getInstance().getAllAdCacheData(string, mContext);
		} else {

			isAdInterstitial = 0;
		}
		return isAdInterstitial;

	}

	/**
	 * Uses mode 1 with both bottom buttons, labelled from the two resource ids. This overload does
	 * not read isMFloat, and when the state is not NROMAL it returns that state unchanged rather
	 * than 0.
	 */
	public int showInterstitialAdDialog(Activity activity,
			InterstitialView.OnInterstitialListener interstitialListener, int leftTextId,
			int rightTextId) {

		if (dlg == null) {

			dlg = new Dialog(activity, ResourceUtil.getStyleId(activity,
					"boyaaaAdDialog"));
			dlg.setCanceledOnTouchOutside(false);
			dlg.setCancelable(false);

		}
		interstitialView = new InterstitialView(activity, 1);

		interstitialView.setOnInterstitialListener(interstitialListener);
		interstitialView.setAdEntity(AdDataManagement.getInstance()
				.getmCacheAD());
		interstitialView.hideBottomButton(false);
		interstitialView.setButtonText(leftTextId, rightTextId);
		Window window = dlg.getWindow();
		interstitialView.setmDialog(dlg);
		int isAdInterstitial;
		window.setGravity(Gravity.CENTER);

		isAdInterstitial = AdDataManagement.getInstance().getAppInterstitialState();

		if (dlg != null && dlg.isShowing()) {
			isAdInterstitial = 1;
		} else if (isAdInterstitial == AdDataManagement.NROMAL) {

			dlg.show();
			// 广告展示上报
			List<AdEntity> ads = new ArrayList<AdEntity>();
			ads.add(AdDataManagement.getInstance().getmCacheAD());
			String urlParam = RequestConfig.getReportData(ads);
			AdDataManagement.getInstance().aDshowReport("exposure", urlParam,
					activity, new ResponseListener<HttpResult>() {

						@Override
						public void onSuccess(HttpResult response) {
						};

						@Override
						public void onError(HttpResult response) {
							AdDataManagement.getInstance().saveReportData(ads,
									"exposure",
									FloatWindowService.firstServerTime
											+ FloatWindowService.pastTime
											* 1000L);
						};
					});
			window.setContentView(interstitialView);
			window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);

			String[] string = { "2" };
			AdDataManagement.getInstance().getAllAdCacheData(string, activity);
		}
		return isAdInterstitial;

	}

	public void cancelInterstitialAdDialog() {
		if (dlg != null) {
			dlg.dismiss();
		}
	}

	/**
	 * Sets both back-button and touch-outside cancelling, which start as false at creation; does
	 * nothing before the first show.
	 */
	public void setCancelble(boolean iscancel) {
		if (dlg != null) {

			dlg.setCancelable(iscancel);
			dlg.setCanceledOnTouchOutside(iscancel);
		}
	}

}
