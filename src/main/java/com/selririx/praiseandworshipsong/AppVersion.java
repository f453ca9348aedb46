package com.selririx.praiseandworshipsong;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the app's version name from its package info.
 */
final class AppVersion {

	private AppVersion() {
	}

	static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
