/*
 * Draws a horizontal progress bar from bitmap resources: a tip image with a row of pointer dots, a
 * background bitmap below it, a rounded gradient fill sized by progress/max, and a snail image
 * that moves with the fill. onMeasure must run before onDraw, because it computes every size and
 * offset used for drawing and may swap the background for a scaled copy. Each setProgress call
 * steps the dot count and swaps the snail frame, then invalidates, so the animation advances only
 * when progress is set.
 */
package com.lanveria.boyaaad.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.lanveria.boyaaad.util.ResourceUtil;

/**
 * DrawAllocation is suppressed because onDraw builds new RectF and LinearGradient objects on every
 * frame.
 */
@SuppressLint("DrawAllocation")
public class HorizontalProgressBarView extends View {
    // 游标
    private int progress = 0;

    // 最大值
    private int max = 100;

    // 宽
    private int mwidth = 0;

    // 高
    private int mhight = 0;

    // 游标图形是否改变
    boolean isChange = true;

    private float viewWidth;

    private float viewHeight;

    /**
     * Set only when the background is wider than the view, so it stays 0 otherwise.
     */
    private float scale;

    private int viewPaddingTop;

    private int viewPaddingLeft;

    /**
     * Cycles through 1, 2, 3 and gives how many pointer dots sit right of the tip image.
     */
    private int pointCount = 1;

    private Paint paint = new Paint();

    /**
     * Decoded at construction, and replaced in onMeasure by a scaled copy when it does not fit.
     */
    private Bitmap progressBgBitmap = BitmapFactory.decodeResource(
            getResources(),
            ResourceUtil.getDrawableId(getContext(), "lanveria_ad_progress_bg"));

    // 蜗牛键图形1
    private Bitmap snailBitmap1 = BitmapFactory.decodeResource(getResources(),
            ResourceUtil.getDrawableId(getContext(), "lanveria_snail_one"));
    
    // 蜗牛键图形2
    private Bitmap snailBitmap2 = BitmapFactory.decodeResource(getResources(),
            ResourceUtil.getDrawableId(getContext(), "lanveria_snail_two"));
    
    // 下载按钮图形
    private Bitmap downBitmap = BitmapFactory.decodeResource(getResources(), 
            ResourceUtil.getDrawableId(getContext(), "lanveria_ad_tip"));
    
    // 按钮下标图形
    private Bitmap downPointBitmap = BitmapFactory.decodeResource(getResources(),
            ResourceUtil.getDrawableId(getContext(),"lanveria_ad_downpointer"));

    // 游标的Y起始点
    private int mPaddingTop;

    // 游标的X起始点
    private int mPaddingLeft;

    // 蜗牛图形的Top Y起始点
    private int snailTopPadding;
    
    // 下载按钮图形的Top Y起始点
    private int tipTopPadding;
    
    // 下载按钮图形的Left X起始点
    private int tipLeftPadding;
    
    private int tipHeight;

    public HorizontalProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMwidth() {
        return mwidth;
    }

    /**
     * The next onMeasure overwrites this with 80% of the background width.
     */
    public void setMwidth(int mwidth) {
        this.mwidth = mwidth;
    }

    public int getMhight() {
        return mhight;
    }

    public void setMhight(int mhight) {
        this.mhight = mhight;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Traced over calls: pointCount goes 2, 3, 1, 2 and isChange flips each time, so the two snail
     * bitmaps alternate.
     */
    public void setProgress(int progress) {
        this.progress = progress;

        pointCount++;

        if (pointCount > 3) {
            pointCount = 1;
        }

        if (isChange) {
            isChange = false;
        } else {
            isChange = true;
        }

        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    private int getDefaultWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // The smaller side gives the same width in portrait and landscape.
        return Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        // The measured height is always the background height plus the tip height, whatever the
        // height spec asks.
        switch (widthMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);
                setMeasuredDimension(width,
                        progressBgBitmap.getHeight() + downBitmap.getHeight());
                break;
            case MeasureSpec.UNSPECIFIED:
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                break;
        }

        // 获取的View的宽; an unspecified width has no size to fit, so the screen's smaller side
        viewWidth = widthMode == MeasureSpec.UNSPECIFIED ? getDefaultWidth()
                : MeasureSpec.getSize(widthMeasureSpec);

        // 获取的View的高
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // 当View的宽小于进度条的宽时
        if (progressBgBitmap.getWidth() > viewWidth) {
            // Example: a background 800 wide in a 600 view gives scale 0.75.
            float width = progressBgBitmap.getWidth();
            // 获得View的宽与进度条宽的比例
            scale = viewWidth / width;

            Matrix matrix = new Matrix();

            matrix.postScale(scale, scale);

            // Decodes afresh rather than scaling the current bitmap, so repeated measures do not
            // shrink it again and again.
            Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(),
                    ResourceUtil.getDrawableId(getContext(), "lanveria_ad_progress_bg"));

            progressBgBitmap = Bitmap.createBitmap(tempBitmap, 0, 0,
                    tempBitmap.getWidth(), tempBitmap.getHeight(), matrix,
                    true);
        }

        viewPaddingTop = downBitmap.getHeight();
        
        // Centres the background; a 720 view with a 600 background gives 60.
        viewPaddingLeft = (int) ((viewWidth - progressBgBitmap.getWidth()) / 2);

        // The bar is 80% by 40% of the background: 600x100 gives 480x40, so mPaddingLeft = 60 + 60
        // = 120 and mPaddingTop = 30 plus the tip height.
        mwidth = (int) (progressBgBitmap.getWidth() * 0.8);
        mhight = (int) (progressBgBitmap.getHeight() * 0.4);
        
        tipHeight = downBitmap.getHeight();
        
        mPaddingLeft = (progressBgBitmap.getWidth() - mwidth) / 2
                + viewPaddingLeft;
        mPaddingTop = (progressBgBitmap.getHeight() - mhight) / 2
        		+ viewPaddingTop;
        
        tipTopPadding = 0;

        tipLeftPadding = (int) ((viewWidth - downBitmap.getWidth()) / 2);
        
        // Centres the snail vertically on the background, which sits below the tip image.
        snailTopPadding = (progressBgBitmap.getHeight() - snailBitmap2.getHeight()) / 2
                + tipHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The paint is reset at the end of each draw, so its flags and color must be set again
        // here.
        paint.setAntiAlias(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#014576"));
        paint.setStrokeWidth(10);

        // 下载提示按钮图形
        canvas.drawBitmap(downBitmap, tipLeftPadding, tipTopPadding, null);
        // Dots run rightward from the tip's right edge, with their bottoms aligned to the tip's
        // bottom.
        for (int i = 0; i < pointCount; i++) {
            canvas.drawBitmap(downPointBitmap,
                    tipLeftPadding + downBitmap.getWidth() + downPointBitmap.getWidth() * i,
                    tipTopPadding + tipHeight - downPointBitmap.getHeight(), null);
        }
        
        // 绘制进度条背景
        canvas.drawBitmap(progressBgBitmap, viewPaddingLeft, viewPaddingTop, null);

        // 绘制外框
        RectF oval1 = new RectF(mPaddingLeft, mPaddingTop, mPaddingLeft
                + mwidth, mPaddingTop + mhight);
        paint.setColor(Color.parseColor("#22b2ee"));
        canvas.drawRoundRect(oval1, 20, 20, paint);

        // 绘制内框
        RectF oval2 = new RectF(mPaddingLeft + 2, mPaddingTop + 2, mPaddingLeft
                + mwidth - 2, mPaddingTop + mhight - 2);
        // Drawn 2 px inside the lighter outer rectangle, leaving a 2 px border.
        paint.setColor(Color.parseColor("#083351"));
        canvas.drawRoundRect(oval2, 20, 20, paint);

        // 绘制进度条
        // 左，上，右，下
        RectF oval3 = new RectF(mPaddingLeft + 4, mPaddingTop + 4, Math.max(mPaddingLeft + 4, mPaddingLeft
                + (float) progress / max * mwidth - 4), mPaddingTop + mhight - 4);

        // 绘制渐隐颜色所需
        Shader mShader = new LinearGradient(0, 0, mwidth, mhight, new int[] {
                Color.parseColor("#ff9212"), Color.parseColor("#ffd91e"),
                Color.parseColor("#ffd91e") }, new float[] { 0, 0.5f, 1 },
                Shader.TileMode.MIRROR);
        // The gradient is anchored at the canvas origin and mirrored beyond mwidth x mhight.
        paint.setShader(mShader);

        // Math.max keeps the right edge from passing the left one, so progress 0 draws a
        // zero-width fill. At 50 of 100 with mwidth 480, the right edge is mPaddingLeft + 236.
        canvas.drawRoundRect(oval3, 15, 15, paint);
        // 绘制完成后清除Shader
        paint.reset();

        // 绘制蜗牛图形
        if (isChange) {
            // The x position runs from the background's left edge, not the bar's: 50 of 100 with
            // mwidth 480 and viewPaddingLeft 60 gives 300.
            canvas.drawBitmap(snailBitmap1, (float) progress / max * mwidth
                    + viewPaddingLeft, snailTopPadding, null);
        } else {
            canvas.drawBitmap(snailBitmap2, (float) progress / max * mwidth
                    + viewPaddingLeft, snailTopPadding, null);
        }
    }

}
