/*
 * Groups view-holder classes whose fields cache child views, so an adapter looks them up only once
 * per inflated view.
 */
package com.lanveria.boyaaad.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanveria.boyaaad.widget.HorizontalProgressBarView;

public class LanveriaViewHolder {
	
	public static class AdItemHolder{
		TextView tvDownload;
		ProgressBar progressBar;
		FrameLayout fl;
		TextView tvMes;
		ImageView ivBg;
		ImageView ivIcon;
		RelativeLayout relativeLayout;
		TextView tvName;
		View v;
	}
	
	/**
	 * Holds one poster's image and download bar; PosterGalleryAdapter fills it in getView.
	 */
	public static class BannerHolder{
		ImageView adIv;
        HorizontalProgressBarView barView;
	}

}
