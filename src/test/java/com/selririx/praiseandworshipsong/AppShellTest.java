/*
 * Robolectric tests of the parts around the screens: the application object, the about screen and
 * its menu entry, and the measuring rules of AspectRatioImageView. The image view tests measure a
 * fake drawable of 200x100 under an exact 300x300 spec and compare the measured sizes.
 */
package com.selririx.praiseandworshipsong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View.MeasureSpec;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

	@Test
	public void applicationStartsAndKeepsItsContext() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
		// The application must hand out itself as the static app context.
		assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());
	}

	@Test
	public void aboutShowsVersionBuildAndCopyrightAndHomeClosesIt() {
		Activity about = Robolectric.setupActivity(AndromoAboutActivity.class);
		assertEquals("Version 1.0", text(about, R.id.app_version));
		assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
		assertEquals("Copyright 2018", text(about, R.id.copyright));
		// The title is read from the support action bar, which the about screen sets up itself.
		assertEquals("About Praise and Worship Songs", ((AndromoAboutActivity) about).getSupportActionBar().getTitle().toString());
		about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(about.isFinishing());
	}

	@Test
	public void theMenuOpensAbout() throws Exception {
		Activity start = AppDriver.startLauncher();
		// clickMenuItem returns true only when the launcher activity handled the item, so this
		// also proves that the menu holds menu_about.
		assertTrue(shadowOf(start).clickMenuItem(R.id.menu_about));
		assertEquals(AndromoAboutActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void aspectRatioImageViewFitsItsDrawable() {
		// 200x100 drawable in a 300x300 spec.
		assertArrayEquals(new int[] {300, 150}, measure("width"));
		assertArrayEquals(new int[] {600, 300}, measure("height"));
		assertArrayEquals(new int[] {300, 150}, measure("width|height"));
	}

	@Test
	public void aspectRatioImageViewWithNoSuchAncestorTakesNoCap() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// The view's parentId names a toolbar that the layout lacks, so widthRatio has nothing to
		// work on and the result matches a plain width fit.
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitMode, "width").addAttribute(R.attr.parentId, "@id/toolbar")
				.addAttribute(R.attr.widthRatio, "0.5").build());
		view.setImageDrawable(drawable200x100());
		activity.setContentView(view);
		int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
		view.measure(spec, spec);
		assertEquals(150, view.getMeasuredHeight());
	}

	private static int[] measure(String fit) {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, fit).build());
		view.setImageDrawable(drawable200x100());
		int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
		view.measure(spec, spec);
		return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
	}

	private static Drawable drawable200x100() {
		// Drawable's default intrinsic size is -1, so these overrides give the view a 2:1 shape to
		// fit.
		return new ColorDrawable() {
			@Override
			public int getIntrinsicWidth() {
				return 200;
			}

			@Override
			public int getIntrinsicHeight() {
				return 100;
			}
		};
	}
}
