/*
 * Shows a list of ads as items of a CircleMenuLayout in a dialog, and reports their exposure and
 * clicks to the server. onCreate sizes the center area and registers a receiver that writes
 * download progress from broadcasts into the matching AdEntity. setAdapter fills the menu, reports
 * the first ad's exposure, and handles item taps and selections. A tap launches the installed app,
 * installs an APK already downloaded, starts a download with a click report sent once per adgroup,
 * or opens the server click URL. isDownMap and isShowMap cache successful reports per adgroup and
 * are cleared when a new list is set.
 */
package com.lanveria.boyaaad.widget;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanveria.boyaaad.Entity.AdEntity;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LanveriaSectorDialog extends Dialog {

    private Context mContext;

    List<AdEntity> mAppList;
    private CircleMenuLayout mCircleMenuLayout;
    /**
     * Adgroup ids whose click report succeeded for the current list; a failed report leaves no
     * entry, so the next tap reports again.
     */
    private HashMap<Integer, Boolean> isDownMap = new HashMap<Integer, Boolean>();
    /**
     * Adgroup ids whose exposure report succeeded for the current list.
     */
    private HashMap<Integer, Boolean> isShowMap = new HashMap<Integer, Boolean>();
    /**
     * Decoded only by the theme constructor and null otherwise, which makes onCreate size the
     * center area 100 by 100.
     */
    Bitmap centerBitmap;
    RelativeLayout mCenterLayout;
    private Button mCloseBtn;

    public LanveriaSectorDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public LanveriaSectorDialog(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
        centerBitmap = BitmapFactory.decodeResource(context.getResources(),
                ResourceUtil.getDrawableId(mContext, "lanveria_ad_sector_center_bg"));
    }

    public LanveriaSectorDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(mContext, "lanveria_ad_sector_main"));

        mCenterLayout = (RelativeLayout) findViewById(ResourceUtil.getId(mContext, "lanveria_ad_rl_center"));
        mCircleMenuLayout = (CircleMenuLayout) findViewById(ResourceUtil.getId(mContext, "lanveria_ad_menulayout"));
        mCloseBtn = (Button) findViewById(ResourceUtil.getId(mContext, "lanveria_ad_secter_close"));
        // Tapping the center area closes the dialog, the same as the close button.
        mCenterLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mCloseBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Both specs are UNSPECIFIED with size 0, so the menu is measured at whatever size it asks
        // for, before the first layout pass.
        int wLeftView = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int hLeftView = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        mCircleMenuLayout.measure(wLeftView, hLeftView);
        // The params are cast to FrameLayout.LayoutParams, so the center layout's parent must be a
        // FrameLayout.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mCenterLayout.getLayoutParams();
        if (centerBitmap != null) {
            // The center area takes the bitmap's pixel size; a 180 by 180 bitmap gives a 180 by
            // 180 area.
            layoutParams.width = centerBitmap.getWidth();
            layoutParams.height = centerBitmap.getHeight();
        } else {
            layoutParams.width = 100;
            layoutParams.height = 100;
        }
        // Registers the progress receiver once the views exist; any exception is printed and
        // ignored.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION);
            mContext.registerReceiver(myReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String ACTION = "com.report.download";

    /**
     * Sets the ads shown by the menu and wires up tap and selection handling. The listener is set
     * on mCircleMenuLayout outside the null check, so onCreate must run first; appList must be
     * non-null.
     */
    public void setAdapter(List<AdEntity> appList) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION);
            mContext.registerReceiver(myReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.mAppList = appList;
        // Old menu views are removed before setMenuAdapter adds the new list, and both report
        // caches restart.
        if (mCircleMenuLayout != null) {
            isDownMap.clear();
            isShowMap.clear();
            mCircleMenuLayout.removeAllViews();
            mCircleMenuLayout.setMenuAdapter(mAppList);
        }
        // 第一个展示上报
        if (appList.size() > 0) {
            // The first ad's exposure is sent directly, without checking isShowMap.
            reportEvent(appList.get(0));
        }
        mCircleMenuLayout.setOnMenuItemClickListener(new CircleMenuLayout.OnMenuItemClickListener() {

            @Override
            public void itemClick(View view, int pos) {
                Toast.makeText(getContext(), pos + "", Toast.LENGTH_SHORT).show();
                // pos is used as the list index without wrapping, so the menu must pass 0 to size
                // - 1.
                final AdEntity mCurrentAdEntity = mAppList.get(pos);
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
                    // The path is <external storage>/Download_Ad/<ad name>.apk; if that file
                    // exists, the installer starts instead of a new download.
                    String fileName = Environment.getExternalStorageDirectory() + str;
                    File file = new File(fileName);
                    if (file != null && file.exists()) {
                        dismiss();
                        PackageUtil.installApp(mContext, fileName);// 已下载就直接安装
                    } else {
                        final List<AdEntity> ads = new ArrayList<AdEntity>();
                        ads.add(mCurrentAdEntity);
                        String data = RequestConfig.getReportData(ads);
                        // Only the "imei" report mode downloads in-app; any other mode dismisses
                        // the dialog and opens the server click URL.
                        if (mCurrentAdEntity.getReport_mode().equals("imei")) {
                            // While this adgroup is already downloading, the tap only shows a
                            // toast with the ad name.
                            boolean isdowning = DownAppUtil.checkIsDownload(mCurrentAdEntity.getAdgroup_id());
                            if (isdowning) {
                                LanveriaToast.show(mContext, mContext.getString(ResourceUtil.getStringId(mContext, "lanveria_ad_start_download_app"),
                                        mCurrentAdEntity.getName()), Toast.LENGTH_LONG, Gravity.BOTTOM);
                            } else {
                                Boolean isdowned = isDownMap.get(mCurrentAdEntity.getAdgroup_id());
                                // The download starts on every such tap; only the click report is
                                // limited to one success per adgroup.
                                DownAppUtil.startDownApp(mContext, mCurrentAdEntity);
                                if (isdowned == null) {// 表示本次未曾上报
                                    AdDataManagement.getInstance().aDshowReport("click", data, mContext, new ResponseListener<HttpResult>() {
                                        @Override
                                        public void onSuccess(HttpResult response) {
                                            String result = new String(response.result);
                                            boolean isSuccess = JsonParseUtil.parseInstallData(result);
                                            // isDownMap is set only when JsonParseUtil reads the
                                            // response as success.
                                            if (isSuccess)
                                                isDownMap.put(mCurrentAdEntity.getAdgroup_id(), true);//缓存上报结果
                                        }

                                        // A failed click goes to saveReportData with
                                        // firstServerTime + pastTime * 1000 as its time; isDownMap
                                        // stays unset.
                                        @Override
                                        public void onError(HttpResult response) {
                                            //上报失败，需存储失败数据
                                            AdDataManagement.getInstance().saveReportData(ads, "click", FloatWindowService.firstServerTime + FloatWindowService.pastTime * 1000);
                                        }
                                    });
                                }
                            }
                        } else {// 跳转到广告落地页或者广告主指定的地址
                            dismiss();
                            Uri uri = Uri.parse(ServerRequest.getRequestUrl("click", data, mContext));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // NEW_TASK lets startActivity work when mContext is not an Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }
                    }
                }
            }

            @Override
            public void itemSelected(View view, int pos) {
                final AdEntity mCurrentAdEntity = mAppList.get(pos);
                // Exposure is reported on each selection until one report for the adgroup
                // succeeds.
                Boolean isshow = isShowMap.get(mCurrentAdEntity.getAdgroup_id());
                if (isshow == null)//未曾上报
                    reportEvent(mCurrentAdEntity);

            }
        });
    }

    /**
     * Sends one exposure report for adEntity without checking isShowMap; success is cached there,
     * and failure goes to saveReportData with the same time formula as clicks.
     */
    public void reportEvent(final AdEntity adEntity) {//上报展示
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

    boolean firstDown = true;
    /**
     * For "com.report.download" broadcasts, it finds the download under downId in
     * DownloadCompleteBroadcastReceiver.downLoadHashMap and sets totalSize and downSize on the ad
     * with the same adgroup id; nothing here redraws the menu.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 判断Intent是否是进度更新请求
            if (ACTION.equals(intent.getAction())) {
                for (AdEntity adEntity : mAppList) {
                    for (int i = 0; i < mAppList.size(); i++) {
                        // Missing extras read as 0, so a broadcast without sizes sets both sizes
                        // to 0 on a matching ad.
                        long id = intent.getLongExtra("downId", 0);
                        AdEntity downAdEntity = DownloadCompleteBroadcastReceiver.downLoadHashMap.get(id);
                        if (downAdEntity != null && adEntity.getAdgroup_id() == downAdEntity.getAdgroup_id()) {
                            int totalSize = intent.getIntExtra("filesize", 0);
                            int downloadSize = intent.getIntExtra("filedownlingsize", 0);
                            adEntity.setTotalSize(totalSize);
                            adEntity.setDownSize(downloadSize);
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
        // printed.
        try {
            mContext.unregisterReceiver(myReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        // Setting a dismiss listener unregisters the progress receiver, so calling this after
        // onCreate or setAdapter stops progress updates until setAdapter registers the receiver
        // again.
        if (mContext != null && myReceiver != null)
            try {
                mContext.unregisterReceiver(myReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        super.setOnDismissListener(listener);
    }


}
