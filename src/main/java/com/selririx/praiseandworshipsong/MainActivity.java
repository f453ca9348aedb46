/*
 * Start screen whose rows come from R.array.screen_titles; a tap on row n opens the class named at
 * index n of R.array.screen_classes, so the two arrays must keep the same order and length.
 */
package com.selririx.praiseandworshipsong;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the app's screens by their titles; a tap opens the screen. It is the
 * parent every screen names through R.array.activity_000_classes.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void setContentView() {
		setContentView(R.layout.main_layout);
		ListView list = (ListView) findViewById(R.id.screens);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.screen_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping the third row starts screen_classes[2]; a class that the manifest does not
		// declare makes startActivity throw ActivityNotFoundException.
		startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.screen_classes)[position]));
	}
}
