/*
 * Binds a list of ads to grid cells and handles an ad click. getView inflates a layout that
 * ResourceUtil finds by name, keeps its views in a holder, loads the icon through ImageLoader, and
 * shows a progress bar while DownAppUtil reports the ad's group downloading. Between
 * registerReceiver and unregisterReceiver, a receiver copies progress from "com.report.download"
 * broadcasts into the matching ads of the shared list and redraws. The static clickAd chooses
 * between opening an installed app, installing a downloaded apk, starting a download with a
 * one-time click report, and opening the click url.
 */
package com.lanveria.boyaaad.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.admanager.AdWallManager;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.httpUtil.HttpResult;
import com.lanveria.boyaaad.image.ImageLoader;
import com.lanveria.boyaaad.network.ResponseListener;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.network.request.ServerRequest;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.util.DownAppUtil;
import com.lanveria.boyaaad.util.JsonParseUtil;
import com.lanveria.boyaaad.util.PackageUtil;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.util.ScreenAdapterUtil;
import com.lanveria.boyaaad.widget.LanveriaToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Icon, name and download progress of each ad in the wall and classify dialogs, and their click.
 */
public class AdItemAdapter extends BaseAdapter {
	private static final String ACTION = "com.report.download";
	private Context mContext;
	private List<AdEntity> mList;
	private LayoutInflater mInflater;

	// Puts the download progress broadcast on the ad of the same adgroup_id.
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without downId looks up 0; an id that is not a running download is
			// ignored.
			AdEntity downAdEntity = DownloadCompleteBroadcastReceiver.downLoadHashMap.get(intent.getLongExtra("downId", 0L));
			if (downAdEntity == null)
				return;
			// Every ad of that group gets the sizes, so duplicates of one group in the list all
			// move together.
			for (AdEntity ad : mList) {
				if (ad.getAdgroup_id() == downAdEntity.getAdgroup_id()) {
					ad.setTotalSize(intent.getIntExtra("filesize", 0));
					ad.setDownSize(intent.getIntExtra("filedownlingsize", 0));
				}
			}
			notifyDataSetChanged();
		}
	};

	/**
	 * The list is kept by reference, so the receiver's size updates land on the caller's entities.
	 */
	public AdItemAdapter(Context context, List<AdEntity> list) {
		mContext = context;
		mList = list;
		mInflater = LayoutInflater.from(context);
	}

	/** Starts listening to download progress. */
	public void registerReceiver() {
		// Each call must be matched by unregisterReceiver on the same context; unregistering a
		// receiver that is not registered throws IllegalArgumentException.
		mContext.registerReceiver(myReceiver, new IntentFilter(ACTION));
	}

	/** Stops listening to download progress. */
	public void unregisterReceiver() {
		mContext.unregisterReceiver(myReceiver);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public AdEntity getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LanveriaViewHolder.AdItemHolder vHolder;
		// A view is inflated only when there is no recycled one; the holder kept in its tag lets
		// reuse skip findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(ResourceUtil.getLayoutId(mContext, "lanveria_ad_app_grid_item"), parent, false);
			vHolder = new LanveriaViewHolder.AdItemHolder();
			vHolder.ivIcon = (ImageView) convertView.findViewById(ResourceUtil.getId(mContext, "iv_icon"));
			vHolder.tvName = (TextView) convertView.findViewById(ResourceUtil.getId(mContext, "tv_name"));
			vHolder.progressBar = (ProgressBar) convertView.findViewById(ResourceUtil.getId(mContext, "pr_ad_lanveria"));
			convertView.setTag(vHolder);
		} else {
			vHolder = (LanveriaViewHolder.AdItemHolder) convertView.getTag();
		}
		AdEntity ad = getItem(position);
		String url = ScreenAdapterUtil.getImageUrl(ad);
		// ImageLoader tags the view with this url, so a recycled cell ignores an image still on
		// its way for the ad it showed before.
		ImageLoader.getInstance().load(url, vHolder.ivIcon, ResourceUtil.getDrawableId(mContext, "lanveria_ad_icon_defaut"));
		vHolder.tvName.setText(ad.getName());
		// The bar shows only while this ad's group is downloading.
		if (DownAppUtil.checkIsDownload(ad.getAdgroup_id())) {
			// For example, downSize 2,500,000 of totalSize 10,000,000 gives 0.25 * 100 = 25.
			// Before any broadcast both are 0, 0f / 0f is NaN, and (int) NaN is 0, so the bar
			// starts empty.
			vHolder.progressBar.setProgress((int) (ad.getDownSize() / ad.getTotalSize() * 100));
			vHolder.progressBar.setVisibility(View.VISIBLE);
		} else {
			vHolder.progressBar.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Click on an ad: opens it when installed, installs its downloaded apk, else with report_mode
	 * "imei" downloads it (the click reported once per adgroup_id in reported) or toasts that it
	 * is downloading, otherwise opens the click url.
	 */
	public static void clickAd(final Context ctx, final AdEntity ad, final Map<Integer, Boolean> reported) {
		// An installed app wins, even when its apk is still in Download_Ad.
		if (PackageUtil.getAllPackageName(ctx).contains(ad.getPackage_name())) {
			AdWallManager.getInstance().cancelSudokuDialog();
			PackageUtil.startAPP(ad.getPackage_name(), ctx);
			return;
		}
		String fileName = Environment.getExternalStorageDirectory() + "/Download_Ad/" + ad.getName() + ".apk";
		File file = new File(fileName);
		File downloadDir = new File(Environment.getExternalStorageDirectory(), "Download_Ad");
		// The canonical-path check accepts the file only when it resolves inside Download_Ad; a
		// name such as "../x" that points elsewhere falls through to the later branches.
		if (file.exists() && isInsideFolder(downloadDir, file)) {
			AdWallManager.getInstance().cancelSudokuDialog();
			PackageUtil.installApp(ctx, fileName);
			return;
		}
		final List<AdEntity> ads = new ArrayList<AdEntity>();
		ads.add(ad);
		// Both the report and the click url below use this data, so it is built once for a
		// one-element list.
		String data = RequestConfig.getReportData(ads);
		if (ad.getReport_mode().equals("imei")) {
			// A download already running for this group only shows the toast; no second download
			// or report is started.
			if (DownAppUtil.checkIsDownload(ad.getAdgroup_id())) {
				LanveriaToast.show(ctx, ctx.getString(ResourceUtil.getStringId(ctx, "lanveria_ad_start_download_app"), ad.getName()),
						Toast.LENGTH_LONG, Gravity.BOTTOM);
				return;
			}
			// The download starts before the report and whether or not the report succeeds.
			DownAppUtil.startDownApp(ctx, ad);
			// An entry is added only when the server's answer parses as success, so a failed or
			// rejected report leaves the group unmarked and the next click reports again.
			if (reported.get(ad.getAdgroup_id()) == null) {
				AdDataManagement.getInstance().aDshowReport("click", data, ctx, new ResponseListener<HttpResult>() {
					@Override
					public void onSuccess(HttpResult response) {
						if (JsonParseUtil.parseInstallData(new String(response.result)))
							reported.put(ad.getAdgroup_id(), true);
					}

					@Override
					public void onError(HttpResult response) {
						// The click is saved with the SDK clock. For example, a firstServerTime of
						// 1,000,000 and a pastTime of 30 give 1,000,000 + 30 * 1000 = 1,030,000.
						AdDataManagement.getInstance().saveReportData(ads, "click",
								FloatWindowService.firstServerTime + FloatWindowService.pastTime * 1000L);
					}
				});
			}
		} else {
			AdWallManager.getInstance().cancelSudokuDialog();
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(ServerRequest.getRequestUrl("click", data, ctx)));
			// Starting an activity from a context that is not an Activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(it);
		}
	}

	private static boolean isInsideFolder(File base, File file) {
		try {
			// The separator is appended so that a sibling such as Download_Ad2/x.apk does not pass
			// a bare prefix test against Download_Ad.
			return file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside, so the apk is not installed.
			return false;
		}
	}
}
