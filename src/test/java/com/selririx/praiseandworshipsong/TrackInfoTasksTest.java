/*
 * Exercises the track-info AsyncTasks. Each one is started with execute and then passed to finish,
 * which waits for the background work and runs the main-thread callback. MetadataTask is pointed
 * at a local HttpServer that records the last request's path and User-Agent and returns a fixed
 * body. The retriever-based tasks read entries placed in ShadowMediaMetadataRetriever under a
 * matching DataSource, so no real media is decoded. Listeners store what they receive in lists,
 * which the assertions then read.
 */
package com.selririx.praiseandworshipsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info tasks: a live stream's 7.html stats, and a file's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	/**
	 * Set by serve and stopped in tearDown; tests that never call serve leave it null.
	 */
	private HttpServer server;
	/**
	 * Overwritten by each request on the server's thread, so these fields hold the last request's
	 * values; they are read only after finish returns.
	 */
	private String userAgent;
	private String path;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves body as every page of a local server; returns a stream URL on it. */
	private String serve(final String body) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The context "/" matches every path, so a request for /7.html gets the same body as any
		// other page.
		server.createContext("/", exchange -> {
			userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			path = exchange.getRequestURI().getPath();
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// The stream's path is "/;stream.mp3". The first test asserts that the request path was
		// "/7.html", so the task must ask the same host and port for that page instead.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	/** Runs the task's background part, then its main-thread result. */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// Waits up to 20 seconds for the background work and throws TimeoutException if it takes
		// longer. onPostExecute is posted to the main looper, so it runs only when the looper is
		// idled.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Records what a MetadataTask hands the helpers' fetch listener. */
	private static final class Fetch implements MetadataTask.FetchListener {
		final List<FetchedTrack> fetched = new ArrayList<>();
		final List<String> failed = new ArrayList<>();

		@Override
		public void onFetched(FetchedTrack track) {
			fetched.add(track);
		}

		@Override
		public void onFetchFailed(String url, int code) {
			failed.add(url + " " + code);
		}
	}

	@Test
	public void metadataTask_readsStatsOfTheStreamsHost() throws Exception {
		// The stats line maps in order to current listeners 12, status 1, peak 40, max 100, unique
		// 9 and bitrate 128. The title is everything after the sixth comma, so the commas inside
		// "Holy, Holy, Holy" survive.
		String url = serve("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>12,1,40,100,9,128,Choir - Holy, Holy, Holy</body></html>");
		Fetch fetch = new Fetch();
		MetadataTask task = new MetadataTask(fetch);
		task.execute(url);
		finish(task);

		assertEquals("/7.html", path);
		// The header is passed as the failure message, so a failing run shows what was sent.
		assertTrue(userAgent, userAgent.startsWith("Mozilla/"));
		assertTrue(fetch.failed.isEmpty());
		FetchedTrack track = fetch.fetched.get(0);
		assertEquals(12, track.currentListeners);
		assertEquals(1, track.status);
		assertEquals(40, track.peakListeners);
		assertEquals(100, track.maxListeners);
		assertEquals(9, track.uniqueListeners);
		assertEquals(128, track.bitrate);
		assertEquals("Choir - Holy, Holy, Holy", track.getTitle());
	}

	@Test
	public void metadataTask_pageWithoutStats_givesEmptyAndReportsTheUrl() throws Exception {
		String url = serve("<html><body>Welcome to my radio</body></html>");
		final List<Object> got = new ArrayList<>();
		// A TrackInfoTaskListener receives the track together with the URL that failed, here
		// badUrl.
		MetadataTask task = new MetadataTask(new TrackInfoTaskListener() {
			@Override
			public void onTrackInfoReady(AudioItem item, FetchedTrack track, String badUrl) {
				got.add(track);
				got.add(badUrl);
			}
		});
		task.execute(url);
		finish(task);

		// assertSame means the task must deliver the very object that empty() returns, not an
		// equal copy.
		assertSame(FetchedTrack.empty(), got.get(0));
		assertEquals(url, got.get(1));

		// Through a FetchListener the same page produces both callbacks: a failure with
		// NOT_STATS_PAGE and the empty track.
		Fetch fetch = new Fetch();
		MetadataTask again = new MetadataTask(fetch);
		again.execute(url);
		finish(again);
		assertEquals(url + " " + MetadataTask.NOT_STATS_PAGE, fetch.failed.get(0));
		assertSame(FetchedTrack.empty(), fetch.fetched.get(0));
	}

	@Test
	public void metadataTask_noServer_reportsTheUrl() throws Exception {
		int port;
		// Binds a free port and closes it at once, so the URL almost surely has no listener and
		// the connection is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port + "/stream";
		Fetch fetch = new Fetch();
		MetadataTask task = new MetadataTask(fetch);
		task.execute(url);
		finish(task);

		// NO_PAGE marks a page that could not be fetched at all; NOT_STATS_PAGE marks one that was
		// fetched but held no stats.
		assertEquals(url + " " + MetadataTask.NO_PAGE, fetch.failed.get(0));
		assertSame(FetchedTrack.empty(), fetch.fetched.get(0));
	}

	/** An asset's descriptor, over a small file. */
	private static AssetFileDescriptor asset() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[64]);
		}
		// Offset 0 and length 64 cover the whole file and match the DataSource the test builds.
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
	}

	@Test
	public void assetMetadataTask_readsTheAssetsTagsAndClosesIt() throws Exception {
		AssetFileDescriptor afd = asset();
		// The shadow finds metadata by this source, so it is built from the same descriptor,
		// offset and length the asset declares.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Amazing Grace");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Choir");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1779");
		final List<String> got = new ArrayList<>();
		AssetMetadataTask<AssetFileDescriptor> task = new AssetMetadataTask<>(new TrackInfoTask.TrackInfoCallback() {
			@Override
			public void onTrackInfo(String title, String album, String artist, String year) {
				// No album is added, and the expected string "Amazing Grace||The Choir|1779" shows
				// it arrives as an empty string.
				got.add(title + "|" + album + "|" + artist + "|" + year);
			}
		});
		task.execute(afd);
		finish(task);

		assertEquals("Amazing Grace||The Choir|1779", got.get(0));
		// An invalid descriptor proves the task closed the asset after reading it.
		assertFalse(afd.getFileDescriptor().valid());
	}

	@Test
	public void urlMetadataTask_unreadableFile_givesNullTrackInfo() throws Exception {
		String url = "http://127.0.0.1:1/missing.mp3";
		// The shadow throws for this source, so no network request is made; port 1 is never
		// contacted.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		final List<TrackInfo> got = new ArrayList<>();
		// A non-null placeholder, so assertNull proves the listener was called with null rather
		// than never called.
		got.add(new TrackInfo("", "", ""));
		UrlMetadataTask task = new UrlMetadataTask(new TrackInfoListener() {
			@Override
			public void onTrackInfo(TrackInfo trackInfo) {
				got.set(0, trackInfo);
			}
		});
		task.execute(url);
		finish(task);

		assertNull(got.get(0));
	}

	@Test
	public void metadataFetchTask_givesTheFilesTitleAndBitrate() throws Exception {
		String url = "http://127.0.0.1:1/hymn.mp3";
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Hymn");
		// 192000 is delivered as a bitrate of 192, so the task divides the value by 1000.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
		final List<FetchedTrack> got = new ArrayList<>();
		MetadataFetchTask task = new MetadataFetchTask(new AssetInfoTask.Listener() {
			@Override
			public void onAssetInfoPreExecute(AssetInfoTask<?> task) {
			}

			@Override
			public void onAssetInfoPostExecute(AssetInfoTask<?> task, FetchedTrack track) {
				got.add(track);
			}

			@Override
			public void onAssetInfoCancelled(AssetInfoTask<?> task) {
			}
		});
		task.execute(url);
		finish(task);

		assertEquals("Hymn", got.get(0).getTitle());
		assertEquals(192, got.get(0).bitrate);
	}
}
