/*
 * Runs the Audio448660 screen as a user would, from launch through playback, modes, sharing and
 * setting sounds. It then checks how track info is read for asset files, live streams and missing
 * items. start() opens the screen, looks up the bound AudioService and waits until the list shows
 * two rows; field a always points at the screen under test. A small local HTTP server stands in
 * for a stream's stats page, and hits counts every request to it. setUp keys each asset data
 * source by its apk offset, as asset() does, and gives every track 1000 ms.
 */
package com.selririx.praiseandworshipsong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio448660 screen as a user runs it, then the track-info rules its helpers
 * carry. Asset tracks play under ShadowMediaPlayer, each lasting a second.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio448660Test {
	/**
	 * Package prefix used to build the extra keys of SetRingtoneService and the playlist manager.
	 */
	private static final String P = "com.selririx.praiseandworshipsong.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Replaced by each start(); tests that open a second screen put the first one back when they
	 * need it.
	 */
	private Audio448660 a;
	private AudioService service;
	/**
	 * Holds only the latest server; a test that serves twice stops the first itself, and tearDown
	 * stops the last one.
	 */
	private HttpServer server;
	/**
	 * Atomic because the server's handler runs on the server's own thread.
	 */
	private final AtomicInteger hits = new AtomicInteger();

	@Before
	public void setUp() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// 1000 ms per track, so the total time reads "0:01".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * The service is looked up after the screen starts, and the list is awaited so rows can be
	 * read at once.
	 */
	private void start(Intent intent) {
		a = AppDriver.start(Audio448660.class, intent);
		service = AppDriver.service(AudioService.class);
		showsList();
	}

	/** Runs the playlist manager until the screen's list shows its two tracks. */
	private void showsList() {
		AppDriver.runUntil(() -> {
			RecyclerView.Adapter<?> adapter = ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
			return adapter != null && adapter.getItemCount() == 2;
		});
	}

	private PlaylistStatus status() {
		return Audio448660_PlaylistManager.readStatus(app);
	}

	private void start() {
		start(new Intent(app, Audio448660.class));
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		AppDriver.runStartedServices();
		AppDriver.idle();
	}

	/** Picks the row's context-menu entry of that group, as a long press on the row builds it. */
	private void contextItem(int position, int group) {
		// Builds the context menu directly from the row instead of showing it, then delivers the
		// chosen item to the screen.
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				a.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		// Reached only when the row's menu has no item in that group.
		fail("no group " + group);
	}

	private Menu menu() {
		// Rebuilds the toolbar menu so its check marks reflect the stored modes before they are
		// read.
		a.invalidateOptionsMenu();
		AppDriver.idle();
		return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
	}

	private View infoDialog() {
		// The progress dialog is not a support AlertDialog, so this waits past it to the info
		// dialog and returns that dialog's scroll view.
		AppDriver.runUntil(() -> a.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof AlertDialog);
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	/**
	 * Returns the same "asset@offset" key the transform in setUp produces for the file, for
	 * registering tags.
	 */
	private static String asset(String file) throws Exception {
		try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio448660/" + file)) {
			return "asset@" + fd.getStartOffset();
		}
	}

	/** A local server whose every page is body; gives a stream URL on it. */
	private String serve(String body) throws Exception {
		// Port 0 lets the system pick a free port; the URL is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The context "/" catches every path, so the ";stream" suffix reaches the same handler.
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length sent is the UTF-8 byte count, which is the body written.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
	}

	/** Asks for a track's info as the context menu does, for a track of any kind. */
	private void askInfo(AudioItem item) {
		// Sets the item first because showDialog(3) reads it; with no item set, the screen shows a
		// failure instead.
		a.trackInfoItem = item;
		a.showDialog(3);
	}

	@Test
	public void startScreen_expandsAndSavesThePlaylist_thenLoadsIt_andHomeGoesBack() throws Exception {
		Activity main = AppDriver.startLauncher();
		ListView screens = (ListView) main.findViewById(R.id.screens);
		int position = -1;
		// Keeps the last row titled "Worship Songs"; position stays -1 if none matches.
		for (int i = 0; i < screens.getCount(); i++) {
			if ("Worship Songs".equals(screens.getItemAtPosition(i))) {
				position = i;
			}
		}
		shadowOf(screens).performItemClick(position);
		a = (Audio448660) AppDriver.followStartedActivity(main);
		showsList();
		AppDriver.runUntil(() -> status() == PlaylistStatus.SAVED);

		File saved = app.getFileStreamPath("Audio448660_playlist.json");
		assertTrue(saved.exists());
		assertEquals("Track 1", text(row(0), R.id.row_title));
		assertEquals("Track 2", text(row(1), R.id.row_title));
		assertEquals("Tracks of the bundled playlist", text(row(1), R.id.row_description));
		assertEquals("No track", text(a.getWindow().getDecorView(), R.id.track_title));

		// A new start loads the saved file (marked here) instead of expanding again.
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// Renames a track in the saved file, so seeing "Saved 2" proves the next start loaded the
		// file rather than expanding again.
		Files.write(saved.toPath(), json.replace("Track 2", "Saved 2").getBytes(StandardCharsets.UTF_8));
		Audio448660 first = a;
		start();
		assertEquals("Saved 2", text(row(1), R.id.row_title));
		assertEquals("Saved 2", Audio448660_PlaylistManager.getCurrentPlaylist().getItem(1).title);

		// Home is checked on the first screen, not the one opened for the reload.
		a = first;
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void tapPlaysTheTrack_andTheControlsFollow() {
		start();
		row(1).performClick();
		AppDriver.runStartedServices();
		AppDriver.idle();

		assertTrue(service.isPlaying());
		assertEquals("Track 2", service.getCurrentItem().title);
		View controls = a.findViewById(R.id.music_controls);
		assertEquals("Track 2", text(controls, R.id.track_title));
		assertEquals("0:01", text(controls, R.id.time_total));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void pauseResumeNextPreviousSeekAndStop() {
		start();
		row(0).performClick();
		// click() below idles the looper, so only the started services are run here.
		AppDriver.runStartedServices();
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());

		click(R.id.next);
		assertEquals("Track 2", service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Track 1", service.getCurrentItem().title);

		// Paused before seeking, so the position can be checked as exactly 600.
		click(R.id.pause);
		SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
		AppDriver.idle();
		assertEquals(600, service.getPosition());

		shadowOf(a).clickMenuItem(R.id.stop);
		AppDriver.runStartedServices();
		AppDriver.idle();
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeat_areRemembered() {
		start();
		// One tap sets ONE_TRACK, confirmed by both the service and the toast.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		// A fresh screen must show the stored modes: repeat of all tracks from the menu and
		// shuffle from the button.
		start();
		Menu menu = menu();
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void trackInfo_showsProgressThenTheFilesTags() throws Exception {
		// Only artist and year are tagged, so the album line must be hidden.
		ShadowMediaMetadataRetriever.addMetadata(asset("track1.ogg"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Choir");
		ShadowMediaMetadataRetriever.addMetadata(asset("track1.ogg"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1779");
		start();
		contextItem(0, 6);
		// Right after the request the progress dialog is the one showing.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		View info = infoDialog();
		assertEquals("Track 1", text(info, R.id.title_text));
		assertEquals("The Choir", text(info, R.id.artist_text));
		assertEquals("1779", text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		// A file has no stream stats, so their heading is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		assertEquals("First sample track", text(info, R.id.description_text));
	}

	@Test
	public void setAsNotificationSound_goesThroughBothPermissions() {
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		start();
		// Group 2 is the notification-sound entry; it is also the request code checked below.
		contextItem(0, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
		// Storage is granted before the permission result is delivered.
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		a.onRequestPermissionsResult(2, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});

		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Track 1", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio448660", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void share_aRowOrWhatIsPlaying() {
		start();
		// Group 4 shares the long-pressed row's track.
		contextItem(0, 4);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));

		row(1).performClick();
		AppDriver.runStartedServices();
		shadowOf(a).clickMenuItem(R.id.share);
		assertEquals("Listening to Track 2", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void gotoCurrentTrack() {
		start();
		shadowOf(a).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		// The share entry is still in the rebuilt menu.
		assertNotNull(menu().findItem(R.id.share));
	}

	@Test
	public void refresh_showsProgressAndExpandsAndSavesTheListAgain() {
		start();
		// Waits for the first save, so the list taken next is the saved one.
		AppDriver.runUntil(() -> status() == PlaylistStatus.SAVED);
		Playlist before = Audio448660_PlaylistManager.getCurrentPlaylist();
		Menu menu = menu();
		MenuItem refresh = menu.findItem(R.id.refresh);
		menu.performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());

		AppDriver.runUntil(() -> !refresh.isActionViewExpanded());
		// Refresh gives the manager a new list object, which is then saved again.
		assertNotSame(before, Audio448660_PlaylistManager.getCurrentPlaylist());
		assertEquals("Track 2", text(row(1), R.id.row_title));
		AppDriver.runUntil(() -> status() == PlaylistStatus.SAVED);
	}

	@Test
	public void autoPlayTrack_playsThatTrackOnce() {
		start(new Intent(app, Audio448660.class).putExtra("AutoPlayTrack", 1));
		AppDriver.runStartedServices();
		AppDriver.idle();
		assertTrue(service.isPlaying());
		assertEquals("Track 2", service.getCurrentItem().title);
	}

	@Test
	public void liveStream_showsItsStats_andAUrlWithoutStatsIsNotAskedAgain() throws Exception {
		start();
		// Per the checks below, the first comma field is the listener count, the fifth the unique
		// count, and the last the song, which is added under the title.
		String url = serve("<html><body>12,1,40,100,9,128,Amazing Grace</body></html>");
		askInfo(new AudioItem("Radio", "Live", url, AudioItem.Source.LIVE));
		View info = infoDialog();
		assertEquals("Radio\n\nAmazing Grace", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 12 (9 unique)"));
		// Stopped before serve() replaces the field with a second server.
		server.stop(0);

		// A page without the comma fields has no stats, so its URL is recorded as bad.
		String bad = serve("<html><body>Welcome</body></html>");
		AudioItem radio = new AudioItem("Radio", "Live", bad, AudioItem.Source.LIVE);
		askInfo(radio);
		// Waits for the read to end before the dialog is inspected.
		AppDriver.runUntil(() -> a.trackInfoTask == null);
		info = infoDialog();
		assertEquals(bad, a.lastBadUrl);
		assertEquals("Radio", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

		// Cleared so infoDialog() waits for the next dialog rather than returning the current one.
		a.showingTrackInfo = false;
		askInfo(radio);
		assertEquals("Live", text(infoDialog(), R.id.description_text));
		// One request per server: the third ask, for the bad URL, is answered without fetching
		// again.
		assertEquals(2, hits.get());
	}

	@Test
	public void nothingToRead_showsTitleOnly_andNothingPendingShowsTheFailure() {
		start();
		// An asset that does not exist leaves only the playlist's title and description, and the
		// item is cleared afterwards.
		askInfo(new AudioItem("Lost", "Gone", "missing.ogg", AudioItem.Source.ASSET));
		View info = infoDialog();
		assertEquals("Lost", text(info, R.id.title_text));
		assertEquals("Gone", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertNull(a.trackInfoItem);

		// With no item pending, dialog 3 is not created and a toast reports the failure.
		a.showDialog(3);
		AppDriver.idle();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getDialogById(3));
	}

	@Test
	public void aListTheManagerLoads_replacesTheScreens_withTheStoredModes() {
		start();
		shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
		// Builds the same two tracks from the bundled arrays and playlist, independent of the
		// screen's list.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio448660.class.getName(),
				"Audio448660/playlist_874762_495624_448660");
		Resources res = app.getResources();
		Playlist saved = expander.addTracks(res.getStringArray(R.array.Audio448660_track_files),
				res.getStringArray(R.array.Audio448660_track_titles), res.getStringArray(R.array.Audio448660_track_descriptions),
				res.getStringArray(R.array.Audio448660_track_types)).build();
		// Index 1, so the loaded list must make the second row current.
		saved.setCurrentIndex(1);
		Audio448660_PlaylistManager.setCurrentPlaylist(saved);
		// Saves this list under the screen's file name, then asks the manager to load it back.
		app.startService(new Intent(Audio448660_PlaylistManager.getActionPrefix() + "action.SAVE", null, app,
				Audio448660_PlaylistManager.class).putExtra(P + "PlaylistManager.extra.FILENAME", "Audio448660_playlist.json"));
		// As the playback service does when it starts cold.
		app.startService(Audio448660_PlaylistManager.createLoadIntent(app, "Audio448660_playlist.json"));
		final Playlist shown = service.getPlaylist();
		// Waits for a playlist that is neither the one shown before nor the object saved, meaning
		// the loaded copy.
		AppDriver.runUntil(() -> service.getPlaylist() != shown && service.getPlaylist() != saved);

		Playlist loaded = service.getPlaylist();
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
		TextView title = (TextView) row(1).findViewById(R.id.row_title);
		// The current row's title is drawn bold.
		assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
	}
}
