/*
 * Drives the Audio448638 screen through AppDriver, the way a user would, and checks what the
 * playlist manager, the playback service and the views do in response. The `setUp` method fixes
 * the fake media first: every asset gets an "asset@offset" key, and every source lasts 1000 ms. It
 * then boots the driver and keeps the bound AudioService for the assertions. Each test opens the
 * screen with `open`, which waits for the two-row list. It acts through the small helpers (rows,
 * clicks, menu items, context entries) and then calls `run` or `AppDriver.idle`, so that started
 * services and queued work finish before anything is asserted. Tests share only the stored
 * playlist file and the stored modes that earlier steps in the same test leave behind.
 */
package com.selririx.praiseandworshipsong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio448638 screen run as a user runs it: opened from the start screen, its rows tapped and
 * long-pressed, its buttons and menu items used, with the playback service bound through the driver.
 * Its list comes from its playlist manager (an asset track and a bundled .m3u, expanded on the
 * manager's worker thread); the two asset tracks play under ShadowMediaPlayer, a second each.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio448638Test {
	/**
	 * Package prefix used to build the class names and intent extra keys that the assertions
	 * compare against.
	 */
	private static final String P = "com.selririx.praiseandworshipsong.";
	/**
	 * Prefix of the playlist manager's broadcast actions; the listener removes it again, so a
	 * recorded entry reads like "PLAYLIST_SAVED".
	 */
	private static final String M = P + "Audio448638.PlaylistManager.broadcast.";
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;

	@Before
	public void setUp() {
		// Maps each asset's file descriptor to a key made from its start offset, so two tracks in
		// one APK get distinct DataSource keys; the track-info test rebuilds the same key to
		// attach tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Every source reports a 1000 ms duration and no preparation delay, which is why the total
		// time shows "0:01" and the seek bar maximum is 1000.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AppDriver.boot();
		// Kept for the whole test, so its state can be checked after each user action without
		// binding again.
		service = AppDriver.service(AudioService.class);
	}

	/** Starts the screen and runs the services until its playlist shows. */
	private Audio448638 open(Intent intent) {
		Audio448638 a = AppDriver.start(Audio448638.class, intent);
		showList(a);
		return a;
	}

	private static void showList(Activity a) {
		RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
		// The list counts as shown only once the adapter exists and holds exactly two items,
		// because the manager fills it on its worker thread after the screen starts.
		AppDriver.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
	}

	private static void run() {
		// Started services run before the idle, so that work they post to the main looper also
		// runs before the caller asserts.
		AppDriver.runStartedServices();
		AppDriver.idle();
	}

	private static TextView row(Activity a, int position) {
		RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
		// The position is a child index, not an adapter position, so it is only right while both
		// rows are laid out from the top.
		return (TextView) list.getChildAt(position).findViewById(R.id.row_title);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		run();
	}

	private static boolean menu(Activity a, int id) {
		// Calls the activity's handler directly with a fake item, rather than going through the
		// toolbar, and returns whether the screen claimed the item.
		boolean handled = a.onOptionsItemSelected(new RoboMenuItem(id));
		run();
		return handled;
	}

	/** Long-presses a row and picks the context menu entry with that title; what it starts is left unrun. */
	private static void context(Activity a, int position, int titleRes) {
		// Long-presses the row's item view, which is the parent of the title; the code expects the
		// resulting menu to appear as an AlertDialog whose list holds the MenuItems.
		assertTrue(((View) row(a, position).getParent()).showContextMenu());
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			// Entries are matched by their localized title, so a renamed string resource changes
			// which entry is found.
			if (((MenuItem) entries.getItemAtPosition(i)).getTitle().toString().equals(a.getString(titleRes))) {
				// Only `idle` follows, not `run`, so any service this entry starts stays queued
				// for the test to inspect.
				entries.performItemClick(null, i, i);
				AppDriver.idle();
				return;
			}
		}
		// Reached only when no entry carries that title.
		fail("no context entry " + a.getString(titleRes));
	}

	private static String sharedText(Activity a) {
		// Takes the next activity the screen started, and fails with a NullPointerException if
		// nothing was started.
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static Menu options(Activity a) {
		// Reads the menu from the toolbar, so its check marks and action views are those the
		// screen actually set.
		return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
	}

	@Test
	public void startScreenOpensThePlaylistAndHomeGoesBack() throws Exception {
		// What the manager broadcasts, with the status it sends or (on LOADED) holds.
		List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"})
			filter.addAction(M + "PLAYLIST_" + action);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Both "PLAYLIST_LOADED" and "PLAYLIST_NOT_LOADED" end in "_LOADED", so both read
				// the status from the manager; EXPANDED and SAVED use the status extra, and
				// nothing is appended when that extra is null.
				String status = intent.getAction().endsWith("_LOADED") ? Audio448638_PlaylistManager.getStatus(app).name()
						: intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
				heard.add(intent.getAction().substring(M.length()) + (status != null ? " " + status : ""));
			}
		}, filter);

		Activity start = AppDriver.startLauncher();
		ListView screens = (ListView) start.findViewById(R.id.screens);
		// The position of this screen's fully qualified class name in `screen_classes` is taken as
		// its row in the start list, so the two arrays must stay in the same order.
		int index = Arrays.asList(start.getResources().getStringArray(R.array.screen_classes)).indexOf(P + "Audio448638");
		assertEquals("Gospel Songs", screens.getItemAtPosition(index));
		// Taps the row the way a user would; `followStartedActivity` then launches whatever that
		// tap started.
		screens.performItemClick(null, index, index);
		Activity a = AppDriver.followStartedActivity(start);
		showList(a);
		// First start: nothing saved, so the manager expands the arrays (and the .m3u) and saves.
		AppDriver.runUntil(() -> heard.size() == 3);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertTrue(new File(app.getFilesDir(), "Audio448638_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audio448638_PlaylistManager.getStatus(app));

		assertTrue(a instanceof Audio448638);
		assertEquals("Gospel Songs", a.getTitle().toString());
		assertEquals("Track 1", row(a, 0).getText().toString());
		assertEquals("Track 2", row(a, 1).getText().toString());
		assertEquals("No track", text(a, R.id.track_title));

		// Home must be handled (return true), start MainActivity and finish this screen.
		assertTrue(menu(a, android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());

		// A later visit loads the saved list instead of expanding again.
		heard.clear();
		// An empty intent is enough: the screen is the launched class, and no AutoPlayTrack extra
		// is present.
		Audio448638 again = open(new Intent());
		// Only the first broadcast is checked, because later ones depend on timing; the status
		// comes from the manager, not from the intent.
		assertEquals("PLAYLIST_LOADED FRESH", heard.get(0));
		assertFalse(heard.contains("PLAYLIST_EXPANDED"));
		assertEquals("Track 1", row(again, 0).getText().toString());
		assertEquals("Track 2", row(again, 1).getText().toString());
	}

	@Test
	public void tapPlaysATrackAndTheControlsFollow() {
		Audio448638 a = open(new Intent());
		((View) row(a, 1).getParent()).performClick();
		// The tap only asks the service to play, and running started services performs it.
		run();

		assertTrue(service.isPlaying());
		assertEquals("Track 2", text(a, R.id.track_title));
		// 1000 ms from the media info provider is shown as minutes:seconds, which gives "0:01".
		assertEquals("0:01", text(a, R.id.time_total));
		assertEquals(1000, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
		// The playing row is the one drawn in bold.
		assertEquals(Typeface.BOLD, row(a, 1).getTypeface().getStyle());
	}

	@Test
	public void pauseResumeNextPreviousSeekAndStop() {
		Audio448638 a = open(new Intent());
		((View) row(a, 0).getParent()).performClick();
		run();

		// Each click runs the started services, so pause and play are applied before the checks.
		click(a, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		click(a, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Track 1", service.getTrackTitle());

		click(a, R.id.next);
		assertEquals("Track 2", text(a, R.id.track_title));
		click(a, R.id.prev);
		assertEquals("Track 1", text(a, R.id.track_title));

		SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser set to true, which stands in for the user
		// dragging the bar to 700 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
		AppDriver.idle();
		// At least 700, not exactly 700, because playback may have advanced past the seek point by
		// the time this is checked.
		assertTrue(service.getPosition() >= 700);

		// After stop, the play button returns and the elapsed time resets to "0:00".
		assertTrue(menu(a, R.id.stop));
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(a, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromMenuAndButtonsAreRemembered() {
		Audio448638 a = open(new Intent());
		// The steps end with shuffle on and repeat on a single track. The repeat button first
		// shows "current song" and then "all songs"; the menu then picks single. The shuffle
		// button, starting from on, switches off and then back on.
		menu(a, R.id.shuffle_mode_on);
		click(a, R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(a, R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertTrue(menu(a, R.id.repeat_mode_single));
		click(a, R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		click(a, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

		// A new visit builds its list with the stored modes, and the check marks show them.
		Audio448638 again = open(new Intent());
		((View) row(again, 0).getParent()).performClick();
		// The modes only reach the service once a track plays from the new list, so a row is
		// tapped first.
		run();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertTrue(options(again).findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options(again).findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void trackInfoShowsProgressThenTheFilesTags() throws Exception {
		// Builds the same "asset@offset" key that the transform gives this asset, so the tags are
		// returned when the screen reads track1.
		DataSource source = DataSource.toDataSource("asset@" + app.getAssets().openFd("Audio448638/track1.ogg").getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Choir");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1779");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
		Audio448638 a = open(new Intent());

		context(a, 0, R.string.audio_context_menu_track_info);
		// The info dialog is a support-library AlertDialog, which sets it apart from the framework
		// ProgressDialog shown while the tags load.
		AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		// Dialog id 3 has been removed once the info appears.
		assertNull(shadowOf(a).getDialogById(3));

		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("The Choir", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("1779", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		// A file is no stream: no listeners or status.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("First sample track", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void setAsRingtoneAsksForSettingsThenStorageAndStartsTheService() {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// With WRITE_SETTINGS refused, setting a ringtone must first go through the system
		// settings screen.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		Audio448638 a = open(new Intent());

		context(a, 1, R.string.audio_context_menu_ringtone);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click that confirms the explanation dialog start the settings activity for a
		// result.
		AppDriver.idle();
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());

		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// The op is allowed before the result returns, so the screen moves straight on to asking
		// for storage with request code 1, and it starts no service yet.
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is recorded in the shadow before the result is delivered, so any check the
		// screen makes then also sees the permission.
		a.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		// The second row was long-pressed, so the item handed to the service is Track 2, filed
		// under the screen's folder name.
		assertEquals("Track 2", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio448638", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(1, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void soundTypesRefusalsAndMissingStorage() {
		Audio448638 a = open(new Intent());
		// Refused storage: nothing is set.
		context(a, 0, R.string.audio_context_menu_notification_sound);
		// The notification entry asks for storage with request code 2, which keeps its answer
		// apart from the ringtone flow's code 1.
		assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
		a.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		// A denied result starts no service.
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		context(a, 0, R.string.audio_context_menu_notification_sound);
		// With storage already granted, each entry starts the service at once, carrying a
		// different type value (2 for notification, 4 for alarm).
		assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		context(a, 0, R.string.audio_context_menu_alarm_sound);
		assertEquals(4, shadowOf(app).getNextStartedService().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

		// Storage is checked even when the permission is held: an unmounted state ends in a toast,
		// and no service is started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		context(a, 0, R.string.audio_context_menu_alarm_sound);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTrackOrWhatIsPlaying() {
		Audio448638 a = open(new Intent());
		context(a, 1, R.string.audio_context_menu_share);
		// Sharing from a row uses that row's title, even though nothing is playing.
		assertEquals("Listening to Track 2", sharedText(a));

		((View) row(a, 0).getParent()).performClick();
		run();
		// The toolbar share sends the playing track, Track 1, instead of a row.
		menu(a, R.id.share);
		assertEquals("Listening to Track 1", sharedText(a));

		menu(a, R.id.goto_current_track);
		// The asserted toast appears here even though Track 1 was started earlier in this test.
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void launchedWithAutoPlayTrackPlaysItOnceTheServiceIsBound() {
		// The extra holds a list position, so 1 selects Track 2; `open` returns only after the
		// service is bound and the list is shown.
		open(new Intent().putExtra("AutoPlayTrack", 1));
		assertTrue(service.isPlaying());
		assertEquals("Track 2", service.getTrackTitle());
	}

	@Test
	public void refreshReExpandsThroughTheManagerSavesAndKeepsThePlayingTrack() {
		Audio448638 a = open(new Intent());
		((View) row(a, 1).getParent()).performClick();
		run();
		File saved = new File(app.getFilesDir(), "Audio448638_playlist.json");
		// Waits for the first save, then deletes the file, so that its return later on can only
		// come from the refresh.
		AppDriver.runUntil(() -> Audio448638_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
		assertTrue(saved.delete());
		Playlist before = service.getPlaylist();

		MenuItem refresh = options(a).findItem(R.id.refresh);
		// Refresh expands its action view as a busy indicator, and it collapses again when the new
		// list arrives.
		assertTrue(options(a).performIdentifierAction(R.id.refresh, 0));
		assertTrue(refresh.isActionViewExpanded());
		// Waits on identity, because the refresh hands the service a new Playlist object.
		AppDriver.runUntil(() -> service.getPlaylist() != before);
		assertFalse(refresh.isActionViewExpanded());

		Playlist expanded = service.getPlaylist();
		// The service, the manager and the adapter all hold the same list and the same items. The
		// refresh keeps the same tracks, position 1 and the Playing state.
		assertSame(Audio448638_PlaylistManager.getLoadedPlaylist(), expanded);
		assertSame(expanded.getItem(1), ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(1));
		assertTrue(expanded.isSamePlaylist(before));
		assertEquals(1, expanded.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, expanded.playbackState);
		AppDriver.runUntil(() -> saved.exists() && Audio448638_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
	}
}
