package com.selririx.praiseandworshipsong;

import static org.junit.Assert.*;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@Test
	public void showsVersion() {
		AndromoAboutActivity a = Robolectric.setupActivity(AndromoAboutActivity.class);
		assertEquals("Version 1.0", ((TextView) a.findViewById(R.id.app_version)).getText().toString());
	}
}
