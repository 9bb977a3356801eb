package com.lanveria.boyaaad.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;

/**
 * Downloads an ad's apk with DownloadManager into the public Download_Ad folder.
 */
public class DownAppUtil {

	/**
	 * Queues the ad's link_url as Download_Ad/&lt;name&gt;.apk and records the download id.
	 */
	public static void startDownApp(Context context, AdEntity adEntity) {
		DownloadManager manager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(adEntity.getLink_url()));
		request.setDestinationInExternalPublicDir("/Download_Ad",
				adEntity.getName() + ".apk");
		request.setTitle(adEntity.getName());
		long id = manager.enqueue(request);
		DownloadCompleteBroadcastReceiver.downLoadHashMap.put(id, adEntity);
	}

	/**
	 * Whether an ad of this group is being downloaded.
	 */
	public static boolean checkIsDownload(int adgroupId) {
		for (AdEntity adEntity : DownloadCompleteBroadcastReceiver.downLoadHashMap
				.values()) {
			if (adEntity.getAdgroup_id() == adgroupId) {
				return true;
			}
		}
		return false;
	}
}
