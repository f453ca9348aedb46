package com.selririx.praiseandworshipsong;

import android.content.Context;

/**
 * The app's name, as the string resource of its label.
 */
final class AppNames {

	private AppNames() {
	}

	/** The string resource id of the app's label, or -1 when the label is not a resource. */
	static int getNameResId(Context context) {
		int resId = context.getApplicationInfo().labelRes;
		return resId != 0 ? resId : -1;
	}

	static String getName(Context context, int resId) {
		if (resId != -1) {
			return context.getString(resId);
		}
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
