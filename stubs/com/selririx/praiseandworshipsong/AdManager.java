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
}
