/*
 * Only empty static methods; the private constructor prevents instances.
 */
package com.selririx.praiseandworshipsong;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here. It shows no ads: init and the banner
 * calls the screens make do nothing, so the screens run as they would with no ad to show.
 */
public final class AdManager {

	private AdManager() {
	}

	public static void init(Application application) {
	}

	/** Would show a banner in the container (which may be null). */
	public static void load(Activity activity, LinearLayout container) {
	}

	/** Would reload the ads when a screen comes back. */
	public static void resume() {
	}
}
