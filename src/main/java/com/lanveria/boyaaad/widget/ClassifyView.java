/*
 * Shows the classify groups held in AdDataManagement, one titled row of ads per group, inside a
 * dialog that the close button cancels. setAdapter builds a row and an AdItemAdapter per group
 * after the groups are parsed. A DataSetObserver rebinds a row when its adapter reports changes.
 * The adapters' receivers are registered while the view is attached to a window and unregistered
 * on detach.
 */
package com.lanveria.boyaaad.widget;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanveria.boyaaad.Entity.ClassifyAdEntity;
import com.lanveria.boyaaad.adapter.AdItemAdapter;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.util.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The classify dialog: each group's name above a row of its ads, with a close button.
 */
public class ClassifyView extends LinearLayout {
	private Context mContext;
	private View mRootView;
	private LinearLayout mContainer;
	private Dialog mDlg;
	/**
	 * Kept so the attach and detach hooks can reach every group's adapter.
	 */
	private List<AdItemAdapter> mAdapters = new ArrayList<AdItemAdapter>();
	/**
	 * One map shared by the click handlers of all groups and passed to clickAd.
	 */
	private HashMap<Integer, Boolean> isDownMap = new HashMap<Integer, Boolean>();

	public ClassifyView(Context context) {
		super(context);
		mContext = context;
		// Passing this as root attaches the inflated layout to the view itself.
		mRootView = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(mContext, "lanveria_ad_classify_main"), this);
		mContainer = (LinearLayout) mRootView.findViewById(ResourceUtil.getId(mContext, "lanveria_ad_classify_ll_root"));
		mRootView.findViewById(ResourceUtil.getId(mContext, "btn_lanveria_ad_classify_close")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDlg != null)
					mDlg.cancel();
			}
		});
	}

	/** Fills one item of lanveria_ad_app_classify_item per group of getAppClassifyLIst(). */
	public void setAdapter() {
		// Reads the held list at call time, so it must run after parseClassifyData has stored the
		// groups.
		for (ClassifyAdEntity group : AdDataManagement.getInstance().getAppClassifyLIst()) {
			View item = LayoutInflater.from(mContext).inflate(ResourceUtil.getLayoutId(mContext, "lanveria_ad_app_classify_item"), mContainer, false);
			((TextView) item.findViewById(ResourceUtil.getId(mContext, "tv_classify_name"))).setText(group.getName());
			final LinearLayout row = (LinearLayout) item.findViewById(ResourceUtil.getId(mContext, "hl_ad_one"));
			final AdItemAdapter adapter = new AdItemAdapter(mContext, group.getListAd());
			bindRow(adapter, row);
			// Rebinds the row whenever the adapter signals a change, such as download progress.
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					bindRow(adapter, row);
				}
			});
			mAdapters.add(adapter);
			mContainer.addView(item);
		}
	}

	// Binds the row's item views through the adapter, creating the missing ones.
	private void bindRow(final AdItemAdapter adapter, ViewGroup row) {
		for (int i = 0; i < adapter.getCount(); i++) {
			// An existing child is passed as convertView so the adapter updates it in place.
			View child = row.getChildAt(i);
			View itemView = adapter.getView(i, child, row);
			// Only newly created views get a click listener and are added, so rebinding never
			// duplicates rows or listeners.
			if (child == null) {
				// Copied to a final local so the listener keeps this item's position.
				final int position = i;
				itemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AdItemAdapter.clickAd(mContext, adapter.getItem(position), isDownMap);
					}
				});
				row.addView(itemView);
			}
		}
	}

	/** The close button cancels dlg. */
	public void setDialog(Dialog dlg) {
		mDlg = dlg;
	}

	// The download progress is followed while the dialog is on screen.
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		for (AdItemAdapter adapter : mAdapters) {
			// Receivers run only while attached; onDetachedFromWindow undoes this.
			adapter.registerReceiver();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		for (AdItemAdapter adapter : mAdapters) {
			adapter.unregisterReceiver();
		}
	}
}
