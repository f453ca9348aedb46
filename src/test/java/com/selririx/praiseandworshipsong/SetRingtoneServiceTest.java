/*
 * Drives SetRingtoneService by calling its onHandleIntent with an audio item, a folder name and a
 * RingtoneManager type, then collects the local broadcasts it sends into results. LegacyMediaStore
 * is registered under the "media" authority, so the service's MediaStore inserts and updates land
 * in one SQLite table that the test can read back. After each run the main looper is idled so
 * queued broadcasts reach the receiver before any assertion. assertDefault then checks three
 * things: the copied file, the default URI that RingtoneManager reports, and the row behind that
 * URI.
 */
package com.selririx.praiseandworshipsong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts SetRingtoneService with the intent a screen sends. Robolectric's own media provider acts as
 * a scoped-storage MediaStore that refuses _data, so a legacy one (targetSdk 28) stands in for it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Shared prefix of the extras and broadcast actions; the receiver strips it, so results holds
	 * entries such as "RINGTONE_SET" or "ERROR".
	 */
	private static final String S = "com.selririx.praiseandworshipsong.SetRingtoneService.";

	/**
	 * Backs every media URI with the single table "files". Queries ignore the URI, updates find
	 * their row only by the URI's last segment, and deletes remove nothing and report zero rows.
	 */
	public static class LegacyMediaStore extends ContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// In-memory database; setUp builds a new provider for each test, so every test starts
			// with an empty table.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT,"
					+ " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, is_music INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The URI plays no part, so a row inserted through one collection URI can be read by
			// _id through any other.
			return db.query("files", projection, selection, args, null, null, order);
		}

		@Override
		public String getType(Uri uri) {
			// Looks up the row whose _id is the URI's last segment; when there is no such row the
			// type is null.
			Cursor c = query(uri, new String[] { "mime_type" }, "_id=?", new String[] { uri.getLastPathSegment() }, null);
			String type = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			return type;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row id from db.insert is appended to the URI the caller passed in; a failed
			// insert gives -1.
			return ContentUris.withAppendedId(uri, db.insert("files", null, values));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// The caller's selection is replaced by the _id from the URI. A collection URI such as
			// .../audio/media gives the segment "media", which matches no row, so that update
			// changes nothing and returns 0.
			return db.update("files", values, "_id=?", new String[] { uri.getLastPathSegment() });
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();
	private final List<String> results = new ArrayList<>();
	private LegacyMediaStore mediaStore;

	@Before
	public void setUp() {
		AppDriver.boot();
		// MediaStore URIs use the "media" authority, so they resolve to this provider instead of
		// Robolectric's own.
		mediaStore = Robolectric.buildContentProvider(LegacyMediaStore.class).create("media").get();
		IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
		filter.addAction(S + "ERROR");
		// An intent with no categories still matches; the filter rejects only intents that carry a
		// category it lacks.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction().substring(S.length()));
			}
		}, filter);
	}

	/**
	 * Calls onHandleIntent directly on the test thread, so all the copying and media-store work is
	 * done by the time it returns.
	 */
	private void run(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(S + "AUDIO_ITEM", item);
		intent.putExtra(S + "AUDIO_FOLDER", folder);
		intent.putExtra(S + "RINGTONE_TYPE", type);
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Local broadcasts are delivered through a main-looper handler, so results stays empty
		// until this idle runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * For a ringtone: the copy must be Ringtones/track1.ogg and not empty. The default ringtone
	 * URI's last segment is then used as the _id of a row whose _data is that path, whose title
	 * matches, whose flag column is 1 and whose is_music is 0.
	 */
	private void assertDefault(int type, String dir, String name, String title, String flag) {
		File copy = new File(Environment.getExternalStoragePublicDirectory(dir), name);
		// length() is 0 for a file that does not exist, so this also proves the copy exists.
		assertTrue(copy.length() > 0);
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		assertNotNull(uri);
		Cursor c = mediaStore.query(uri, new String[] { "_data", "title", flag, "is_music" }, "_id=?",
				new String[] { uri.getLastPathSegment() }, null);
		assertTrue(c.moveToFirst());
		assertEquals(copy.getAbsolutePath(), c.getString(0));
		assertEquals(title, c.getString(1));
		assertEquals(1, c.getInt(2));
		assertEquals(0, c.getInt(3));
		c.close();
	}

	@Test
	public void assetTrackBecomesDefaultRingtone() {
		run(new AudioItem("Track one", "", "track1.ogg", AudioItem.Source.ASSET), "Audio448619", RingtoneManager.TYPE_RINGTONE);
		assertEquals(List.of("RINGTONE_SET"), results);
		assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "track1.ogg", "Track one", "is_ringtone");
	}

	@Test
	public void remoteTrackBecomesDefaultAlarm() throws Exception {
		// Port 0 lets the system pick a free port, which the URL below reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a/song.mp3", exchange -> {
			// 1000 zero bytes, sent with a matching Content-Length.
			byte[] body = new byte[1000];
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a/song.mp3";
			// assertDefault expects the copy to be named song.mp3, the last segment of this URL's
			// path.
			run(new AudioItem("Song", "", url, AudioItem.Source.FILE), "Audio448619", RingtoneManager.TYPE_ALARM);
		} finally {
			// The run is synchronous, so the download is already finished when the server stops.
			server.stop(0);
		}
		assertEquals(List.of("RINGTONE_SET"), results);
		assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "song.mp3", "Song", "is_alarm");
	}

	@Test
	public void missingAssetReportsError() {
		run(new AudioItem("Gone", "", "gone.ogg", AudioItem.Source.ASSET), "Audio448619", RingtoneManager.TYPE_NOTIFICATION);
		// A missing asset must produce only ERROR: no file in Notifications, and no default
		// notification URI set.
		assertEquals(List.of("ERROR"), results);
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "gone.ogg").exists());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
