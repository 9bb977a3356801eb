/*
 * Supplies a Gallery with ad poster cards that repeat without end: the item count is
 * Integer.MAX_VALUE and every position maps back into the list with a modulo. setCurrentItem
 * stores the centred position and refreshes, and getView then tilts, lowers and shrinks the cards
 * on either side while leaving the centred one upright. Each card loads its hdpi image and, when
 * the download receiver's shared map holds an entry with the same ad group id, shows a progress
 * bar for that download.
 */
package com.lanveria.boyaaad.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.image.ImageLoader;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.util.ScreenAdapterUtil;
import com.lanveria.boyaaad.widget.HorizontalProgressBarView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImageAdapter extends BaseAdapter {
	/**
	 * Position of the centred card, compared with each position in getView to choose its tilt; it
	 * starts at 0 until setCurrentItem is called.
	 */
	int currentItem;
	private Context context;
	List<AdEntity> mAppList;
	private LayoutInflater mInflater;

	public ImageAdapter(Context c, List<AdEntity> mAppList) {
		this.context = c;
		this.mAppList = mAppList;
		mInflater = LayoutInflater.from(c);
	}

	/**
	 * 功能：记录当前页
	 * 
	 * @param position
	 */
	public void setCurrentItem(int position) {
		currentItem = position;
		// Refreshing makes the Gallery call getView again, so the side tilts are recomputed around
		// the new centre.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// 实现两头可以无限滑动特效
		return Integer.MAX_VALUE;
	}
	@Override
	public Object getItem(int position) {
		// Wraps the endless position into the list, e.g. with 3 entries position 7 gives index 1.
		return mAppList.get(position % mAppList.size());
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 PosterHolder vHolder;
		 if (convertView == null) {
			 // Inflated once per recycled view; the child views are looked up here and cached in a
			 // PosterHolder tag.
			 convertView = mInflater.inflate(ResourceUtil.getLayoutId(context, "lanveria_ad_poster_item"), null);
			 vHolder = new PosterHolder();
	         vHolder.relativeLayout = (RelativeLayout) convertView.findViewById(ResourceUtil.getId(context, "lanveria_ad_poster_fl_root"));
		     vHolder.ivBg = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "lanveria_ad_poster_iv"));
	         vHolder.barView = (HorizontalProgressBarView) convertView.findViewById(ResourceUtil.getId(context, "lanveria_ad_progressbar"));
	         convertView.setTag(vHolder);
	      } else {
	         vHolder = (PosterHolder) convertView.getTag();
	      }
		 float yOffset;
		 int xOffset;
		// Density 2 or more gets a larger drop: at 3.0 yOffset is 135 px, at 1.5 it is 52.5 px.
		if (ScreenAdapterUtil.density >= 2) {
			yOffset = 45*ScreenAdapterUtil.density;
			xOffset = (int) (8*ScreenAdapterUtil.density);
		} else {
			yOffset = 35*ScreenAdapterUtil.density;
			xOffset = (int) (5*ScreenAdapterUtil.density);
		}
		// An empty list makes this modulo throw ArithmeticException, so the list must hold at
		// least one entry.
		final AdEntity appInfo = mAppList.get(position % mAppList.size());

		ImageLoader.getInstance().load(
				appInfo.getHdpiImageurl(), vHolder.ivBg,
				ResourceUtil.getDrawableId(context, "lanveria_ad_act_bg"));

		// 重新设置缩放比例、位置
		 ViewGroup.LayoutParams lp = vHolder.ivBg.getLayoutParams();
		 ScreenAdapterUtil.init(context.getResources().getDisplayMetrics());
		 // Cards are 55% of the screen width at a 1.78 aspect ratio, e.g. a 1080 px width gives
		 // 594 x 333 px.
		 vHolder.relativeLayout.setLayoutParams(new Gallery.LayoutParams((int)(ScreenAdapterUtil.width*0.55), (int)(ScreenAdapterUtil.width*0.55/1.78f)));
		 vHolder.ivBg.setScaleType(ImageView.ScaleType.FIT_XY);
		 // Color.alpha(1) is 0, so the image background is fully transparent.
		 vHolder.ivBg.setBackgroundColor(Color.alpha(1));
		 // Cards right of the current one tilt 10 degrees, left ones -10; both drop by yOffset and
		 // shrink to 95%. The current card stands straight, also in a view recycled from a side card.
		 if(position>currentItem){
			 vHolder.relativeLayout.setRotation(10);
			 vHolder.relativeLayout.setTranslationY(yOffset);
			 vHolder.relativeLayout.setScaleX(0.95f);
			 vHolder.relativeLayout.setScaleY(0.95f);
		 }else if(position<currentItem){
			 vHolder.relativeLayout.setRotation(-10);
			 vHolder.relativeLayout.setTranslationY(yOffset);
			 vHolder.relativeLayout.setScaleX(0.95f);
			 vHolder.relativeLayout.setScaleY(0.95f);
		 }else{
			 vHolder.relativeLayout.setRotation(0);
			 vHolder.relativeLayout.setTranslationY(0);
			 vHolder.relativeLayout.setScaleX(1);
			 vHolder.relativeLayout.setScaleY(1);
		 }
		 // Hidden first so a recycled card never keeps the bar of the entity it showed before.
		 vHolder.barView.setVisibility(View.GONE);
		   Iterator<Map.Entry<Long, AdEntity>> iter = DownloadCompleteBroadcastReceiver.downLoadHashMap.entrySet().iterator();
		   while (iter.hasNext()) {
			   Map.Entry<Long, AdEntity> entry = iter.next();
			   AdEntity downAdEntity = entry.getValue();
			   
			   if(appInfo.getAdgroup_id()==downAdEntity.getAdgroup_id()){
				   // Sizes are copied from the download entry only while this entity has no
				   // downloaded size of its own.
				   if(appInfo.getDownSize() == 0){
					   appInfo.setDownSize(downAdEntity.getDownSize());
					   appInfo.setTotalSize(downAdEntity.getTotalSize());
				   }
					 int progress = (int) (appInfo.getDownSize()/ appInfo.getTotalSize() * 100);
					 vHolder.barView.setProgress(progress);
					 vHolder.barView.setVisibility(View.VISIBLE);
				   }
			   
		   }
		return convertView;
	}
	
	 class PosterHolder{
 		ImageView ivBg;
 		RelativeLayout relativeLayout;
 		HorizontalProgressBarView barView;
 		
 	}
}
