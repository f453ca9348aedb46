/*
 * Works the Audio448642 screen as a user would, through real activity controllers and AppDriver,
 * and checks the playlist manager's broadcasts, the playback service, the dialogs and the
 * permission flows. The `setUp` method makes each asset resolve to an "asset@offset" source
 * lasting 60 s. It also diverts AsyncTasks to a paused executor, so track info is fetched only
 * when `finishTrackInfo` runs it. `open` boots the driver, builds and sets up a screen, records
 * its controller for `tearDown`, and waits for two rows. Every later helper reads from the screen
 * saved in `screen`. Actions go through the helpers and end in `settle` or `AppDriver.idle`;
 * `managerBroadcasts` must be registered before the screen opens to hear the first load.
 */
package com.selririx.praiseandworshipsong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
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

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio448642 screen as a user works it, with the services run through AppDriver; each bundled
 * track lasts a minute under ShadowMediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio448642Test {
	/**
	 * Prefix of the extra keys that SetRingtoneService reads from its intent.
	 */
	private static final String RS = "com.selririx.praiseandworshipsong.SetRingtoneService.";
	/**
	 * Built from the manager's own action prefix, so the filter follows any change to it.
	 */
	private static final String PM = Audio448642_PlaylistManager.getActionPrefix() + "broadcast.";
	private final Application app = RuntimeEnvironment.getApplication();
	/** Runs the track-info tasks only when a test says so. */
	private final PausedExecutorService tasks = new PausedExecutorService();
	/**
	 * Every controller `open` created, in order, so that `tearDown` can close each one and a test
	 * can recreate the first.
	 */
	private final List<ActivityController<Audio448642>> opened = new ArrayList<>();
	/**
	 * Points to the most recently opened screen; after a second `open`, the helpers act on the new
	 * one.
	 */
	private Audio448642 screen;

	@Before
	public void setUp() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
		// AsyncTasks queue on the paused executor, so a test can look at the progress dialog
		// before the result arrives.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	/** Closes the screens, so that their receivers leave the LocalBroadcastManager. */
	@After
	public void tearDown() {
		for (ActivityController<Audio448642> screen : opened) {
			// Goes through pause, stop and destroy in that order, so the receivers are
			// unregistered the way they would be on a device.
			screen.pause().stop().destroy();
		}
	}

	/** Starts the screen and runs the services until its list shows. */
	private Audio448642 open(Intent intent) {
		AppDriver.boot();
		// `setup` takes the activity through create, start, postCreate, resume and visible.
		ActivityController<Audio448642> controller = Robolectric.buildActivity(Audio448642.class, intent).setup();
		opened.add(controller);
		screen = controller.get();
		// Waits until the adapter holds two items, because the manager fills it asynchronously.
		AppDriver.runUntil(() -> adapter() != null && adapter().getItemCount() == 2);
		return screen;
	}

	private Audio448642 open() {
		return open(new Intent(app, Audio448642.class));
	}

	private RecyclerView.Adapter<?> adapter() {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	private static AudioService service() {
		return AppDriver.service(AudioService.class);
	}

	private static void settle() {
		AppDriver.runStartedServices();
		AppDriver.idle();
	}

	private static DataSource asset(String file) throws IOException {
		// Must give the same key that the transform set in `setUp` gives the asset, or the
		// metadata and exceptions attached to it would never match.
		return DataSource.toDataSource("asset@" + RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audio448642/" + file).getStartOffset());
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String text(int id) {
		// Looks the view up from the decor view, so it also finds views outside the content area,
		// such as the toolbar.
		return text(screen.getWindow().getDecorView(), id);
	}

	private int visibility(int id) {
		return screen.findViewById(id).getVisibility();
	}

	private View row(int position) {
		// Uses the adapter position, but the row must be laid out; a position with no view holder
		// throws a NullPointerException.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		settle();
	}

	private Menu menu() {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	/** Chooses an entry of the options menu (or of one of its submenus). */
	private void menu(int id) {
		// `performIdentifierAction` also finds items inside submenus, which is how the shuffle and
		// repeat choices are reached.
		menu().performIdentifierAction(id, 0);
		settle();
	}

	/** Long-presses a row and chooses the entry of the given group in its context menu. */
	private boolean context(int position, int group) {
		// Builds the context menu the way a long press would, without showing it, so the item goes
		// straight to `onContextItemSelected`.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Entries are chosen by group id, not by title. The first entry of that group wins,
			// and the screen's return value is passed back.
			if (item.getGroupId() == group) {
				return screen.onContextItemSelected(item);
			}
		}
		throw new AssertionError("no entry of group " + group);
	}

	private Intent startedService(Class<?> type) {
		Intent intent;
		// Takes started services off the queue until one of the given class appears; intents for
		// other classes are used up and lost, and null means none was found.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				return intent;
			}
		}
		return null;
	}

	/** Records the playlist manager's broadcasts from now on, with the status sent (LOADED: the manager's). */
	private List<String> managerBroadcasts() {
		AppDriver.boot();
		List<String> said = new ArrayList<>();
		// ERROR is listened for as well, so a failure would show up in the list instead of leaving
		// a wait to time out.
		IntentFilter filter = new IntentFilter(PM + "ERROR");
		for (String name : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
			filter.addAction(PM + "PLAYLIST_" + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String name = intent.getAction().substring(PM.length());
				// Only PLAYLIST_LOADED reads the status the manager has stored; the others use the
				// status extra and record the bare name when it is missing.
				String status = name.equals("PLAYLIST_LOADED") ? Audio448642_PlaylistManager.readStatus(app).name()
						: intent.getStringExtra(Audio448642_PlaylistManager.BROADCAST_DATA_STATUS);
				said.add(status == null ? name : name + " " + status);
			}
		}, filter);
		return said;
	}

	private void finishTrackInfo() {
		// Runs the paused track-info tasks, then idles so that their results reach the screen on
		// the main looper.
		tasks.runAll();
		AppDriver.idle();
	}

	@Test
	public void startScreenRowOpensThePlaylist() throws Exception {
		List<String> said = managerBroadcasts();
		Activity start = AppDriver.startLauncher();
		// The row is found through the screen's title string in `screen_titles`, so the start list
		// must use that same string.
		int at = Arrays.asList(app.getResources().getStringArray(R.array.screen_titles))
				.indexOf(app.getString(R.string.Audio448642_activity_title));
		((ListView) start.findViewById(R.id.screens)).performItemClick(null, at, at);
		// Opens the intent the tap started, so the screen is built exactly as the start screen
		// launched it.
		open(shadowOf(start).getNextStartedActivity());
		// First start: nothing saved yet, so the manager expands the arrays (and the .m3u) and saves.
		AppDriver.runUntil(() -> said.contains("PLAYLIST_SAVED"));
		// On a first start, nothing is loaded from storage; the lists are expanded and then saved,
		// in that order.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), said);
		assertTrue(app.getFileStreamPath("Audio448642_playlist.json").exists());

		assertEquals("Choir Songs", screen.getTitle().toString());
		assertEquals("Track 1", text(row(0), R.id.row_title));
		assertEquals("Track 2", text(row(1), R.id.row_title));
		assertEquals("Tracks of the bundled playlist", text(row(1), R.id.row_description));
		assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		assertNotNull(menu().findItem(R.id.refresh));
		assertNotNull(menu().findItem(R.id.share));

		// Leaving saves the list; a later start loads it instead of expanding again.
		opened.remove(0).pause().stop().destroy();
		// The broadcast from the save made on leaving is delivered only once the next `open` runs
		// the loopers, so it comes after this clear and heads the list.
		said.clear();
		open();
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED FRESH"), said.subList(0, 2));
		assertFalse(said.contains("PLAYLIST_EXPANDED"));
	}

	@Test
	public void tapPlaysTheTrackAndTheControlsFollow() {
		open();
		row(1).performClick();
		settle();

		assertTrue(service().isPlaying());
		assertEquals("Track 2", service().getCurrentItem().title);
		// The service's playlist id is the screen's class name, which tells this screen's list
		// apart from others.
		assertEquals(Audio448642.class.getName(), service().getPlaylist().id);
		assertEquals("Track 2", text(R.id.track_title));
		// 60000 ms is shown as "1:00".
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		SeekBar bar = screen.findViewById(R.id.seekbar);
		assertEquals(60000, bar.getMax());
		// Moves the main looper's clock on by 2.1 s, so the screen's progress updates run; time
		// shows "0:02" and the bar is at least 2000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("0:02", text(R.id.time_current));
		assertTrue(bar.getProgress() >= 2000);
	}

	@Test
	public void controlsPauseResumeSkipSeekAndStop() {
		open();
		row(0).performClick();
		settle();
		// Plays for a second first, so the position saved at pause is not zero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		click(R.id.pause);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		int position = service().getPosition();
		click(R.id.play);
		assertTrue(service().isPlaying());
		// Resuming goes on from the paused position and never goes back before it.
		assertTrue(service().getPosition() >= position);

		click(R.id.next);
		assertEquals("Track 2", service().getCurrentItem().title);
		assertEquals("Track 2", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Track 1", service().getCurrentItem().title);

		SeekBar bar = screen.findViewById(R.id.seekbar);
		// 30000 ms from the user is shown as "0:30" once the services have run.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		settle();
		assertTrue(service().getPosition() >= 30000);
		assertEquals("0:30", text(R.id.time_current));

		menu(R.id.stop);
		assertTrue(service().isStopped());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// After stop the title is empty, unlike the "no track" text shown before anything has
		// played.
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() {
		open();
		// From a fresh start, the repeat button moves to the current song and then to all songs,
		// and the shuffle button switches shuffle on.
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

		// Another visit finds the modes again, checked in the menu.
		open();
		// The second screen shows, through its check marks, the modes the first one stored, and it
		// can still change them.
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
	}

	@Test
	public void trackInfoShowsProgressThenTheTrackTags() throws Exception {
		open();
		DataSource source = asset("track1.ogg");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Choir");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1779");
		// Group 6 is the track-info entry. Its task waits in the paused executor, so progress
		// dialog 3 stays showing.
		assertTrue(context(0, 6));
		Dialog progress = shadowOf(screen).getDialogById(3);
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());

		finishTrackInfo();
		// (Robolectric's removeDialog forgets a dialog without dismissing it.)
		assertNull(shadowOf(screen).getDialogById(3));
		Dialog info = shadowOf(screen).getDialogById(2);
		assertTrue(info.isShowing());
		// Searches from the root view, so the other fields are found wherever they sit in the
		// dialog's layout.
		View view = info.findViewById(R.id.title_text).getRootView();
		assertEquals("Track 1", text(view, R.id.title_text));
		assertEquals("The Choir", text(view, R.id.artist_text));
		assertEquals("1779", text(view, R.id.year_text));
		// No album tag was added, so that row is hidden; a file has no stream details, so that row
		// is hidden too.
		assertEquals(View.GONE, view.findViewById(R.id.album_text).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("First sample track", text(view, R.id.description_text));
	}

	@Test
	public void setAsRingtoneAsksForBothPermissionsThenHandsTheTrackOn() {
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// Same refusal as above, set through the op's string name.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open();
		assertTrue(context(0, 1));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// With the op now allowed, the result leads to a storage request whose code is taken from
		// the request, not hard-coded.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});

		// The ringtone entry was taken from row 0, so Track 1 is handed on with the ringtone type.
		Intent set = startedService(SetRingtoneService.class);
		assertEquals("Track 1", set.<AudioItem>getParcelableExtra(RS + "AUDIO_ITEM").title);
		assertEquals("Audio448642", set.getStringExtra(RS + "AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(RS + "RINGTONE_TYPE", -1));
	}

	@Test
	public void shareSendsTheRowOrTheNowPlayingText() {
		open();
		// Group 4 shares a row as plain text; the toolbar share later sends whatever is playing.
		assertTrue(context(1, 4));
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Listening to Track 2", send.getStringExtra(Intent.EXTRA_TEXT));

		row(0).performClick();
		settle();
		menu(R.id.share);
		assertEquals("Listening to Track 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshRebuildsTheListThroughItsManagerAndKeepsTheTrackPlaying() {
		List<String> said = managerBroadcasts();
		open();
		// The first save has to finish before the track plays, so the broadcasts cleared below
		// belong only to the refresh.
		AppDriver.runUntil(() -> said.contains("PLAYLIST_SAVED"));
		row(1).performClick();
		settle();
		Playlist before = service().getPlaylist();
		said.clear();
		MenuItem refresh = menu().findItem(R.id.refresh);
		menu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());
		AppDriver.runUntil(() -> said.contains("PLAYLIST_SAVED"));
		assertFalse(refresh.isActionViewExpanded());
		// The refresh expands and saves without loading, and its action view shows for as long as
		// that takes.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), said);

		Playlist after = service().getPlaylist();
		// A new Playlist object replaces the old one, but it keeps two tracks, position 1 and the
		// Playing state, so playback goes on.
		assertNotSame(before, after);
		assertEquals(2, after.size());
		assertEquals(1, after.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, after.playbackState);
		assertTrue(service().isPlaying());
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		open();
		menu(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void homeGoesBackToTheStartScreen() {
		open();
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void nextAndPreviousOnlyMoveTheRowWhileAnotherListPlays() {
		open();
		// A list from another screen is made current in the service, so this screen's controls
		// must not take it over.
		Playlist other = new Playlist.PlaylistExpander(AudioService.class.getName(), "Audio448619/other")
				.withTracks(app, R.array.Audio448619_track_files, R.array.Audio448619_track_titles,
						R.array.Audio448619_track_descriptions, R.array.Audio448619_track_types).build();
		service().setPlaylist(other);
		screen.findViewById(R.id.next).performClick();
		// Checked straight after the click: next starts no service while another list is playing.
		assertNull(shadowOf(app).getNextStartedService());
		AppDriver.idle();
		// Only the activated row moves with next and prev; the service keeps the other list.
		assertTrue(row(1).isActivated());
		screen.findViewById(R.id.prev).performClick();
		AppDriver.idle();
		assertTrue(row(0).isActivated());
		assertSame(other, service().getPlaylist());
	}

	@Test
	public void aTrackThatFailsToPlayShowsTheErrorAsTitle() throws IOException {
		// Opening the track2 asset throws, so playing row 1 leaves the service stopped and puts
		// the error text in place of the title.
		ShadowMediaPlayer.addException(asset("track2.ogg"), new IOException("unreadable"));
		open();
		row(1).performClick();
		settle();
		assertTrue(service().isStopped());
		assertEquals(app.getString(R.string.error_playing_track), text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void setAsSoundRefusesWithoutStorageAndGoesStraightOnWithPermissions() {
		// Storage is granted up front, so the only thing that decides the outcome is the state of
		// the media.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Group 2 is the notification entry; with the media removed, it only shows a toast.
		assertTrue(context(0, 2));
		assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
		assertNull(startedService(SetRingtoneService.class));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Group 3 is the alarm entry. With the permission held and the media mounted, it asks for
		// nothing and starts the service with the alarm type.
		assertTrue(context(1, 3));
		assertNull(shadowOf(screen).getLastRequestedPermission());
		assertEquals(RingtoneManager.TYPE_ALARM, startedService(SetRingtoneService.class).getIntExtra(RS + "RINGTONE_TYPE", -1));
	}

	@Test
	public void cancellingTheProgressDialogStopsTheFetch() {
		open();
		context(0, 6);
		// The task is kept before cancelling, because cancelling clears the screen's reference to
		// it.
		TrackInfoTask<?, ?> task = screen.trackInfoTask;
		Dialog progress = shadowOf(screen).getDialogById(3);
		// Cancelling the progress dialog cancels the task, clears the pending item and removes
		// dialog 3.
		progress.cancel();
		AppDriver.idle();
		assertTrue(task.isCancelled());
		assertNull(screen.trackInfoTask);
		assertNull(screen.pendingTrackInfoItem);
		assertNull(shadowOf(screen).getDialogById(3));
		// Running the cancelled task afterwards shows no info dialog and leaves the flag false.
		finishTrackInfo();
		assertNull(shadowOf(screen).getDialogById(2));
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void trackInfoIsKeptWhenTheScreenIsRecreated() {
		open();
		ActivityController<Audio448642> controller = opened.get(0);
		context(1, 6);
		finishTrackInfo();
		// Robolectric does not bring managed dialogs back; the state they are filled from is checked.
		Audio448642 again = controller.recreate().get();
		assertNotSame(screen, again);
		assertTrue(again.showingTrackInfo);
		assertEquals("Track 2", again.trackInfoTitle);
		assertEquals("Tracks of the bundled playlist", again.trackInfoDescription);
		// For a file, the stream text is empty rather than null.
		assertEquals("", again.trackInfoShoutcast);
	}
}
