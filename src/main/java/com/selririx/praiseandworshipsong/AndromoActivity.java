package com.selririx.praiseandworshipsong;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate calls the subclass's setContentView() hook, so the subclass can
 * look up its views right after super.onCreate. With the toolbar enabled, the layout's toolbar
 * becomes the support action bar, and Home goes up to the first parent class when it is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether the parent screen of an activity exists in this app and can be navigated to.
	 */
	static class NavigationHelper {

		boolean isReachable(AndromoActivity activity, String style) {
			String[] parents = activity.getParentClassNamesArray();
			if (parents == null || parents.length == 0) {
				return false;
			}
			try {
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

	protected abstract void setContentView();

	protected abstract boolean isDetailActivity();

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return null;
	}

	protected String getActivityTitleForAnalytics() {
		return null;
	}

	public void onDelayedAdLoad() {
	}

	/**
	 * Called once the toolbar colour is known; -1 stands for "no colour".
	 */
	protected void onToolbarSwatchReady(int primaryColor, int contrastColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TypedValue value = new TypedValue();
		if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
			onToolbarSwatchReady(value.data, -1);
		}
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Adds the items every screen shares to the options menu; returns the result for
	 * Activity.onCreateOptionsMenu.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		menu.add(Menu.NONE, R.id.menu_about, Menu.CATEGORY_SECONDARY, R.string.menu_about);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, isDetailActivity());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if (isParentReachable()) {
					Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
					return true;
				}
				break;
			case R.id.menu_about:
				startActivity(new Intent(this, AndromoAboutActivity.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
