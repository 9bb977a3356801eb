package com.lanveria.boyaaad.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.admanager.AdWallManager;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.httpUtil.HttpResult;
import com.lanveria.boyaaad.network.ResponseListener;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.network.request.ServerRequest;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.util.DownAppUtil;
import com.lanveria.boyaaad.util.JsonParseUtil;
import com.lanveria.boyaaad.util.PackageUtil;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.util.ScreenAdapterUtil;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoldWebView extends LinearLayout{
	
	private Context mContext;
	private View mRootView;
	ProgressBar bar;
	private CusWebView webview;
	Dialog mDlg;
	private ImageView mCloseBtn;
	private FrameLayout mFrameLayout;
	DownReceiver myReceiver;
	private static final String ACTION = "com.report.download";
	boolean firstDown=true;
	
	/**
	 * Holds true for an ad group only after its click report succeeded and the reply parsed as
	 * success; while the key is missing, every click sends the report again.
	 */
	private HashMap<Integer, Boolean> isDownMap = new HashMap<Integer, Boolean>();//判断广告是否下载

	/**
	 * Starts empty so setData can loop over it when the download directory is absent; a later call
	 * that finds no directory keeps the list from the earlier call.
	 */
	File[] filelist = new File[0];
	/**
	 * JSON array strings built by setData and handed to the page by onPageFinished; they stay
	 * empty strings until setData runs.
	 */
	String downList ="";
	String installAppList ="";
	LinearLayout linearLayout;
	/**
	 * Ad list text from setData, passed trimmed to ad.show; it is null before setData runs.
	 */
	private String h5ListValue;
	
	/**
	 * Created on the constructing thread, so updateUi's posts run on that thread's looper, which
	 * lets network callbacks change views.
	 */
	private Handler handler = new Handler();
	
	/**
	 * The WebView's layout params as sized in initView, read later for the width and height sent
	 * to the page.
	 */
	LayoutParams pView;
	public GoldWebView(Context context) {
		super(context);
		mContext=context;
		mRootView = LayoutInflater.from(context).inflate(
				ResourceUtil.getLayoutId(mContext,
						"lanveria_ad_goldh5_main"), this);
		// initView must run before initEvent, which uses the close button that initView looks up.
		initView();
		initEvent();

	}

	@SuppressLint("NewApi")
	public void initView() {
		try {
		myReceiver = new DownReceiver();
		IntentFilter filter = new IntentFilter();
				filter.addAction(ACTION);
		// The receiver stays registered until the dialog given to setDialog is dismissed.
		mContext.registerReceiver(myReceiver, filter);
		webview = (CusWebView) mRootView.findViewById(ResourceUtil.getId(
				mContext, "lanveria_ad_goldwb"));
		mCloseBtn = (ImageView) mRootView.findViewById(ResourceUtil.getId(
				mContext, "lanveria_ad_goldh5_btn_close"));

		mFrameLayout = (FrameLayout) mRootView.findViewById(ResourceUtil
				.getId(mContext, "lanveria_ad_goldh5_fl_root"));
		
		 linearLayout = (LinearLayout) mRootView.findViewById(ResourceUtil
				.getId(mContext, "lanveria_ad_ll_goldwebview_loading"));
		
		bar = (ProgressBar) mRootView.findViewById(ResourceUtil.getId(mContext,
				"lanveria_ad_pb_h5gold"));
		
			LayoutParams p = (LayoutParams) mFrameLayout.getLayoutParams();
			 pView = (LayoutParams) webview.getLayoutParams();
			
			DisplayMetrics dm = getResources().getDisplayMetrics();
			ScreenAdapterUtil.init(dm);
			// The frame height is 85% of one screen dimension, and the WebView takes the frame
			// size divided by 1.34 and 1.28. With heightPixels 1080 in the first branch, the frame
			// is 918 by 1377 and the WebView is 685 high by 1075 wide; with widthPixels 1080 in
			// the second, the frame is 918 high by 734 wide and the WebView is 685 by 573.
			if(ScreenAdapterUtil.isScreenChange(mContext)){
				p.height =(int) (0.85*dm.heightPixels);
				p.width =(int) (1.5*p.height);
				pView.height=(int) (p.height/1.34);
				pView.width=(int) (p.width/1.28);
			}else{
				p.height = (int) (0.85*dm.widthPixels);
				p.width =(int) (p.height*0.8);
				pView.height=(int) (p.height/1.34);
				pView.width=(int) (p.width/1.28);
			}
			mFrameLayout.setLayoutParams(p);
			webview.setLayoutParams(pView);
			
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webSettings.setSaveFormData(false); // 關閉保存表單数据
		webSettings.setSavePassword(false); // 關閉保存密码
		webSettings.setSupportZoom(false); // 禁用zoom函数
		webview.setWebViewClient(new MyWebViewClient());
		webview.setWebChromeClient(new WebChromeClient());

		webview.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
		webview.setHorizontalScrollBarEnabled(false);
		webview.setVerticalScrollBarEnabled(false);
		
		// Returning true marks the long press as handled, so the WebView's default long-press
		// behaviour does not run.
		webview.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		
		
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void initEvent() {
		mCloseBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancelling the dialog triggers its dismiss listener from setDialog, which
				// unregisters the receiver.
				if (mDlg != null)
					mDlg.cancel();
			}
		});
	}

	public void getData() {

	}

   /**
    * Static and so shared by every instance: maps an ad group id to the id value the page sent in
    * a getdata click, which DownReceiver uses to name the ad in progress updates.
    */
   public static HashMap<Integer,String> h5Map = new HashMap<Integer,String>();
   
	
	/**
	 * Must run after construction and before the page finishes, since onPageFinished sends the
	 * values built here.
	 */
	public void setData(final String url,String valueH5) {
		h5ListValue = valueH5;
		File file = new File(Environment.getExternalStoragePublicDirectory("/Download_Ad")
				.getAbsolutePath());
		if (file != null && file.isDirectory()) {
			// 获取该目录下所有文件列表
			File[] files = file.listFiles();
			if (files != null) {
				filelist = files;
			}
		}
		JSONArray array = new JSONArray();
		for (int i = 0; i < filelist.length; i++) {
			String name = filelist[i].getName();
			// A name like Game.apk yields Game; a file is left out when any entry of
			// downLoadHashMap has the same ad name, so the page only sees files with no tracked
			// download entry.
			if(name.contains(".apk")){
				int position =name.indexOf(".apk");
				String nameReal = name.substring(0, position);
				boolean isDown = false ;
				 Iterator<Map.Entry<Long,AdEntity>> iter = DownloadCompleteBroadcastReceiver.downLoadHashMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<Long,AdEntity> entry = iter.next();
					AdEntity downAdEntity =  entry.getValue();
					if(downAdEntity.getName().equals(nameReal)){
						isDown =true;
					}
				}
				if(!isDown){
					array.put(nameReal);
				}
			}
		}
		JSONArray arrayInstall = new JSONArray();
		List<String> packagesList = PackageUtil.getAllPackageName(mContext);
		  for (int i = 0; i < packagesList.size(); i++) {
				arrayInstall.put(packagesList.get(i));
			}
		 installAppList =  arrayInstall.toString();
		 
		 downList = array.toString();
		
		// The load is posted to the WebView's queue so it runs on the UI thread after the lists
		// above are stored.
		webview.post(new Runnable() {

			@Override
			public void run() {
				webview.loadUrl(url);
			}
		});
		
	}

	/**
	 * Required for cleanup: only the dismiss listener set here unregisters the receiver, and both
	 * the close button and the local-APK branch use mDlg.
	 */
	public void setDialog(Dialog dlg) {
		mDlg = dlg;
		mDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				
				if(mContext!=null&&myReceiver!=null){
					try {
						mContext.unregisterReceiver(myReceiver);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Nulling myReceiver after the first unregister keeps a second dismissal from
					// unregistering again.
					myReceiver =null;
				}
				
			}
		});
	}

	class DownReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION.equals(intent.getAction())) {
				long id = intent.getLongExtra("downId", 0L);
				 AdEntity downAdEntity =  DownloadCompleteBroadcastReceiver.downLoadHashMap.get(id);
				if(downAdEntity!=null){
					// Only ad groups whose click supplied an id parameter have an entry here; the
					// others get no progress call. The call passes total size, downloaded size and
					// that id, e.g. ad.changeProgressBar(2048,512,'7').
					String appId = h5Map.get(downAdEntity.getAdgroup_id());
				 if(appId!=null&&!("").equals(appId)){
				webview.loadUrl("javascript:ad.changeProgressBar("+intent.getIntExtra("filesize", 0)+","+intent.getIntExtra("filedownlingsize", 0)+",'"+appId+"')");
				 }
				}

			}
		}

	}

	/**
	 * State 1 closes the dialog through AdWallManager and shows no toast; states 0 and 9 pick
	 * failure strings; any other state leaves the toast text empty. The progress bar is hidden in
	 * every case.
	 */
	public void updateUi(final int state){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				String tips ="";
				if(state==0){
					tips=mContext.getString(ResourceUtil.getStringId(mContext, "lanveria_ad_get_faile"));
				}else if(state==9){
					tips=mContext.getString(ResourceUtil.getStringId(mContext, "lanveria_ad_get_server_faile"));
				}
				
				if(state==1){
					AdWallManager.getInstance().cancelSudokuDialog();
				}
				bar.setVisibility(View.GONE);
				if(state!=1)	
				LanveriaToast.show(mContext, tips,Toast.LENGTH_LONG,	Gravity.BOTTOM);
		
			}
		});
		
	}
	
	@SuppressLint("HandlerLeak")
	class InterstitialAdHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
		}
	}

	private class MyWebViewClient extends WebViewClient {

		/**
		 * Every URL the page navigates to is consumed here and the method always returns true, so
		 * the WebView never loads it itself; getdata URLs trigger click actions and reportdata
		 * URLs send exposure reports.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			try { 
				String urlEncode = URLDecoder.decode(url);
				Log.i("AD",urlEncode);
				if (urlEncode.startsWith("http://getdata")) { //点击
					AdEntity mAdEntity = new AdEntity();
					int type=0;
					String[] datas = url.split("&");
					for (int i = 0; i < datas.length; i++) {
						String[] detailDatas;
						if (datas[i].contains("adgroup_id")) {
							detailDatas = datas[i].split("=");
							if (detailDatas.length >= 2)
								mAdEntity.setAdgroup_id(Integer.valueOf(detailDatas[1]));
						} else if (datas[i].startsWith("adset_id")) {
							detailDatas = datas[i].split("=");
							if (detailDatas.length >= 2)
								mAdEntity.setAdset(URLDecoder.decode(detailDatas[1]));
						} else if (datas[i].startsWith("adcampaign_id")) {
							detailDatas = datas[i].split("=");
							if (detailDatas.length >= 2)
								mAdEntity.setAdcampaign_id(URLDecoder.decode(detailDatas[1]));
						}else if (datas[i].startsWith("name")) {
							detailDatas = datas[i].split("=");
							if (detailDatas.length >= 2)
								mAdEntity.setName(URLDecoder.decode(detailDatas[1]));
						}else if (datas[i].startsWith("link_ur")) {
							detailDatas = datas[i].split("=");
							if (detailDatas.length >= 2)
								mAdEntity.setLink_url(URLDecoder.decode(detailDatas[1]));
						}else if (datas[i].startsWith("report_mode")) {
							detailDatas = datas[i].split("=");
							if (detailDatas.length >= 2)
								mAdEntity.setReport_mode(URLDecoder.decode(detailDatas[1]));
						}else if (datas[i].startsWith("type")) {
							detailDatas = datas[i].split("=");
							if (detailDatas.length >= 2)
								type=Integer.valueOf(detailDatas[1]);
						}else if (datas[i].startsWith("id")) {
							detailDatas = datas[i].split("=");
							if (detailDatas.length >= 2){
								// The id is stored under the ad group id read so far, so
								// adgroup_id has to come before id in the URL for the right key.
								h5Map.put(mAdEntity.getAdgroup_id(),URLDecoder.decode(detailDatas[1]));
							}
								
						}else if (datas[i].startsWith("package_name")) {
							detailDatas = datas[i].split("=");
							if (detailDatas.length >= 2)
								mAdEntity.setPackage_name(URLDecoder.decode(detailDatas[1]));
						}
					}
					// Type 1 downloads the app or opens the click URL, 2 launches an installed
					// package, 3 claims a gold reward, and any other value opens a downloaded APK.
					if (type == 1) {
						List<AdEntity> ads = new ArrayList<AdEntity>();
						ads.add(mAdEntity);
						String data = RequestConfig.getReportData(ads);
						String report_mode = mAdEntity.getReport_mode();
						// Mode imei starts the download through DownAppUtil and reports the click
						// itself; any other mode closes the dialog and opens the server click URL
						// with ACTION_VIEW. A missing report_mode throws here, and the outer catch
						// ends handling.
						if (report_mode.equals("imei")) {
							boolean isdown = DownAppUtil.checkIsDownload(mAdEntity.getAdgroup_id());
							// An ad that is already downloading only gets a toast, with no new
							// download and no report.
							if (isdown) {
								LanveriaToast.show(mContext,mContext.getString(ResourceUtil.getStringId(mContext, "lanveria_ad_start_download_app"),mAdEntity.getName()),Toast.LENGTH_LONG,
										Gravity.BOTTOM);
								return true;
							}
							DownAppUtil.startDownApp(mContext, mAdEntity);
							Boolean isdowned = isDownMap.get(mAdEntity.getAdgroup_id());
							// The click is reported only while no success is recorded for this
							// group; a failed report is stored through saveReportData.
							if(isdowned==null){
								AdDataManagement.getInstance().aDshowReport("click", data,
										mContext, new ResponseListener<HttpResult>() {

											@Override
											public void onSuccess(HttpResult response) {
												String result = new String(response.result);
												boolean isSuccess = JsonParseUtil.parseInstallData(result);
												if (isSuccess) {
													isDownMap.put(mAdEntity.getAdgroup_id(),true);
												}
											}

											@Override
											public void onError(HttpResult response) {
												// The time is firstServerTime plus pastTime times
												// 1000L, computed in long; a pastTime of 30 adds
												// 30000.
												AdDataManagement.getInstance().saveReportData(ads,
														"click", FloatWindowService.firstServerTime + FloatWindowService.pastTime * 1000L);
											}
										});
							}

						} else {
							String urlJump = ServerRequest.getRequestUrl("click",data, mContext);
							AdWallManager.getInstance().cancelSudokuDialog();
							Uri u = Uri.parse(urlJump);
							Intent it = new Intent(Intent.ACTION_VIEW, u);
							it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(it);
						}
					} else if(type == 2) {
						// 打开app的接口
						Log.i("AD",mAdEntity.getPackage_name());
						PackageUtil.startAPP(mAdEntity.getPackage_name(), mContext);
						AdWallManager.getInstance().cancelSudokuDialog();
					} else if(type ==3){
						// The bar stays visible until updateUi hides it from a report callback.
						bar.setVisibility(View.VISIBLE);
						// Both branches send the same report; the first also passes the resulting
						// state to the registered gold listener, with 0 on error.
						if(AdDataManagement.getInstance().getmGoldListener()!=null){
							AdDataManagement.getInstance().reportGoldSuccessData(mContext, mAdEntity.getAdgroup_id()+"", new ResponseListener<HttpResult>() {
								
								@Override
								public void onSuccess(HttpResult response) {
									String result = new String(response.result);
									int state = JsonParseUtil.parseGetGoldSuccess(result);
									AdDataManagement.getInstance().getH5GoldData(mContext);
									updateUi(state);
									AdDataManagement.getInstance().getmGoldListener().getGoldState(state,mAdEntity.getAdgroup_id()+"");
								}
								
								@Override
								public void onError(HttpResult response) {
									updateUi(0);
									AdDataManagement.getInstance().getmGoldListener().getGoldState(0,mAdEntity.getAdgroup_id()+"");
								}
							});
							
						}else{
							AdDataManagement.getInstance().reportGoldSuccessData(mContext, mAdEntity.getAdgroup_id()+"", new ResponseListener<HttpResult>() {
								
								@Override
								public void onSuccess(HttpResult response) {
									String result = new String(response.result);
									int state = JsonParseUtil.parseGetGoldSuccess(result);
									updateUi(state);
									AdDataManagement.getInstance().getH5GoldData(mContext);
								}
								
								@Override
								public void onError(HttpResult response) {
									updateUi(0);
								}
							});
						}
					}else {
						// 打开本地apk
						String str = "/Download_Ad/" + mAdEntity.getName() + ".apk";
						String fileName = Environment.getExternalStorageDirectory() + str;
						File file = new File(fileName);
						File downloadDir = new File(Environment.getExternalStorageDirectory(), "Download_Ad");
						// The canonical-path check accepts only a file that resolves inside
						// Download_Ad, so a name whose ../ segments point elsewhere opens nothing.
						if (file != null && file.exists()
								&& file.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator)) {
							// Dismissing the dialog also unregisters the receiver through
							// setDialog's listener.
							mDlg.dismiss();
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setType("application/vnd.android.package-archive");
							intent.setDataAndType(Uri.parse("file://" + fileName),
									"application/vnd.android.package-archive");//识别apk文件跳转对应apk

							mContext.startActivity(intent);
						}
					}
					return true;
				} else {
					if(urlEncode.startsWith("http://reportdata")){
						// Everything after the first ? goes to parseHtml5; with no ?, indexOf
						// gives -1 and the whole URL is passed.
						String adIds =urlEncode.substring(urlEncode.indexOf("?")+1);
						List<AdEntity> ads =  JsonParseUtil.parseHtml5(adIds);
						String data = RequestConfig.getReportData(ads);
						//曝光
						AdDataManagement.getInstance().aDshowReport("exposure", data, mContext,  new ResponseListener<HttpResult>() {
							
							@Override
							public void onSuccess(HttpResult response) {
								
							}
							
							@Override
							public void onError(HttpResult response) {
								// A failed exposure report is saved with the same time value as a
								// failed click report.
								AdDataManagement.getInstance().saveReportData(ads,
										"exposure", FloatWindowService.firstServerTime + FloatWindowService.pastTime * 1000L);
							}
						});
						
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			// Runs after each page load. It sends the ad list, downloaded-APK names, installed
			// packages and WebView size to ad.show, each quoted as a JS string, then reveals the
			// view. A null h5ListValue throws at trim and skips the rest, so the loading layout
			// keeps its background and setVisibility is never reached.
			try {
				bar.setVisibility(View.GONE);
				JSONObject device = new JSONObject();
				// Width and height are the pixel sizes set in initView, e.g. 1075 wide by 685 high
				// in the first sizing branch.
				device.put("width", pView.width);
				device.put("height", pView.height);
				device.put("density", ScreenAdapterUtil.density);
				webview.loadUrl("javascript:ad.show("+JSONObject.quote(h5ListValue.trim())+" ,"+JSONObject.quote(downList)+" ,"+JSONObject.quote(installAppList)+" ,"+JSONObject.quote(device.toString())+")");
				linearLayout.setBackgroundColor(Color.TRANSPARENT);
				webview.setVisibility(View.VISIBLE);
			} catch (Exception e) {
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
	}
	
	
}
