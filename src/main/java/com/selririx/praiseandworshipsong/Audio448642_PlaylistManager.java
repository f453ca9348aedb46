/*
 * An IntentService that loads, expands and saves a single playlist on its worker thread. It
 * reports each outcome by local broadcast and saves a status to shared preferences, which other
 * components can poll through readStatus and the is… helpers. LOAD, EXPAND and SAVE intents run
 * one after another in onHandleIntent. A successful load or expand leaves its result in the static
 * currentPlaylist, which later EXPAND and SAVE requests read. CANCEL is handled in onStartCommand
 * on the main thread, so it can reach the loader or expander held in volatile fields while a job
 * is still running.
 */
package com.selririx.praiseandworshipsong;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio448642_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate; every result and error of this class is sent through it as an app-local
	 * broadcast.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a single service instance. Successful LOAD and EXPAND assign it, and
	 * other components can read or replace it through the static accessors at the end.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile. Each load or save replaces it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Assigned only during EXPAND; volatile for the same cross-thread access as storage.
	 */
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * In-memory copy of the last status passed to setStatus; error and not-loaded broadcasts send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL on the main thread and checked by the LOAD and EXPAND branches on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The preferences file holds only the STATUS key written by setStatus.
	 */
	private static final String PREFS_FILE_NAME = "com.selririx.praiseandworshipsong.Audio448642.PlaylistManager";
	private static final String STATUS_PREF_NAME = "STATUS";
	private static final String BROADCAST_DATA_PLAYLIST_ID = "com.selririx.praiseandworshipsong.PlaylistManager.extra.PLAYLIST_ID";
	static final String BROADCAST_DATA_STATUS = "com.selririx.praiseandworshipsong.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_DATA_FILENAME = "com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.selririx.praiseandworshipsong.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String ACTION_LOAD  = "com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE  = "com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND  = "com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL  = "com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.action.CANCEL";

    private static final String BC_PLAYLIST_LOADED  = "com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BC_PLAYLIST_NOT_LOADED  = "com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BC_PLAYLIST_SAVED  = "com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BC_PLAYLIST_EXPANDED  = "com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BC_ERROR  = "com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.broadcast.ERROR";

	public Audio448642_PlaylistManager()
	{
		super("Audio448642_PlaylistManager");
	}

    /**
     * Puts a maximum age of 0. Because loadPlaylist checks staleness only when maxAge > 0, loads
     * started this way never report STALE.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio448642_PlaylistManager.class);
        intent.putExtra(BROADCAST_DATA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Matches the leading part of every ACTION_ and BC_ string in this class, but not the extra
     * keys, which use a different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.selririx.praiseandworshipsong.Audio448642.PlaylistManager.";
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context, even when
     * this service is not running.
     */
    static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(android.content.ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper)
    {
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (prefs != null && prefs.contains(STATUS_PREF_NAME))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // Persist status in shared preferences.
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS_PREF_NAME, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Includes the current status name so a receiver can tell which failure occurred. The file
     * name and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final String BC_CODE = BC_ERROR;
        final android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction(BC_CODE);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(BROADCAST_DATA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(BROADCAST_DATA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(BROADCAST_DATA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

	@Override
	public void onCreate()
	{
		super.onCreate();

 		// onCreate runs before any intent is handled, so broadcaster is ready for every branch of
 		// onHandleIntent.
 		broadcaster = LocalBroadcastManager.getInstance(this);
 	}

    /**
     * Runs on the main thread even while onHandleIntent is busy, which is why CANCEL acts here
     * instead of waiting in the queue. The intent is still passed to super and queued, but
     * onHandleIntent has no CANCEL branch, so it does nothing there.
     */
    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (storage != null)
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null)
                    builder.cancel();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy()
	{
		// The loader is marked cancelled only when the status is not SAVING, so a save still in
		// progress keeps running.
		if (status != PlaylistStatus.SAVING)
		{
			if (storage != null && (storage.isRunning() || storage.isPending()))
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, a pending or running expander is cancelled whatever the status is.
		if (builder != null && (builder.isRunning() || builder.isPending()))
		{
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(android.content.Intent intent)
	{
		// IntentService can deliver a null intent; nothing is done for it.
		if (intent == null)
			return;

        final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
            setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(BROADCAST_DATA_FILENAME);
			// The one-day default applies only when the extra is absent;
			// createLoadIntent always puts 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A null or empty name fails at once with ERROR_LOADING, before any loader is created.
			if (filename == null || "".equals(filename))
			{
                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(filename, null);

                return;
			}

            // Create a Playlist.PlaylistLoader instance and load an instance of Playlist from a
            // file with the given name.
            final Playlist playlist = loadPlaylist(filename, maxAge);

            // Report the result unless loading was cancelled.
            if (!cancelled && (storage == null || !storage.isCancelled()) && (builder == null || !builder.isCancelled()))
            {
                // Even when loadPlaylist succeeded (status FRESH), a cancel seen by the condition
                // above overrides it with CANCELLED_LOADING. AudioService has already been told
                // about the load by then.
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        String bcCode = BC_PLAYLIST_LOADED;

                        final android.content.Intent broadcastIntent = new android.content.Intent();
                        broadcastIntent.setAction(bcCode);
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        // Assigned before the broadcast, so a receiver calling getCurrentPlaylist
                        // gets the playlist just announced.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(BROADCAST_DATA_FILENAME, filename);
                        broadcastIntent.putExtra(BROADCAST_DATA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
					}
				}
                else
                {
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    String bcCode = BC_PLAYLIST_NOT_LOADED;
                    final android.content.Intent broadcastIntent = new android.content.Intent();
                    broadcastIntent.setAction(bcCode);
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(BROADCAST_DATA_STATUS, status.name());
                    broadcastIntent.putExtra(BROADCAST_DATA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(filename, null);
            }
		}
		else if (ACTION_EXPAND.equals(action))
		{
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the playlist left by an earlier load or expand; with none, it
            // fails with ERROR_EXPANDING and no id.
            Playlist playlist = currentPlaylist;
			String playlistId = null;
            if (playlist != null)
            {
				playlistId = playlist.id;
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);

                return;
            }

			// An absent extra leaves id 0, which is not a valid resource id, so getStringArray
			// below would throw Resources.NotFoundException.
			int filesId = intent.getIntExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesId = intent.getIntExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsId = intent.getIntExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesId = intent.getIntExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra(BROADCAST_DATA_FILENAME);
			boolean saveAfterExpanding = intent.getBooleanExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            // Only an empty name turns saving off; a null name still reaches savePlaylist, which
            // rejects it with ERROR_SAVING.
            if ("".equals(filename))
                saveAfterExpanding = false;

			Playlist newPlaylist = null;
			// A CANCEL that arrived before this point stops the job before the resource arrays are
			// read.
			if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlist.id);

                return;
            }
			else
			{
				if (playlist != null) 
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Kept in the field so a CANCEL on the main thread can reach it while
						// addTracks runs. Order and modes come from the current playlist; tracks
						// come from the arrays.
						builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (builder != null)
						{
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							builder.trackOrder = playlist.trackOrder;
							builder.shuffleMode = playlist.shuffleMode;
							builder.position = playlist.position;
							builder.repeatMode = playlist.repeatMode;

                            // The new playlist keeps the old playlist's id and name, so receivers
                            // see the same id before and after expansion.
                            newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			
			// Checked after building because a cancel can arrive during addTracks.
			if (builder != null && builder.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlistId);
            }
			else
			{
				if (newPlaylist != null)
				{
                    setStatus(PlaylistStatus.EXPANDED);

                    // Called before currentPlaylist is replaced, and with the playlist that was
                    // current when expansion began.
                    AudioService.onPlaylistExpanded(playlist);
                    if (newPlaylist != null)
                    {
                        String bcCode = BC_PLAYLIST_EXPANDED;

                        final android.content.Intent broadcastIntent = new android.content.Intent();
                        broadcastIntent.setAction(bcCode);
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        currentPlaylist = newPlaylist;
  						broadcastIntent.putExtra(BROADCAST_DATA_PLAYLIST_ID, newPlaylist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
					}

					// Runs synchronously on this worker thread, so the status goes from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING before the next queued intent
					// starts.
					if (saveAfterExpanding)
					{
						savePlaylist(newPlaylist, filename);
					}
				}
				else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(BROADCAST_DATA_FILENAME);
			// Saves whatever is current at the time this intent runs. If nothing has been loaded,
			// savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			savePlaylist(playlist, filename);
		}
	}

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. The new PlaylistLoader
     * replaces the field so cancel and destroy act on this save.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        // Set again because the EXPAND path arrives here with EXPANDED status.
        setStatus(PlaylistStatus.SAVING);

        storage = new Playlist.PlaylistLoader(playlist);
        if (storage != null)
        {
            try
            {
                // Only IOException is caught; any other exception from save propagates out of
                // onHandleIntent.
                storage.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                final android.content.Intent broadcastIntent = new android.content.Intent();
                broadcastIntent.setAction(BC_PLAYLIST_SAVED);
                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(BROADCAST_DATA_FILENAME, filename);

                broadcaster.sendBroadcast(broadcastIntent);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an I/O error. Status
     * stays LOADING for cancelled storage; failed storage gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
	{
        storage = new Playlist.PlaylistLoader();
		if (storage != null)
		{
            try
            {
                // Taken before load, so time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                storage.load(this, filename);
                if (storage.isCancelled() || storage.hasFailed())
                {
                    if (storage.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);

                    return null;
                }
                // Example: with maxAge one day (86,400,000 ms) and a timestamp 90,000,000 ms
                // before now, age exceeds maxAge, so the result is STALE and null. A timestamp
                // later than now gives a negative age, which is also treated as stale.
                long age = now - storage.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge))
                {
                    setStatus(PlaylistStatus.STALE);

                    return null;
                }

                Playlist p = storage.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is notified here, before onHandleIntent checks for cancellation, so
                // it can hear of a load whose broadcast is then replaced by an error.
                AudioService.onPlaylistLoaded(p);

                return p;
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);

                return null;
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);

                return null;
            }
		}

		return null;
	}

    /**
     * Static access lets other components share the playlist without binding to this service; it
     * is not synchronized with the worker thread.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }
}
