package com.selririx.praiseandworshipsong;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		} else {
			Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
		}
		// If no toolbar was found, getSupportActionBar can return null, and then this action bar
		// setup is skipped entirely.
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.isShowing();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		final TextView versionTextView = (TextView) findViewById(R.id.app_version);
		if (versionTextView != null) {
			// The version name from AppVersion is substituted into the resource text, which is
			// then parsed as HTML so any markup in that resource renders as styled text.
			versionTextView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppVersion.getVersionName(this))));
		}

		final TextView developerTextView = (TextView) findViewById(R.id.app_developer);
		if (developerTextView != null) {
			// The developer name is wrapped in bold tags, which Html.fromHtml turns into bold
			// styling inside the formatted sentence.
			developerTextView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Demo Apps Team</b>")));
			developerTextView.setVisibility(TextView.VISIBLE);
		}

		final TextView buildVersionTextView = (TextView) findViewById(R.id.build_version);
		if (buildVersionTextView != null) {
			buildVersionTextView.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
		}

		final TextView copyrightTextView = (TextView) findViewById(R.id.copyright);
		if (copyrightTextView != null) {
			copyrightTextView.setText(getString(R.string.about_dialog_copyright, "2018"));
		}

		// The analytics notice, the branding layout, logo, banner and custom text are forced to
		// GONE and the separator to VISIBLE, whatever visibility the layout itself declares.
		View analyticsTextView = findViewById(R.id.analytics_notice);
		if (analyticsTextView != null) {
			analyticsTextView.setVisibility(View.GONE);
		}

		View separatorView = findViewById(R.id.about_separator);
		if (separatorView != null) {
			separatorView.setVisibility(View.VISIBLE);
		}

		View andromoLayout = findViewById(R.id.about_andromo);
		if (andromoLayout != null) {

			andromoLayout.setVisibility(View.GONE);
		}

		View andromoIcon = findViewById(R.id.andromo_logo);
		if (andromoIcon != null) {
			andromoIcon.setVisibility(View.GONE);
		}

		View andromoBanner = findViewById(R.id.andromo_banner);
		if (andromoBanner != null) {
			andromoBanner.setVisibility(View.GONE);
		}

		TextView customText = (TextView) findViewById(R.id.custom_text);
		if (customText != null) {
			customText.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			// The up/home press closes this screen, but the event still goes on to the superclass,
			// whose result is what gets returned.
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	protected void onResume() {
		super.onResume();

		new StringBuilder().append("About ").append(getString(R.string.app_name));
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

}
