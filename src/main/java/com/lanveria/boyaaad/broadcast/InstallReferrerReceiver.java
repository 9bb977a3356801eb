/*
 * Listens for one broadcast action and copies its referrer extra into shared preferences; any
 * other action changes nothing.
 */
package com.lanveria.boyaaad.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanveria.boyaaad.util.SharePreferenceUtil;

/**
 * Saves the Play install referrer under "referrer" for the install report.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
			String referrer = intent.getStringExtra("referrer");
			// A broadcast without the extra leaves any earlier saved referrer in place.
			if (referrer != null) {
				SharePreferenceUtil.saveString(context, referrer, "referrer");
			}
		}
	}
}
