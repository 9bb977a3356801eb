/*
 * Shows a draggable floating icon in its own window and turns touches on it into drags, edge snaps
 * or taps. On press, onTouchEvent records where the finger is inside the view and on screen, and
 * swaps in the pressed icon. On move, it repositions the window once the finger leaves an 8 dp box
 * around the press point. On release, it restores the normal icon and either opens a dialog chosen
 * by the init entity's float state (quick tap) or snaps the window to the nearer side edge. The
 * static x and y mirror the last window position, and setFloatWindowBg picks between a local
 * drawable, a static image load and an animated GIF load.
 */
package com.lanveria.boyaaad.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.lanveria.boyaaad.Config;
import com.lanveria.boyaaad.Entity.GoldAdEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.admanager.AdWallManager;
import com.lanveria.boyaaad.image.ImageLoader;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.util.ScreenAdapterUtil;

import java.lang.reflect.Field;

/**
 * 用于展示悬浮在屏幕窗口中的小悬浮窗，可以被拖动，点击，也可以贴近屏幕边缘。
 */

public class FloatWindowSmallView extends LinearLayout {
    /**
     * 记录小悬浮窗的宽度
     */
    public static int viewWidth;

    /**
     * 记录小悬浮窗的高度
     */
    public static int viewHeight;

    /**
     * 记录系统状态栏的高度
     */
    private static int statusBarHeight;

    /**
     * 用于更新小悬浮窗的位置
     */
    private WindowManager windowManager;

    /**
     * 小悬浮窗的参数
     */
    private WindowManager.LayoutParams mParams;

    /**
     * 记录当前手指位置在屏幕上的横坐标值
     */
    private float xInScreen;

    /**
     * 记录当前手指位置在屏幕上的纵坐标值
     */
    private float yInScreen;

    /**
     * 记录手指按下时在屏幕上的横坐标的值
     */
    private float xDownInScreen;

    /**
     * 记录手指按下时在屏幕上的纵坐标的值
     */
    private float yDownInScreen;

    /**
     * 记录手指按下时在小悬浮窗的View上的横坐标的值
     */
    private float xInView;

    /**
     * 记录手指按下时在小悬浮窗的View上的纵坐标的值
     */
    private float yInView;

    /**
     * Last window X in pixels, static so every instance shares it; written by setParams,
     * updateViewPosition and the edge snap on release.
     */
    public static int x;

    /**
     * Last window Y in pixels, kept in step with mParams.y by the same three places as x.
     */
    public static int y;

    /**
     * 小悬浮窗的图标
     */
    private LanveriaGifImageView mtvFloat;

    private String mappKey = "";

    private String mtoken = "";

    /**
     * Set to 1 when the icon URL contains ".gif" and 0 otherwise; it selects which
     * ImageLoader.load overload is called.
     */
    public int imageType = 0;

    /**
     * 手指按下的时间
     **/
    private long downTime;
    /**
     * 手指抬起的时间
     **/
    private long upTime;

    Context mContext;

    /**
     * 记录x轴移动坐标
     **/
    float offsetX; // 移动坐标

    /**
     * 记录y轴移动坐标
     **/
    float offsetY; // 移动坐标

    /**
     * setParams must be called before the window is dragged, because updateViewPosition and the
     * edge snap write into mParams.
     */
    public FloatWindowSmallView(Context context, String appkey, String token) {
        super(context);
        mContext = context;
        mappKey = appkey;
        mtoken = token;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(mContext, "lanveria_ad_float_window_small"), this);
        View view = findViewById(ResourceUtil.getId(mContext, "small_window_layout"));
        mtvFloat = (LanveriaGifImageView) view.findViewById(ResourceUtil.getId(mContext, "lanveria_ad_float_icon"));

        // These read the size declared on the inflated layout, which can be a negative
        // MATCH_PARENT or WRAP_CONTENT constant, and being static the last constructed view's
        // values win.
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;

        // Type 1 is passed only here; the touch handler passes 0.
        setFloatWindowBg(Config.serverIconUrl, ResourceUtil.getDrawableId(mContext, "ad_float_normal"), 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xInView = event.getX();
                yInView = event.getY();
                xDownInScreen = event.getRawX();
                // The status bar height is subtracted so every Y in this class is measured from
                // below the status bar, the same frame used when Y is written into mParams.
                yDownInScreen = event.getRawY() - getStatusBarHeight();
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();

                // Compared with upTime on release to enforce the 500 ms limit for a tap.
                downTime = System.currentTimeMillis();
                // 手指按下
                setFloatWindowBg(Config.serverPressIconUrl, ResourceUtil.getDrawableId(mContext, "ad_float_press"), 0);
                break;
            case MotionEvent.ACTION_MOVE:
                //记录最近触摸屏幕的时间
                MyWindowManager.lastTouchFloatViewTime = System.currentTimeMillis();
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                // 手指移动时
                // 手指移动的时候更新悬浮窗的位置
                offsetX = xInScreen - xDownInScreen;// 移动坐标
                offsetY = yInScreen - yDownInScreen;// 移动坐标

                // Inside the box the window is not moved, so small jitter can still end as a tap;
                // with density 3 the box is ±24 px, and an offset of exactly 24 px counts as a
                // drag.
                if (offsetX < 8 * ScreenAdapterUtil.density && offsetX > -8 * ScreenAdapterUtil.density
                        && offsetY > -8 * ScreenAdapterUtil.density && offsetY < 8 * ScreenAdapterUtil.density) {
                    // 认为点击
                } else {
                    updateViewPosition();
                }
                break;
            case MotionEvent.ACTION_UP:
                //记录最近触摸屏幕的时间
                MyWindowManager.lastTouchFloatViewTime = System.currentTimeMillis();
                //获取屏幕宽度间距边距
                int mScreenWidth = windowManager.getDefaultDisplay().getWidth();
                int mScreenHeight = windowManager.getDefaultDisplay().getHeight();

                // The pressed icon is reverted whether the gesture ends as a tap or a drag.
                setFloatWindowBg(Config.serverIconUrl, ResourceUtil.getDrawableId(mContext, "ad_float_normal"), 0);
                upTime = System.currentTimeMillis();
                boolean isClick = false;
                offsetX = xInScreen - xDownInScreen;// 移动坐标
                offsetY = yInScreen - yDownInScreen;// 移动坐标
                // 如果手指离开屏幕时，按下和抬起的位置相差不超过8dp，则视为触发了单击事件。
                // 取消移动，并且时间500毫秒内。

                if (upTime - downTime < 500 && offsetX < 8 * ScreenAdapterUtil.density && offsetX > -8 * ScreenAdapterUtil.density
                        && offsetY > -8 * ScreenAdapterUtil.density && offsetY < 8 * ScreenAdapterUtil.density) {
                    // A tap needs both under 500 ms and an offset inside the 8 dp box; an
                    // unmatched float state opens nothing but still counts as a click, so no snap
                    // follows.
                    if(AdDataManagement.getInstance().getInitEntity().getFloatState().equals("squares")){
                        AdWallManager.getInstance().showSudokuDialog(mContext, true, true);
                    }else if(AdDataManagement.getInstance().getInitEntity().getFloatState().equals("commend")){
                        AdWallManager.getInstance().showClassifyDialog(mContext, true, true);
                    }else if(AdDataManagement.getInstance().getInitEntity().getFloatState().equals("hybrid")){
                        AdWallManager.getInstance().showH5Dialog(mContext, true, true);
                    }else if(AdDataManagement.getInstance().getInitEntity().getFloatState().equals("special_poster")){
                        AdWallManager.getInstance().showPosterDialog(mContext, true, true);
                    }else if(AdDataManagement.getInstance().getInitEntity().getFloatState().equals("special_sector")){
                        AdWallManager.getInstance().showSecterDialog(mContext, true, true);
                    }else if(AdDataManagement.getInstance().getInitEntity().getFloatState().equals("inspired")){
                        // With no gold entity nothing opens; a task length of 0 with task state 1
                        // shows the sector dialog, any other combination shows the gold H5 dialog.
                        GoldAdEntity mGoldAdEntity = AdDataManagement.getInstance().getmGoldAdEntity();
                        if(mGoldAdEntity != null){
                            if(mGoldAdEntity.getTaskLength() == 0 && mGoldAdEntity.getTaskState() == 1){
                                AdWallManager.getInstance().showSecterDialog(mContext, true, true);
                            }else{
                                AdWallManager.getInstance().showGoldH5Dialog(mContext, true, true);
                            }
                        }
                    }
                    // Marking the click skips the snap below, so a tap leaves the window where it
                    // is.
                    isClick = true;
                }

                // After a drag, the window snaps to the nearer horizontal edge by the finger's X.
                // For example, with a 1080 px width, a release at X 600 sets x to 1080. Y keeps the
                // grab point under the finger, as in updateViewPosition.
                if (!isClick) {
                    if (xInScreen > mScreenWidth / 2) {
                        mParams.x = mScreenWidth;
                        mParams.y = (int) (yInScreen - yInView);
                    } else {
                        mParams.x = 0;
                        mParams.y = (int) (yInScreen - yInView);
                    }
                    windowManager.updateViewLayout(this, mParams);

                    // Keeps the shared static position equal to the snapped window parameters.
                    x = mParams.x;
                    y = mParams.y;
                }
            default:
                break;
        }
        // Returning true consumes every event, so this view keeps receiving MOVE and UP after its
        // DOWN.
        return true;
    }

    /**
     * 设置小悬浮窗参数
     */
    public void setParams(WindowManager.LayoutParams params) {
        // The same params object is later changed in place and passed to updateViewLayout, so the
        // caller's instance reflects every move.
        mParams = params;
        y = mParams.y;
        x = mParams.x;
    }

    /**
     * 更新小悬浮窗在屏幕中的位置。
     */
    private void updateViewPosition() {
        // Subtracting the grab offset keeps the same point of the icon under the finger; a finger
        // at 500,800 that grabbed the view at 20,30 puts the window at 480,770.
        mParams.x = (int) (xInScreen - xInView);
        mParams.y = (int) (yInScreen - yInView);
        x = (int) (xInScreen - xInView);
        y = (int) (yInScreen - yInView);
        windowManager.updateViewLayout(this, mParams);
    }

    public void updateViewSize(WindowManager.LayoutParams mParams) {
        // If params were never set or the view is not shown, the call does nothing and the new
        // params are dropped; the static x and y are not refreshed here.
        if (this.mParams != null && isShown()) {
            this.mParams = mParams;
            windowManager.updateViewLayout(this, this.mParams);
        }
    }

    /**
     * 用于获取状态栏的高度。
     *
     * @return 返回状态栏高度的像素值。
     */
    private int getStatusBarHeight() {
        // A cached 0 means the height is not known yet, so a failed lookup is retried on every
        // call and 0 is returned in the meantime.
        if (statusBarHeight == 0) {
            try {
                // The internal dimen resource id is read by reflection and converted to pixels
                // through this view's resources; any exception is printed and swallowed.
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (int) field.get(o);
                statusBarHeight = getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    public void setFloatWindowBg(String url, int resID, int type) {
        // An empty URL shows the local drawable directly, stops any running animation and skips
        // the loader.
        if (url.equals("") && mtvFloat != null) {
            mtvFloat.stopMovie();
            mtvFloat.setImageResource(resID);
            return;
        }

        // The ".gif" substring may appear anywhere in the URL, not only as its extension.
        if (url.contains(".gif")) {
            imageType = 1;
        } else {
            imageType = 0;
        }

        if (mtvFloat != null) {
            // A static image stops the current animation before loading, while the GIF path passes
            // the type argument through to the loader.
            if (imageType == 0) {
                mtvFloat.stopMovie();
                ImageLoader.getInstance().load(url, mtvFloat, resID);
            } else {
                ImageLoader.getInstance().load(url, mtvFloat, resID, type);
            }
        }
    }
}
