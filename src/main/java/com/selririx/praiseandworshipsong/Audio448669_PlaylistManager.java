/*
 * Runs playlist load, expand and save requests in the background and reports each outcome through
 * local broadcasts. Requests arrive as intents and are handled one at a time on the service's
 * worker thread. Every step records a status, both in a field and in shared preferences, so other
 * components can poll it through the static helpers. The loaded or expanded playlist is kept in a
 * static field that later expand and save requests read. Cancel requests are acted on in
 * onStartCommand, on the main thread, so they can reach a request that is already running.
 */
package com.selririx.praiseandworshipsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio448669_PlaylistManager extends IntentService {
	/**
	 * Prefix for the action and broadcast names below; extras use the separate
	 * PACKAGE_EXTRA_PREFIX.
	 */
	private static final String PACKAGE_PREFIX
			= "com.selririx.praiseandworshipsong.Audio448669.PlaylistManager.";
	private static final String PREFS_NAME
			= "com.selririx.praiseandworshipsong.Audio448669.PlaylistManager";
	public static final String PACKAGE_EXTRA_PREFIX
			= "com.selririx.praiseandworshipsong.PlaylistManager.extra.";
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	static final String ACTION_BROADCAST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	private static final String ACTION_BROADCAST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String EXTRA_FILENAME = PACKAGE_EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = PACKAGE_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = PACKAGE_EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = PACKAGE_EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Preference key under which setStatus stores the enum name that getStatus parses back with
	 * valueOf.
	 */
	static final String PREFS_KEY_STATUS = "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives the service instance; only a successful load or expand replaces it,
	 * and expand and save read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the current loader so a cancel or onDestroy can flag it while it runs; savePlaylist
	 * also replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, unlike an intent without the
	 * extra, which gets a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio448669_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	public Audio448669_PlaylistManager() {
		super("Audio448669_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A saving loader is left alone, and only a running or pending loader or expander is
		// cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending())) {
			// Try to cancel interruptible states.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day (86,400,000 ms).
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after loading returns: the flag, the loader and
					// any expander still held from an earlier request all count.
					if (!cancelled
							&& (( loader == null ) || !loader.isCancelled())
							&& (( expander == null ) || !expander.isCancelled())) {
						if (playlist != null) {
							// Broadcast only if not cancelled and is valid
							if (null != playlist) {
								final Intent intentBroadcast = new Intent();
								intentBroadcast.setAction(ACTION_BROADCAST_LOADED);
								intentBroadcast.addCategory(
										Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced only on this success path.
								currentPlaylist = playlist;
								intentBroadcast.putExtra(EXTRA_FILENAME, filename);
								intentBroadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
								broadcaster.sendBroadcast(intentBroadcast);
							}
						} else {
							final Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(ACTION_BROADCAST_NOT_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The receiver learns why there is no playlist from the status: STALE,
							// NOT_FOUND or ERROR_LOADING.
							intentBroadcast.putExtra(EXTRA_STATUS, status.name());
							intentBroadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(intentBroadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename is treated as a load error without touching the
					// file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding;
				// Takes a local copy so the rest of the request works on one playlist even if the
				// static field changes.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = sourcePlaylist.id;
				Playlist expandedPlaylist = null;
				// A missing extra gives 0, which is not a valid resource id, so getStringArray
				// would throw Resources.NotFoundException.
				final int filesResId
						= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId
						= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId
						= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId
						= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander playlistExpander = expander;
							// Carry the source playlist's settings over to the expanded one.
							playlistExpander.trackOrder = sourcePlaylist.trackOrder;
							playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
							playlistExpander.position = sourcePlaylist.position;
							playlistExpander.repeatMode = sourcePlaylist.repeatMode;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// A cancel that arrives during addTracks or build is checked before the result is
				// treated as a success.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) { // Broadcast only if not cancelled and is valid
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the source playlist, before the static field
					// switches to the expanded one.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (null != expandedPlaylist) {
						final Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(ACTION_BROADCAST_EXPANDED);
						intentBroadcast.addCategory(
								Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcaster.sendBroadcast(intentBroadcast);
					}
					// Saving runs within the same request, so SAVING and then SAVED or
					// ERROR_SAVING overwrite EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded yet, the null playlist makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * commit writes synchronously, so getStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
				this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}


	/**
	 * The receiver learns the cause from EXTRA_STATUS; filename and playlist id are added only
	 * when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(ACTION_BROADCAST_ERROR);
		intentBroadcast.addCategory(
				Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId) intentBroadcast
				.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intentBroadcast);
	}

	/**
	 * Returns null unless the file loads, is not cancelled and is fresh enough. For example, with
	 * a limit of 86,400,000 ms and a file stamped two days before the load began, the age is
	 * 172,800,000 ms, so the status becomes STALE. A timestamp later than the start gives a
	 * negative age and is also STALE. A loader that was cancelled without failing leaves the
	 * status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (null != loader) {
			try {
				// Load playlist from file.
				long timeLoadStarted = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()
						&& !loader.hasFailed()) {
					// Check if playlist is too old, if specified.
					long ageMillis = timeLoadStarted - loader.timestamp;
					if ((maxAgeMillis > 0)
							&& ((ageMillis < 0)
							|| (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist through a fresh loader and broadcasts PLAYLIST_SAVED. A null playlist, a
	 * null or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (  playlist != null &&  filename != null && !"".equals(filename)) {
			// Save playlist to file.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.save( this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intentBroadcast = new Intent();
				intentBroadcast.setAction(ACTION_BROADCAST_SAVED);
				intentBroadcast.addCategory(
						Intent.CATEGORY_DEFAULT);
				intentBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intentBroadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	/**
	 * Reads the persisted status rather than an instance field, so it works without a service
	 * instance; it returns UNKNOWN if nothing was ever stored, and valueOf throws
	 * IllegalArgumentException for a name the enum lacks.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			String statusName =
					prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Uses the stored status, which may still show SAVING or EXPANDING if the service stopped
	 * before writing a final status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so a cancel takes effect on the request in
		// progress at once. The CANCEL intent is still passed on and later reaches onHandleIntent,
		// which ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
