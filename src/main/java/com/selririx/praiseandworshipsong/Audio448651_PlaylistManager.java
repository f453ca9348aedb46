/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records its status through setStatus,
 * which keeps it in a field and commits it to shared preferences. Other components can therefore
 * poll progress through readStatus and the is… helpers without holding the service. The loaded or
 * expanded playlist lives in a static field that EXPAND and SAVE read, so a successful LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is acted on in onStartCommand on the main thread
 * by flagging the loader or expander, and the worker checks those flags after each step.
 */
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

public class Audio448651_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives any one service instance and is shared through getCurrentPlaylist and
	 * setCurrentPlaylist. Inside the service it is replaced only after a successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared, so for the rest of this instance's life every LOAD that
	 * gets past the filename check ends as CANCELLED_LOADING. Every EXPAND that finds a current
	 * playlist ends as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Also holds the saver created by savePlaylist, so a CANCEL during a save marks that saver
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; only an intent without this
	 * extra gets the 24-hour default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio448651_PlaylistManager.class);
        intent.putExtra(
        	"com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME", 
        	filename
        );
        intent.putExtra(
        	"com.selririx.praiseandworshipsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 
        	0L
        );
        
        return intent;
    }

	/**
	 * Returns the last value setStatus committed, which may have been written by an earlier run of
	 * the service. With nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name is the action prefix without its trailing dot, the same name
		// setStatus writes to.
		SharedPreferences sharedPref = context.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE
		);
		
		if (sharedPref != null) {
			if (sharedPref.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
					sharedPref.getString(
						"STATUS", 
						PlaylistStatus.UNKNOWN.name()
					)
				);
			}
		}
		
		return status;
	}
    
    public static String getActionPrefix() {
		return "com.selririx.praiseandworshipsong.Audio448651.PlaylistManager.";
	}

	public Audio448651_PlaylistManager() {
        super("Audio448651_PlaylistManager");
    }

	@Override
    public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = 
						intent.getStringExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME");
				
				// 24 hours is 86,400,000 ms and applies only when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(
					"com.selririx.praiseandworshipsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
					(24L * 60L * 60L * 1000L)
				);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist result = loadPlaylist(filename, maxAgeMillisecs);
				
				// Checked only after loading finishes. A cancel that lands after a successful load
				// still reports CANCELLED_LOADING, even though loadPlaylist already stored FRESH
				// and notified AudioService, and currentPlaylist keeps its old value.
				if (
					this.cancelled || 
					(this.loader != null && this.loader.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled())
				) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (result != null) {
					if (result != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.selririx.praiseandworshipsong.Audio448651.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers can fetch the playlist
						// with getCurrentPlaylist.
						currentPlaylist = result;
						broadcastIntent.putExtra(
							"com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME", 
							filename
						);
						broadcastIntent.putExtra(
							"com.selririx.praiseandworshipsong.PlaylistManager.extra.PLAYLIST_ID", 
							result.id
						);
		
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// The STATUS extra is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.selririx.praiseandworshipsong.Audio448651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
						"com.selririx.praiseandworshipsong.PlaylistManager.extra.STATUS", 
						status.name()
					);
					broadcastIntent.putExtra(
						"com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME", 
						filename
					);
					
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				Playlist result = null;
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local so the whole expansion works on one playlist even if
				// setCurrentPlaylist replaces the static field meanwhile.
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// A missing extra yields 0, which is passed unchanged to getStringArray.
					int filesResId = intent.getIntExtra(
						"com.selririx.praiseandworshipsong.PlaylistManager.extra.FILES_RES_ID", 
						0
					);
					int titlesResId = intent.getIntExtra(
						"com.selririx.praiseandworshipsong.PlaylistManager.extra.TITLES_RES_ID", 
						0
					);
					int descriptionsResId = intent.getIntExtra(
						"com.selririx.praiseandworshipsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
						0
					);
					int trackTypesResId = intent.getIntExtra(
						"com.selririx.praiseandworshipsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
						0
					);
					
					String filename = 
							intent.getStringExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so with the flag set savePlaylist is still
					// called and reports ERROR_SAVING.
					boolean saveAfterExpanding = 
						!("".equals(filename)) &&
						intent.getBooleanExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Resources res = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						res = getResources();
						if (res != null) {
							// Stored in the field before the build starts so that onStartCommand
							// can cancel it mid-build.
							this.expander = 
								new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								
								String[] titles = res.getStringArray(titlesResId);
								
								String[] descriptions = 
										res.getStringArray(descriptionsResId);
								
								String[] trackTypes = 
										res.getStringArray(trackTypesResId);
								
								// Copying order, shuffle mode, position and repeat mode carries
								// playback state over to the rebuilt playlist.
								this.expander.trackOrder = playlist.trackOrder;
								this.expander.shuffleMode = playlist.shuffleMode;
								this.expander.position = playlist.position;
								this.expander.repeatMode = playlist.repeatMode;
								
								result = this.expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the playlist as it was before expansion; the
						// expanded one is stored in currentPlaylist just below.
						AudioService.onPlaylistExpanded(playlist);
						
						if (result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.selririx.praiseandworshipsong.Audio448651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcastIntent.putExtra(
								"com.selririx.praiseandworshipsong.PlaylistManager.extra.PLAYLIST_ID", 
								result.id
							);
			
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving overwrites the status with SAVING and then SAVED or ERROR_SAVING,
						// so EXPANDED is not the final stored status on this path.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = 
						intent.getStringExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME");
				
				// Saves whatever the static field holds; with no playlist loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					// This may be the saver from savePlaylist, since saving stores its loader in
					// the same field.
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    public void onDestroy() {
		// The loader is left alone while SAVING so that the service shutting down does not cancel
		// a save in progress.
		if (
			this.status != PlaylistStatus.SAVING &&
			this.loader != null &&
			(this.loader.isRunning() || this.loader.isPending())
		) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns null for a stale, missing or unreadable file, or when load was cancelled or failed.
	 * Each of these paths except cancellation sets its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before load, so time spent loading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				
				// The load's outcome is read from the loader's flags afterwards, while a missing
				// or unreadable file arrives as an exception instead.
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// With the 24-hour default of 86,400,000 ms and a timestamp 25 hours before
					// now, age is 90,000,000 and the file is STALE. A timestamp later than now
					// gives a negative age, which is also STALE.
					long age = now - this.loader.timestamp;
					if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					result = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// Runs before onHandleIntent's cancellation check, so AudioService is notified
					// even when the load is then reported as cancelled.
					AudioService.onPlaylistLoaded(result);
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.selririx.praiseandworshipsong.Audio448651.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so every caller sets the status before calling.
		broadcastIntent.putExtra(
			"com.selririx.praiseandworshipsong.PlaylistManager.extra.STATUS", 
			this.status.name()
		);
		if (filename != null) {
			broadcastIntent.putExtra(
				"com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME", 
				filename
			);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.selririx.praiseandworshipsong.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId
			);
		}
		
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		try {
			// Replaces any loader from an earlier load, so later cancel and onDestroy checks act
			// on this saver.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.selririx.praiseandworshipsong.Audio448651.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(
				"com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME", 
				filename
			);
			this.broadcastManager.sendBroadcast(broadcastIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only when save threw an IOException; success returns earlier.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sharedPref = getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE
		);
		
		if (sharedPref != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPref.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				sharedPreferencesEditor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		// Also true during EXPANDING, so callers waiting on isLoading wait out an expansion too.
		PlaylistStatus status = readStatus(context);
		return (
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING)
		);
	}
	
	static boolean isSaving(ContextWrapper context) {
		// Also true during EXPANDING, since an expansion can end with a save.
		PlaylistStatus status = readStatus(context);
		return (
			(status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING)
		);
	}

	/**
	 * Replaces the playlist that later EXPAND and SAVE intents work on.
	 */
	static void setCurrentPlaylist(Playlist result) {
		currentPlaylist = result;
	}

}
