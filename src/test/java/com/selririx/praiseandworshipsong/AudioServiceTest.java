/*
 * Every media source gets a 1000 ms length and no preparation delay, so Preparing and Playing both
 * arrive within one send. The receiver flattens each broadcast into its action suffix plus any
 * state, text or error extras, and tests compare that list as one string, so broadcast order
 * matters. give builds the list from the Audio448619 resource arrays and hands it over with
 * autoplay off. send delivers one command and idles. elapse advances the main looper clock, which
 * drives track completion and the scheduled errors.
 */
package com.selririx.praiseandworshipsong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the playback service as the screens do: the list is handed over on the bound object, the
 * commands go by startService, and what the service does is read from its local broadcasts.
 * Asset tracks play under ShadowMediaPlayer, each lasting a second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Package prefix for every action and extra name; the receiver strips P + "broadcast." from
	 * actions.
	 */
	private static final String P = "com.selririx.praiseandworshipsong.";
	/**
	 * File the cold-play test saves the list to and names in the manager's load intent.
	 */
	private static final String FILE = "Audio448619_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Entries look like "STATE_CHANGED Playing" or "NOW_PLAYING_TEXT_CHANGED Track 2".
	 */
	private final List<String> events = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// For example P + "broadcast.STATE_CHANGED" becomes "STATE_CHANGED"; extras are
			// appended in the fixed order STATE, NOW_PLAYING_TEXT, ERROR_MESSAGE.
			String name = intent.getAction().substring((P + "broadcast.").length());
			for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
				if (intent.hasExtra(P + "extra." + extra)) {
					name += " " + intent.getStringExtra(P + "extra." + extra);
				}
			}
			events.add(name);
		}
	};
	private AudioService service;

	@Before
	public void setUp() {
		// An asset's data source is named by its offset in the apk.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Duration 1000 ms with a preparation delay of 0 for any source without its own MediaInfo.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + b);
		}
		AppDriver.boot();
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		service = AppDriver.service(AudioService.class);
	}

	/** The screen's list, expanded from its resource arrays as its playlist manager expands it. */
	private Playlist playlist(Playlist.RepeatMode repeat) {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(P + "Audio448619", "Audio448619/playlist_874762_495624_448619");
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		builder.repeatMode = repeat;
		Resources res = app.getResources();
		// The four arrays run in parallel: entry i of each describes track i.
		return builder.addTracks(res.getStringArray(R.array.Audio448619_track_files), res.getStringArray(R.array.Audio448619_track_titles),
				res.getStringArray(R.array.Audio448619_track_descriptions), res.getStringArray(R.array.Audio448619_track_types)).build();
	}

	private Playlist give(Playlist.RepeatMode repeat) {
		Playlist list = playlist(repeat);
		service.setPlaylist(list);
		// Start index 0 with autoplay off, so nothing plays until a PLAY command arrives.
		service.startIndex = 0;
		service.setAutoPlay(false);
		return list;
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative index leaves the extra out; the tests pass -1 for "no index".
		if (trackIndex >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		}
		app.startService(intent);
		// The start intent reaches the service, then idling runs posted main-thread work, so its
		// broadcasts are in events before send returns.
		AppDriver.runStartedServices();
		AppDriver.idle();
	}

	private static void elapse(int millis) {
		// Advancing the looper clock moves ShadowMediaPlayer's playback along; 1100 ms carries a
		// track past its 1000 ms end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static DataSource asset(String file) throws IOException {
		// Builds the same "asset@offset" name the transform in setUp gives, so an exception or
		// MediaInfo registered under it applies to that asset.
		return DataSource.toDataSource("asset@" + RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audio448619/" + file).getStartOffset());
	}

	@Test
	public void playsAnAssetTrackAndPauseThenPlayResumesIt() {
		Playlist list = give(Playlist.RepeatMode.OFF);
		// Index 1 is the second array entry, titled "Track 2".
		send(service.getPlayAction(), 1);
		assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Track 2, STATE_CHANGED Preparing, STATE_CHANGED Playing]",
				events.toString());
		assertTrue(service.isPlaying());
		assertEquals("Track 2", service.getTrackTitle());
		assertEquals(1000, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, list.playbackState);

		elapse(400);
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		int position = service.getPosition();
		// At least 400 ms must have played in the 400 ms that elapsed.
		assertTrue(position >= 400);
		events.clear();
		// The play button sends the list's current index: the paused track resumes where it was.
		send(service.getPlayAction(), list.getCurrentIndex());
		// Resuming the same track sends only the state change: no TRACK_CHANGED, and no time has
		// passed, so the position is unchanged.
		assertEquals("[STATE_CHANGED Playing]", events.toString());
		assertEquals(position, service.getPosition());
		send(service.getPauseAction(), -1);
		// PLAY without an index must resume the paused track too.
		send(service.getPlayAction(), -1);
		assertTrue(service.isPlaying());
		assertEquals("Track 2", service.getCurrentItem().title);
	}

	@Test
	public void nextOnTheLastTrackWrapsOnlyWhenRepeatingAll() {
		Playlist list = give(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 1);
		events.clear();
		// With repeat OFF, NEXT on the last of the two tracks must do nothing: no broadcast and no
		// track change.
		send(service.getNextAction(), -1);
		assertEquals("[]", events.toString());
		assertEquals("Track 2", service.getCurrentItem().title);

		// The service's repeat setter must write through to the list it holds.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
		send(service.getNextAction(), -1);
		assertTrue(service.isPlaying());
		assertEquals("Track 1", service.getCurrentItem().title);
		// Under ALL_TRACKS, PREV from the first track wraps back to the last.
		send(service.getPrevAction(), -1);
		assertEquals("Track 2", service.getCurrentItem().title);
	}

	@Test
	public void completionAdvancesRepeatsOneTrackAndStopsAtTheEnd() {
		Playlist list = give(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 0);
		// After 1100 ms track 1 has completed and track 2 has started.
		elapse(1100);
		assertTrue(service.isPlaying());
		assertEquals("Track 2", service.getCurrentItem().title);
		// A second completion at the end of the list under OFF stops playback and clears the
		// current item, title and index.
		elapse(1100);
		assertTrue(service.isStopped());
		assertNull(service.getCurrentItem());
		assertEquals(getString(R.string.no_track), service.getTrackTitle());
		assertEquals(-1, list.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Stopped, list.playbackState);

		// Repeating one track plays it again on completion, while NEXT still moves on.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Under ONE_TRACK the same track is still playing after it completes.
		send(service.getPlayAction(), 0);
		elapse(1100);
		assertTrue(service.isPlaying());
		assertEquals("Track 1", service.getCurrentItem().title);
		send(service.getNextAction(), -1);
		assertEquals("Track 2", service.getCurrentItem().title);
	}

	@Test
	public void aFailingSourceStopsAndBroadcastsAnError() throws IOException {
		// Track 2 fails when its source is set, so PLAY 1 stops at once with an error; track 1
		// gets an error scheduled 300 ms in, so it plays, then stops within the 400 ms elapsed.
		ShadowMediaPlayer.addException(asset("track2.ogg"), new IOException("unreadable"));
		MediaInfo breaksLater = new MediaInfo(1000, 0);
		breaksLater.scheduleErrorAtOffset(300, 1, 0);
		ShadowMediaPlayer.addMediaInfo(asset("track1.ogg"), breaksLater);
		give(Playlist.RepeatMode.OFF);

		send(service.getPlayAction(), 1);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Track 2, STATE_CHANGED Stopped, ERROR Unable to play the track]",
				events.toString());

		events.clear();
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		elapse(400);
		assertTrue(service.isStopped());
		assertEquals("ERROR Unable to play the track", events.get(events.size() - 1));
	}

	@Test
	public void aColdPlayLoadsThePlaylistThroughItsManagerAndThenPlays() throws Exception {
		// The list is stored in FILE and the service starts with none, so it has to load it.
		Playlist saved = playlist(Playlist.RepeatMode.OFF);
		new Playlist.PlaylistLoader(saved).save(app, FILE);
		assertNull(service.getPlaylist());

		// As Audio448619 wraps it for the cache service, which sends it once a download is done.
		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
		play.putExtra(P + "extra.TRACK_INDEX", 1);
		play.putExtra(P + "extra.PLAYER_TYPE", 0);
		play.putExtra(P + "extra.PLAYLIST_ID", saved.id);
		play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio448619_PlaylistManager.getActionPrefix());
		Intent load = Audio448619_PlaylistManager.createLoadIntent(app, FILE);
		play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(), load, 0));
		PendingIntent.getService(app, IdGenerator.next(), play, 0).send();

		// Polls until playback starts; the loaded list must match the saved one and sit on index
		// 1.
		AppDriver.runUntil(() -> service.isPlaying());
		assertTrue(service.getPlaylist().isSamePlaylist(saved));
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("Track 2", service.getTrackTitle());
	}

	private String getString(int id) {
		return app.getString(id);
	}
}
