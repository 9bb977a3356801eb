/*
 * Shows a full-screen advertising card: an ad image, one or two close buttons, an error line and a
 * download progress bar, all inflated from a named layout and sized to the screen. The constructor
 * inflates the layout, registers a receiver for download-progress broadcasts and wires the click
 * handlers. setAdEntity copies an ad into the view's own entity and loads its image. getAdBitmap
 * instead loads the image itself and posts the outcome to an inner Handler, which applies it.
 * Clicking the image launches, installs or downloads the advertised app. The receiver is
 * unregistered only when a dialog passed to setmDialog is dismissed.
 */
package com.lanveria.boyaaad.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.httpUtil.HttpResult;
import com.lanveria.boyaaad.image.ImageLoader;
import com.lanveria.boyaaad.network.ResponseListener;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.network.request.ServerRequest;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.util.DownAppUtil;
import com.lanveria.boyaaad.util.ImageCache;
import com.lanveria.boyaaad.util.JsonParseUtil;
import com.lanveria.boyaaad.util.PackageUtil;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.util.ScreenAdapterUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InterstitialView extends LinearLayout {
	
	/**
	 * Message codes for InterstitialAdHandler; getAdBitmap sends SHOW_AD_IMAGE or
	 * SHOW_AD_IMAGE_FAILE, and the handler reacts to those two and to SHOW_AD_NODATA_IMAGE.
	 */
	public static final int SHOW_AD_IMAGE=10002;
	public static final int SHOW_AD_NODATA_IMAGE=10003;
	public static final int SHOW_AD_IMAGE_FAILE=10004;
	public static final int STATR_DOWN = 10005;
	
	ImageView adImageView;
	Button adImageButton,adExitBtn;
	ImageButton mBtnSingleButton;
	RelativeLayout layout;
	LinearLayout llBtn;
	TextView mTverror;
	private Context mContext;
	private View mRootView;
	private OnInterstitialListener onInterstitialListener;
	private OnInterstitiaSinglelListener onInterstitiaSinglelListener;
	/**
	 * The view owns this entity: setAdEntity copies fields into it, and the receiver writes
	 * download sizes into it.
	 */
	private AdEntity mAdEntity = new AdEntity();
	/**
	 * Layout type from the constructor; resizeImageSize treats 1 as the two-button layout and any
	 * other value as the single-button layout.
	 */
	private int type;
	private Dialog mDialog;
	private ImageCache mImageCache;
	InterstitialAdHandler interstitialAdHandler;
	/**
	 * Written by getAdBitmap and read by setAdImage when the handler processes the message.
	 */
	Bitmap bitmap=null;
	boolean getBitmapSuccess=false;
    HorizontalProgressBarView barView;
    private static final String ACTION = "com.report.download";
    
    public Dialog getmDialog() {
		return mDialog;
	}

	/**
	 * Besides storing the dialog, hooks its dismissal to unregister the progress receiver that
	 * initView registered. Without this call the receiver stays registered with the context.
	 */
	public void setmDialog(Dialog mDialog) {
		this.mDialog = mDialog;
		 mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {	
			@Override
			public void onDismiss(DialogInterface dialog) {
        		if(mContext!=null&&myReceiver!=null){
		    		// Unregistering a receiver that is not registered throws
		    		// IllegalArgumentException, for example after a second dismiss, so the
		    		// exception is caught and only printed.
		    		try {
						mContext.unregisterReceiver(myReceiver);					
					} catch (Exception e) {
						e.printStackTrace();
					} 
        		}
			}
		});
	}
	/**
	 * Gates the click report: it stays true until a report succeeds and the response parses as a
	 * success, so failed reports are retried on the next download click.
	 */
	boolean firstDown=true;

	public InterstitialView(Context context,int layoutType) {
		super(context);
		type=layoutType;
		mContext=context;	
		// Created on the constructing thread, so its messages are handled on that thread's Looper;
		// the view must therefore be built on the UI thread for handleMessage to touch views.
		interstitialAdHandler=new InterstitialAdHandler();
		mImageCache=new ImageCache();
		// Passing this as root attaches the inflated layout to this LinearLayout, so mRootView is
		// this view itself.
		mRootView=LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(mContext, "lanveria_ad_interstitial_main"), this);
		initView();
		setEvent();
	}
	
    /**
     * Handles the ACTION broadcast carrying a download id and byte counts, and updates the
     * progress bar only for the ad shown here.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION.equals(intent.getAction())) {
				long downId=intent.getLongExtra("downId", 0);
				//根据下载ID取出对应的广告，只更新当前广告的下载进度
				AdEntity downAdEntity=DownloadCompleteBroadcastReceiver.downLoadHashMap.get(downId);
				// Matching is by adgroup id, so several downloads of the same ad group would all
				// drive this bar.
				if(downAdEntity!=null&&mAdEntity.getAdgroup_id()==downAdEntity.getAdgroup_id()){		
					mAdEntity.setTotalSize(intent.getIntExtra("filesize", 0));
					mAdEntity.setDownSize( intent.getIntExtra("filedownlingsize", 0));
					barView.setProgress( (int)(mAdEntity.getDownSize()/mAdEntity.getTotalSize()*100.0));
					barView.setVisibility(View.VISIBLE);
				}	
			}		
		}
	};
	
	/**
	 * Looks up views by resource name via ResourceUtil rather than generated R ids, then sizes
	 * them. Registration failures are swallowed, so the view still builds without progress
	 * updates.
	 */
	public void initView(){
    	try {
	    	IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION);
			mContext.registerReceiver(myReceiver,filter); 
    	} catch (Exception e) {
			e.printStackTrace();
		} 
		adImageView=(ImageView) mRootView.findViewById(ResourceUtil.getId(mContext, "image_interstitial_ad"));
		adImageButton=(Button) mRootView.findViewById(ResourceUtil.getId(mContext, "btn_interstitial_close"));
		mBtnSingleButton = (ImageButton) mRootView.findViewById(ResourceUtil.getId(mContext,"btn_interstitial_single_close"));
		adExitBtn=(Button) mRootView.findViewById(ResourceUtil.getId(mContext, "btn_interstitial_exit"));
		layout=(RelativeLayout) mRootView.findViewById(ResourceUtil.getId(mContext, "rl_interstitial_root"));
		llBtn = (LinearLayout) mRootView.findViewById(ResourceUtil.getId(mContext,"ll_interstitial_btn_root"));
		mTverror = (TextView) mRootView.findViewById(ResourceUtil.getId(mContext,"interstitial_error_tv"));
		barView=(HorizontalProgressBarView) mRootView.findViewById(ResourceUtil.getId(mContext, "lanveria_ad_interstitial_progressbar"));
		resizeImageSize();
	}
	
	/**
	 * Arguments are string resource ids for the left and right buttons; -1 leaves that button's
	 * text unchanged.
	 */
	public void setButtonText(int left, int right) {
		if (adImageButton != null && left != -1) {
			adImageButton.setText(left);
		}
		if (adExitBtn != null && right != -1) {
			adExitBtn.setText(right);
		}
	}

	public void setEvent(){
			adImageView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Picks an action in order: launch the app if its package is installed, else
				// install a previously downloaded APK, else download it or open the click URL.
				List<AdEntity>ads=new ArrayList<AdEntity>();
				List<String>packagesList=PackageUtil.getAllPackageName(mContext);
				boolean isInstall=false;
				for(String packageName:packagesList){
					if(packageName.equals(mAdEntity.getPackage_name())){
						isInstall=true;
						break;	
					}
				}
				if(isInstall){
					PackageUtil.startAPP(mAdEntity.getPackage_name(),mContext);
				}else{
					String str ="/Download_Ad/"+ mAdEntity.getName()+".apk";   //拿到apk路径
					String fileName =Environment.getExternalStorageDirectory() + str; //目录        
					File file = new File(fileName);
					File downloadDir = new File(Environment.getExternalStorageDirectory(), "Download_Ad");
					// The file must also resolve inside the Download_Ad folder; an ad name
					// containing path parts such as ../ would otherwise point the installer at a
					// file elsewhere.
					if(file!=null&&file.exists()&&isInsideFolder(downloadDir, file)){
						//apk文件存在,安装
						PackageUtil.installApp(mContext, fileName);
					}else{
						ads.add(mAdEntity);
						// The report payload is built from a one-item list holding the current ad
						// and is shared by the download report and the URL request below.
						String data=RequestConfig.getReportData(ads);
						//apk文件不存在,下载或打开链接
						if(mAdEntity.getReport_mode().equals("imei")){
							// If a download for this adgroup is already running, only a toast is
							// shown and no new download or report is started.
							boolean isdown=DownAppUtil.checkIsDownload(mAdEntity.getAdgroup_id());
							if(isdown){
								LanveriaToast.show(mContext, mContext.getString(ResourceUtil.getStringId(mContext, "lanveria_ad_start_download_app"), mAdEntity.getName()), Toast.LENGTH_LONG, Gravity.BOTTOM);
							}else{
								DownAppUtil.startDownApp(mContext, mAdEntity);
								//上报点击量
								if(firstDown){
                    				AdDataManagement.getInstance().aDshowReport("click", data, mContext,new ResponseListener<HttpResult>(){
									@Override
									public void onSuccess(HttpResult response) {
										String result = new String(response.result);	
										boolean isSuccess=JsonParseUtil.parseInstallData(result);
										if(isSuccess){
											firstDown=false;
										}
									}

									@Override
									public void onError(HttpResult response) {
										// On network failure the report is stored for later
										// sending, stamped with FloatWindowService.firstServerTime
										// plus pastTime multiplied by 1000 as a long.
										AdDataManagement.getInstance().saveReportData(ads, "click", FloatWindowService.firstServerTime+FloatWindowService.pastTime*1000L);
									}
								});
								}
							}
						}else{
							// For any report mode other than imei, the click is sent by opening
							// the request URL in whatever activity handles ACTION_VIEW, typically
							// a browser.
							Uri u = Uri.parse(ServerRequest.getRequestUrl("click", data, mContext));  
							Intent it = new Intent(Intent.ACTION_VIEW, u);  
							mContext.startActivity(it);
						}
					}
				}
			}
		});
		
		adImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onInterstitialListener != null) {
					onInterstitialListener.onCancelListener();
				}
			}
		});

		adExitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onInterstitialListener != null) {
					onInterstitialListener.onSureListener();
				}
			}
		});

		mBtnSingleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onInterstitiaSinglelListener != null) {
					onInterstitiaSinglelListener.closeDialogListerer();
				}
			}
		});
	}
	/**
	 * 设置广告实体类
	 * 
	 * 
	 * **/
	
	public void setAdEntity(AdEntity adEntity){
		// A null ad is ignored. Download sizes are not copied, so progress starts fresh for each
		// ad set here.
		if(adEntity!=null){
			mAdEntity.setAdcampaign_id(adEntity.getAdcampaign_id());
			mAdEntity.setAdgroup_id(adEntity.getAdgroup_id());	
			mAdEntity.setAdset(adEntity.getAdset());
			mAdEntity.setName(adEntity.getName());
			mAdEntity.setPackage_name(adEntity.getPackage_name());
			mAdEntity.setDescription(adEntity.getDescription());
			mAdEntity.setTitle(adEntity.getTitle());
			mAdEntity.setHdpiImageurl(adEntity.getHdpiImageurl());
			mAdEntity.setMdpiImageurl(adEntity.getMdpiImageurl());
			mAdEntity.setLdpiImageurl(adEntity.getLdpiImageurl());
			mAdEntity.setLink_url(adEntity.getLink_url());
			mAdEntity.setReport_mode(adEntity.getReport_mode());
			setAdImageView();
		}		
	}
	/**
	 * 使用Imageloader 获取网络图片
	 * 
	 * 
	 * **/
	public void setAdImageView(){
		// Chooses an image by display density: 1.0 to below 1.4 uses the ldpi URL, 1.4 to below
		// 1.8 the mdpi URL, and everything else the hdpi URL. For example 1.5 gives mdpi, 3.0
		// gives hdpi, and 0.75, being below 1.0, also gives hdpi.
		if(mAdEntity!=null){
			String imageUrl;
			if(ScreenAdapterUtil.density>= 1.0f&&ScreenAdapterUtil.density<1.4f){
				 imageUrl=mAdEntity.getLdpiImageurl();
		   }else if(ScreenAdapterUtil.density>=1.4f&&ScreenAdapterUtil.density<1.8f){
			   imageUrl=mAdEntity.getMdpiImageurl();
		    }else{
		    	 imageUrl=mAdEntity.getHdpiImageurl();
		   }
			ImageLoader.getInstance().load(imageUrl, adImageView, ResourceUtil.getDrawableId(mContext, "lanveria_ad_act_bg"));
		}
		
	}
	
	/**
	 * Loads the bitmap synchronously through ImageCache with the same density rule, so it is meant
	 * to run off the UI thread. It then hands the result to the handler, which calls setAdImage on
	 * the handler's thread.
	 */
	public void getAdBitmap(){
		if(mAdEntity!=null){
			String imageUrl;
			if(ScreenAdapterUtil.density>= 1.0f&&ScreenAdapterUtil.density<1.4f){
				 imageUrl=mAdEntity.getLdpiImageurl();
		   }else if(ScreenAdapterUtil.density>=1.4f&&ScreenAdapterUtil.density<1.8f){
			   imageUrl=mAdEntity.getMdpiImageurl();
		    }else{
		    	 imageUrl=mAdEntity.getHdpiImageurl();
		   }
			bitmap=mImageCache.loadBitmap(imageUrl,0,true);
		}		
		
		// Both outcomes lead to setAdImage; the difference is getBitmapSuccess, and on failure the
		// view keeps whatever image it already had.
		if(bitmap!=null){			
			Message message=Message.obtain();	
			setGetBitmapSuccess(true);
			message.what=SHOW_AD_IMAGE;
			interstitialAdHandler.sendMessage(message);		
		}else{
			getBitmapSuccess=false;
			Message message=Message.obtain();		
			message.what=SHOW_AD_IMAGE_FAILE;
			interstitialAdHandler.sendMessage(message);
		}		
	}
	
	
    /**
     * Switches between the two-button bar and the single close button; exactly one of them is
     * visible afterwards.
     */
    public void hideBottomButton(boolean hide) {
		if (hide) {
			llBtn.setVisibility(View.GONE);
			mBtnSingleButton.setVisibility(View.VISIBLE);
		} else {
			llBtn.setVisibility(View.VISIBLE);
			mBtnSingleButton.setVisibility(View.GONE);
		}
	}

	public void resizeImageSize() {
		adImageView.setVisibility(View.VISIBLE);
		layout.setVisibility(View.VISIBLE);
		// Measuring the button bar with unspecified specs gives its natural height before layout,
		// which is subtracted from the image size below.
		int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		llBtn.measure(w, h);
		RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) adImageView
				.getLayoutParams();  //获得广告栏视图
		RelativeLayout.LayoutParams mllBtnRootParam = (RelativeLayout.LayoutParams)llBtn.getLayoutParams();
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		LayoutParams root = (LayoutParams) layout.getLayoutParams(); //获得根布局参数
		// The image is a square 80 percent of the shorter screen axis: height in landscape, width
		// in portrait. In the two-button layout the bar height is also subtracted. Example:
		// portrait width 1080 and bar height 120 give (int)(864.0) minus 120, which is 744 for
		// both sides and for the bar width.
		if (type == 1) {      //双按钮
			if (ScreenAdapterUtil.isScreenChange(mContext)) {             //横屏
				l.height = (int) (dm.heightPixels * (0.8)) - llBtn.getMeasuredHeight();
				l.width = (int) (dm.heightPixels * (0.8)) - llBtn.getMeasuredHeight();
				mllBtnRootParam.width = (int) (dm.heightPixels * (0.8)) - llBtn.getMeasuredHeight();
				
			} else {                                                      //竖屏
				l.height = (int) (dm.widthPixels * (0.8)) - llBtn.getMeasuredHeight();
				l.width = (int) (dm.widthPixels * (0.8)) - llBtn.getMeasuredHeight();
				mllBtnRootParam.width = (int) (dm.widthPixels * (0.8)) - llBtn.getMeasuredHeight();
			}
			llBtn.setLayoutParams(mllBtnRootParam);
		} else {                                                       //单按钮
			if (ScreenAdapterUtil.isScreenChange(mContext)) {
				l.height = (int) (dm.heightPixels * (0.8));
				l.width = (int) (dm.heightPixels * (0.8));
				
			} else {                                               
				l.height = (int) (dm.widthPixels * (0.8));
				l.width = (int) (dm.widthPixels * (0.8));
			}
		}
		adImageView.setLayoutParams(l);  //更新广告栏视图大小

		// The root container takes the image width in both orientations so the card hugs the
		// image.
		if (ScreenAdapterUtil.isScreenChange(mContext)) {
			root.width = l.width;
		} else {
			root.width = l.width;
		}
		layout.setLayoutParams(root);
	}
	
	/**
	 * Runs after the image fetch whether or not it succeeded and resizes the image to a square
	 * again. It uses height instead: 60 percent of screen height in landscape, 50 percent in
	 * portrait. For example a 1920-pixel portrait height gives 960 by 960, replacing the size from
	 * resizeImageSize.
	 */
	public void setAdImage() {
		if (bitmap != null) {
			adImageView.setImageBitmap(bitmap);
		}
		adImageView.setVisibility(View.VISIBLE);
		layout.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) adImageView.getLayoutParams();
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		if (ScreenAdapterUtil.isScreenChange(mContext)) {
			l.height = (int) (dm.heightPixels * (0.6));
			l.width = l.height;
		}else{
			l.height = (int) (dm.heightPixels * (0.5));
			l.width = l.height;
		}
		adImageView.setLayoutParams(l);
		LayoutParams root = (LayoutParams) layout.getLayoutParams();
		if (ScreenAdapterUtil.isScreenChange(mContext)) {
			root.width = l.width;
		} else {
			root.width = l.width;
		}
		layout.setLayoutParams(root);
	}
	
	/**
	 * Shows the no-ad message and the button bar so the user can still close the card.
	 */
	public void setError() {
		layout.setVisibility(View.VISIBLE);
		llBtn.setVisibility(View.VISIBLE);
		mTverror.setVisibility(View.VISIBLE);
		mTverror.setText(ResourceUtil.getStringId(mContext,"lanveria_ad_no_ad_tip"));
	}
	public void setOnInterstitialListener(
			OnInterstitialListener exitListener) {
		onInterstitialListener = exitListener;
	}

	public void setOnInterstitiaSinglelListener(
			OnInterstitiaSinglelListener listener) {
		onInterstitiaSinglelListener = listener;
	}

	public void setDialogBgColor(int color) {
		if (layout != null) {
			layout.setBackgroundColor(getResources().getColor(color));
		}
	}

	public void setDialogBgDrawble(int drawble) {
		if (layout != null) {
			layout.setBackgroundDrawable(getResources().getDrawable(drawble));
		}
	}
	
	

	/**
	 * Compares canonical paths, which resolve .. and symbolic links. The separator is appended so
	 * a sibling such as Download_AdX does not match Download_Ad. Any IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public boolean isGetBitmapSuccess() {
		return getBitmapSuccess;
	}

	public void setGetBitmapSuccess(boolean getBitmapSuccess) {
		this.getBitmapSuccess = getBitmapSuccess;
	}

	@SuppressLint("HandlerLeak")
	class InterstitialAdHandler extends Handler {

		@Override
		public void handleMessage(Message msg) { 
			// Success and failure both call setAdImage, so the card is sized and shown either way.
			// SHOW_AD_NODATA_IMAGE only clears the success flag.
			switch (msg.what) {
			     case SHOW_AD_IMAGE:
		    		setAdImage();
	    	    break;
			    case SHOW_AD_IMAGE_FAILE:
				    setAdImage();
			    break;
			    case SHOW_AD_NODATA_IMAGE:
			    	getBitmapSuccess=false;
			    break;
			    default:
			    break;	    		
			}
		}
	}
	
	/**
	 * Callbacks for the two-button layout: the image-close button calls onCancelListener and the
	 * exit button calls onSureListener.
	 */
	public interface OnInterstitialListener {
		public void onCancelListener();
		public void onSureListener();
	}
	/**
	 * Callback for the single close button shown when hideBottomButton(true) is used.
	 */
	public interface OnInterstitiaSinglelListener {
		public void closeDialogListerer();
	}
	

	
}
