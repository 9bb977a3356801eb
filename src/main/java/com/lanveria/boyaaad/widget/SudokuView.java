/*
 * Shows the ad wall as an inflated layout: setWallList wraps the ads in an AdItemAdapter for the
 * grid, and a grid tap hands the tapped ad and this view's isDownMap to AdItemAdapter.clickAd. The
 * adapter's receiver is registered while the view is attached to a window and unregistered when it
 * leaves, so setWallList must run before the view is attached. The close button cancels whatever
 * dialog setDialog last stored.
 */
package com.lanveria.boyaaad.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.adapter.AdItemAdapter;
import com.lanveria.boyaaad.util.ResourceUtil;

import java.util.HashMap;
import java.util.List;

/**
 * The ad wall: a grid of the wall's ads with a close button.
 */
public class SudokuView extends LinearLayout {
	private Context mContext;
	private View mRootView;
	private View mRoot;
	private GridView mGridView;
	private AdItemAdapter mAdapter;
	private Dialog mDlg;
	/**
	 * One map for the view's life, passed to every clickAd call, so whatever clickAd keeps in it
	 * carries over between taps.
	 */
	private HashMap<Integer, Boolean> isDownMap = new HashMap<Integer, Boolean>();

	public SudokuView(Context context) {
		super(context);
		mContext = context;
		mRootView = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(mContext, "lanveria_ad_sudoku_main"), this);
		mRoot = mRootView.findViewById(ResourceUtil.getId(mContext, "ll_lanveria_ad_root"));
		mGridView = (GridView) mRootView.findViewById(ResourceUtil.getId(mContext, "gv_lanveria_ad_app"));
		mRootView.findViewById(ResourceUtil.getId(mContext, "btn_lanveria_ad_sudo_close")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Until setDialog is called, a tap on the close button does nothing.
				if (mDlg != null)
					mDlg.cancel();
			}
		});
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AdItemAdapter.clickAd(mContext, mAdapter.getItem(position), isDownMap);
			}
		});
	}

	public void setWallList(List<AdEntity> list) {
		// Each call builds a fresh adapter, and the click listener reads mAdapter at tap time, so
		// a tap always uses the latest list.
		mAdapter = new AdItemAdapter(mContext, list);
		mGridView.setAdapter(mAdapter);
	}

	/** The close button cancels dlg. */
	public void setDialog(Dialog dlg) {
		mDlg = dlg;
	}

	// The download progress is followed while the wall is on screen.
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mAdapter.registerReceiver();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mAdapter.unregisterReceiver();
	}

	/** color is a colour value (0xAARRGGBB). */
	public void setSudokuDialogBgColor(int color) {
		mRoot.setBackgroundColor(color);
	}

	public void setSudokuDialogBgDrawble(int res) {
		mRoot.setBackgroundResource(res);
	}
}
