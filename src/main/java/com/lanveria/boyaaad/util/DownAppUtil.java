package com.lanveria.boyaaad.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;

import java.io.File;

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
		// A file uri, not setDestinationInExternalPublicDir, which refuses a folder that is not
		// one of Environment's standard directories from Android 10 on.
		File dir = new File(Environment.getExternalStorageDirectory(), "Download_Ad");
		dir.mkdirs();
		request.setDestinationUri(Uri.fromFile(new File(dir, adEntity.getName() + ".apk")));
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
