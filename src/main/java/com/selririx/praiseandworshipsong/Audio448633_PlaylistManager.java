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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio448633_PlaylistManager extends IntentService {
	
	/**
	 * Static, so every instance of this service and every caller shares one playlist. It is
	 * replaced only after a successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audio448633_PlaylistManager() {
		super("Audio448633_PlaylistManager");
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. setStatus keeps this field and the stored preference in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by a cancel request on the main thread and never reset, so it also affects every later
	 * request handled by this instance.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * The broadcast actions are built from this prefix as well as the request actions.
	 */
	private static final String ACTION_PREFIX = "com.selririx.praiseandworshipsong.Audio448633.PlaylistManager.";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	// - Requests
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// - Extras
	private static final String EXTRA_FILENAME = "com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.selririx.praiseandworshipsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.selririx.praiseandworshipsong.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.selririx.praiseandworshipsong.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.selririx.praiseandworshipsong.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.selririx.praiseandworshipsong.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selririx.praiseandworshipsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selririx.praiseandworshipsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selririx.praiseandworshipsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Request from client to load a playlist.
	 *
	 * Request's extras MUST contain the following values:
	 *
	 * 	<ul>
	 * 	<li>{@link #EXTRA_FILENAME}: A String containing the filename of the playlist to load
	 * 	</ul>
	 *
	 * Request's extras SHOULD contain the following values:
	 *
	 * 	<ul>
	 * 	<li>{@link #EXTRA_MAX_AGE_MILLISECS}: A long specifying the maximum age of the saved playlist; 0 or less means
	 * 			      no limit. If not provided, defaults to 86400000 (one day).
	 * 	</ul>
	 *
	 * This request sets no age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio448633_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 overrides the one-day default applied in onHandleIntent, so a saved copy of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist.
	 *
	 * @param filename The filename of the playlist to load
	 * @param maxAge The maximum age of the saved playlist in milliseconds, or 0 or less for no limit
	 *
	 * @return the loaded playlist, or <code>null</code> if the load failed, was cancelled or the playlist was stale
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Kept in the field so that onStartCommand and onDestroy can mark it cancelling while
		// load() runs.
		loader = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// the load was cancelled or failed (a cancel is reported by the caller)
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				// Age is measured from when the load began, not when it ended. Example: start
				// 10000, lastModified 4000 gives age 6000, which is accepted only if maxAge is
				// 6000 or more.
				long now = start;
				long age = now - loader.timestamp;
				// A negative age, meaning a modification time later than the start, counts as
				// stale unless there is no limit.
				if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
					// get Playlist object
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist); // tell the AudioService that we've loaded the playlist
				}
				else {
					// the playlist was stale - no playlist will be returned
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				// the playlist is missing - no playlist will be returned
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// something went wrong trying to load the playlist - no playlist will be returned
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/** Returns the last status the PlaylistManager stored.
	 *
	 * @return The current status of the PlaylistManager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same preferences name and key as setStatus. Returns UNKNOWN when no status was
		// ever stored.
		SharedPreferences prefs = context.getSharedPreferences("com.selririx.praiseandworshipsong.Audio448633.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Sets the current playlist internally, without actually loading the playlist. Useful if you have
	 * a playlist that has been loaded by other means that you want to share with other components.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns the current playlist, or null if the playlist manager has not loaded one yet.
	 * @return The current playlist or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns whether the PlaylistManager is currently expanding a playlist.
	 *
	 * @return true if the PlaylistManager currently expanding a playlist, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns whether the PlaylistManager is currently loading or expanding a playlist.
	 *
	 * @return true if the PlaylistManager currently loading or expanding a playlist, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns whether the PlaylistManager is currently saving or expanding a playlist.
	 *
	 * @return true if the PlaylistManager currently saving or expanding a playlist, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// if the service is being terminated, cancel any load or expansion still in progress
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // set the cancelled loader state to trigger cancellation
		}
		if ((expander != null) && (((expander.isPending())) || ((expander.isRunning())))) {
			expander.cancel(); // set the cancelling expander state to trigger cancellation
		}
		super.onDestroy();
	}
	
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// Null or empty input reports ERROR_SAVING without trying to write anything.
		if ((playlistToSave == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field, so a later cancel or onDestroy acts on this instance.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// broadcast success
			{
				Intent localBroadcast = new Intent();
				localBroadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				localBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(localBroadcast);
			}
		}
		catch (IOException e) {
			// something went wrong trying to save the playlist
			e.printStackTrace();
		}
		
		// Also reached after an IOException, which leaves the status at SAVING.
		if (status != PlaylistStatus.SAVED) { // if for any reason the status was not set to PlaylistStatus.SAVED, then we have an error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// set our cached status
		this.status = status;
		
		// write the status to shared preferences storage so we can read it within ANY context
		SharedPreferences prefs = getSharedPreferences("com.selririx.praiseandworshipsong.Audio448633.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
								ed.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once this returns. That is acceptable because this runs on the worker
				// thread.
				ed.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent localBroadcast = new Intent();
		localBroadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
		localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		   // Reports whatever status is current, so callers set the error status before calling
		   // this.
		   localBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localBroadcast);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Requests without an action are ignored.
		if ((intent != null) && (intent.getAction() != null)) {
			
			Playlist newPlaylist = null;
			   
			if (ACTION_LOAD.equals(intent.getAction())) {
				setStatus(PlaylistStatus.LOADING);
				
				long maxAge;
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// The default applies only when the extra is absent: 24 * 60 * 60 * 1000 =
				// 86400000 ms.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default is 1 day
				
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Checked before the result, so a cancel takes priority even when a playlist was
				// returned.
				if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (playlist != null) {
					newPlaylist = playlist; // always load current playlist
				}
				   else {
					// the playlist could not be loaded (stale, missing or unreadable) and we weren't cancelled
					{
						Intent localBroadcast = new Intent();
						localBroadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						localBroadcast.putExtra(EXTRA_STATUS, status.name());
						localBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(localBroadcast);
					}
					return;
				}
				
				// broadcast playlist loaded
				if (newPlaylist != null) {
					Intent localBroadcast = new Intent();
					localBroadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
					localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Only a successful load replaces the shared playlist. Failures keep the
					// previous one.
					currentPlaylist = newPlaylist;
					localBroadcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(localBroadcast);
				}
			}
			else if (ACTION_EXPAND.equals(intent.getAction())) {
				setStatus(PlaylistStatus.EXPANDING);
				
				String originalPlaylistId = null;
				int filesResourceId = 0;
				int titlesResourceId = 0;
				int descriptionsResourceId = 0;
				int trackTypesResourceId = 0;
				
				// Expansion builds on the current playlist, so a load or setCurrentPlaylist must
				// come first.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					originalPlaylistId = basePlaylist.id;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
				
				filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename keeps the flag, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist expandedPlaylist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else if (basePlaylist != null) {
					// expand the base playlist with the resource data
					
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
						if (expander != null) {
							// A missing resource id extra defaults to 0, and getStringArray then
							// throws Resources.NotFoundException. All four ids must be supplied.
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							
							// start from the base playlist's values
							expander.trackOrder = basePlaylist.trackOrder;
							expander.shuffleMode = basePlaylist.shuffleMode;
							expander.position = basePlaylist.position;
							expander.repeatMode = basePlaylist.repeatMode;
							
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				if ((expander != null) && ((expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the base playlist, before currentPlaylist is switched
					// to the expanded one.
					AudioService.onPlaylistExpanded(basePlaylist); // tell the AudioService that we've expanded the playlist
					
					if (expandedPlaylist != null) {
						{
							Intent localBroadcast = new Intent();
							localBroadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							localBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(localBroadcast);
						}
					}
					
					// Saving happens after the expanded broadcast, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(intent.getAction())) {
				// savePlaylist sets SAVING again, or sets ERROR_SAVING on bad input.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			   else if (ACTION_CANCEL.equals(intent.getAction())) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (intent.getAction() != null)) {
			// cancel load or expand task
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Runs on the main thread as soon as the request arrives, so it can flag a load or
				// expansion already running on the worker thread.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // set the cancelled loader state to trigger cancellation
				}
				if (expander != null) {
					expander.cancel(); // set the cancelling expander state to trigger cancellation
				}
			}
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	

	
}
