/*
 * Drives the Audio448651 screen the way a user would, and checks what it shows, what the bound
 * AudioService does and what the playlist manager stores. Every test reaches the screen through
 * open(), which taps the "Psalms" row of the start screen. It then waits in shows() until the list
 * holds its two tracks, and settle() lets started services and queued work finish. Helpers find
 * views by id, fire toolbar and context-menu entries, and read back the service state or the
 * manager's stored status. setUp names every asset data source "asset@" plus its offset in the
 * apk, so keys built by asset() match what the player and metadata shadows see, and every track
 * lasts 5000 ms.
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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio448651 run as a user runs it: opened from the start screen, its list expanded (an asset and a
 * bundled .m3u) by its playlist manager, the asset tracks played by the bound AudioService under
 * ShadowMediaPlayer (each lasting 5 s).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio448651Test {
	/**
	 * Prefix of the extra keys on the intent sent to SetRingtoneService; tests append
	 * RINGTONE_TYPE, AUDIO_FOLDER or AUDIO_ITEM to it.
	 */
	private static final String S = "com.selririx.praiseandworshipsong.SetRingtoneService.";
	/**
	 * Prefix of the playlist manager's broadcast actions; the receiver in the first test strips
	 * it, so an action ending in PLAYLIST_LOADED is recorded as "LOADED".
	 */
	private static final String M = "com.selririx.praiseandworshipsong.Audio448651.PlaylistManager.broadcast.PLAYLIST_";

	/**
	 * Both settings are static shadow state, so they are set again before each test.
	 */
	@Before
	public void setUp() {
		// An asset's data source is named by its offset in the apk.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// MediaInfo(5000, 0) gives every source a 5000 ms duration, which is why the seek bar's
		// maximum is 5000 and the total time reads "0:05".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 0));
	}

	/**
	 * Builds the same "asset@offset" key the transform in setUp gives the file once the app opens
	 * it, so metadata or exceptions registered under this key reach that track; the descriptor is
	 * closed at once because only its start offset is needed.
	 */
	private static DataSource asset(String file) throws IOException {
		try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio448651/" + file)) {
			return DataSource.toDataSource("asset@" + fd.getStartOffset());
		}
	}

	/**
	 * Sets the WRITE_SETTINGS app-op for this uid and package, so the screen either skips or goes
	 * through its system-settings grant before setting a sound.
	 */
	private static void writeSettings(boolean allowed) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * Finds the row by its title in screen_titles rather than by a fixed index, and passes that
	 * index as both position and id of the click.
	 */
	private static Audio448651 open() throws Exception {
		Activity start = AppDriver.startLauncher();
		ListView screens = (ListView) start.findViewById(R.id.screens);
		int row = Arrays.asList(start.getResources().getStringArray(R.array.screen_titles)).indexOf("Psalms");
		screens.performItemClick(null, row, row);
		return shows((Audio448651) AppDriver.followStartedActivity(start));
	}

	/**
	 * Waits for exactly two rows (the asset track plus the one from the bundled .m3u), then
	 * settles, so rows 0 and 1 are laid out before tests read them.
	 */
	private static Audio448651 shows(Audio448651 screen) {
		// The adapter is null until the manager's list arrives, hence the null check before the
		// count.
		AppDriver.runUntil(() -> adapter(screen) != null && adapter(screen).getItemCount() == 2);
		settle();
		return screen;
	}

	private static RecyclerView.Adapter<?> adapter(Audio448651 screen) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	/**
	 * Reads the status the playlist manager keeps for this screen, which tests poll for SAVED.
	 */
	private static PlaylistStatus status() {
		return Audio448651_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
	}

	/**
	 * Two rounds, so that services started or work posted during the first round also run before a
	 * test asserts.
	 */
	private static void settle() {
		for (int i = 0; i < 2; i++) {
			AppDriver.runStartedServices();
			AppDriver.idle();
		}
	}

	private static AudioService service() {
		return AppDriver.service(AudioService.class);
	}

	/**
	 * findViewHolderForAdapterPosition returns null for a row that is not laid out, so this is
	 * only used after shows() has seen both rows.
	 */
	private static View row(Audio448651 screen, int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static boolean shown(Audio448651 screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void click(Audio448651 screen, int id) {
		screen.findViewById(id).performClick();
		settle();
	}

	private static MenuItem menuItem(Audio448651 screen, int id) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/**
	 * Fires the toolbar entry as if chosen, then settles so the service and screen react before
	 * the next assertion.
	 */
	private static void menu(Audio448651 screen, int id) {
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		settle();
	}

	/** Long-presses a row: the position in its context menu of the group's entry, or -1. */
	private static int entry(Audio448651 screen, int position, int group) {
		// The long press must be handled; it shows an AlertDialog whose list adapter yields the
		// context menu's MenuItems.
		assertTrue(row(screen, position).performLongClick());
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Entries are matched by group id, so the position returned is that of the first item
			// in the group.
			if (((MenuItem) items.getAdapter().getItem(i)).getGroupId() == group) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Fails the test if the row's menu has no entry of that group; otherwise clicks it and
	 * settles.
	 */
	private static void contextAction(Audio448651 screen, int position, int group) {
		int i = entry(screen, position, group);
		assertTrue(i >= 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
		settle();
	}

	@Test
	public void playlistIsExpandedAndSavedThenLoadedAndHomeGoesBack() throws Exception {
		// The receiver is registered before the screen opens, so the first NOT_LOADED broadcast is
		// not missed.
		AppDriver.boot();
		List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter(M + "LOADED");
		filter.addAction(M + "NOT_LOADED");
		filter.addAction(M + "EXPANDED");
		filter.addAction(M + "SAVED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records each broadcast as "ACTION STATUS"; without a status extra the
				// concatenation yields "null", as in "EXPANDED null".
				heard.add(intent.getAction().substring(M.length()) + " "
						+ intent.getStringExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.STATUS"));
			}
		}, filter);

		// First start: nothing saved, so the manager expands the arrays (and the .m3u) and saves.
		Audio448651 screen = open();
		// Waits for the manager to finish saving before the broadcast order is compared.
		AppDriver.runUntil(() -> status() == PlaylistStatus.SAVED);
		// On a first start the order is: no saved file (NOT_FOUND), then the arrays expanded, then
		// saved.
		assertEquals(Arrays.asList("NOT_LOADED NOT_FOUND", "EXPANDED null", "SAVED null"), heard);
		assertTrue(screen.getFileStreamPath("Audio448651_playlist.json").exists());
		assertEquals("Psalms", screen.getTitle().toString());
		assertEquals("Track 1", text(row(screen, 0), R.id.row_title));
		assertEquals("Track 2", text(row(screen, 1), R.id.row_title));
		assertEquals("Tracks of the bundled playlist", text(row(screen, 1), R.id.row_description));
		assertEquals("No track", text(screen, R.id.track_title));

		// A later start loads the saved list instead of expanding again.
		heard.clear();
		Audio448651 again = open();
		// Only the first broadcast of the second visit is pinned; later ones may follow it.
		assertEquals("LOADED null", heard.get(0));
		assertFalse(heard.contains("EXPANDED null"));
		assertEquals("Track 2", text(row(again, 1), R.id.row_title));

		// Home is sent through onOptionsItemSelected with a RoboMenuItem carrying
		// android.R.id.home.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void tapPlaysTheTrackAndTheControlsFollow() throws Exception {
		Audio448651 screen = open();
		row(screen, 1).performClick();
		settle();

		assertTrue(service().isPlaying());
		// Row 1 was tapped, so the service's playlist index is 1 and the title reads "Track 2".
		assertEquals(1, service().getPlaylist().getCurrentIndex());
		assertEquals("Track 2", text(screen, R.id.track_title));
		assertTrue(shown(screen, R.id.pause));
		assertFalse(shown(screen, R.id.play));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(5000, seekBar.getMax());
		assertEquals("0:05", text(screen, R.id.time_total));
		// After 2100 ms on the main looper the position label reads "0:02", so partial seconds are
		// dropped rather than rounded up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("0:02", text(screen, R.id.time_current));
	}

	@Test
	public void pauseResumeNextPreviousSeekAndStop() throws Exception {
		Audio448651 screen = open();
		row(screen, 0).performClick();
		settle();

		click(screen, R.id.pause);
		assertTrue(service().isPaused());
		assertTrue(shown(screen, R.id.play));
		click(screen, R.id.play);
		assertTrue(service().isPlaying());
		assertEquals("Track 1", service().getTrackTitle());

		click(screen, R.id.next);
		assertEquals("Track 2", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		assertEquals("Track 1", service().getTrackTitle());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the seek bar's listener directly with fromUser true, the way a drag would; the
		// position is then checked within 100 ms, since playback may move on.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		settle();
		assertEquals(3000, service().getPosition(), 100);
		assertEquals("0:03", text(screen, R.id.time_current));

		menu(screen, R.id.stop);
		assertTrue(service().isStopped());
		assertTrue(shown(screen, R.id.play));
		// Stop resets the seek bar to 0 as well as showing play.
		assertEquals(0, seekBar.getProgress());
	}

	@Test
	public void shuffleAndRepeatFromMenuAndButtonsAreRemembered() throws Exception {
		Audio448651 screen = open();
		// One tap sets repeat of the current song (per the toast); a second tap moves on to
		// ALL_TRACKS.
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);

		// Menu choices change the same modes the buttons do; shuffle is turned off and then on
		// again, so the last stored value is SHUFFLE.
		menu(screen, R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		menu(screen, R.id.shuffle_mode_off);
		menu(screen, R.id.shuffle_mode_on);

		// A new visit reads the modes back: the menu's check marks and the list it builds.
		Audio448651 again = open();
		// Rebuilding the options menu makes the new visit apply the stored modes to the check
		// marks.
		again.invalidateOptionsMenu();
		AppDriver.idle();
		assertTrue(menuItem(again, R.id.repeat_mode_single).isChecked());
		assertTrue(menuItem(again, R.id.shuffle_mode_on).isChecked());
		// Tapping a row makes the service take the list this visit builds, which must carry the
		// stored modes too.
		row(again, 0).performClick();
		settle();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
	}

	@Test
	public void trackInfoShowsProgressThenTheFilesTags() throws Exception {
		// The tags are keyed by the asset's data source, so only track1.ogg gets them.
		DataSource track1 = asset("track1.ogg");
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Choir");
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hymns");
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "1779");
		Audio448651 screen = open();
		// Group 6 is the track-info entry of the row's context menu.
		contextAction(screen, 0, 6);
		AppDriver.runUntil(() -> screen.showingTrackInfo);
		// The progress dialog came first and was removed (Robolectric's removeDialog does not dismiss it).
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// The progress dialog was shown just before the info dialog; dialog id 3 is the progress
		// dialog, and it no longer exists.
		assertTrue(dialogs.get(dialogs.size() - 2) instanceof android.app.ProgressDialog);
		assertNull(shadowOf(screen).getDialogById(3));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View info = dialog.getWindow().getDecorView();
		assertEquals("Track 1", text(info, R.id.title_text));
		assertEquals("The Choir", text(info, R.id.artist_text));
		assertEquals("Hymns", text(info, R.id.album_text));
		assertEquals("1779", text(info, R.id.year_text));
		// The description comes from the playlist entry, not from the file's tags.
		assertEquals("First sample track", text(info, R.id.description_text));
		// A file has no stream stats.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void progressDialogRestoredBeforeTheListIsBack_StillShowsTheTrackInfo() throws Exception {
		AppDriver.boot();
		ActivityController<Audio448651> controller = Robolectric.buildActivity(Audio448651.class, new Intent()).setup();
		// Sets the item whose info is asked for on the first instance, as the context menu would
		// before showing dialog 3.
		shows(controller.get()).trackInfoItem = Audio448651_PlaylistManager.getCurrentPlaylist().getItem(0);
		// Recreated while the tags were being read: Android prepares the restored progress dialog
		// before the manager has sent the list again.
		Audio448651 screen = controller.recreate().get();
		// Called before shows(screen), so the screen prepares the progress dialog while it has no
		// list yet.
		screen.onPrepareDialog(3, new android.app.ProgressDialog(screen));
		shows(screen);
		AppDriver.runUntil(() -> screen.showingTrackInfo);
		assertEquals("Track 1", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
	}

	@Test
	public void trackInfoOfAnUnreadableFileShowsTitleAndDescriptionOnly() throws Exception {
		// Makes reading track2.ogg's tags throw; the dialog must still appear, with only the
		// playlist's title and description.
		ShadowMediaMetadataRetriever.addException(asset("track2.ogg"), new IllegalArgumentException("unreadable"));
		Audio448651 screen = open();
		contextAction(screen, 1, 6);
		AppDriver.runUntil(() -> screen.showingTrackInfo);
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Track 2", text(info, R.id.title_text));
		assertEquals("Tracks of the bundled playlist", text(info, R.id.description_text));
		for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
			assertEquals(View.GONE, info.findViewById(id).getVisibility());
		}
		// The info task is cleared even when reading failed.
		assertNull(screen.trackInfoTask);
	}

	@Test
	public void setAsNotificationSoundGoesThroughBothPermissionsToTheService() throws Exception {
		// WRITE_SETTINGS is refused, so setting a sound must first go through the settings page.
		writeSettings(false);
		Audio448651 screen = open();
		// Group 2 is the notification-sound entry; its number is also the sound type sent to the
		// service.
		contextAction(screen, 1, 2);
		// First the system-settings grant: confirm, then the settings page.
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		while (settings.getComponent() != null) {
			// Skip what the start screen started.
			settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		}
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The grant is given before the result arrives, as it would be after the user allowed it
		// in settings.
		writeSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// Then the storage permission, asked with the sound type as request code.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		// The storage request uses the sound type (2) as its request code, and the result handler
		// passes it on as RINGTONE_TYPE.
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});

		Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(2, set.getIntExtra(S + "RINGTONE_TYPE", 0));
		assertEquals("Audio448651", set.getStringExtra(S + "AUDIO_FOLDER"));
		// The service gets the playlist entry itself; its url is the asset's file name within the
		// folder.
		assertEquals("track2.ogg", ((AudioItem) set.getParcelableExtra(S + "AUDIO_ITEM")).url);
	}

	@Test
	public void setAsSoundStopsOnDenialOrWithoutStorageAndRingtoneNeedsAPhone() throws Exception {
		Audio448651 screen = open();
		// Group 3 is the alarm-sound entry; denying storage ends the flow without starting the
		// service.
		contextAction(screen, 0, 3);
		screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With storage granted but unmounted, the screen shows a toast instead of starting the
		// service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		contextAction(screen, 0, 3);
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// Group 1 is offered while the device has a phone type and dropped from the menu once the
		// type is PHONE_TYPE_NONE.
		assertTrue(entry(screen, 0, 1) >= 0);
		shadowOf((TelephonyManager) screen.getSystemService(Activity.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals(-1, entry(screen, 0, 1));
	}

	@Test
	public void shareSendsTheTrackOrWhatIsPlaying() throws Exception {
		Audio448651 screen = open();
		// Group 4 shares the long-pressed row's track.
		contextAction(screen, 1, 4);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Track 2", send.getStringExtra(Intent.EXTRA_TEXT));

		// The menu's share: the list's current row, or the track the service plays.
		menu(screen, R.id.share);
		assertEquals("Listening to Track 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		row(screen, 1).performClick();
		settle();
		// Once row 1 plays, the menu's share follows the service's track.
		menu(screen, R.id.share);
		assertEquals("Listening to Track 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshRebuildsTheListThroughTheManagerWithTheStoredModes() throws Exception {
		Audio448651 screen = open();
		click(screen, R.id.indicator_repeat);
		row(screen, 0).performClick();
		settle();
		// Kept to detect when the service has been given a new playlist object.
		Playlist before = service().getPlaylist();
		// Refresh shows its progress view until the manager has expanded the list again.
		MenuItem refresh = menuItem(screen, R.id.refresh);
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());
		// Waits until the progress view is gone, the list is saved again and the service holds a
		// new playlist.
		AppDriver.runUntil(() -> !refresh.isActionViewExpanded() && status() == PlaylistStatus.SAVED
				&& service().getPlaylist() != before);
		assertSame(Audio448651_PlaylistManager.getCurrentPlaylist(), service().getPlaylist());
		// One tap of the repeat button earlier stored ONE_TRACK, and the rebuilt list carries it.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
		assertEquals(2, adapter(screen).getItemCount());
		// Playback goes on across the refresh.
		assertTrue(service().isPlaying());
	}

	@Test
	public void goToCurrentTrackSaysNoneIsPlaying() throws Exception {
		Audio448651 screen = open();
		menu(screen, R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void launchTrackPlaysOnceTheServiceConnects() throws Exception {
		AppDriver.boot();
		ActivityController<Audio448651> controller = Robolectric.buildActivity(Audio448651.class,
				new Intent().putExtra("AutoPlayTrack", 1)).setup();
		Audio448651 screen = shows(controller.get());
		assertTrue(service().isPlaying());
		assertEquals("Track 2", text(screen, R.id.track_title));
		// A rotation does not play the launch track again.
		menu(screen, R.id.stop);
		// The recreated activity gets the same intent extra, yet the service stays stopped, so the
		// launch track is played only once.
		shows(controller.recreate().get());
		assertTrue(service().isStopped());
	}

	@Test
	public void aTrackThatCannotPlayShowsTheServicesError() throws Exception {
		// The player throws for track1.ogg, so the service stops and the screen shows its error in
		// place of the title.
		ShadowMediaPlayer.addException(asset("track1.ogg"), new IOException("unreadable"));
		Audio448651 screen = open();
		row(screen, 0).performClick();
		settle();
		assertTrue(service().isStopped());
		assertEquals("Unable to play the track", text(screen, R.id.track_title));
		assertTrue(shown(screen, R.id.play));
	}
}
