/*
 * Robolectric tests that drive the Audio448619 screen end to end through AppDriver. setUp fakes
 * the media and metadata sources, boots a fresh process state and records the playlist manager's
 * local broadcasts in heard. open goes through the launcher row and waits for the two-row list.
 * tap, menu and contextMenu each perform one UI action, then run started services and idle the
 * looper so the service and screen catch up. Assertions check AudioService state, views, dialogs,
 * toasts and intents the screen started.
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
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Audio448619 screen as a user runs it: opened from the start screen, with the playback
 * service bound through the driver. Its list comes through its playlist manager; the two tracks
 * play under ShadowMediaPlayer, a minute each.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio448619Test {
	/**
	 * Package prefix with its trailing dot, used for class names and intent extra keys; the
	 * settings test strips the dot to get the package name.
	 */
	private static final String P = "com.selririx.praiseandworshipsong.";
	/**
	 * The receiver cuts this prefix off, leaving short actions such as PLAYLIST_SAVED in heard.
	 */
	private static final String MANAGER = P + "Audio448619.PlaylistManager.broadcast.";

	private Audio448619 screen;
	private AudioService service;
	/** The playlist manager's broadcasts, in order; a LOADED one with the status stored then. */
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() {
		// An asset's data source is named by its offset in the apk.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Every source reports 60000 ms and no preparation delay, which is why the total time
		// shows 1:00.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// boot must run before the receiver is registered, because it drops the old
		// LocalBroadcastManager and the receiver has to land on the new one.
		AppDriver.boot();
		IntentFilter filter = new IntentFilter();
		for (String action : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
			filter.addAction(MANAGER + action);
		}
		// Intents that carry a category match only filters that list it, so without this the
		// receiver would hear nothing.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction().substring(MANAGER.length());
				// Both PLAYLIST_LOADED and PLAYLIST_NOT_LOADED end in LOADED, so each gets the
				// status stored at the moment it is heard, for example PLAYLIST_NOT_LOADED
				// NOT_FOUND.
				heard.add(action.endsWith("LOADED") ? action + " " + Audio448619_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()) : action);
			}
		}, filter);
	}

	/** Opens the screen from its start-screen row. */
	private Audio448619 open() throws Exception {
		Activity start = AppDriver.startLauncher();
		ListView list = (ListView) start.findViewById(R.id.screens);
		// The row is found through screen_classes instead of a fixed position, so a reordered
		// start screen does not break the test; the label is checked before clicking.
		int row = Arrays.asList(start.getResources().getStringArray(R.array.screen_classes)).indexOf(P + "Audio448619");
		assertEquals("Praise Songs", list.getAdapter().getItem(row));
		list.performItemClick(null, row, row);
		screen = (Audio448619) AppDriver.followStartedActivity(start);
		showList();
		return screen;
	}

	/** Runs the started services (the playlist manager's worker included) until the list shows. */
	private void showList() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The list counts as shown only when it holds exactly the two bundled tracks. The service
		// is fetched afterwards, once the screen has bound it.
		AppDriver.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
		service = AppDriver.service(AudioService.class);
	}

	/** Runs until the manager has broadcast PLAYLIST_SAVED. */
	private void awaitSaved() {
		AppDriver.runUntil(() -> heard.contains("PLAYLIST_SAVED"));
	}

	private View row(int position) {
		// Works only for rows currently laid out, which covers both rows of this two-track list.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private String rowText(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Taps a view, then lets the started services and the main looper run. */
	private void tap(View view) {
		assertTrue(view.performClick());
		AppDriver.runStartedServices();
		AppDriver.idle();
	}

	/** Chooses an entry of the options menu (the toolbar's menu, sub-menus included). */
	private void menu(int id) {
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		AppDriver.runStartedServices();
		AppDriver.idle();
	}

	/** Long-presses a row and chooses the context-menu entry with this title. */
	private void contextMenu(int position, int titleRes) {
		assertTrue(row(position).performLongClick());
		AppDriver.idle();
		// The long press opens a platform AlertDialog listing the entries, and the entry is picked
		// by its displayed title.
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String title = screen.getString(titleRes);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (title.equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(null, i, i);
				AppDriver.idle();
				return;
			}
		}
		fail("no context-menu entry " + title);
	}

	@Test
	public void startScreenRowOpensTheScreen_HomeGoesBack() throws Exception {
		open();
		assertEquals("Praise Songs", screen.getTitle().toString());
		// The Up arrow is shown only when DISPLAY_HOME_AS_UP is among the action bar's display
		// options.
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(P + "MainActivity", up.getComponent().getClassName());
		// Up returns to MainActivity with CLEAR_TOP and finishes this screen.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}

	private MenuItem refreshItem() {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	@Test
	public void playlistIsExpandedAndSavedTheFirstTime_LoadedFromTheFileLater() throws Exception {
		open();
		// No saved list yet: the manager expands the arrays (the .m3u read from the assets) and saves.
		awaitSaved();
		// On the first run there is no saved file, so the manager reports NOT_FOUND, then expands
		// the arrays and saves them.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(PlaylistStatus.SAVED, Audio448619_PlaylistManager.readStatus(screen));
		assertTrue(new File(screen.getFilesDir(), "Audio448619_playlist.json").exists());
		assertEquals("Track 1", rowText(0, R.id.row_title));
		assertEquals("First sample track", rowText(0, R.id.row_description));
		assertEquals("Track 2", rowText(1, R.id.row_title));
		assertEquals("Tracks of the bundled playlist", rowText(1, R.id.row_description));
		// The service must hold the very object the manager keeps, not a copy.
		assertSame(service.getPlaylist(), Audio448619_PlaylistManager.getCurrentPlaylist());
		assertFalse(refreshItem().isActionViewExpanded());
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));

		// A later start loads the saved list instead.
		heard.clear();
		// A start within the same test leaves boot's state alone, so the saved file from the first
		// run is still there and is loaded.
		screen = AppDriver.start(Audio448619.class, new Intent());
		showList();
		assertEquals("PLAYLIST_LOADED FRESH", heard.get(0));
		assertFalse(heard.contains("PLAYLIST_EXPANDED"));
		assertEquals("Track 2", rowText(1, R.id.row_title));
	}

	@Test
	public void tapPlaysTheTrackAndTheControlsFollow() throws Exception {
		open();
		tap(row(1));
		assertTrue(service.isPlaying());
		assertEquals("Track 2", service.getCurrentItem().title);
		assertEquals(P + "Audio448619", service.getPlaylist().id);
		assertEquals("Track 2", text(R.id.track_title));
		// The faked 60000 ms duration shows as 1:00, and the seek bar's maximum is in
		// milliseconds.
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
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
		assertEquals("Track 1", service.getCurrentItem().title);

		tap(screen.findViewById(R.id.next));
		assertEquals("Track 2", service.getCurrentItem().title);
		assertEquals("Track 2", text(R.id.track_title));
		tap(screen.findViewById(R.id.prev));
		assertEquals("Track 1", service.getCurrentItem().title);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true stands in for a drag to 30000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		AppDriver.idle();
		// Compared in whole seconds, so a few milliseconds of playback after the seek do not fail
		// the check.
		assertEquals(30, service.getPosition() / 1000);
		assertEquals("0:30", text(R.id.time_current));

		menu(R.id.stop);
		assertTrue(service.isStopped());
		// Stopping resets the shown position to 0:00 and brings the play button back.
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenu_AreRemembered() throws Exception {
		open();
		tap(row(0));
		// Each tap of the repeat button moves to the next mode: the first gives ONE_TRACK, the
		// second ALL_TRACKS. The menu can then set a mode directly.
		tap(screen.findViewById(R.id.indicator_repeat));
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		tap(screen.findViewById(R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

		tap(screen.findViewById(R.id.indicator_shuffle));
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		menu(R.id.shuffle_mode_on);

		// A new visit of the screen starts with the modes chosen last.
		screen = AppDriver.start(Audio448619.class, new Intent());
		showList();
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void trackInfoShowsProgressThenTheFilesTags() throws Exception {
		open();
		DataSource track;
		// Builds the same source name that the transform in setUp produces, so the tags attach to
		// track1.ogg. No album is added, so its row must be hidden.
		try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio448619/track1.ogg")) {
			track = DataSource.toDataSource("asset@" + afd.getStartOffset());
		}
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Choir");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "1779");
		contextMenu(0, R.string.audio_context_menu_track_info);
		AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		// The progress dialog was shown, and removed once the tags came.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		assertNull(shadowOf(screen).getDialogById(3));

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("The Choir", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("1779", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		// A file has no stream status.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("First sample track", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void progressDialogRestoredBeforeTheListIsBack_StillShowsTheTrackInfo() throws Exception {
		// Built directly rather than through the launcher; setUp has already booted.
		ActivityController<Audio448619> controller = Robolectric.buildActivity(Audio448619.class, new Intent()).setup();
		screen = controller.get();
		showList();
		// Sets up the state of a tag read still in progress for the first track.
		screen.pendingTrackItem = Audio448619_PlaylistManager.getCurrentPlaylist().getItem(0);
		// Recreated while the tags were being read: Android prepares the restored progress dialog
		// before the manager has sent the list again.
		screen = controller.recreate().get();
		// Done by hand, before showList, because the restored progress dialog is prepared before
		// the list has come back.
		screen.onPrepareDialog(3, new ProgressDialog(screen));
		showList();
		AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals("Track 1", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
	}

	/** Sets whether the app may change system settings (Settings.System.canWrite). */
	private static void allowWriteSettings(boolean allowed) {
		Context app = RuntimeEnvironment.getApplication();
		// MODE_ERRORED makes the write-settings check fail and MODE_ALLOWED makes it pass, without
		// any settings screen.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void notificationSoundGoesThroughBothPermissionsToSetRingtoneService() throws Exception {
		open();
		allowWriteSettings(false);
		contextMenu(0, R.string.audio_context_menu_notification_sound);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// Agreeing in the explanation dialog must open the system settings page for this package.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		assertEquals("package:" + P.substring(0, P.length() - 1), settings.intent.getDataString());

		allowWriteSettings(true);
		// The settings result arrives only after permission has been granted, and the screen then
		// moves on to ask for storage, still without starting the service.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A grant result of 0 is PERMISSION_GRANTED, and only then is SetRingtoneService started
		// with the item, its folder and type 2, RingtoneManager.TYPE_NOTIFICATION.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
		Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(P + "SetRingtoneService", set.getComponent().getClassName());
		assertEquals("Track 1", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio448619", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

		// Granted already: the alarm sound is set at once.
		contextMenu(1, R.string.audio_context_menu_alarm_sound);
		set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("Track 2", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
		// 4 is RingtoneManager.TYPE_ALARM.
		assertEquals(4, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void soundRequestsThatCannotBeMetSetNothing() throws Exception {
		open();
		// Refused settings permission drops the request.
		allowWriteSettings(false);
		contextMenu(0, R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.idle();
		// Drains every activity the screen started, so no start of the settings page can hide
		// behind another intent.
		for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
			assertNotEquals("android.settings.action.MANAGE_WRITE_SETTINGS", next.getAction());
		}

		// Refused storage permission.
		allowWriteSettings(true);
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		// A result of -1 is PERMISSION_DENIED, so no service may start.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});

		// No external storage.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
		// contextMenu does not run started services, so this single empty-queue check covers all
		// three refused requests.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void shareTellsTheTrack() throws Exception {
		open();
		contextMenu(1, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// The share text is "Listening to " followed by the track title.
		assertEquals("Listening to Track 2", share.getStringExtra(Intent.EXTRA_TEXT));

		// From the menu: the list's current track while nothing plays, then the track playing.
		menu(R.id.share);
		// While nothing plays, the menu shares the list's current track, Track 1; once row 1
		// plays, it shares Track 2.
		assertEquals("Listening to Track 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		tap(row(1));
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
	public void refreshExpandsThroughTheManagerAndTheScreenTakesTheList() throws Exception {
		open();
		awaitSaved();
		heard.clear();
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		// The progress shows until the expanded list arrives.
		assertTrue(refreshItem().isActionViewExpanded());
		awaitSaved();
		// A refresh skips loading: only the expansion and the save are broadcast.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertFalse(refreshItem().isActionViewExpanded());
		// The screen took the new list and handed it to the service.
		Playlist expanded = service.getPlaylist();
		assertSame(Audio448619_PlaylistManager.getCurrentPlaylist(), expanded);
		assertEquals("Track 2", expanded.getItem(1).title);
	}

	@Test
	public void autoPlayTrackOfTheLaunchIntentPlays() {
		// The AutoPlayTrack extra is a track index, so 1 starts Track 2 once the list arrives.
		screen = AppDriver.start(Audio448619.class, new Intent().putExtra("AutoPlayTrack", 1));
		showList();
		assertTrue(service.isPlaying());
		assertEquals("Track 2", text(R.id.track_title));
	}

	@Test
	public void whileAnotherScreensListPlays_ControlsLeaveItAndNextOnlyMovesTheSelection() throws Exception {
		open();
		// Builds another screen's playlist from its resource arrays and hands it to the service,
		// so the service plays a list this screen did not give it.
		Playlist other = new Playlist.PlaylistExpander(P + "Audio448638", "Audio448638/list").withTracks(screen,
				R.array.Audio448638_track_files, R.array.Audio448638_track_titles, R.array.Audio448638_track_descriptions,
				R.array.Audio448638_track_types).build();
		service.setPlaylist(other);
		// Starts playback through the service's play action, as another screen would.
		RuntimeEnvironment.getApplication().startService(new Intent(service.getPlayAction(), null, screen, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 0));
		AppDriver.runStartedServices();
		AppDriver.idle();
		assertTrue(service.isPlaying());
		// The screen's controls ignore a list that is not its own: no title, and the play button
		// shown.
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play));

		tap(screen.findViewById(R.id.next));
		// Next and previous only move the activated row in this screen's list, while the service
		// keeps the other list at index 0.
		assertTrue(row(1).isActivated());
		assertSame(other, service.getPlaylist());
		assertEquals(0, other.getCurrentIndex());
		tap(screen.findViewById(R.id.prev));
		assertTrue(row(0).isActivated());
	}
}
