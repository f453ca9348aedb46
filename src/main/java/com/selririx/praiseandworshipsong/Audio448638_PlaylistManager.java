/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * step's PlaylistStatus is stored in private shared preferences, so static helpers such as
 * isLoading can read it from any context, and outcomes are reported as local broadcasts. The last
 * loaded or expanded playlist sits in a static field that EXPAND and SAVE use as input, so a LOAD
 * or setLoadedPlaylist has to come first. CANCEL is acted on in onStartCommand on the main thread,
 * which flags the running loader or expander while the worker is still busy. The volatile fields
 * carry that state between the two threads.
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

/**
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts.
 */
public class Audio448638_PlaylistManager extends IntentService {

    /**
     * Replaced on each load or save, so that onStartCommand and onDestroy can mark the current one
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last value passed to setStatus. broadcastError and the not-loaded
     * broadcast read it, so setStatus has to run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once a CANCEL intent sets this, nothing here resets it, so later LOAD and EXPAND requests
     * handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance, which stops itself once its queue is empty.
     */
    private static Playlist loadedPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio448638_PlaylistManager() {
        super("Audio448638_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which loadPlaylist treats as no age limit. An intent without that extra
     * gets one day instead (see onHandleIntent).
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.action.LOAD", null, context,
                Audio448638_PlaylistManager.class);
        intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or too old, or when the load was cancelled
     * or failed. Only a fresh playlist is handed to AudioService. A cancel leaves the status
     * unchanged, and a failure without an exception gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null){
            try{
                // The time is taken before loading starts, so the age is measured from the file's
                // timestamp to the request, not to the end of the load.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()){
                    long age = now - playlistLoader.timestamp;
                    // With maxAgeMillis 86,400,000 and a timestamp 172,800,000 ms before now, the
                    // age exceeds the limit and the result is STALE. A timestamp after now gives a
                    // negative age, which is also STALE unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis){
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }else{
                        setStatus(PlaylistStatus.STALE);
                    }
                }else if (playlistLoader.hasFailed()){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }catch (FileNotFoundException e){
                setStatus(PlaylistStatus.NOT_FOUND);
            }catch (IOException e){
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context without a reference to the running
     * service, and gives UNKNOWN when nothing has been stored yet. Stored values come only from
     * setStatus through name(), which keeps valueOf matching an enum constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null){
            if (prefs.contains("STATUS")){
                result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Actions and broadcasts use this prefix. Extra keys use
     * "com.selririx.praiseandworshipsong.PlaylistManager." without the Audio448638 part.
     */
    public static String getActionPrefix(){
        return "com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist){
        Audio448638_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; the error
     * broadcast then has no filename extra when the filename is null. Otherwise a loader wrapping
     * the playlist writes it, and PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null){
            return;
        }
        try{
            playlistLoader.save(Audio448638_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }catch (IOException e){
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field first, then persists the name with commit, which writes synchronously, so a
     * static getStatus call made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null){
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name. The filename and playlist id extras are added only
     * when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.STATUS", status.name());
        if (filename != null){
            intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null){
            intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist(){
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context){
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
     * in a save.
     */
    static boolean isLoading(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Created before any intent is handled, so every broadcast path can use it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // A loader in the middle of a save is not marked cancelled. A pending or running load is
        // cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING){
            if (playlistLoader != null){
                if (playlistLoader.isPending() || playlistLoader.isRunning()){
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null){
            if (expander.isPending() || expander.isRunning()){
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent){
        if (intent != null){
            final String action = intent.getAction();
            // LOAD sets LOADING and then sends exactly one of PLAYLIST_LOADED, PLAYLIST_NOT_LOADED
            // or ERROR.
            if ("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.action.LOAD".equals(action)){
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to one day, while createLoadIntent always puts 0,
                // meaning no limit.
                long maxAge = intent.getLongExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)){
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a result: even a playlist that was already returned
                    // is not stored in loadedPlaylist, and the outcome is reported as
                    // CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (
                            expander != null && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }else if (playlist != null){
                        if (playlist != null){
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers that call
                            // getLoadedPlaylist see the new playlist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }else{
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why the load failed: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }else{
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }else if ("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.action.EXPAND".equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                if (playlist != null){
                    String playlistId = playlist.id;
                    Playlist expanded = null;
                    // All four resource ids must be supplied, because 0 is the default for a
                    // missing extra and names no resource.
                    int filesResId = intent.getIntExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test, so SAVE_AFTER_EXPANDING is honoured
                    // and savePlaylist then ends with ERROR_SAVING. Only an empty filename turns
                    // saving off.
                    if (!"".equals(filename)){
                        saveAfterExpanding = intent
                                .getBooleanExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A CANCEL that arrived earlier in this instance stops the request before any
                    // work, and no expander is created.
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }else if (playlist != null){
                        Resources resources = getResources();
                        if (resources != null){
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null){
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source playlist's id, name,
                                // track order, shuffle mode, position and repeat mode.
                                expander.trackOrder = playlist.trackOrder;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.position = playlist.position;
                                expander.repeatMode = playlist.repeatMode;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander can be cancelled from onStartCommand while addTracks runs. This
                    // check comes before the result check, so a playlist built under a cancel is
                    // not published.
                    if (expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }else if (expanded != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null){
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expanded;
                            broadcast.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving goes through savePlaylist, so its PLAYLIST_SAVED or ERROR
                        // broadcast follows PLAYLIST_EXPANDED, and the stored status ends as SAVED
                        // or ERROR_SAVING instead of EXPANDED.
                        if (saveAfterExpanding){
                            savePlaylist(expanded, filename);
                        }
                    }else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }else{
                    // No playlist has been loaded, so the error carries neither a filename nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }else if ("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.action.SAVE".equals(action)){
                // Saves whatever loadedPlaylist holds; when that is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            }else if ("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.action.CANCEL".equals(action)){
                // Ignore
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null){
            // onStartCommand runs on the main thread while an earlier intent may still be inside
            // onHandleIntent on the worker, so the flag and the cancel states are set here. When
            // the CANCEL intent later reaches the queue, it does nothing.
            if ("com.selririx.praiseandworshipsong.Audio448638.PlaylistManager.action.CANCEL".equals(intent.getAction())){
                cancelled = true;
                if (playlistLoader != null){
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null){
                    expander.cancel();
                }
            }
        }
        // The super call still queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
