package com.lanveria.boyaaad.broadcast;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.util.PackageUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Installs an ad's apk when its DownloadManager download completes.
 */
public class DownloadCompleteBroadcastReceiver extends BroadcastReceiver {

	/** The SDK's running downloads: DownloadManager id to the ad. */
	public static Map<Long, AdEntity> downLoadHashMap = new HashMap<Long, AdEntity>();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
			return;
		}
		long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		if (!downLoadHashMap.containsKey(id)) {
			return;
		}
		// The download has ended, successful or not, so it no longer counts as running.
		downLoadHashMap.remove(id);
		DownloadManager manager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor c = manager.query(new DownloadManager.Query().setFilterById(id));
		try {
			if (c != null && c.moveToFirst()) {
				int status = c.getInt(c
						.getColumnIndex(DownloadManager.COLUMN_STATUS));
				if (status == DownloadManager.STATUS_SUCCESSFUL) {
					String localUri = c.getString(c
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					PackageUtil.installApp(context, Uri.parse(localUri).getPath());
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
