/*
 * Static test harness whose state lives across tests. boot ties that state to the current
 * Robolectric Application and clears the previous test's leftovers. service creates each service
 * once and keeps its controller in services, runStartedServices feeds queued startService intents
 * to those controllers, and the start methods build activities and idle the main looper. Tests
 * call boot, directly or through a start method, before anything else. They then alternate UI
 * actions with runStartedServices and idle, or use runUntil to wait for background work.
 */
package com.selririx.praiseandworshipsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does the host's part of running the app under Robolectric, and no more: it starts the launcher
 * activity as the system would, runs each service the app starts or binds (one instance per service
 * class, through Robolectric's ServiceController), idles the main looper and writes screenshots.
 */
final class AppDriver {

	/**
	 * Robolectric hands each test a new Application, so a change in this value is how boot tells
	 * that a new test has begun.
	 */
	private static Application application;
	/**
	 * One controller per service class. Repeated starts within a test reach the same instance, as
	 * on a device.
	 */
	private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
	/**
	 * Increases over the whole run and is never reset by boot, so every startCommand gets a
	 * distinct id.
	 */
	private static int startId;

	private AppDriver() {
	}

	/**
	 * A fresh device for each test, as a new process: no worker of an earlier test's services still
	 * running, no local broadcast receiver left from it (the support library keeps them in a static),
	 * external storage mounted, and binds to the playback service connect to the one instance.
	 */
	static void boot() {
		Application app = RuntimeEnvironment.getApplication();
		// Only the first call in a test does the reset; later calls from start or startLauncher in
		// the same test leave everything in place.
		if (application != app) {
			application = app;
			try {
				// The previous test's process ends: its IntentService workers stop.
				Field workerLooper = IntentService.class.getDeclaredField("mServiceLooper");
				workerLooper.setAccessible(true);
				for (ServiceController<?> controller : services.values()) {
					if (controller.get() instanceof IntentService) {
						Looper looper = (Looper) workerLooper.get(controller.get());
						looper.quit();
						looper.getThread().join(10000);
					}
				}
				services.clear();
				// Clearing the singleton makes the next getInstance build a new manager for the
				// new application, with no receivers from the earlier test.
				Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
				instance.setAccessible(true);
				instance.set(null, null);
			} catch (ReflectiveOperationException | InterruptedException e) {
				throw new IllegalStateException(e);
			}
			// Set again on every boot because a test may switch storage to removed.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// AudioService is created here so that it is registered for binding before any screen
			// binds.
			service(AudioService.class);
		}
	}

	/** The running instance of a service class, created as the system creates it on first use. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> type) {
		ServiceController<T> controller = (ServiceController<T>) services.get(type);
		if (controller == null) {
			// create runs only onCreate; onStartCommand comes later, through runStartedServices.
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
			if (type == AudioService.class) {
				// The only service the screens bind to.
				shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, type),
						controller.get().onBind(new Intent(application, type)));
			}
		}
		return controller.get();
	}

	/** Delivers every intent the app has sent to startService since the last call, in order. */
	static void runStartedServices() {
		Intent next;
		// getNextStartedService removes the intent from the queue, and the loop runs until the
		// queue is empty. Services started by a command are therefore handled in the same call.
		while ((next = shadowOf(application).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
				service(type);
				services.get(type).withIntent(next).startCommand(0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs services and idles the main looper until the condition holds (background workers run meanwhile). */
	static void runUntil(BooleanSupplier done) {
		// Fails after 10 seconds. The 5 ms sleep gives worker threads time to post their results
		// before the next idle.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			runStartedServices();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A last idle runs anything posted by the step that made the condition true.
		idle();
	}

	/** Starts the activity the manifest names as MAIN/LAUNCHER, through its whole start-up. */
	static Activity startLauncher() throws ClassNotFoundException {
		boot();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first matching activity; the lookup throws if the manifest declares no
		// launcher activity.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, main).setup().get();
		idle();
		return activity;
	}

	/** Starts the activity that the given one asked the system to start. */
	static Activity followStartedActivity(Activity from) throws ClassNotFoundException {
		// Consumes the activity intent that the given activity queued most recently.
		Intent next = shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, next).setup().get();
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts an activity with the intent, through its whole start-up, and runs what it starts. */
	static <T extends Activity> T start(Class<T> type, Intent intent) {
		boot();
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		runStartedServices();
		idle();
		return activity;
	}

	/** Draws the activity's window into target/screenshots/NAME.png. */
	static File screenshot(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		// Before layout the decor view can have zero size, which createBitmap does not accept, so
		// each side is at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshots", name + ".png");
		// The folder is relative to the working directory of the test run, and mkdirs is allowed
		// to fail when it already exists.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
