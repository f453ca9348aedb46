/*
 * Drives the Audio448666 screen through Robolectric as a user would, and checks the playlist
 * manager, the playback service and the track-info dialog against what the screen shows. Each test
 * starts the screen with start() or from the launcher, then waits until the manager's asynchronous
 * work fills the list with its two tracks, and takes the AudioService that AppDriver runs. The
 * click and menu helpers run the started services and idle the main looper afterwards, so the
 * service state and the controls are settled before any assertion. Stream-info tests answer from a
 * local HTTP server and count its requests in hits.
 */
package com.selririx.praiseandworshipsong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Process;
import android.provider.Settings;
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

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio448666 screen as a user runs it, then the track-info rules its helpers
 * (Audio448666_FetchListener and the others) carry. Asset tracks play under ShadowMediaPlayer,
 * a second each.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio448666Test {
	/**
	 * Prefix for the extra keys the app's services and the manager read, such as the ringtone
	 * service's item and type extras.
	 */
	private static final String P = "com.selririx.praiseandworshipsong.";
	/**
	 * Every manager broadcast action starts with this, so recordManager can cut it off and keep
	 * names such as PLAYLIST_SAVED.
	 */
	private static final String M = Audio448666_PlaylistManager.getPrefix() + "broadcast.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Replaced by each start(); a test that starts a second screen must put the first back itself
	 * before using it again.
	 */
	private Audio448666 a;
	private AudioService service;
	/**
	 * Only set by serve(); tearDown stops whatever server is left running, and a test that calls
	 * serve() twice stops the first server itself.
	 */
	private HttpServer server;
	/**
	 * Shared by every server a test creates, so the count runs across a stopped server and its
	 * replacement.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/** The playlist manager's broadcasts, with the status they carry. */
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() {
		// Names an asset's data source after its offset in the package, matching the key asset()
		// builds, so metadata registered under that key is found when the screen reads the same
		// asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Every source plays for 1000 ms, which the controls show as "0:01".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		if (server != null) {
			// Stop delay 0 closes the server at once, so its port does not outlive the test.
			server.stop(0);
		}
	}

	private void start(Intent intent) {
		a = AppDriver.start(Audio448666.class, intent);
		// Taken after the screen is up, so it is the service that screen started or bound.
		service = AppDriver.service(AudioService.class);
		showsList();
	}

	/** Runs the manager until the list shows its two tracks. */
	private void showsList() {
		// The adapter is set or filled only after the manager finishes, so the wait needs both the
		// null check and the count of two.
		AppDriver.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 2);
	}

	private void start() {
		start(new Intent(app, Audio448666.class));
	}

	private void recordManager() {
		IntentFilter filter = new IntentFilter();
		// Every manager outcome is recorded, ERROR included, so an unexpected broadcast shows up
		// as an extra entry in the ordered list.
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(M + action);
		}
		// Added to match the category the manager's intents are compared against; without it the
		// filter may not match them.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
				// Keeps the action without the prefix and adds the status when present, e.g.
				// "PLAYLIST_NOT_LOADED NOT_FOUND"; broadcasts without a status give just
				// "PLAYLIST_EXPANDED".
				events.add(intent.getAction().substring(M.length()) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	private RecyclerView list() {
		return (RecyclerView) a.findViewById(R.id.recycler);
	}

	private View row(int position) {
		// Throws if the row is not laid out, so it is only called after showsList() has run.
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		// A click may only queue a start of the service, so the started services are run before
		// idling, or the service would not yet have acted.
		AppDriver.runStartedServices();
		AppDriver.idle();
	}

	private void menuItem(int id) {
		shadowOf(a).clickMenuItem(id);
		AppDriver.runStartedServices();
		AppDriver.idle();
	}

	/** Picks the row's context-menu entry of that group, as a long press builds it. */
	private void contextItem(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		// Lets the row's own listener fill the menu, so the entries and their groups are the ones
		// a long press would give.
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				// Only the first entry of the group is picked; the loop stops there.
				a.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		// Reached only when no entry has that group, which fails the test by name.
		fail("no group " + group);
	}

	private Menu menu() {
		// Forces onPrepareOptionsMenu to run again, so the checked states come from the screen's
		// current settings and not from an older menu.
		a.invalidateOptionsMenu();
		AppDriver.idle();
		return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
	}

	private View infoDialog() {
		// The support AlertDialog class is checked, so the progress dialog, a framework
		// AlertDialog, never satisfies the wait; only the info dialog does.
		AppDriver.runUntil(() -> a.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof AlertDialog);
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	private static String asset(String file) throws Exception {
		// Reads the real offset of the bundled file, giving the same key the transform in setUp
		// makes for that asset.
		return "asset@" + RuntimeEnvironment.getApplication().getAssets().openFd("Audio448666/" + file).getStartOffset();
	}

	/** A local server answering every page with body; gives a stream URL on it. */
	private String serve(String body) throws Exception {
		// Port 0 lets the system pick a free port, read back at the end of this method.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length is the byte count of the UTF-8 body, not its character count, so the
			// response is complete when the stream closes.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
	}

	/** Asks for a track's info as the context menu does, for a track of any kind. */
	private void askInfo(AudioItem item) {
		a.pendingTrackItem = item;
		// The pending item is set first, since the dialog reads it when it is created.
		a.showDialog(3);
	}

	@Test
	public void startScreen_opensThePlaylist_expandedFirst_loadedLater_andHomeGoesBack() throws Exception {
		Activity main = AppDriver.startLauncher();
		recordManager();
		ListView screens = (ListView) main.findViewById(R.id.screens);
		int position = -1;
		for (int i = 0; i < screens.getCount(); i++) {
			if ("Live Worship".equals(screens.getItemAtPosition(i))) {
				position = i;
			}
		}
		// The position is the last row whose label is "Live Worship"; it stays -1 if none matches.
		shadowOf(screens).performItemClick(position);
		a = (Audio448666) AppDriver.followStartedActivity(main);
		showsList();
		// Saving comes after the list shows, so the test waits for it before reading the events.
		AppDriver.runUntil(() -> events.contains("PLAYLIST_SAVED"));

		// With no saved file the first load reports NOT_FOUND, and only then is the bundled list
		// expanded and saved.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
		assertEquals(PlaylistStatus.SAVED, Audio448666_PlaylistManager.getStatus(a));
		assertTrue(app.getFileStreamPath("Audio448666_playlist.json").exists());
		assertEquals("Track 1", text(row(0), R.id.row_title));
		assertEquals("Track 2", text(row(1), R.id.row_title));
		assertEquals("Tracks of the bundled playlist", text(row(1), R.id.row_description));
		assertEquals("No track", text(a.findViewById(R.id.music_controls), R.id.track_title));
		service = AppDriver.service(AudioService.class);
		Playlist expanded = Audio448666_PlaylistManager.getCurrentPlaylist();
		// The service holds the very playlist object the manager made, not a copy.
		assertSame(expanded, service.getPlaylist());

		// A new screen takes the saved list from the file (PLAYLIST_LOADED) instead of expanding it again.
		events.clear();
		Audio448666 first = a;
		// Starting again makes a new screen and the manager reads the saved file, which gives a
		// new playlist object.
		start();
		assertEquals("PLAYLIST_LOADED", events.get(0));
		assertFalse(events.contains("PLAYLIST_EXPANDED"));
		Playlist loaded = Audio448666_PlaylistManager.getCurrentPlaylist();
		assertNotSame(expanded, loaded);
		assertSame(loaded, service.getPlaylist());
		assertEquals("Track 2", ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(1)).title);
		// Puts the first screen back so the Home check runs on it, not on the second screen.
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
		// The 1000 ms duration from setUp shows as one second.
		assertEquals("0:01", text(controls, R.id.time_total));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void pauseResumeNextPreviousSeekAndStop() {
		start();
		row(0).performClick();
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

		// Seeks while paused, so the clock does not move the position on.
		click(R.id.pause);
		SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
		// fromUser true makes the listener treat this as a user drag and seek the service to 600
		// ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
		AppDriver.idle();
		assertEquals(600, service.getPosition());

		menuItem(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeat_areRemembered() {
		start();
		click(R.id.indicator_repeat);
		// A first tap on the repeat indicator leaves the default mode and gives ONE_TRACK.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		menuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		// A new screen must read the modes set above, which shows they were stored and not only
		// held by the old screen.
		start();
		Menu menu = menu();
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void trackInfo_showsProgressThenTheFilesTags() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(asset("track1.ogg"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Choir");
		ShadowMediaMetadataRetriever.addMetadata(asset("track1.ogg"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hymns");
		ShadowMediaMetadataRetriever.addMetadata(asset("track1.ogg"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1779");
		start();
		// Group 6 is the entry that starts the track-info fetch; its progress dialog shows before
		// the tags are read.
		contextItem(0, 6);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		View info = infoDialog();
		assertEquals("Track 1", text(info, R.id.title_text));
		assertEquals("The Choir", text(info, R.id.artist_text));
		assertEquals("Hymns", text(info, R.id.album_text));
		assertEquals("1779", text(info, R.id.year_text));
		// An asset track has no stream stats, so the stream heading stays hidden.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		assertEquals("First sample track", text(info, R.id.description_text));
		assertNull(a.pendingTrackItem);
		// Once the info dialog is up, the progress dialog with id 3 has been removed and the
		// pending item cleared.
		assertNull(shadowOf(a).getDialogById(3));
	}

	@Test
	public void setAsAlarmSound_goesThroughBothPermissions() {
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// With writing settings denied, setting a sound must first send the user to the system
		// settings screen.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		start();
		contextItem(1, 3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// The op is allowed before the result arrives, so the screen's check after returning
		// passes and it moves on to the storage permission.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Calls the result handler directly with a grant, as the system would after the user
		// allows storage.
		a.onRequestPermissionsResult(3, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});

		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Track 2", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio448666", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		// Both permissions granted, the screen starts SetRingtoneService with the item, its folder
		// and a sound type.
		assertEquals(4, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void share_aRowOrWhatIsPlaying() {
		start();
		contextItem(0, 4);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));

		row(1).performClick();
		AppDriver.runStartedServices();
		// With no row picked, the menu's share uses the track now playing.
		menuItem(R.id.share);
		assertEquals("Listening to Track 2", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void gotoCurrentTrack() {
		start();
		menuItem(R.id.goto_current_track);
		// The menu shows this toast while nothing is playing.
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refresh_showsProgressWhileTheListIsExpandedAgain_andSaved() {
		AppDriver.boot();
		recordManager();
		start();
		AppDriver.runUntil(() -> events.contains("PLAYLIST_SAVED"));
		events.clear();
		Playlist before = service.getPlaylist();
		Menu menu = menu();
		MenuItem refresh = menu.findItem(R.id.refresh);
		menu.performIdentifierAction(R.id.refresh, 0);
		// Refresh shows progress through its expanded action view, which collapses once the list
		// is saved again.
		assertTrue(refresh.isActionViewExpanded());

		AppDriver.runUntil(() -> events.contains("PLAYLIST_SAVED"));
		// A refresh expands the list anew instead of loading the saved file, so no LOADED or
		// NOT_LOADED event appears.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
		assertFalse(refresh.isActionViewExpanded());
		Playlist expanded = Audio448666_PlaylistManager.getCurrentPlaylist();
		assertNotSame(before, expanded);
		assertSame(expanded, service.getPlaylist());
		assertEquals("Track 2", ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(1)).title);
	}

	@Test
	public void autoPlayTrack_playsThatTrack() {
		// The extra is a zero-based list position, so 1 plays the second track.
		start(new Intent(app, Audio448666.class).putExtra("AutoPlayTrack", 1));
		AppDriver.runStartedServices();
		AppDriver.idle();
		assertTrue(service.isPlaying());
		assertEquals("Track 2", service.getCurrentItem().title);
	}

	@Test
	public void liveStream_showsItsStats_andAUrlWithoutStatsIsRememberedAndNotAskedAgain() throws Exception {
		start();
		// The body's first number is reported as the listener count and its fifth as the unique
		// count, as the assertion below shows.
		String url = serve("<html><body>12,1,40,100,9,128,Amazing Grace</body></html>");
		askInfo(new AudioItem("Radio", "Live", url, AudioItem.Source.LIVE));
		View info = infoDialog();
		assertEquals("Radio\n\nAmazing Grace", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 12 (9 unique)"));
		// A URL whose page has stats is not remembered as bad.
		assertNull(a.lastBadUrl);
		server.stop(0);

		String bad = serve("<html><body>Welcome</body></html>");
		AudioItem radio = new AudioItem("Radio", "Live", bad, AudioItem.Source.LIVE);
		// Cleared so infoDialog waits for the new dialog instead of returning at once on the flag
		// left by the last one.
		a.showingTrackInfo = false;
		askInfo(radio);
		// Waits until the fetch has finished, so lastBadUrl is set before it is read.
		AppDriver.runUntil(() -> a.infoTask == null);
		info = infoDialog();
		assertEquals(bad, a.lastBadUrl);
		assertEquals("Radio", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

		a.showingTrackInfo = false;
		askInfo(radio);
		assertEquals("Live", text(infoDialog(), R.id.description_text));
		// Two requests: one for the stats page and one for the page without stats; asking again
		// for the remembered bad URL never reaches the server.
		assertEquals(2, hits.get());
	}

	@Test
	public void unreadableAsset_showsTitleOnly_andNothingPendingShowsTheFailure() {
		start();
		// The file is not among the assets, so reading its tags fails and only the item's own
		// fields show.
		askInfo(new AudioItem("Lost", "Gone", "missing.ogg", AudioItem.Source.ASSET));
		View info = infoDialog();
		assertEquals("Lost", text(info, R.id.title_text));
		assertEquals("Gone", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertNull(a.pendingTrackItem);
		assertNull(a.infoTask);

		// Nothing is pending now, so showing the progress dialog again ends in the failure toast
		// and leaves no dialog 3.
		a.showDialog(3);
		AppDriver.idle();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getDialogById(3));
	}
}
