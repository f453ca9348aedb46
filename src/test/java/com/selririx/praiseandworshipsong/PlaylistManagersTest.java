/*
 * MANAGERS pairs each manager class with method references for its playlist setter, getter and
 * status reader, because the classes name these differently. Each test loops over all eight and
 * passes nn as the assert message, so a failure names the manager. start builds a fresh service
 * and re-registers the receiver for that manager's five broadcasts. handle runs one request
 * synchronously. actions flattens what arrived into suffixes and status values. The remote test
 * instead drives PlaylistExpander directly against a loopback HTTP server.
 */
package com.selririx.praiseandworshipsong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Drives each of the eight playlist managers as its screen does: the skeleton list is handed over
 * with the manager's setter, then LOAD / EXPAND / SAVE / CANCEL intents; results are read from the
 * local broadcasts and the stored status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	private static final String P = "com.selririx.praiseandworshipsong.";
	/**
	 * Prefix shared by every request and result extra.
	 */
	private static final String X = P + "PlaylistManager.extra.";
	/**
	 * Milliseconds in a day: sent as the LOAD max age, and the stale test backdates the file by
	 * twice that.
	 */
	private static final long DAY = 86400000L;

	private static final class Manager {
		final String nn;
		final Class<? extends IntentService> type;
		final Consumer<Playlist> set;
		final Supplier<Playlist> get;
		/**
		 * Reads the stored status; the tests pass the Application.
		 */
		final Function<ContextWrapper, PlaylistStatus> status;

		Manager(String nn, Class<? extends IntentService> type, Consumer<Playlist> set, Supplier<Playlist> get,
				Function<ContextWrapper, PlaylistStatus> status) {
			this.nn = nn;
			this.type = type;
			this.set = set;
			this.get = get;
			this.status = status;
		}

		/**
		 * For nn "19" this gives P + "Audio448619.PlaylistManager.", the prefix of every action
		 * and broadcast of that manager.
		 */
		String prefix() {
			return P + "Audio4486" + nn + ".PlaylistManager.";
		}
	}

	/**
	 * Managers 38, 66 and 69 read status through getStatus, and 38 uses setLoadedPlaylist and
	 * getLoadedPlaylist instead of the current-playlist pair.
	 */
	private static final Manager[] MANAGERS = {
		new Manager("19", Audio448619_PlaylistManager.class, Audio448619_PlaylistManager::setCurrentPlaylist,
				Audio448619_PlaylistManager::getCurrentPlaylist, Audio448619_PlaylistManager::readStatus),
		new Manager("33", Audio448633_PlaylistManager.class, Audio448633_PlaylistManager::setCurrentPlaylist,
				Audio448633_PlaylistManager::getCurrentPlaylist, Audio448633_PlaylistManager::readStatus),
		new Manager("38", Audio448638_PlaylistManager.class, Audio448638_PlaylistManager::setLoadedPlaylist,
				Audio448638_PlaylistManager::getLoadedPlaylist, Audio448638_PlaylistManager::getStatus),
		new Manager("42", Audio448642_PlaylistManager.class, Audio448642_PlaylistManager::setCurrentPlaylist,
				Audio448642_PlaylistManager::getCurrentPlaylist, Audio448642_PlaylistManager::readStatus),
		new Manager("51", Audio448651_PlaylistManager.class, Audio448651_PlaylistManager::setCurrentPlaylist,
				Audio448651_PlaylistManager::getCurrentPlaylist, Audio448651_PlaylistManager::readStatus),
		new Manager("60", Audio448660_PlaylistManager.class, Audio448660_PlaylistManager::setCurrentPlaylist,
				Audio448660_PlaylistManager::getCurrentPlaylist, Audio448660_PlaylistManager::readStatus),
		new Manager("66", Audio448666_PlaylistManager.class, Audio448666_PlaylistManager::setCurrentPlaylist,
				Audio448666_PlaylistManager::getCurrentPlaylist, Audio448666_PlaylistManager::getStatus),
		new Manager("69", Audio448669_PlaylistManager.class, Audio448669_PlaylistManager::setCurrentPlaylist,
				Audio448669_PlaylistManager::getCurrentPlaylist, Audio448669_PlaylistManager::getStatus),
	};

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	/** The list a screen hands over before EXPAND: no tracks yet, only its name, owner and modes. */
	private Playlist skeleton(Manager m) {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		// For nn "19" the name becomes "Audio448619/playlist_874762_495624_448619", and the id is
		// P + "Audio448619".
		builder.name = "Audio4486" + m.nn + "/playlist_874762_495624_4486" + m.nn;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.id = P + "Audio4486" + m.nn;
		return builder.build();
	}

	private int array(Manager m, String kind) {
		// Looks up the array by name at run time, for example "Audio448619_track_files";
		// getIdentifier returns 0 if no such resource exists.
		return app.getResources().getIdentifier("Audio4486" + m.nn + "_track_" + kind, "array", app.getPackageName());
	}

	private Intent expand(Manager m) {
		Intent intent = new Intent(m.prefix() + "action.EXPAND", null, app, m.type);
		intent.putExtra(X + "FILES_RES_ID", array(m, "files"));
		intent.putExtra(X + "TITLES_RES_ID", array(m, "titles"));
		intent.putExtra(X + "DESCRIPTIONS_RES_ID", array(m, "descriptions"));
		intent.putExtra(X + "TRACK_TYPES_RES_ID", array(m, "types"));
		intent.putExtra(X + "FILENAME", file(m));
		// Asks for a save after expanding, so an EXPAND yields both PLAYLIST_EXPANDED and
		// PLAYLIST_SAVED.
		intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private Intent load(Manager m, String filename) {
		Intent intent = new Intent(m.prefix() + "action.LOAD", null, app, m.type);
		intent.putExtra(X + "FILENAME", filename);
		intent.putExtra(X + "MAX_AGE_MILLISECS", DAY);
		return intent;
	}

	private static String file(Manager m) {
		return "Audio4486" + m.nn + "_playlist.json";
	}

	/** A fresh service instance (as after the previous one stopped), listening to its broadcasts. */
	private IntentService start(Manager m) {
		// Unregistering first keeps one registration of the receiver, now with this manager's
		// filter; received is cleared so actions sees only this request's broadcasts.
		AppDriver.boot();
		received.clear();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(m.prefix() + "broadcast." + b);
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Only created, never started, so requests reach it through handle or direct
		// onStartCommand calls.
		return Robolectric.buildService(m.type).create().get();
	}

	/** Runs a request as the IntentService worker does, then delivers the local broadcasts. */
	private void handle(IntentService service, Intent intent) throws Exception {
		// onHandleIntent is protected, so reflection calls it on the test thread, and the work is
		// done when invoke returns; idling then delivers the local broadcasts.
		Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String actions(Manager m) {
		StringBuilder names = new StringBuilder();
		for (Intent intent : received) {
			// Leaves for example "broadcast.PLAYLIST_NOT_LOADED", followed by the STATUS extra
			// such as "STALE" when present.
			names.append(intent.getAction().substring(m.prefix().length())).append(' ');
			if (intent.hasExtra(X + "STATUS")) {
				names.append(intent.getStringExtra(X + "STATUS")).append(' ');
			}
		}
		return names.toString().trim();
	}

	@Test
	public void expandSavesAndLoadGivesTheSamePlaylist() throws Exception {
		for (Manager m : MANAGERS) {
			Playlist skeleton = skeleton(m);
			// The skeleton is handed over before every request, as the screen does.
			m.set.accept(skeleton);
			handle(start(m), expand(m));
			assertEquals(m.nn, "broadcast.PLAYLIST_EXPANDED broadcast.PLAYLIST_SAVED", actions(m));
			assertEquals(m.nn, PlaylistStatus.SAVED, m.status.apply(app));
			Playlist expanded = m.get.get();
			assertEquals(m.nn, 2, expanded.size());
			// The first broadcast must carry the skeleton's id.
			assertEquals(skeleton.id, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
			AudioItem first = expanded.getItem(0);
			assertTrue(first.isAsset());
			assertEquals("Track 1", first.title);
			// Asset tracks are found under the playlist's folder.
			app.getAssets().open(expanded.folder + "/" + first.url).close();

			m.set.accept(skeleton);
			// LOAD must produce a new object equal in identity and order to the expanded list,
			// with the folder, repeat mode and descriptions restored.
			handle(start(m), load(m, file(m)));
			assertEquals(m.nn, "broadcast.PLAYLIST_LOADED", actions(m));
			assertEquals(m.nn, PlaylistStatus.FRESH, m.status.apply(app));
			Playlist loaded = m.get.get();
			assertNotSame(expanded, loaded);
			assertTrue(loaded.isSamePlaylist(expanded));
			assertTrue(loaded.hasSameOrder(expanded));
			assertEquals(expanded.folder, loaded.folder);
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
			assertEquals("Tracks of the bundled playlist", loaded.getItem(1).description);
		}
	}

	@Test
	public void staleMissingAndUnreadableFilesAreNotLoaded() throws Exception {
		for (Manager m : MANAGERS) {
			m.set.accept(skeleton(m));
			handle(start(m), expand(m));
			Playlist expanded = m.get.get();
			// Two days exceeds the one-day max age, so the load must report STALE.
			assertTrue(app.getFileStreamPath(file(m)).setLastModified(System.currentTimeMillis() - 2 * DAY));
			handle(start(m), load(m, file(m)));
			assertEquals(m.nn, "broadcast.PLAYLIST_NOT_LOADED STALE", actions(m));

			handle(start(m), load(m, "missing.json"));
			assertEquals(m.nn, "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", actions(m));

			// Content that is no playlist fails without an exception. The stored status must not stay
			// LOADING, or the next screen would take the load as still running and start none.
			try (OutputStream out = new FileOutputStream(app.getFileStreamPath(file(m)))) {
				out.write("not a playlist".getBytes("UTF-8"));
			}
			handle(start(m), load(m, file(m)));
			assertEquals(m.nn, "broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", actions(m));
			assertEquals(m.nn, PlaylistStatus.ERROR_LOADING, m.status.apply(app));
			// A failed load must leave the playlist held by the manager unchanged.
			assertSame(m.nn, expanded, m.get.get());
		}
	}

	@Test
	public void cancelEndsInCancelled() throws Exception {
		for (Manager m : MANAGERS) {
			Playlist skeleton = skeleton(m);
			m.set.accept(skeleton);
			IntentService service = start(m);
			// CANCEL is delivered by onStartCommand before any request runs; the EXPAND and then
			// the LOAD on the same instance both end in ERROR with a cancel status, and the
			// skeleton stays in place.
			service.onStartCommand(new Intent(m.prefix() + "action.CANCEL", null, app, m.type), 0, 1);
			handle(service, expand(m));
			assertEquals(m.nn, "broadcast.ERROR CANCELLED_EXPANDING", actions(m));
			assertEquals(m.nn, PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
			assertSame(skeleton, m.get.get());

			received.clear();
			handle(service, load(m, file(m)));
			assertEquals(m.nn, "broadcast.ERROR CANCELLED_LOADING", actions(m));
		}
	}

	@Test
	public void cancelKeepsTheRequestsQueuedBehindIt() throws Exception {
		// IntentService's private worker looper, read by reflection to queue work on the worker
		// thread.
		Field workerLooper = IntentService.class.getDeclaredField("mServiceLooper");
		workerLooper.setAccessible(true);
		for (Manager m : MANAGERS) {
			m.set.accept(skeleton(m));
			IntentService service = start(m);
			Looper worker = (Looper) workerLooper.get(service);
			// The worker is busy with an earlier request while a SAVE and then a CANCEL arrive.
			CountDownLatch busy = new CountDownLatch(1);
			// Blocks the worker until countDown, so SAVE and CANCEL are queued behind this task.
			new Handler(worker).post(() -> {
				try {
					busy.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			});
			Intent save = new Intent(m.prefix() + "action.SAVE", null, app, m.type);
			save.putExtra(X + "FILENAME", file(m));
			service.onStartCommand(save, 0, 1);
			service.onStartCommand(new Intent(m.prefix() + "action.CANCEL", null, app, m.type), 0, 2);
			if (shadowOf(service).isStoppedBySelf()) {
				// The system ends a service that stopped itself; its worker then quits.
				service.onDestroy();
			}
			busy.countDown();
			// Waits for a broadcast or for the worker thread to end; only a SAVED broadcast passes
			// the asserts, so a worker that quit without running the SAVE fails.
			AppDriver.runUntil(() -> !received.isEmpty() || !worker.getThread().isAlive());
			assertEquals(m.nn, "broadcast.PLAYLIST_SAVED", actions(m));
			assertEquals(m.nn, PlaylistStatus.SAVED, m.status.apply(app));
		}
	}

	@Test
	public void remotePlaylistEntriesAreFetchedAndExpanded() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Paths ending .m3u get an M3U body, .pls a PLS body, and anything else a 404.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = path.endsWith(".m3u") ? "#EXTM3U\n#EXTINF:123,Song A\nsongs/a.mp3\n#EXTINF:-1,Radio\nhttp://radio.invalid/live\n"
					: path.endsWith(".pls") ? "[playlist]\nFile1=b.mp3\nTitle1=Song B\nLength1=60\nNumberOfEntries=1\n" : null;
			byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
			// A length of -1 tells HttpServer there is no response body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// Three entries expand to four items: the M3U adds two, the asset one and the PLS one.
			// Relative entries resolve against the list URL, so "songs/a.mp3" becomes base +
			// "songs/a.mp3"; the M3U entry with length -1 counts as a live source.
			Playlist playlist = new Playlist.PlaylistExpander("owner", "Audio448619/list")
					.addTracks(new String[] {base + "x.m3u", "track1.ogg", base + "y.pls"},
							new String[] {"M3U", "Local", "PLS"}, new String[] {"d1", "d2", "d3"},
							new String[] {"playlist", "asset", "playlist"})
					.build();
			assertEquals(4, playlist.size());
			assertEquals("Song A", playlist.getItem(0).title);
			assertEquals(base + "songs/a.mp3", playlist.getTrackUrl(0));
			assertTrue(playlist.getItem(0).isCacheable());
			assertTrue(playlist.getItem(1).source.isLive());
			assertTrue(playlist.getItem(2).isAsset());
			assertEquals(base + "b.mp3", playlist.getTrackUrl(3));
			assertEquals("Song B", playlist.getItem(3).title);

			// A remote list that cannot be fetched fails the expansion (the manager reports ERROR_EXPANDING).
			assertNull(new Playlist.PlaylistExpander("owner", "Audio448619/list")
					.addTracks(new String[] {base + "gone"}, new String[] {"t"}, new String[] {"d"},
							new String[] {"playlist"})
					.build());
		} finally {
			server.stop(0);
		}
	}
}
