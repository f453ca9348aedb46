/*
 * Runs the download cache service end to end under Robolectric against a loopback HTTP server that
 * serves a 40000-byte song and an HTML page. setUp starts the server, registers a receiver for the
 * six cache broadcasts and creates the service, but sends it no start command. Download and delete
 * intents go out by startService. runUntil then pumps the main looper and delivers each queued
 * start intent, always to the same controller for the cache service, so its map survives across
 * commands. Results are read from the broadcasts, the cache map and the shadows. tearDown undoes
 * every step of setUp.
 */
package com.selririx.praiseandworshipsong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Body served at /song.mp3; setUp fills it with a repeating byte pattern, so a byte-by-byte
	 * compare catches a truncated or shifted file.
	 */
	private static final byte[] SONG = new byte[40000];
	/**
	 * Index file name passed to switchFile and registerCache, and written directly by the merge
	 * test through getFileStreamPath.
	 */
	private static final String INDEX = "audio_cache.dat";

	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * runUntil routes every AudioCacheService start intent to this one controller instead of
	 * building another, so state such as cacheMap persists between commands.
	 */
	private ServiceController<AudioCacheService> cache;
	/**
	 * Controllers for other service classes the app starts, built on first sight in runUntil,
	 * reused afterwards and destroyed in tearDown.
	 */
	private final Map<Class<?>, ServiceController<?>> helpers = new HashMap<>();
	/**
	 * Every broadcast of the six registered actions, in arrival order; got() returns the first one
	 * with a given action.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	/**
	 * Incremented before each startCommand, so delivered intents get distinct ids 1, 2, 3 and so
	 * on.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		AppDriver.boot();
		app = RuntimeEnvironment.getApplication();
		// Byte i holds (byte) i, so the values wrap: index 255 holds -1 and index 256 holds 0
		// again.
		for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
		// Port 0 lets the system pick a free port; the real one is read back into base below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", ex -> answer(ex, "audio/mpeg", SONG));
		server.createContext("/page", ex -> answer(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
				AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DOWNLOADED,
				AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE}) {
			filter.addAction(action);
		}
		// An intent matches a filter only if each of its categories is listed, so broadcasts
		// carrying CATEGORY_DEFAULT would be missed without this.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Only created here; start commands arrive later through runUntil.
		cache = Robolectric.buildService(AudioCacheService.class).create();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		cache.destroy();
		for (ServiceController<?> helper : helpers.values()) helper.destroy();
		// Hands registerCache a null for INDEX, the same step the reload test takes before
		// building a fresh service, so the next test does not start from this one's registration.
		AudioCacheService.registerCache(INDEX, null);
		server.stop(0);
	}

	private static void answer(com.sun.net.httpserver.HttpExchange ex, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		// Declaring the exact length sets Content-Length; closing the stream after the write ends
		// the exchange.
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The host's part: idles the main looper and runs each service the app starts, until done holds. */
	private void runUntil(BooleanSupplier done) throws Exception {
		// Ten-second deadline; the assert fails the test with "timed out" once it passes.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Intent next;
			// Drains every queued start intent: the class comes from the component name, the cache
			// class maps to the shared controller, and any other class gets a controller built
			// once.
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
				ServiceController<?> controller = (type == AudioCacheService.class ? cache : helpers.get(type));
				if (controller == null) {
					controller = Robolectric.buildService(type).create();
					helpers.put(type, controller);
				}
				controller.withIntent(next).startCommand(0, ++startId);
			}
			// idle() runs only work already posted to the main looper, so this short sleep gives
			// the download running elsewhere time to progress between polls.
			Thread.sleep(5);
		}
	}

	private Intent got(String action) {
		for (Intent intent : received) {
			if (action.equals(intent.getAction())) return intent;
		}
		return null;
	}

	/**
	 * Overwrite is off and autoplay is on, with a pending broadcast of "test.AUTOPLAY" that the
	 * first test checks was sent.
	 */
	private Intent download(String url) {
		return new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, url)
				.putExtra(AudioCacheService.EXTRA_OVERWRITE, false)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
						PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
	}

	@Test
	public void downloadIsCachedSavedAndLoadsBack() throws Exception {
		String url = base + "/song.mp3";
		// Selecting INDEX first makes the finished download persist to that file. Waiting for
		// SAVED and then reading DOWNLOADED from the same list relies on the download broadcast
		// having arrived by then.
		cache.get().switchFile(INDEX);
		app.startService(download(url));
		runUntil(() -> got(AudioCacheService.BROADCAST_SAVED) != null);

		String path = got(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.get().getItem(url).status);
		// After the download ends, the service must have left the foreground.
		assertTrue(shadowOf(cache.get()).isForegroundStopped());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));

		// A fresh service reads the saved index back
		cache.destroy();
		while (shadowOf(app).getNextStartedService() != null) ;
		// With the old controller destroyed and its pending starts drained, the registration is
		// reset, so the new service gets its entries only by loading INDEX from disk; LOADED marks
		// that.
		AudioCacheService.registerCache(INDEX, null);
		cache = Robolectric.buildService(AudioCacheService.class).create();
		cache.get().switchFile(INDEX);
		runUntil(() -> got(AudioCacheService.BROADCAST_LOADED) != null);
		assertTrue(cache.get().isDownloaded(url));
		assertEquals(path, cache.get().getFilePath(url));
	}

	@Test
	public void htmlAnswerEndsInErrorNamingTheKey() throws Exception {
		// The /page context answers text/html, so the download must end in ERROR, with the URL as
		// EXTRA_FILE and the content type named in the message.
		String url = base + "/page";
		app.startService(download(url));
		runUntil(() -> got(AudioCacheService.BROADCAST_ERROR) != null);

		Intent error = got(AudioCacheService.BROADCAST_ERROR);
		assertEquals(url, error.getStringExtra(AudioCacheService.EXTRA_FILE));
		assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, cache.get().getItem(url).status);
		// No file may remain at the path the map assigns to the failed key.
		assertFalse(new File(cache.get().getFilePath(url)).exists());
		assertTrue(shadowOf(cache.get()).isForegroundStopped());
	}

	/**
	 * Puts an entry straight into the service's map without HTTP: writes SONG to the generated
	 * path, after creating the directory, which may not exist yet, then records the path and marks
	 * the entry downloaded.
	 */
	private File cachedFile(String key) throws Exception {
		AudioCacheMap map = cache.get().cacheMap;
		new File(map.getDirectoryPath()).mkdirs();
		File file = new File(map.generateFilePath(key));
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(SONG);
		}
		map.setPath(key, file.getPath());
		map.setDownloaded(key, true);
		return file;
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String url = base + "/song.mp3";
		File file = cachedFile(url);
		app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, url));
		runUntil(() -> got(AudioCacheService.BROADCAST_DELETED) != null);

		assertFalse(file.exists());
		assertFalse(cache.get().isDownloaded(url));
	}

	@Test
	public void downloadEndingEarlyDoesNotStayForeground() throws Exception {
		String url = base + "/song.mp3";
		cachedFile(url);
		// Called directly rather than through startService: a key already downloaded returns true,
		// and idling delivers ALREADY_IN_CACHE.
		assertTrue(cache.get().download(url, false, false, null));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(got(AudioCacheService.BROADCAST_ALREADY_IN_CACHE));

		// With external storage reported removed, a new URL must fail at once, without ever
		// posting a foreground notification or starting a service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(cache.get().download(base + "/other.mp3", false, false, null));
		assertNull(shadowOf(cache.get()).getLastForegroundNotification());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void preloadMergesAnOldIndexOnceAndDeletesIt() throws Exception {
		String url = base + "/old.mp3";
		// A standalone map, used here only to write an index file under the old name.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setPath(url, "/cached/old.mp3");
		old.setDownloaded(url, true);
		File oldFile = app.getFileStreamPath("Audio448651_cache.dat");
		old.save(oldFile);

		cache.get().switchFile(INDEX);
		// Merges the old file into the map for INDEX; the wait ends only once LOADED has arrived
		// and the old file is gone.
		cache.get().preload("Audio448651_cache.dat");
		runUntil(() -> got(AudioCacheService.BROADCAST_LOADED) != null && !oldFile.exists());

		assertTrue(cache.get().isDownloaded(url));
		assertEquals("/cached/old.mp3", cache.get().getFilePath(url));
		// A second preload of the same name must start no service.
		cache.get().preload("Audio448651_cache.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void entriesKeptBeforeTheFirstFileAreMergedIntoIt() throws Exception {
		String kept = base + "/song.mp3";
		String saved = base + "/saved.mp3";
		// An entry added before switchFile must be visible right after the switch and still be
		// there after LOADED, next to the entry read from the file.
		cachedFile(kept);
		AudioCacheMap index = new AudioCacheMap(null);
		index.setPath(saved, "/cached/saved.mp3");
		index.setDownloaded(saved, true);
		index.save(app.getFileStreamPath(INDEX));

		cache.get().switchFile(INDEX);
		assertTrue(cache.get().isDownloaded(kept));
		runUntil(() -> got(AudioCacheService.BROADCAST_LOADED) != null);

		assertTrue(cache.get().isDownloaded(kept));
		assertTrue(cache.get().isDownloaded(saved));
	}
}
