/*
 * An IntentService that handles playlist load, expand and save requests one at a time on its
 * worker thread. Each step's status is stored as a name in private shared preferences, and
 * outcomes go out as local broadcasts. Other components read that stored status through the static
 * helpers. Expansion and saving work on the static currentPlaylist, which a successful load or
 * expand replaces, and an expand can chain a save. Cancel requests are acted on in onStartCommand,
 * before queueing, by setting flags that the worker checks after each long step.
 */
package com.selririx.praiseandworshipsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio448666_PlaylistManager extends IntentService {

    /**
     * prefix is declared before every constant built from it, so the static initialisers that
     * concatenate it see a non-null value.
     */
    private static final String prefix               = getPrefix();
    /**
     * Extra keys use this separate prefix rather than prefix, so senders and receivers must use
     * these constants rather than rebuilding the strings.
     */
    private static final String extraPrefix          = "com.selririx.praiseandworshipsong.PlaylistManager.";
    private static final String ACTION_LOAD          = prefix + "action.LOAD";
    private static final String ACTION_EXPAND        = prefix + "action.EXPAND";
    private static final String ACTION_SAVE          = prefix + "action.SAVE";
    private static final String ACTION_CANCEL        = prefix + "action.CANCEL";
    private static final String EXTRA_FILENAME       = extraPrefix + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = extraPrefix + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID   = extraPrefix + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID  = extraPrefix + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID    = extraPrefix + "extra.PLAYLIST_ID";
    /**
     * Drops the trailing dot of prefix, so the preferences file name ends in "PlaylistManager"
     * rather than "PlaylistManager.".
     */
    private static final String SHARED_PREFS_NAME    = prefix.substring(0, prefix.length() - 1); 
    private static final String BROADCAST_PLAYLIST_LOADED   = prefix + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED    = prefix + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR      = prefix + "broadcast.ERROR";
    private static final String EXTRA_STATUS         = extraPrefix + "extra.STATUS";
    private static final String SHARED_PREF_STATUS   = "STATUS";
    /**
     * Used only when a load intent carries no max-age extra; createLoadIntent always passes 0
     * instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Static, so it is shared by all instances and outlives onDestroy; expand and save read it as
     * their source playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Nothing in this class resets the flag, so after a cancel, later load and expand requests
     * handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Creates an intent that makes this service load the given playlist file
     * regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
	Intent intent = new Intent(ACTION_LOAD, null, context, 
				   Audio448666_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	// A max age of 0 makes loadPlaylist skip the staleness check entirely.
	intent.putExtra(EXTRA_MAX_AGE_MILLIS, (long)0);
	return intent;
    }

    /**
     * Returns null on cancellation, load failure, staleness, a missing file or an IOException,
     * with the status set to match. On cancellation the status stays LOADING, and onHandleIntent
     * then records CANCELLED_LOADING. The loader is kept in the field so a cancel from
     * onStartCommand can reach it mid-load.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
	Playlist playlist = null;
	playlistLoader = new Playlist.PlaylistLoader();
	if (playlistLoader != null) {
	    try {
		long loadStartMillis = System.currentTimeMillis();
		playlistLoader.load(this, filename);

		// Continue only if loading wasn't cancelled and didn't fail.
		if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed())) {
		    // A failed load ends in ERROR_LOADING. onHandleIntent then reports either a cancellation
		    // or a not-loaded broadcast.
		    if (playlistLoader.hasFailed()) {
			setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		    return null;
		}
		// Age is the load start minus the file's timestamp. With the default 86,400,000 ms, a file
		// stamped 90,000,000 ms earlier is STALE. A negative age, meaning a timestamp in the
		// future, is also treated as stale.
		long timeElapsed = loadStartMillis - playlistLoader.timestamp;
		if ((maxAgeMillis > 0) && ((timeElapsed < 0) || (timeElapsed > maxAgeMillis))) {
		    setStatus(PlaylistStatus.STALE);
		    return null;
		}
		playlist = playlistLoader.getPlaylist(this);
		setStatus(PlaylistStatus.FRESH);
		// AudioService is told about the new playlist before onHandleIntent sends the loaded
		// broadcast.
		AudioService.onPlaylistLoaded(playlist);
	    } catch (FileNotFoundException e) {
		setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	return playlist;
    }

    /**
     * Reads the persisted status, so any component can poll progress without binding to the
     * service. valueOf throws IllegalArgumentException if the stored string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
	
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	if (prefs != null) {
	    if (prefs.contains(SHARED_PREF_STATUS)) {
		status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, 
								PlaylistStatus.UNKNOWN.name()));
	    }
	}
	return status;
    }

    public static String getPrefix() { return "com.selririx.praiseandworshipsong.Audio448666.PlaylistManager."; }

    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper context) {

	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading too, because an expand replaces the current playlist.
     */
    static boolean isLoading(ContextWrapper context) {

	PlaylistStatus status = getStatus(context);
	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

	PlaylistStatus status = getStatus(context);
	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * If the playlist is null or the filename is null or empty, or if the save throws IOException,
     * control falls through to ERROR_SAVING and an error broadcast. Success returns early after
     * SAVED and the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
	if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
	    setStatus(PlaylistStatus.SAVING);
	    // A fresh loader wrapping the playlist replaces the field, so a cancel from onStartCommand
	    // during the save marks this loader.
	    playlistLoader = new Playlist.PlaylistLoader(playlist);
	    if (playlistLoader == null) {
		return;
	    }
	    try {
		playlistLoader.save(this, filename);
		setStatus(PlaylistStatus.SAVED);
		// Notify interested receivers that the playlist was saved
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
		return;
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
	setStatus(PlaylistStatus.ERROR_SAVING);
	// Broadcast the error status
	broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field and the preferences together. commit writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
	
	this.status = status;
	SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString(SHARED_PREF_STATUS, status.name());
		editor.commit();
	    }
	}
    }

    /**
     * The broadcast carries the in-memory status, so callers set the failure status first and this
     * reports it.
     */
    private void broadcastError(String filename, String playlistId) {

	// Notify interested receivers of the error.
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction(BROADCAST_ERROR);
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null) {
	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	}
	if (playlistId != null) {
	    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	broadcaster.sendBroadcast(broadcastIntent);
    }

    public Audio448666_PlaylistManager() {
	super("Audio448666_PlaylistManager");
    }
  
    @Override
    public void onCreate() {
	super.onCreate();
	// Local broadcasts reach only receivers registered in this app's process.
	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
	
	// A running save is not cancelled.
	if (status != PlaylistStatus.SAVING) {
	    if (playlistLoader != null) {
		if ((playlistLoader.isPending()) || (playlistLoader.isRunning())) {
		    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	    }
	}
	if (playlistExpander != null) {
	    if ((playlistExpander.isPending()) || (playlistExpander.isRunning())) {
		playlistExpander.cancel();
	    }
	}
	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	    String action = intent.getAction();
	    if (ACTION_LOAD.equals(action)) {

		// Set before the filename is validated so pollers see LOADING at once.
		setStatus(PlaylistStatus.LOADING);

		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 
			       			       	      DEFAULT_MAX_AGE_MILLIS);
		if ((filename == null) || ("".equals(filename))) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    // Broadcast the error status
		    broadcastError(filename, null);
		    return;
		}
		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		// Continue only if the playlist wasn't cancelled while being loaded.
		if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) 
			        || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
		    setStatus(PlaylistStatus.CANCELLED_LOADING);
		    // Broadcast the error status
		    broadcastError(filename, null);
		    return;
		}
		// Reached for stale, missing, unreadable or failed files. EXTRA_STATUS tells
		// receivers which one.
		if (playlist == null) {
		    Intent broadcastIntent = new Intent();
		    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    broadcaster.sendBroadcast(broadcastIntent);
		    return;
		}
		if (playlist != null) {
		    Intent broadcastIntent = new Intent();
		    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // Stored before broadcasting so receivers that react by sending EXPAND or SAVE find
		    // this playlist.
		    currentPlaylist = playlist;
		    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    broadcaster.sendBroadcast(broadcastIntent);
		}
	    } else if (ACTION_EXPAND.equals(action)) {

		setStatus(PlaylistStatus.EXPANDING);

		// Reads the static field once so the rest of the expand uses the same playlist even if the
		// field changes.
		final Playlist sourcePlaylist = currentPlaylist;
		if (sourcePlaylist == null) {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    // Broadcast the error status
		    broadcastError(null, null);
		    return;
		}

		final String playlistId = sourcePlaylist.id;
		// An absent id reads as 0, which is not a valid resource id, so getStringArray would throw
		// Resources.NotFoundException; the intent must supply all four ids.
		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		final int descriptionsResId = intent.getIntExtra(EXTRA_DESRIPTIONS_RES_ID, 0);
		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Saving is chained only when the flag is true and the filename is not empty. A null
		// filename passes this test, and savePlaylist then reports ERROR_SAVING.
		final boolean savePlaylist = ((!"".equals(filename)) && 
			                      (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
		Playlist expandedPlaylist = null;

		if (cancelled) {
		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    // Broadcast the error status
		    broadcastError(null, sourcePlaylist.id);
		    return;
		} else if (sourcePlaylist != null) {
		    Resources resources = getResources();
		    if (resources != null) {
			playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,
									 sourcePlaylist.name);
			if (playlistExpander != null) {
			    String[] files = resources.getStringArray(filesResId);
			    String[] titles = resources.getStringArray(titlesResId);
			    String[] descriptions = resources.getStringArray(descriptionsResId);
			    String[] trackTypes = resources.getStringArray(trackTypesResId);
			    // Copies the source's order, shuffle, position and repeat settings so expansion
			    // keeps the playback state.
			    playlistExpander.trackOrder = sourcePlaylist.trackOrder;
			    playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
			    playlistExpander.position = sourcePlaylist.position;
			    playlistExpander.repeatMode = sourcePlaylist.repeatMode;
			    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, 
				    				  trackTypes).build();
			}
		    } else {
			expandedPlaylist = null;
		    }
		}
		// Continue only if the playlist wasn't cancelled while being expanded.
		if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    // Broadcast the error status
		    broadcastError(null, playlistId);
		    return;
		} else if (expandedPlaylist != null) {
		    setStatus(PlaylistStatus.EXPANDED);

		    // AudioService receives the source playlist, while receivers get the expanded
		    // playlist's id.
		    AudioService.onPlaylistExpanded(sourcePlaylist);
		    if (expandedPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		    }
		    // With a chained save, the final stored status is SAVED or ERROR_SAVING rather than
		    // EXPANDED.
		    if (savePlaylist) {
			savePlaylist(expandedPlaylist, filename);
			return;
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    // Broadcast the error status
		    broadcastError(null, playlistId);
		    return;
		}
	    } else if (ACTION_SAVE.equals(action)) {

		setStatus(PlaylistStatus.SAVING);

		// currentPlaylist may be null here, and savePlaylist turns that into ERROR_SAVING.
		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	    } else if (ACTION_CANCEL.equals(action)) {
		// Cancelling is handled in onStartCommand.
	    }
	}
    }
  
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

	if (intent != null) {
	    // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
	    // effect while the worker is still busy. The CANCEL intent itself later reaches
	    // onHandleIntent, which does nothing with it.
	    if (ACTION_CANCEL.equals(intent.getAction())) {
		cancelled = true;
		if (playlistLoader != null) {
		    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null) {
		    playlistExpander.cancel();
		}
	    }
	}
	// The superclass queues the intent for onHandleIntent on the worker thread.
	return super.onStartCommand(intent, flags, startId);
    }
}
