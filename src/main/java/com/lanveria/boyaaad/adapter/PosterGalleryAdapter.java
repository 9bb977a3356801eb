/*
 * Feeds a Gallery one full-size poster per ad entity, picking the image URL by screen density and
 * overlaying a progress bar for each entity that matches an entry in the download receiver's
 * shared map. getView recycles views through BannerHolder, hides the bar and shows it again only
 * on a match, so a recycled view does not keep a stale bar. Unlike ImageAdapter it reports the
 * real list size, so the posters do not wrap around.
 */
package com.lanveria.boyaaad.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.image.ImageLoader;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.util.ScreenAdapterUtil;
import com.lanveria.boyaaad.widget.HorizontalProgressBarView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PosterGalleryAdapter extends BaseAdapter {
	private Context mActivity;
	List<AdEntity> mActList;
	private LayoutInflater mInflater;

	public PosterGalleryAdapter(Context act, List<AdEntity> mActList) {
		this.mActivity = act;
		this.mActList = mActList;
		mInflater = LayoutInflater.from(mActivity);
	}

	@Override
	public int getCount() {
		// A null list yields zero items, so the Gallery shows nothing instead of calling getItem.
		return mActList == null ? 0 : mActList.size();
	}

	@Override
	public AdEntity getItem(int position) {
		return mActList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LanveriaViewHolder.BannerHolder vHolder;

		if (convertView == null) {
			convertView = mInflater.inflate(ResourceUtil.getLayoutId(mActivity, "lanveria_ad_gridview_item_act"), null);
			vHolder = new LanveriaViewHolder.BannerHolder();
			vHolder.adIv = (ImageView) convertView.findViewById(ResourceUtil.getId(mActivity, "iv_ad_poster"));
			vHolder.barView = (HorizontalProgressBarView) convertView.findViewById(ResourceUtil.getId(mActivity, "lanveria_ad_banner_progressbar"));

			// Each poster fills the Gallery's whole width and height.
			convertView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			convertView.setTag(vHolder);
		} else {
			vHolder = (LanveriaViewHolder.BannerHolder) convertView.getTag();
		}
		final AdEntity appInfo = getItem(position);
		// Hidden first because a recycled view may still show the bar of an earlier entity.
		vHolder.barView.setVisibility(View.GONE);
		Iterator<Map.Entry<Long, AdEntity>> iter = DownloadCompleteBroadcastReceiver.downLoadHashMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Long, AdEntity> entry = iter.next();
			AdEntity downAdEntity = entry.getValue();
			
			if(appInfo.getAdgroup_id()==downAdEntity.getAdgroup_id()){
				// Sizes are copied from the download entry only while this entity has no
				// downloaded size yet.
				if(appInfo.getDownSize() == 0){
					appInfo.setDownSize(downAdEntity.getDownSize());
					appInfo.setTotalSize(downAdEntity.getTotalSize());
				}
				int progress = (int) (appInfo.getDownSize() / appInfo.getTotalSize() * 100);
				vHolder.barView.setProgress(progress);
				vHolder.barView.setVisibility(View.VISIBLE);
			}
		}
		
		// 按屏幕密度选择ldpi/mdpi/hdpi图片
		String downUrl = "";
		// Density 1.0 to below 1.4 picks ldpi and 1.4 to below 1.8 picks mdpi; everything else
		// picks hdpi, including densities under 1.0, e.g. 1.5 gives mdpi and 0.75 gives hdpi.
		if(ScreenAdapterUtil.density >= 1.0f && ScreenAdapterUtil.density < 1.4f){
			downUrl = getItem(position).getLdpiImageurl();
		}else if(ScreenAdapterUtil.density >= 1.4f && ScreenAdapterUtil.density < 1.8f){
			downUrl = getItem(position).getMdpiImageurl();
		}else{
			downUrl = getItem(position).getHdpiImageurl();
		}
		// The placeholder drawable is passed along with the chosen URL for the poster image.
		ImageLoader.getInstance().load(downUrl, vHolder.adIv,ResourceUtil.getDrawableId(mActivity, "lanveria_ad_act_bg"));
		return convertView;
	}
}
