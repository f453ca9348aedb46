/*
 * Starts the launcher activity through AppDriver, saves a screenshot named "start", and prints the
 * activity's class, its title, the screenshot path and each entry of the R.id.screens list; the
 * only check is that the screenshot file is not empty.
 */
package com.selririx.praiseandworshipsong;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the app as a user does, writes target/screenshots/start.png
 * and prints what the start screen lists.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity activity = AppDriver.startLauncher();
		File shot = AppDriver.screenshot(activity, "start");
		System.out.println("Started " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\", screenshot " + shot);
		ListView list = (ListView) activity.findViewById(R.id.screens);
		for (int i = 0; i < list.getCount(); i++) {
			// Each entry prints through its toString.
			System.out.println("  " + list.getItemAtPosition(i));
		}
		assertTrue(shot.length() > 0);
	}
}
