/*
 * Application subclass that installs MultiDex while the base context is attached, then on creation
 * caches the resources and application context in static fields and initializes AdManager.
 */
package com.selririx.praiseandworshipsong;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {

	private static Resources resources;
	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	protected void attachBaseContext(Context base){
		super.attachBaseContext(base);
		// MultiDex has to be installed here, before onCreate, so classes in secondary dex files
		// can be loaded.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		resources = getResources();
		appContext = getApplicationContext();

		AdManager.init(this);


	}

}
