/*
 * Shows a list of ads as a swipeable gallery in a dialog, and reports to the server when an ad is
 * first selected (exposure) and when it is tapped (click). setAdapter needs onCreate to have run
 * first, because it uses the gallery found there. It also registers a receiver that copies
 * download progress from broadcasts into the matching AdEntity. A tap does one of four things: it
 * launches the installed app, installs an APK already in the download folder, starts a download
 * with a click report sent once per adgroup, or opens the server click URL. isDownMap and
 * isShowMap hold report results per adgroup for the current list.
 */
package com.lanveria.boyaaad.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.adapter.ImageAdapter;
import com.lanveria.boyaaad.admanager.AdDataManagement;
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
import com.lanveria.boyaaad.util.SharePreferenceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LanveriaPosterDialog extends Dialog {
    private LanveriaGallery gallery;
    private ImageAdapter adapter;
    private Context mContext;
    private Button mCloseBtn;
    private Button mFlingLeft, mFlingRight;

    private LinearLayout lanveria_ad_ll_poster_tip;

    /**
     * Last selected gallery position; it starts at Integer.MAX_VALUE / 2, which is 1073741823.
     */
    private int mCurrentPosition;
    List<AdEntity> mAppList;
    /**
     * Adgroup ids whose click report the server accepted since the last setAdapter call; a failed
     * report leaves no entry, so the next tap reports again.
     */
    private HashMap<Integer, Boolean> isDownMap = new HashMap<Integer, Boolean>();
    /**
     * Same rule as isDownMap, but for exposure reports sent when an item is selected.
     */
    private HashMap<Integer, Boolean> isShowMap = new HashMap<Integer, Boolean>();

    public LanveriaPosterDialog(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
    }

    public LanveriaPosterDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mContext = context;
    }

    public LanveriaPosterDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are found through the ids ResourceUtil returns for these names; the close and
        // fling buttons are used right away, so each must exist in the layout.
        setContentView(ResourceUtil.getLayoutId(mContext, "lanveria_ad_poster_main"));
        gallery = (LanveriaGallery) findViewById(ResourceUtil.getId(mContext, "lanveria_ad_poster_gallery"));
        mCloseBtn = (Button) findViewById(ResourceUtil.getId(mContext, "lanveria_ad_poster_close"));
        mFlingLeft = (Button) findViewById(ResourceUtil.getId(mContext, "lanveria_ad_poster_left"));
        mFlingRight = (Button) findViewById(ResourceUtil.getId(mContext, "lanveria_ad_poster_right"));
        lanveria_ad_ll_poster_tip = (LinearLayout) findViewById(ResourceUtil.getId(mContext, "lanveria_ad_ll_poster_tip"));
        mCloseBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mFlingRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        mFlingLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    private static final String ACTION = "com.report.download";

    /**
     * Binds appList to the gallery and wires up tap and selection handling. Needs onCreate to have
     * run, since gallery and the tip layout are used without a null check. appList must be
     * non-null. An error while registering the receiver is only printed, and the dialog then gets
     * no progress updates.
     */
    public void setAdapter(List<AdEntity> appList) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION);
            mContext.registerReceiver(myReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The tip stays visible only while the stored isFirstShow flag is true; the flag is
        // cleared here, so every later call hides the tip.
        boolean isFirstShow = SharePreferenceUtil.getBooleanValue(mContext, "isFirstShow");
        if (isFirstShow)// 第一次显示
        {
            SharePreferenceUtil.saveBoolean(mContext, false, "isFirstShow");
        } else {

            lanveria_ad_ll_poster_tip.setVisibility(View.GONE);
        }
        this.mAppList = appList;
        if (gallery != null)
            gallery.setVisibility(View.INVISIBLE);
        // Both report caches restart with each new list, so the same adgroup is reported again for
        // the new list.
        isDownMap.clear();
        isShowMap.clear();
        adapter = new ImageAdapter(mContext, appList);
        gallery.setAdapter(adapter);
        gallery.setGravity(Gravity.CENTER_VERTICAL);
        // Selection starts at 1073741823 and positions map back to list indexes with position %
        // size; with 3 ads that is index 0, with 4 ads it is index 3.
        gallery.setSelection(Integer.MAX_VALUE / 2);
        // The gallery was made invisible above; this Handler, bound to the calling thread's
        // looper, shows it again 200 ms later.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                gallery.setVisibility(View.VISIBLE);
            }
        }, 200);

        mCurrentPosition = Integer.MAX_VALUE / 2;
        gallery.setUnselectedAlpha(0.3f);
        gallery.setSpacing(20);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Position to index by modulo; with 3 ads, position 1073741824 gives index 1.
                final AdEntity mCurrentAdEntity = mAppList.get(position
                        % (mAppList.size()));
                // An ad counts as installed when its package name equals one of the installed
                // package names.
                List<String> packagesList = PackageUtil.getAllPackageName(mContext);
                boolean isInstall = false;
                for (String packageName : packagesList) {
                    if (packageName.equals(mCurrentAdEntity.getPackage_name())) {
                        isInstall = true;
                        break;
                    }
                }

                if (isInstall) {// 安装了就启动app
                    dismiss();
                    PackageUtil.startAPP(mCurrentAdEntity.getPackage_name(), mContext);
                } else {
                    //未安装的话，看文件夹中是否已存在apk文件，有就弹出安装界面
                    String str = "/Download_Ad/" + mCurrentAdEntity.getName() + ".apk";
                    // The expected APK path is <external storage>/Download_Ad/<ad name>.apk; an ad
                    // named Foo gives .../Download_Ad/Foo.apk. If the file exists, the installer
                    // starts instead of a new download.
                    String fileName = Environment.getExternalStorageDirectory() + str;
                    File file = new File(fileName);
                    if (file != null && file.exists()) {
                        dismiss();
                        PackageUtil.installApp(mContext, fileName);// 已下载就直接安装
                    } else {
                        final List<AdEntity> ads = new ArrayList<AdEntity>();
                        ads.add(mCurrentAdEntity);
                        String data = RequestConfig.getReportData(ads);

                        // Only an ad whose report mode is exactly "imei" is downloaded in-app; any
                        // other mode dismisses the dialog and opens the server click URL.
                        if (mCurrentAdEntity.getReport_mode().equals("imei")) {
                            // While a download for this adgroup is running, the tap only shows a
                            // toast with the ad name and sends no report.
                            boolean isdowning = DownAppUtil.checkIsDownload( mCurrentAdEntity.getAdgroup_id());
                            if (isdowning) {
                                LanveriaToast.show(mContext,
                                        mContext.getString( ResourceUtil.getStringId(mContext, "lanveria_ad_start_download_app"),
                                                mCurrentAdEntity.getName()), Toast.LENGTH_LONG, Gravity.BOTTOM);
                            } else {
                                Boolean isdowned = isDownMap.get(mCurrentAdEntity.getAdgroup_id());
                                // The download starts on every such tap; only the click report
                                // below is limited to once per adgroup.
                                DownAppUtil.startDownApp(mContext, mCurrentAdEntity);
                                if (isdowned == null) {// 表示本次未曾上报
                                    AdDataManagement.getInstance().aDshowReport("click", data, mContext, new ResponseListener<HttpResult>() {
                                        @Override
                                        public void onSuccess(HttpResult response) {
                                            String result = new String(response.result);
                                            boolean isSuccess = JsonParseUtil.parseInstallData(result);
                                            // Only a response that JsonParseUtil reads as success
                                            // marks the adgroup as reported.
                                            if (isSuccess)
                                                isDownMap.put(mCurrentAdEntity.getAdgroup_id(), true);//缓存上报结果
                                        }

                                        // The failed click goes to saveReportData with the time
                                        // firstServerTime + pastTime * 1000 (a pastTime of 5 adds
                                        // 5000); isDownMap stays unset.
                                        @Override
                                        public void onError(HttpResult response) {
                                            //上报失败，需存储失败数据
                                            AdDataManagement.getInstance().saveReportData(ads, "click", FloatWindowService.firstServerTime + FloatWindowService.pastTime * 1000);
                                        }
                                    });

                                }
                            }
                        } else {
                            dismiss();
                            Uri uri = Uri.parse(ServerRequest.getRequestUrl("click", data, mContext));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not
                            // an Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }
                    }
                }

            }
        });
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            @SuppressLint("NewApi")
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The adapter gets the raw gallery position, not the list index.
                if (adapter != null)
                    adapter.setCurrentItem(position);
                mCurrentPosition = position;
                AdEntity mCurrentAdEntity = mAppList.get(position % (mAppList.size()));
                // Exposure is reported on each selection until one report for the adgroup
                // succeeds.
                Boolean isshow = isShowMap.get(mCurrentAdEntity.getAdgroup_id());
                if (isshow == null)//未曾上报
                    reportEvent(mCurrentAdEntity);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    boolean firstDown = true;
    /**
     * Handles "com.report.download" broadcasts: it looks up the broadcast's downId in
     * DownloadCompleteBroadcastReceiver.downLoadHashMap and copies the sizes into the ad with the
     * same adgroup id.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // 判断Intent是否是进度更新请求
            if (ACTION.equals(intent.getAction())) {
                for (AdEntity adEntity : mAppList) {
                    for (int i = 0; i < mAppList.size(); i++) {
                        // Missing extras read as 0, so a broadcast without sizes sets both sizes
                        // of a matching ad to 0.
                        long id = intent.getLongExtra("downId", 0);
                        AdEntity downAdEntity = DownloadCompleteBroadcastReceiver.downLoadHashMap.get(id);
                        if (downAdEntity != null && adEntity.getAdgroup_id() == downAdEntity.getAdgroup_id()) {
                            int totalSize = intent.getIntExtra("filesize", 0);
                            int downloadSize = intent.getIntExtra("filedownlingsize", 0);
                            adEntity.setTotalSize(totalSize);
                            adEntity.setDownSize(downloadSize);
                            // Notifies the gallery that the data changed, so the adapter can show
                            // the new sizes.
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }

                    }
                }

            }
        }
    };

    /** Dismissed: the progress receiver goes; setAdapter registers it again when shown again. */
    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering a receiver that is not registered throws; the exception is caught and
        // printed, so a repeated stop is tolerated.
        try {
            mContext.unregisterReceiver(myReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        // Setting a dismiss listener also unregisters the progress receiver, so calling this after
        // setAdapter stops progress updates until setAdapter runs again.
        if (mContext != null && myReceiver != null)
            try {
                mContext.unregisterReceiver(myReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        super.setOnDismissListener(listener);
    }

    /**
     * Sends one exposure report for adEntity without checking isShowMap. Success is cached in
     * isShowMap; failure goes to saveReportData with the same time formula as clicks.
     */
    public void reportEvent(final AdEntity adEntity) {
        final List<AdEntity> ads = new ArrayList<AdEntity>();
        ads.add(adEntity);
        String data = RequestConfig.getReportData(ads);
        AdDataManagement.getInstance().aDshowReport("exposure", data, mContext, new ResponseListener<HttpResult>() {
            @Override
            public void onSuccess(HttpResult response) {
                String result = new String(response.result);
                boolean isSuccess = JsonParseUtil.parseInstallData(result);
                if (isSuccess)
                    isShowMap.put(adEntity.getAdgroup_id(), true);//缓存上报结果
            }

            @Override
            public void onError(HttpResult response) {
                //上报失败，需存储失败数据
                AdDataManagement.getInstance().saveReportData(ads, "exposure", FloatWindowService.firstServerTime + FloatWindowService.pastTime * 1000);
            }
        });
    }
}
