/*
 * Handles queued load, expand and save requests for a playlist one at a time on the IntentService
 * worker thread, while cancel requests act at once from onStartCommand on the main thread. Each
 * step records a PlaylistStatus both in the volatile status field and in shared preferences under
 * the key STATUS, so the static readStatus and is... helpers can report progress from any
 * component. Loading reads a file through PlaylistLoader and checks its age, expanding rebuilds
 * the static current playlist from four string array resources and may save it afterwards, and
 * saving writes the current playlist to a file. Outcomes go out as local broadcasts: loaded, not
 * loaded, expanded, saved, or NOT_OK carrying the status. Because currentPlaylist is static and
 * shared between requests, an expand or save needs a playlist set earlier by a successful load or
 * by setCurrentPlaylist.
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

import com.selririx.praiseandworshipsong.Playlist.PlaylistExpander;
import com.selririx.praiseandworshipsong.Playlist.PlaylistLoader;
import com.selririx.praiseandworshipsong.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio448619_PlaylistManager extends IntentService {
    /**
     * Intent action for loading a playlist file.
     */
    private static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.action.LOAD";
    /**
     * Intent action for expanding the current {@link Playlist} from string array resources.
     */
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.action.EXPAND";
    /**
     * Intent action for saving the current {@link Playlist} to a file.
     */
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.action.SAVE";
    /**
     * Intent action for cancelling loading or expanding.
     */
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL = "com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.action.CANCEL";

    /**
     * Broadcast action sent when a {@link Playlist} was loaded.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_LOADED = "com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
     * Broadcast action sent when no {@link Playlist} could be loaded.
     */
	private static final String PLAYLIST_MANAGER_BROADCAST_NOT_LOADED = "com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast action sent when a {@link Playlist} was expanded.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_EXPANDED = "com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast action sent when a {@link Playlist} was saved.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_SAVED = "com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast action sent on errors and cancellations. The Intent carries the status
     * of the operation involved.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_NOT_OK = "com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.broadcast.ERROR";

    /**
     * String extra holding the name of the playlist file.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME";
    /**
     * String extra holding the ID of a {@link Playlist}.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.selririx.praiseandworshipsong.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * String extra holding the name of a {@link PlaylistStatus}.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.selririx.praiseandworshipsong.PlaylistManager.extra.STATUS";

    /**
     * Integer extra holding the string array resource ID of the track files.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.selririx.praiseandworshipsong.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Integer extra holding the string array resource ID of the track titles.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.selririx.praiseandworshipsong.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Integer extra holding the string array resource ID of the track descriptions.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.selririx.praiseandworshipsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Integer extra holding the string array resource ID of the track types.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.selririx.praiseandworshipsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean extra; if true, the expanded {@link Playlist} is saved right after expanding.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.selririx.praiseandworshipsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Long extra holding the maximum allowed age of the loaded playlist file in
     * milliseconds; zero or less means no limit.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.selririx.praiseandworshipsong.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Returns an {@link Intent} that starts this service to load the given playlist
     * file without an age limit.
     *
     * @param context
     *            the Context used to construct the {@link Intent}
     * @param filename
     *            the name of the playlist file to load
     * @return the {@link Intent} that starts this service to load the file
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Names this class explicitly, so the intent reaches this service regardless of any intent
        // filters.
        Intent i = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audio448619_PlaylistManager.class);
        i.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        // The explicit 0 overrides the one-day default read in onHandleIntent, and loadPlaylist
        // treats a limit of zero or less as no age check at all.
        i.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the playlist only if loading neither failed nor was cancelled and the file is young
     * enough; otherwise returns null. Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, the last also
     * on a silent failure. On cancellation the status stays LOADING. The loader is kept in
     * fileLoader so onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(final String filename, final long maxFileAgeInMillisecs) {
        Playlist playlist = null;
        // Stored in the volatile field before loading starts, so a cancel arriving in
        // onStartCommand can set this loader's state to CANCELLED while load runs.
        fileLoader = new PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Taken before load so the age is measured from the request, not from when reading
                // ends.
                long start = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // With a one-day limit of 86,400,000 ms and a file stamped 3,600,000 ms before
                    // start, fileAge is 3,600,000 and the result is FRESH; a stamp later than
                    // start gives a negative age and is STALE unless the limit is zero or less.
                    long fileAge = start - fileLoader.timestamp;
                    if (maxFileAgeInMillisecs <= 0
                            || (fileAge >= 0L && fileAge <= maxFileAgeInMillisecs)) {
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent sends the
                        // LOADED broadcast and sets currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                } else {
                    playlist = null;
                    if (fileLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // or NOT_FOUND would never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the value setStatus persists, so it works without a running service instance; it gives
     * UNKNOWN when nothing was stored yet, and Enum.valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences generalState = contextWrapper.getSharedPreferences(
		        "com.selririx.praiseandworshipsong.Audio448619.PlaylistManager",
		        Context.MODE_PRIVATE);
		if ((generalState != null)
		        && generalState.contains("STATUS")) {
		    status = PlaylistStatus.valueOf(generalState.getString(
		            "STATUS",
		            PlaylistStatus.UNKNOWN.name()));
		}
        return status;
	}

    /**
     * Static, so it outlives each short-lived service instance; expand and save read it, and only
     * a successful load or expand (or setCurrentPlaylist) replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last setStatus call; broadcasts copy it into their STATUS extra and onDestroy
     * checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns the loader and expander while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistLoader fileLoader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a cancel request and cleared nowhere in this class, so it stays true for the
     * rest of this service instance's life and every later load or expand on it reports
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which the service runs before any onHandleIntent call.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Matches the start of every action and broadcast name above; the extra keys lack the
     * Audio448619 part, and the preferences file name is this text without the final dot.
     */
    public static String getActionPrefix() {
        return "com.selririx.praiseandworshipsong.Audio448619.PlaylistManager.";
    }

    /**
     * Lets a caller supply the partial playlist that an expand request will work on without
     * loading a file first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * error stays true unless the file was written and the SAVED broadcast sent; a null playlist,
     * a null or empty filename, or an IOException all end in ERROR_SAVING plus a NOT_OK broadcast
     * with the filename.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
		boolean error = true;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
		    // Kept in fileLoader; while status is SAVING, onDestroy leaves this loader alone
		    // instead of cancelling it.
		    fileLoader = new PlaylistLoader(playlist);
		    if (fileLoader == null) {
		        return;
		    }
		            try {
				fileLoader.save(this, filename);
		                setStatus(PlaylistStatus.SAVED);
		                Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction(Audio448619_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_SAVED);
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                broadcastIntent.putExtra(
		                        Audio448619_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME,
		                        filename);
		                broadcaster.sendBroadcast(broadcastIntent);
		                // Cleared only after the broadcast has gone out, so a failure anywhere in
		                // the try block still reports ERROR_SAVING.
		                error = false; 
		            } catch (IOException e) {
	                    e.printStackTrace();
		            }
		}
		if (error) {
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		}
	}

    /**
     * commit writes synchronously, so once this returns a readStatus call from another component
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences generalState = getSharedPreferences
    			("com.selririx.praiseandworshipsong.Audio448619.PlaylistManager",
                        Context.MODE_PRIVATE);
		if (generalState != null) {
	    	SharedPreferences.Editor stateEditor = generalState.edit();
	    	if (stateEditor != null) {
	    		stateEditor.putString("STATUS", newStatus.name());
	    		stateEditor.commit();
	    	}
		} 
    }
    
    /**
     * The STATUS extra comes from the field, so callers must call setStatus before this; filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio448619_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_NOT_OK);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                Audio448619_PlaylistManager.PLAYLIST_MANAGER_EXTRA_STATUS,
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra(
                    Audio448619_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME,
                    filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(
                    Audio448619_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
                    id);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers use the persisted status rather than the field, so they answer for any caller
     * holding a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio448619_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio448619_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio448619_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Audio448619_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio448619_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside this app's process and reach only receivers registered with the
        // same LocalBroadcastManager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A save in progress is left to finish; only a load or an expand that is running or
    	// pending gets cancelled.
    	if (status != PlaylistStatus.SAVING) {
	    	if (fileLoader != null) {
	    		if (fileLoader.isRunning() || fileLoader.isPending()) {
	    			fileLoader.state = LoaderState.CANCELLED;
	    		}
	    	}
    	}
    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending()) {
    			expander.cancel();
    		}
    	}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
	            // Written before anything else so isLoadingOrExpanding is already true while the
	            // file is being read.
	            setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(Audio448619_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME);
                // Defaults to one day
                final long fileAgeLimitInMillisecs = intent.getLongExtra(
                        PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
		        // A null or empty filename skips loading and reports ERROR_LOADING; with null,
		        // broadcastError leaves the filename extra out.
		        if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, fileAgeLimitInMillisecs);
		            // The expander checked here may be left over from an earlier expand on this
		            // instance, so a cancelled expand also makes this load report cancellation.
		            if (!cancelled
		                    && ((fileLoader == null) || !fileLoader.isCancelled())
		                    && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
	                        if (playlist != null) {
	                            Intent broadcastIntent = new Intent();
	                            broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_LOADED);
	                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        	// currentPlaylist changes only on this success path; STALE,
	                        	// NOT_FOUND and error outcomes leave the old playlist in place.
	                        	currentPlaylist = playlist;
	                            broadcastIntent.putExtra(
	                                            Audio448619_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME,
	                                            filename);
	                            broadcastIntent.putExtra(
	                                            Audio448619_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
	                                            playlist.id);
	                            broadcaster.sendBroadcast(broadcastIntent);
	                        }
                        } else {
                            // Carries the status so receivers can tell STALE, NOT_FOUND or
                            // ERROR_LOADING apart.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                            		Audio448619_PlaylistManager.PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(
                                    Audio448619_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME,
                                    filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
		            } else {
                        // Overwrites whatever loadPlaylist set; if the cancel arrived after the
                        // file was read, a FRESH status becomes CANCELLED_LOADING and no LOADED
                        // broadcast is sent.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
		            }
		        } else {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
		        }
            } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                // The partial playlist comes from the static field, and a null one ends in
                // ERROR_EXPANDING with neither filename nor id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist partialPlaylist = currentPlaylist;
                if (partialPlaylist != null) {
                    String id = partialPlaylist.id;
                    // A missing extra yields ID 0, which Resources.getStringArray rejects with
                    // Resources.NotFoundException, so all four IDs must be supplied.
                    final int filesRes = intent
                            .getIntExtra(
                                    PLAYLIST_MANAGER_EXTRA_FILES_RES_ID,
                                    0);
                    final int titlesRes = intent
                            .getIntExtra(
                                    PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID,
                                    0);
                    final int descriptionsRes = intent
                            .getIntExtra(
                                    PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    final int trackTypesRes = intent
                            .getIntExtra(
                                    PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID,
                                    0);
                    final String filename = intent
                            .getStringExtra(Audio448619_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // Only an empty string turns saving off; a null filename with the flag set
                    // still calls savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent
                                    .getBooleanExtra(
                                            PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING,
                                            false);
	        		if (!cancelled) {
		            	if (partialPlaylist != null) {
		            		Resources resources = getResources();
		            		if (resources != null) {
		            			// Stored in the field before building so a cancel from
		            			// onStartCommand or onDestroy can reach it.
		            			expander = new PlaylistExpander(partialPlaylist.id, partialPlaylist.name);
				            	if (expander != null) {
					        		String[] trackFiles = resources.getStringArray(filesRes);
					        		String[] trackTitles = resources.getStringArray(titlesRes);
					        		String[] trackDescriptions = resources.getStringArray(descriptionsRes);
					        		String[] trackTypes = resources.getStringArray(trackTypesRes);
					        		// Copies playback state so the rebuilt playlist keeps the
					        		// track order, shuffle and repeat modes and position of the
					        		// partial one.
					        		expander.trackOrder = partialPlaylist.trackOrder;
					        		expander.shuffleMode = partialPlaylist.shuffleMode;
					        		expander.position = partialPlaylist.position;
					        		expander.repeatMode = partialPlaylist.repeatMode;
						            // addTracks returns the expander for chaining, and build
						            // produces the expanded playlist.
						            playlist = expander
						    				.addTracks(trackFiles, trackTitles,
						    						trackDescriptions, trackTypes)
						                    .build();
					        	}
		            		}
		            	}
	        		} else {
	                    // A cancel that arrived before expanding started returns here without
	                    // touching resources or currentPlaylist.
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
	        		}
                    // A cancel during building is seen only afterwards; the built playlist is
                    // dropped and currentPlaylist keeps the partial one.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
	                if (playlist != null) {
		                setStatus(PlaylistStatus.EXPANDED);
	                    // AudioService receives the partial playlist, before currentPlaylist is
	                    // replaced by the expanded one below.
	                    AudioService.onPlaylistExpanded(partialPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    Audio448619_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so receivers see EXPANDED first and
                        // then SAVED or NOT_OK.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
	                    }
	                } else {
	                    // The playlist stays null here when getResources returned null.
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
	                }
                } else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                }
            } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on valid input, or ERROR_SAVING if the playlist
                // or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(Audio448619_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME));
            } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
		}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	    	final String action = intent.getAction();
        	// Runs on the main thread while a job may be busy in onHandleIntent. That job sees the
        	// flags; the requests queued behind it still run.
        	if (Audio448619_PlaylistManager.PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
        		// The flag is set before the loader and expander are touched, so a job checking it
        		// after its loader returns still sees the cancel.
        		cancelled = true;
        		if (fileLoader != null) {
        			// Setting the state directly is how the loader is cancelled; the expander
        			// instead offers a cancel method.
        			fileLoader.state = LoaderState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
        	}
        }
        // The superclass queues every intent, cancel included, and stops the service once the
        // queue is empty; the queued cancel reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
