/*
 * Drives the Audio448633 playlist screen end to end under Robolectric: each test opens it from the
 * launcher list, waits for the playlist manager's worker to fill the two-row list, then taps rows,
 * buttons and menus and checks the AudioService state, the screen's views, toasts and started
 * intents. Shared helpers turn view clicks into service and looper runs, so one tap leaves the
 * service settled before its asserts. Media playback and metadata are faked by shadows set up
 * before each test and reset after. The live-stream tests also run a small local HTTP server,
 * which is kept in a field so teardown can stop it.
 */
package com.selririx.praiseandworshipsong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio448633 screen as a user runs it from the start screen; its manager expands its playlist into
 * two asset tracks that play under ShadowMediaPlayer (100 s each); the track-info helpers show what
 * the tasks read.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio448633Test {
	/**
	 * Package prefix used both for the launcher's screen class names and for the intent extra keys
	 * read by the tests.
	 */
	private static final String P = "com.selririx.praiseandworshipsong.";
	/**
	 * Set only by serve(); stays null in the tests that don't need a stream page, which is why
	 * tearDown checks it.
	 */
	private HttpServer server;

	@Before
	public void setUp() {
		// An asset's data source is named by its offset in the apk.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Every source reports a 100000 ms duration with no preparation delay, so a track's total
		// time shows as 100000 / 1000 = 100 s, formatted as "1:40".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(100000, 0));
	}

	@After
	public void tearDown() {
		// Clears the descriptor transform so it can't leak into a later test.
		DataSource.reset();
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * The row index is looked up by class name in the same array the launcher lists, so the click
	 * picks this screen wherever it sits in that list.
	 */
	private static Audio448633 open() throws Exception {
		Activity start = AppDriver.startLauncher();
		int row = Arrays.asList(start.getResources().getStringArray(R.array.screen_classes)).indexOf(P + "Audio448633");
		((ListView) start.findViewById(R.id.screens)).performItemClick(null, row, row);
		// The activity the launcher started is taken from it and driven through its lifecycle, so
		// the screen is a real started activity.
		Audio448633 screen = (Audio448633) AppDriver.followStartedActivity(start);
		// Returns only once both playlist rows exist, so callers can use row() right away.
		showsList(screen);
		return screen;
	}

	/** Runs the started services (the manager's worker on its own thread) until the list shows. */
	private static void showsList(Audio448633 screen) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Services and loopers are run until the adapter exists and holds exactly two items, the
		// two bundled tracks.
		AppDriver.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
	}

	/** The manager's broadcasts as the app gets them: "EXPANDED", "NOT_LOADED NOT_FOUND"... */
	private static List<String> managerBroadcasts() {
		// The app must be booted before its application context is used to register the receiver.
		AppDriver.boot();
		List<String> seen = new ArrayList<>();
		// Each broadcast is recorded by its suffix after this prefix, for example "LOADED", so
		// tests compare short names.
		String prefix = Audio448633_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_";
		IntentFilter filter = new IntentFilter();
		Arrays.asList("LOADED", "NOT_LOADED", "EXPANDED", "SAVED").forEach(a -> filter.addAction(prefix + a));
		// Every category of an intent must be in the filter, so adding the default one lets
		// intents that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent in) {
				String status = in.getStringExtra(P + "PlaylistManager.extra.STATUS");
				// The status extra, when present, is appended after a space, giving entries like
				// "NOT_LOADED NOT_FOUND"; without it only the suffix is stored.
				seen.add(in.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
			}
		}, filter);
		return seen;
	}

	private static void run() {
		// Started services run first so the work a click queued reaches the service, then idling
		// the main looper delivers its callbacks to the screen.
		AppDriver.runStartedServices();
		AppDriver.idle();
	}

	private static AudioService service() {
		return AppDriver.service(AudioService.class);
	}

	private static View row(Audio448633 screen, int index) {
		// The view holder is null for a row that isn't laid out, so this only works for rows 0 and
		// 1 once showsList has returned.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	private static void tap(Audio448633 screen, int index) {
		row(screen, index).performClick();
		run();
	}

	private static void click(Audio448633 screen, int id) {
		screen.findViewById(id).performClick();
		run();
	}

	private static String text(Object in, int id) {
		// Accepts a dialog, a view or an activity; any other object fails the final cast to
		// Activity.
		View view = in instanceof Dialog ? ((Dialog) in).findViewById(id)
				: in instanceof View ? ((View) in).findViewById(id) : ((Activity) in).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/** The row's context menu, as its long press builds it; then the entry with that title. */
	private static void contextMenu(Audio448633 screen, int index, String entry) {
		// RoboMenu is a plain menu, so this local class adds the ContextMenu interface the
		// screen's context-menu callback needs.
		class RowMenu extends RoboMenu implements ContextMenu {
			RowMenu() {
				super(screen);
			}

			/**
			 * Header calls only return this; the tests check entries, not the menu header.
			 */
			public ContextMenu setHeaderTitle(int titleRes) { return this; }
			public ContextMenu setHeaderTitle(CharSequence title) { return this; }
			public ContextMenu setHeaderIcon(int iconRes) { return this; }
			public ContextMenu setHeaderIcon(Drawable icon) { return this; }
			public ContextMenu setHeaderView(View view) { return this; }
			public void clearHeader() { }
		}
		RowMenu menu = new RowMenu();
		screen.onCreateItemContextMenu(menu, index);
		// The entry is found by its shown title, so a renamed title string would make this lookup
		// fail.
		screen.onContextItemSelected(menu.findMenuItem(entry));
	}

	/** Waits for the track-info dialog (2) to show after the progress dialog (3). */
	private static Dialog infoDialog() {
		// ProgressDialog doesn't extend the support AlertDialog, so this waits past the progress
		// dialog until the info dialog is the latest one and showing.
		AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static DataSource asset(String file) throws IOException {
		try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio448633/" + file)) {
			// Builds the same "asset@offset" key that the transform in setUp gives the player, so
			// metadata added under it is what the retriever reads for that asset; the descriptor
			// is closed once the offset is read.
			return DataSource.toDataSource("asset@" + afd.getStartOffset());
		}
	}

	private static Menu optionsMenu(Audio448633 screen) {
		// The popup only supplies a real Menu instance anchored to a view; it is never shown.
		Menu menu = new PopupMenu(screen, screen.findViewById(R.id.play)).getMenu();
		screen.onCreateOptionsMenu(menu);
		// Preparing after creating is what applies the saved shuffle and repeat states as checked
		// items.
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void thePlaylistIsExpandedAndSavedTheFirstTimeAndLoadedFromTheFileLater() throws Exception {
		List<String> seen = managerBroadcasts();
		Audio448633 screen = open();
		AppDriver.runUntil(() -> seen.contains("SAVED"));
		// With no saved file the manager reports NOT_FOUND, expands the playlist, then saves it,
		// in that order.
		assertEquals(Arrays.asList("NOT_LOADED NOT_FOUND", "EXPANDED", "SAVED"), seen);
		assertEquals(PlaylistStatus.SAVED, Audio448633_PlaylistManager.readStatus(screen));
		assertTrue(screen.getFileStreamPath("Audio448633_playlist.json").exists());
		assertEquals("Hymns", screen.getTitle().toString());
		assertEquals("Track 1", text(row(screen, 0), R.id.row_title));
		assertEquals("Tracks of the bundled playlist", text(row(screen, 1), R.id.row_description));
		assertEquals("No track", text(screen, R.id.track_title));

		// A later start loads the saved file instead of expanding again.
		seen.clear();
		// The file written on the first run now exists, so this start must load it instead of
		// expanding again.
		Audio448633 again = AppDriver.start(Audio448633.class, new Intent());
		showsList(again);
		assertEquals("LOADED", seen.get(0));
		assertFalse(seen.contains("EXPANDED"));
		assertEquals("Track 2", text(row(again, 1), R.id.row_title));
	}

	@Test
	public void aTapPlaysTheTrackAndTheControlsFollow() throws Exception {
		Audio448633 screen = open();
		tap(screen, 1);
		assertTrue(service().isPlaying());
		assertEquals("Track 2", service().getCurrentItem().title);
		assertEquals("Track 2", text(screen, R.id.track_title));
		// 100000 ms from the media info provider gives 1 minute and 40 seconds.
		assertEquals("1:40", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void pauseThenPlayResumes() throws Exception {
		Audio448633 screen = open();
		tap(screen, 0);
		click(screen, R.id.pause);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(screen, R.id.play);
		assertTrue(service().isPlaying());
		assertEquals("Track 1", service().getCurrentItem().title);
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() throws Exception {
		Audio448633 screen = open();
		tap(screen, 0);
		click(screen, R.id.next);
		assertEquals("Track 2", service().getCurrentItem().title);
		assertEquals("Track 2", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		assertEquals("Track 1", service().getCurrentItem().title);
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		Audio448633 screen = open();
		tap(screen, 0);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would, to seek to 30000 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		AppDriver.idle();
		// The position may have advanced a little after the seek, so any value below 31000 ms is
		// accepted; both still show as "0:30".
		assertTrue(service().getPosition() >= 30000 && service().getPosition() < 31000);
		assertEquals("0:30", text(screen, R.id.time_current));
	}

	@Test
	public void stopFromTheMenuStops() throws Exception {
		Audio448633 screen = open();
		tap(screen, 0);
		// Goes through the activity's options-item path, which must be followed by run() to reach
		// the service.
		shadowOf(screen).clickMenuItem(R.id.stop);
		run();
		assertTrue(service().isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreRemembered() throws Exception {
		Audio448633 screen = open();
		click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

		// A new screen instance must read both modes back from what the clicks above stored.
		Audio448633 again = AppDriver.start(Audio448633.class, new Intent());
		Menu menu = optionsMenu(again);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void trackInfoShowsTheProgressThenTheAssetsTags() throws Exception {
		// Metadata is registered before the screen opens, keyed by the asset's offset so the
		// retriever finds it for track 1.
		ShadowMediaMetadataRetriever.addMetadata(asset("track1.ogg"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Choir");
		ShadowMediaMetadataRetriever.addMetadata(asset("track1.ogg"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hymns");
		ShadowMediaMetadataRetriever.addMetadata(asset("track1.ogg"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1779");
		Audio448633 screen = open();
		contextMenu(screen, 0, "Track info");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);

		Dialog info = infoDialog();
		// The progress dialog, id 3, must be gone once the info dialog shows.
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals("Track 1", text(info, R.id.title_text));
		assertEquals("The Choir", text(info, R.id.artist_text));
		assertEquals("Hymns", text(info, R.id.album_text));
		assertEquals("1779", text(info, R.id.year_text));
		assertEquals("First sample track", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertTrue(screen.showingTrackInfo);
	}

	@Test
	public void setAsNotificationSoundGoesThroughBothPermissionsToTheService() throws Exception {
		Audio448633 screen = open();
		AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		// Write-settings access is denied first so the screen must send the user to the system
		// settings page.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextMenu(screen, 0, "Set as notification sound");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		// The settings page is started for a result and names this package in its data URI.
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + screen.getPackageName(), settings.intent.getDataString());

		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Returning from settings with access now allowed moves on to asking for external storage.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

		// Only after both permissions are granted is the ringtone service started with the item,
		// folder and type.
		Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Track 1", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio448633", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void shareSendsTheTracksText() throws Exception {
		Audio448633 screen = open();
		contextMenu(screen, 1, "Share");
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Track 2", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshShowsItsProgressUntilThePlaylistIsExpandedAgainAndSaved() throws Exception {
		List<String> seen = managerBroadcasts();
		Audio448633 screen = open();
		AppDriver.runUntil(() -> seen.contains("SAVED"));
		seen.clear();
		// The user taps Refresh in the toolbar.
		MenuBuilder menu = (MenuBuilder) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		// The refresh item's action view is expanded while the playlist is rebuilt and collapsed
		// once it is saved again.
		var refresh = menu.findItem(R.id.refresh);
		menu.performItemAction(refresh, 0);
		assertTrue(refresh.isActionViewExpanded());
		AppDriver.runUntil(() -> seen.contains("SAVED"));
		// A refresh skips loading and goes straight to expanding and saving.
		assertEquals(Arrays.asList("EXPANDED", "SAVED"), seen);
		assertFalse(refresh.isActionViewExpanded());
		Playlist expanded = Audio448633_PlaylistManager.getCurrentPlaylist();
		// The service's playlist must be the very instance the manager now holds.
		assertSame(expanded, service().getPlaylist());
		assertEquals("Track 2", text(row(screen, 1), R.id.row_title));
	}

	@Test
	public void goToCurrentTrackSaysNoneIsPlaying() throws Exception {
		Audio448633 screen = open();
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void homeGoesBackToTheStartScreen() throws Exception {
		Audio448633 screen = open();
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/** Serves the body as every page of a local server, counting the requests; gives a stream URL on it. */
	private String serve(final String[] body, final AtomicInteger hits) throws IOException {
		// Port 0 lets the system choose a free port, read back below to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A context on "/" answers every path, so the returned stream URL and any page under it
		// reach this handler and each request adds one to hits.
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			// Read at every request, so a test can change body[0] between requests to serve a
			// different page.
			byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@Test
	public void liveStreamInfoShowsItsStatsAndAFailedPageIsNotAskedAgain() throws Exception {
		// The asserts show how this line is read: the first field as listeners, the fifth as
		// unique listeners and the last as the current song.
		String[] body = {"<html><body>12,1,40,100,9,128,Choir - Holy</body></html>"};
		AtomicInteger hits = new AtomicInteger();
		String url = serve(body, hits);
		Audio448633 screen = open();
		AudioItem live = new AudioItem("Praise Radio", "Live praise", url, AudioItem.Source.LIVE);
		screen.pendingTrackInfoItem = live;
		screen.showDialog(3);
		Dialog info = infoDialog();
		String nl = System.getProperty("line.separator");
		assertEquals("Praise Radio" + nl + nl + "Choir - Holy", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online" + nl + "Listeners: 12 (9 unique)"));
		info.dismiss();

		// A page without the expected line makes the fetch fail, so the URL is recorded as bad and
		// only the title is shown.
		body[0] = "<html><body>Welcome</body></html>";
		screen.pendingTrackInfoItem = live;
		screen.showDialog(3);
		info = infoDialog();
		assertEquals(url, screen.lastBadUrl);
		assertEquals("Praise Radio", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		info.dismiss();

		screen.pendingTrackInfoItem = live;
		screen.showDialog(3);
		assertEquals("Praise Radio", text(infoDialog(), R.id.title_text));
		// Two hits: the first and second dialogs fetched the page, while the third skipped the URL
		// already recorded as bad.
		assertEquals(2, hits.get());
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsTitleAndDescriptionOnly() throws Exception {
		Audio448633 screen = open();
		screen.pendingTrackInfoItem = new AudioItem("Lost Song", "Not in the app", "missing.ogg", AudioItem.Source.ASSET);
		screen.showDialog(3);
		Dialog info = infoDialog();
		assertEquals("Lost Song", text(info, R.id.title_text));
		assertEquals("Not in the app", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		// The pending item and the task are both cleared once the dialog shows, even when the
		// asset can't be opened.
		assertNull(screen.pendingTrackInfoItem);
		assertNull(screen.trackInfoTask);
	}

	@Test
	public void progressWithNothingToFetchClosesWithAToast() throws Exception {
		Audio448633 screen = open();
		// Nothing is pending, so the progress dialog has no item to look up.
		screen.showDialog(3);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		AppDriver.idle();
		// The progress dialog closes on its own and a toast says the info couldn't be fetched.
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
