/*
 * Opens the Audio448669 screen from the start screen's list and checks, through Robolectric, that
 * the playlist manager, the playback service and the dialogs behave as a user sees them. open()
 * records the manager's broadcasts in heard before clicking the row, then waits for the two-track
 * list and takes the AudioService; later starts of the screen call showList() again to refresh
 * that reference. Taps and menu picks run started services and idle the main looper before
 * anything is asserted. Track-info requests go through trackInfo(), which recreates the dialog
 * each time, and stream stats come from a local HTTP server whose body a test can change between
 * requests.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio448669 screen as a user runs it from the start screen, with the playback service run by
 * the driver. The playlist manager expands its list (track2.ogg from a bundled .m3u); the tracks play
 * under ShadowMediaPlayer, a minute each.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio448669Test {
	private static final String P = "com.selririx.praiseandworshipsong.";
	/**
	 * Start of every manager broadcast action; the receiver strips it together with the
	 * "broadcast.PLAYLIST_" part.
	 */
	private static final String MANAGER = Audio448669_PlaylistManager.getPackagePrefix();

	/** The manager's broadcasts in order ("NOT_LOADED NOT_FOUND", "EXPANDED", ...). */
	private final List<String> heard = new ArrayList<>();

	/**
	 * Replaced whenever a test starts the screen again; every helper reads the current value.
	 */
	private Audio448669 screen;
	private AudioService service;
	/**
	 * Set only by the stream test; tearDown stops it so its port is released.
	 */
	private HttpServer server;

	@Before
	public void setUp() {
		// An asset's data source is named by its offset in the apk.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Each track plays for 60000 ms, shown as "1:00".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void open() throws Exception {
		Activity start = AppDriver.startLauncher();
		// The receiver is registered before the row is clicked, so the manager's first broadcast
		// is not missed.
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
			filter.addAction(MANAGER + "broadcast.PLAYLIST_" + b);
		}
		// Needed to match the category the manager's broadcasts are compared against.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(start).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(Audio448669_PlaylistManager.EXTRA_STATUS);
				// Nineteen is the length of "broadcast.PLAYLIST_" (10 plus 9), so
				// "…broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND becomes "NOT_LOADED
				// NOT_FOUND".
				heard.add(intent.getAction().substring(MANAGER.length() + 19) + (status != null ? " " + status : ""));
			}
		}, filter);
		// The row is found by the screen's full class name in the array that lists the screens, so
		// the test follows the list's order rather than a fixed position.
		int row = Arrays.asList(start.getResources().getStringArray(R.array.screen_classes)).indexOf(P + "Audio448669");
		((ListView) start.findViewById(R.id.screens)).performItemClick(null, row, row);
		// Follows the activity start that the click asked for and creates that screen.
		screen = (Audio448669) AppDriver.followStartedActivity(start);
		showList();
	}

	/** Runs the started services (the manager's worker among them) until the list shows. */
	private void showList() {
		// The list fills only after the manager's worker finishes, so the wait checks both the
		// adapter and its two items.
		AppDriver.runUntil(() -> adapter() != null && adapter().getItemCount() == 2);
		// Read after the list shows, by which time the screen has started the service.
		service = AppDriver.service(AudioService.class);
	}

	private RecyclerView.Adapter<?> adapter() {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	private View row(int position) {
		// Throws if the row is not laid out; callers use it only after showList().
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private String rowText(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Gives null for a view that is not visible, so one assertion checks both hidden views and
		// shown text.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void tap(View view) {
		// Fails the test if nothing handled the click.
		assertTrue(view.performClick());
		AppDriver.runStartedServices();
		AppDriver.idle();
	}

	private void menu(int id) {
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		// The menu action may only queue a service start, so services run before idling.
		AppDriver.runStartedServices();
		AppDriver.idle();
	}

	private void contextMenu(int position, int titleRes) {
		// A long press must be handled, or the context menu never shows.
		assertTrue(row(position).performLongClick());
		AppDriver.idle();
		// Under Robolectric the context menu shows as a framework AlertDialog whose list holds the
		// entry titles.
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String title = screen.getString(titleRes);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Entries are matched by their text against the string resource, so the first entry
			// with that title is picked.
			if (title.equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(null, i, i);
				AppDriver.idle();
				return;
			}
		}
		// Reached only when no entry has that title.
		fail("no context-menu entry " + title);
	}

	/** Asks for track info of the item as the context menu does, and waits for the info dialog. */
	private Dialog trackInfo(AudioItem item) {
		// Robolectric prepares a managed dialog only when it creates it (and its removeDialog
		// dismisses nothing), so the info dialog is made anew for each request.
		screen.removeDialog(2);
		// Clears the latest dialog, so the wait below cannot return on a dialog from an earlier
		// request.
		ShadowDialog.reset();
		screen.pendingTrackItem = item;
		screen.showDialog(3);
		// A toast also ends the wait, which covers the failure path where no info dialog follows.
		AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog || ShadowToast.shownToastCount() > 0);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void startScreenRowOpensTheScreen_HomeGoesBack() throws Exception {
		open();
		assertEquals("Instrumentals", screen.getTitle().toString());
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(P + "MainActivity", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void playlistShows_ExpandedAndSavedFirst_LoadedFromTheFileLater() throws Exception {
		open();
		AppDriver.runUntil(() -> Audio448669_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
		assertEquals(Arrays.asList("NOT_LOADED NOT_FOUND", "EXPANDED", "SAVED"), heard);
		assertTrue(new File(screen.getFilesDir(), "Audio448669_playlist.json").exists());
		assertEquals("Track 1", rowText(0, R.id.row_title));
		assertEquals("First sample track", rowText(0, R.id.row_description));
		assertEquals("Track 2", rowText(1, R.id.row_title));
		assertEquals("Tracks of the bundled playlist", rowText(1, R.id.row_description));
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));

		// A later start loads the saved list instead of expanding again.
		heard.clear();
		// Starting straight from an intent skips the launcher; the manager now finds the saved
		// file and loads it.
		screen = AppDriver.start(Audio448669.class, new Intent());
		showList();
		assertEquals("LOADED", heard.get(0));
		assertFalse(heard.contains("EXPANDED"));
		// The service takes the playlist the manager loaded, the same object.
		assertSame(Audio448669_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
	}

	@Test
	public void tapPlaysTheTrackAndTheControlsFollow() throws Exception {
		open();
		tap(row(1));
		assertTrue(service.isPlaying());
		assertEquals("Track 2", service.getCurrentItem().title);
		// The service's playlist carries the screen's full class name as its id.
		assertEquals(P + "Audio448669", service.getPlaylist().id);
		assertEquals("Track 2", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
	}

	@Test
	public void pauseResumeNextPreviousSeekAndStop() throws Exception {
		open();
		tap(row(0));
		tap(screen.findViewById(R.id.pause));
		assertTrue(service.isPaused());
		assertTrue(shown(R.id.play));
		tap(screen.findViewById(R.id.play));
		assertTrue(service.isPlaying());
		tap(screen.findViewById(R.id.next));
		assertEquals("Track 2", text(R.id.track_title));
		tap(screen.findViewById(R.id.prev));
		assertEquals("Track 1", service.getCurrentItem().title);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		AppDriver.idle();
		// Playback continues after the seek, so only whole seconds are compared: 30000 ms gives
		// 30.
		assertEquals(30, service.getPosition() / 1000);
		assertEquals("0:30", text(R.id.time_current));

		menu(R.id.stop);
		assertTrue(service.isStopped());
		// Stopping puts the shown position back to the start.
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void shuffleAndRepeat_AreRemembered() throws Exception {
		open();
		tap(row(0));
		tap(screen.findViewById(R.id.indicator_repeat));
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// Shuffle is turned on after repeat, so both modes are set when the next screen starts.
		tap(screen.findViewById(R.id.indicator_shuffle));
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

		Audio448669 again = AppDriver.start(Audio448669.class, new Intent());
		Menu menu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
		// Called directly so the checked states come from the stored modes without waiting for the
		// toolbar to rebuild its menu.
		again.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void trackInfoShowsProgressThenTheFilesTags() throws Exception {
		open();
		DataSource track;
		// The descriptor is closed after its offset is read; the offset makes the same data-source
		// name that the transform in setUp gives the screen.
		try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio448669/track2.ogg")) {
			track = DataSource.toDataSource("asset@" + afd.getStartOffset());
		}
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Choir");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hymns");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "1779");
		contextMenu(1, R.string.audio_context_menu_track_info);
		AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		// The progress dialog was shown earlier, even though the info dialog is now the latest.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Track 2", text(info, R.id.title_text));
		assertEquals("The Choir", text(info, R.id.artist_text));
		assertEquals("Hymns", text(info, R.id.album_text));
		assertEquals("1779", text(info, R.id.year_text));
		// An asset track shows no stream text, which text() reports as null.
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("Tracks of the bundled playlist", text(info, R.id.description_text));
		assertNull(screen.pendingTrackItem);
		// Both are cleared once the info dialog is up, so a later request starts afresh.
		assertNull(screen.infoTask);
	}

	@Test
	public void streamStatsAreShown_AUrlWithoutStatsIsRememberedAndNotAskedAgain() throws Exception {
		open();
		// Held in an array so the handler can read a body the test changes later.
		final String[] page = {"<html><body>3,1,10,100,7,128,Amazing Grace</body></html>"};
		final AtomicInteger asked = new AtomicInteger();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked.incrementAndGet();
			byte[] bytes = page[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// Port 0 above let the system choose a free port, read back here.
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		AudioItem radio = new AudioItem("Radio", "Praise all day", url, AudioItem.Source.LIVE);

		Dialog info = trackInfo(radio);
		assertEquals("Radio\n\nAmazing Grace", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 3 (7 unique)"));

		// The next request gets a page without stats, which should mark the URL as bad.
		page[0] = "<html><body>no stats here</body></html>";
		info = trackInfo(radio);
		// The URL whose page had no stats is remembered.
		assertEquals(url, screen.lastBadUrl);
		assertEquals("Radio", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));

		// The remembered URL gets title and description only, without asking the server.
		info = trackInfo(radio);
		// Only the first two requests reached the server; the third, for the remembered URL, did
		// not.
		assertEquals(2, asked.get());
		assertEquals("Radio", text(info, R.id.title_text));
		assertEquals("Praise all day", text(info, R.id.description_text));
	}

	@Test
	public void unreadableAssetShowsTitleOnly_NothingPendingShowsTheFailureToast() throws Exception {
		open();
		Dialog info = trackInfo(new AudioItem("Lost", "Not shipped", "missing.ogg", AudioItem.Source.ASSET));
		assertEquals("Lost", text(info, R.id.title_text));
		assertEquals("Not shipped", text(info, R.id.description_text));
		assertNull(text(info, R.id.artist_text));

		// A progress dialog restored with no item to fetch goes away with the failure toast.
		trackInfo(null);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// No info dialog follows, so the latest dialog is still the progress dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	private static void allowWriteSettings(boolean allowed) {
		Context app = RuntimeEnvironment.getApplication();
		// MODE_ERRORED denies writing settings, MODE_ALLOWED permits it, for this app's uid and
		// package.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void ringtoneGoesThroughBothPermissionsToSetRingtoneService() throws Exception {
		open();
		// With writing settings denied, choosing the ringtone entry must first lead to the system
		// settings screen.
		allowWriteSettings(false);
		contextMenu(1, R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());

		allowWriteSettings(true);
		// The op is allowed before the result returns, so the screen passes its check and asks for
		// the storage permission next.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A result of 0 is PackageManager.PERMISSION_GRANTED, passed with the screen's own request
		// code and permissions.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
		Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(P + "SetRingtoneService", set.getComponent().getClassName());
		assertEquals("Track 2", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio448669", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		// Both permissions granted, the service gets the item, its folder and a sound type of 1.
		assertEquals(1, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void shareTellsTheTrack() throws Exception {
		open();
		contextMenu(0, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));
		tap(row(1));
		// With no row picked, the menu's share uses the track now playing.
		menu(R.id.share);
		assertEquals("Listening to Track 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void gotoCurrentTrackTells() throws Exception {
		open();
		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshShowsProgress_ExpandsAgainAndSaves() throws Exception {
		open();
		AppDriver.runUntil(() -> Audio448669_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
		File saved = new File(screen.getFilesDir(), "Audio448669_playlist.json");
		// The saved file is deleted first, so finding it again at the end shows the refresh wrote
		// it.
		assertTrue(saved.delete());
		heard.clear();
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		MenuItem refresh = menu.findItem(R.id.refresh);
		assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
		// The expanded action view is the progress shown while the list is expanded again.
		assertTrue(refresh.isActionViewExpanded());
		AppDriver.runUntil(() -> heard.contains("SAVED"));
		// A refresh expands anew instead of loading, so only EXPANDED and SAVED are heard.
		assertEquals(Arrays.asList("EXPANDED", "SAVED"), heard);
		assertFalse(refresh.isActionViewExpanded());
		assertSame(Audio448669_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
		assertTrue(saved.exists());
	}

	@Test
	public void autoPlayTrackOfTheLaunchIntentPlays() {
		// Started without the launcher; the extra is a zero-based position, so 1 plays the second
		// track.
		screen = AppDriver.start(Audio448669.class, new Intent().putExtra("AutoPlayTrack", 1));
		showList();
		// The autoplay start is only queued, so services are run after the list shows.
		AppDriver.runStartedServices();
		AppDriver.idle();
		assertTrue(service.isPlaying());
		assertEquals("Track 2", text(R.id.track_title));
	}
}
