/*
 * Wraps PackageManager and activity intents: lists installed package names, opens an app by
 * package name and hands an apk file to the system installer.
 */
package com.lanveria.boyaaad.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Installed packages, launching an app and installing an apk file.
 */
public class PackageUtil {

	/**
	 * The package names of all installed packages.
	 */
	public static List<String> getAllPackageName(Context context) {
		List<String> names = new ArrayList<String>();
		// Flag 0 requests only the basic PackageInfo, which carries packageName.
		List<PackageInfo> packages = context.getPackageManager()
				.getInstalledPackages(0);
		for (PackageInfo info : packages) {
			names.add(info.packageName);
		}
		return names;
	}

	/**
	 * Starts the package's launcher activity, when it has one.
	 */
	public static void startAPP(String packageName, Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(
				packageName);
		if (intent != null) {
			// The new-task flag lets the call work from a context that is not an Activity, such as
			// a service.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Opens the system installer for the apk at path.
	 */
	public static void installApp(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + path),
				"application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
