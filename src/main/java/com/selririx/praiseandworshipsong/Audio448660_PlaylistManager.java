package com.selririx.praiseandworshipsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/******************************************************************************/
/**
Manager for playlist loading, expansion, and saving.

All operations are done in a separate thread using Android's "IntentService".
**/
/******************************************************************************/
public class Audio448660_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	Cached reference to the current playlist.
	**/
	private static Playlist currentPlaylist;

	/**
	Cancellation flag.
	**/
	private volatile boolean cancelled;

	/**
	The status of the current operation.
	This should only be changed through the setStatus call.
	**/
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	Name of the shared preferences that cache the current status.
	**/
	private static final String PREFERENCES_NAME = 
			"com.selririx.praiseandworshipsong.Audio448660.PlaylistManager";

	/**
	Action name prefix for intents that represent playlist operations.
	**/
	public static String getActionPrefix() {
		return "com.selririx.praiseandworshipsong.Audio448660.PlaylistManager.";
	}

	/**
	Action name for the intent that represents a "load and validate playlist" operation.
	**/
	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";

	/**
	Action name for the intent that represents a "cancel current operation" operation.
	**/
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	Action name for the intent that represents a "perform expansion on previously-loaded 
	playlist" operation.
	**/
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	Action name for the intent that represents a "save current playlist" operation.
	**/
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	Intent extra name for the resource id for a string array to use as the list of file names 
	for a newly-expanded playlist.
	**/
	static final String EXTRA_FILES_RES_ID = 
			"com.selririx.praiseandworshipsong.PlaylistManager.extra.FILES_RES_ID";

	/**
	Intent extra name for the file name of a playlist.
	**/
	static final String EXTRA_FILENAME = 
			"com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME";

	/**
	Intent extra name for the maximum age (in milliseconds) to allow for a playlist that was 
	previously saved on the device.
	**/
	static final String EXTRA_MAX_AGE = 
			"com.selririx.praiseandworshipsong.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	Intent extra name for the resource id for a string array to use as the list of track titles 
	for a newly-expanded playlist.
	**/
	static final String EXTRA_TITLES_RES_ID = 
			"com.selririx.praiseandworshipsong.PlaylistManager.extra.TITLES_RES_ID";

	/**
	Intent extra name for the resource id for a string array to use as the list of track 
	descriptions for a newly-expanded playlist.
	**/
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.selririx.praiseandworshipsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	Intent extra name for the resource id for a string array to use as the list of track types 
	for a newly-expanded playlist.
	**/
	static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.selririx.praiseandworshipsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	Intent extra name for transmitting a playlist ID to a playlist-related event.
	**/
	static final String EXTRA_PLAYLIST_ID = 
			"com.selririx.praiseandworshipsong.PlaylistManager.extra.PLAYLIST_ID";

	/**
	Intent extra name for transmitting a playlist status name (from PlaylistStatus enum) to 
	a playlist-related event.
	**/
	static final String EXTRA_STATUS = 
			"com.selririx.praiseandworshipsong.PlaylistManager.extra.STATUS";

	/**
	Intent extra name for transmitting whether a playlist should be saved after expanding.
	**/
	static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.selririx.praiseandworshipsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	Action name for the intent that is broadcast when a playlist was successfully saved.
	**/
	static final String BROADCAST_PLAYLIST_SAVED = 
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	Action name for the intent that is broadcast when a playlist was successfully loaded or created.
	**/
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	Action name for the intent that is broadcast when a playlist could not be loaded.
	**/
	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	Action name for the intent that is broadcast when a playlist has been expanded.
	**/
	static final String BROADCAST_PLAYLIST_EXPANDED = 
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	Action name for the intent that is broadcast when an error occurs during a playlist operation.
	**/
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	//MISC/////////////////////////////////////////////////////////////

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, 
			Audio448660_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the stale check in loadPlaylist, which only applies when maxAge
		// > 0. So a saved playlist loaded through this intent is never rejected for its age.
		intent.putExtra(EXTRA_MAX_AGE, (long)(0 * 1000 * 60 * 60 * 24));
		return intent;
	}

	/**
	Loads a playlist from disk.
	**/
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {

			//Load playlist
			try {

				//Try to load from disk
				final long now = System.currentTimeMillis();
				// The time is taken before loading, so the load itself never adds to the computed
				// age.
				playlistLoader.load(this, fileName);

				//Nothing to build if loading was cancelled or failed
				if ((playlistLoader.isCancelled() == true) || (playlistLoader.hasFailed() == true)) {
					// A cancelled load is reported by the caller; a failed one ends in ERROR_LOADING.
					if (playlistLoader.hasFailed() == true) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				} 
				// A negative age means the file's timestamp is later than the load start. With
				// maxAge > 0 that also counts as stale. Example: maxAge 86,400,000 and age
				// 90,000,000 gives STALE.
				long age = now - playlistLoader.timestamp;

				//Check for stale data
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// The playlist is built and reported only after the age check passes.
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

				return playlist;

			} catch (FileNotFoundException exFnf) { //Not a real error
				// NOT_FOUND is kept apart from ERROR_LOADING, so clients can tell a missing file
				// from a read failure. Both reach the caller as a null result.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException exIo) {
				exIo.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	//PLAYLIST STATUS MANAGEMENT///////////////////////////////////////

	/**
	Reads the cached current PlaylistStatus value from the shared preferences.
	**/
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = 
				contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The stored string must match a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for any other name.
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	Sets the current status as well as caches it in local settings.
	**/
	private void setStatus(PlaylistStatus status) {
		// The status is also written to shared preferences so the static isLoading, isExpanding
		// and isSavingOrExpanding checks can read it without this service instance.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	Broadcast an error to clients about the current operation.
	**/
	private void broadcastError(String extra_filename, String extra_playlistId) {

		//Broadcast to clients
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it is at call time, so callers set the error status before calling
		// this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (extra_filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, extra_filename);
		}
		if (extra_playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, extra_playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	Convenience method that returns true when an expansion operation is in process.
	**/
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	Convenience method that returns true when a loading or expansion operation is in process.
	**/
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus readStatus = readStatus(contextWrapper);
		// EXPANDING counts as loading as well.
		return ((readStatus == PlaylistStatus.LOADING) || 
				(readStatus == PlaylistStatus.EXPANDING));
	}

	/**
	Convenience method that returns true when a saving or expansion operation is in process.
	**/
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus readStatus = readStatus(contextWrapper);
		return ((readStatus == PlaylistStatus.SAVING) || 
				(readStatus == PlaylistStatus.EXPANDING));
	}
	
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist is shared across service instances and outlives any single one.
		return currentPlaylist;
	}

	/**
	Sets the current playlist.
	**/
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	Saves a playlist to a file.
	**/
	private void savePlaylist(Playlist playlist, String fileName) {
		try {
			// A null playlist, or a null or empty file name, skips saving and ends in ERROR_SAVING
			// with an error broadcast.
			if ((playlist != null) && (fileName != null) && ("".equals(fileName) == false)) {
				setStatus(PlaylistStatus.SAVING);
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader == null) {
					return;
				}
				playlistLoader.save(this, fileName);
				// SAVED is set only after save returns without an IOException.
				setStatus(PlaylistStatus.SAVED);

				//Broadcast to clients
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	//SERVICE LIFECYCLE////////////////////////////////////////////////
	
	public Audio448660_PlaylistManager() {
		super("Audio448660_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		//Handle CANCEL commands
		if ((intent != null) && 
				(ACTION_CANCEL.equals(intent.getAction()) == true)) {
			// Handled here because onStartCommand runs on the main thread. onHandleIntent runs
			// queued intents one at a time, so a cancel queued there would only run after the
			// operation it is meant to stop.
			cancelled = true;

			//Notify internal components
			if (playlistLoader != null) {
				// The flag is volatile, so the worker thread sees it; the loader and expander are
				// also marked directly so they can stop mid-operation.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
		}

		// The cancel intent is still queued, but onHandleIntent has no branch for it and does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		Playlist playlist = null;

		//Load and validate playlist operation
		if (ACTION_LOAD_PLAYLIST.equals(action) == true) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default (1 * 1000 * 60 * 60 * 24 = 86,400,000 ms) applies only when the
			// extra is absent; createLoadIntent always sets it.
			final long extra_maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 
					(long)(1 * 1000 * 60 * 60 * 24));
			if ((fileName == null) || ("".equals(fileName) == true)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			playlist = loadPlaylist(fileName, extra_maxAge);

			//Check for cancellation
			if ((cancelled == true) || 
					((playlistLoader != null) && (playlistLoader.isCancelled() == true)) || 
					((playlistExpander != null) && (playlistExpander.isCancelled() == true))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
				//Broadcast to clients
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is replaced before the broadcast, so receivers calling
				// getCurrentPlaylist see the new one.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}

			//Broadcast to clients
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			//Send back PlaylistStatus value and desired file (for a re-download)
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		}

		//Expand previously-loaded playlist operation
		if (ACTION_EXPAND.equals(action) == true) {
			setStatus(PlaylistStatus.EXPANDING);
			// The static field is copied into a local once, so a concurrent setCurrentPlaylist
			// cannot change the source halfway through the expansion.
			final Playlist sourcePlaylist = currentPlaylist;
			String playlistId = null;
			if (sourcePlaylist != null) {
				playlistId = sourcePlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			//Get extras for expanding playlist
			final int extra_filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int extra_titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int extra_descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int extra_trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this test, because "".equals(null) is false. savePlaylist
			// then rejects it and reports ERROR_SAVING.
			final boolean saveAfterExpanding = 
					(("".equals(filenameToSave) == false) && 
					(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true));

			//Check for cancellation before expanding
			if (cancelled == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else if (sourcePlaylist != null) {

				//Expand playlist
				final Resources resources = getResources();
				if (resources == null) {
					playlist = null;
				} else {
					playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (playlistExpander != null) {
						final String[] files = resources.getStringArray(extra_filesResId);
						final String[] titles = resources.getStringArray(extra_titlesResId);
						final String[] descriptions = resources.getStringArray(extra_descriptionsResId);
						final String[] trackTypes = resources.getStringArray(extra_trackTypesResId);

						//Carry over the attributes of the loaded playlist
						playlistExpander.trackOrder = sourcePlaylist.trackOrder;
						playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
						playlistExpander.position = sourcePlaylist.position;
						playlistExpander.repeatMode = sourcePlaylist.repeatMode;
						playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			//Check for cancellation
			if ((playlistExpander != null) && (playlistExpander.isCancelled() == true)) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the source playlist, and it is called before
				// currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(sourcePlaylist);

				if (playlist != null) {
				//Broadcast to clients
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is replaced before the broadcast, so receivers see the
				// expanded playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
				}

				//If saving the expanded playlist is requested, do it now
				if (saveAfterExpanding == true) {
					// Runs on the same worker thread after the EXPANDED broadcast, so clients see
					// EXPANDED before SAVING and SAVED.
					savePlaylist(playlist, filenameToSave);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}

		//Save playlist operation
		if (ACTION_SAVE.equals(action) == true) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only while it is waiting or loading; a finished loader is left
		// alone.
		if ((status != PlaylistStatus.SAVING) && //Don't interrupt a save in progress
				(playlistLoader != null) && ((playlistLoader.isRunning() == true) || 
				(playlistLoader.isPending() == true))) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is likewise cancelled only while it is waiting or expanding.
		if ((playlistExpander != null) && ((playlistExpander.isRunning() == true) || 
				(playlistExpander.isPending() == true))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
