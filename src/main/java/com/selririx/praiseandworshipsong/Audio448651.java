/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService whose local broadcasts keep
 * the seek bar, times, title and buttons in step. The playlist is built straight from resource
 * arrays, or, when those arrays make it expandable, loaded from and saved to a JSON file by the
 * Audio448651_PlaylistManager service, whose results come back as broadcasts to
 * PlaylistManagerReceiver. Binding and receiver registration happen in onStart and are undone in
 * onStop, so UI updates from the services only arrive while the activity is started. Shuffle and
 * repeat choices are stored in shared preferences and copied onto both the activity's playlist and
 * the service's playlist. Long-pressing a row opens a context menu for track info, ringtone,
 * notification and alarm sounds (after the write-settings and storage permission steps), sharing,
 * and cache actions handed to AudioCacheService.
 */
package com.selririx.praiseandworshipsong;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button and as the row-click and context-menu
 * listener of PlaylistAdapter, so all user input from the list and the control bar funnels into
 * this one class.
 */
public class Audio448651 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Created in onCreate; its adapter is made on the first refreshList call and is redrawn with
     * notifyDataSetChanged whenever playback or cache state changes.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to scroll back to the row saved under "listIndex" and to read the first fully
     * visible row when that index is saved.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;

    /**
     * The list the activity shows; null until it is built from resources or delivered by the
     * playlist manager. The service may hold a different list, so isPlayingPlaylist compares the
     * two before the UI reflects playback.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController cacheController;

    /**
     * Reads the stored repeat mode from the "REPEAT_MODE" preference, defaulting to the name of
     * OFF, and turns it back into the enum with valueOf, which throws IllegalArgumentException for
     * a stored name that is not a constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        // Because getString is given a default, repeatMode can only still be null here when
        // getPrefs returned null; the fallback then prefers the activity's playlist, then the
        // service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, but under the "PLAYLIST_MODE" key with SEQUENTIAL as the
     * default name; for example, with nothing stored the name "SEQUENTIAL" yields
     * ShuffleMode.SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        // Reached only when getPrefs returned null; the activity's playlist wins over the service,
        // and SEQUENTIAL is the last fallback.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Static, so its value is shared by every instance of this activity in the process rather than
     * reset with each recreation.
     */
    private static boolean sFirstRun = true;

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays. An
     * empty playlist with the fixed name, AUTOMATIC source, stored shuffle and repeat modes, and
     * the class name as id is placed in the manager first; the service gets the resource ids, and
     * the finished list comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.selririx.praiseandworshipsong.Audio448651.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio448651_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio448651/playlist_874762_495624_448651";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The activity's class name becomes the playlist id, the same id given in onCreate to a
        // list built directly from resources.
        expander.id = getClass().getName();
        // The shell playlist is handed to the manager before the intent is sent, so the manager
        // already holds it when the EXPAND action is delivered.
        Audio448651_PlaylistManager.setCurrentPlaylist(expander.build());

        // Only resource ids travel in the intent; the four arrays (files, titles, descriptions,
        // types) are read from resources on the receiving side.
        intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio448651_track_files);
        intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio448651_track_titles);
        intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio448651_track_descriptions);
        intent.putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio448651_track_types);

        // Names the JSON file the expanded list is tied to and sets the flag to save it once
        // expanded, so a later LOAD can read it back.
        intent.
                putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME",
                        "Audio448651_playlist.json").
                putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        startService(intent);
        // The refresh indicator keeps spinning until PLAYLIST_EXPANDED or an ERROR broadcast with
        // ERROR_EXPANDING status calls stopRefreshAnimation.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing how old the file may be; the
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver fall
     * back to expandPlaylist. onCreate passes 0 while track info is shown or being restored, and a
     * day otherwise.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "com.selririx.praiseandworshipsong.Audio448651.PlaylistManager.action.LOAD",
                null,
                this, Audio448651_PlaylistManager.class);
        intent.
                putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME",
                        "Audio448651_playlist.json").
                putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Publishes the activity's playlist as the manager's current playlist and asks the service to
     * write it to the JSON file. Called from onStop for expandable lists and after each successful
     * load.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.selririx.praiseandworshipsong.Audio448651.PlaylistManager.action.SAVE",
                null,
                this, Audio448651_PlaylistManager.class);
        intent.
                putExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.FILENAME",
                        "Audio448651_playlist.json");
        Audio448651_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * The toolbar refresh action; null before onCreateOptionsMenu runs and whenever the menu
     * removes it because no refresh is needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the menu existed; onCreateOptionsMenu
     * starts the animation then. It is also kept across recreation in the instance state.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; onCreate sets it for playlists
     * that can be expanded.
     */
    private boolean refreshActionNeeded;

    /**
     * Result of Playlist.isExpandable on the track types and files arrays; when true the list goes
     * through the manager's load, save and expand actions instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once both the playlist and the audio service are
     * available; onCreate resets it to false.
     */
    private boolean playFirstTrack;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio448651_activity_title);
    }

    /**
     * Gives "audio_event": "Audio" lower-cased is "audio", then "_event" is appended.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it from AppNames
     * and the share actions use it for their fallback text.
     */
    int appNameRes = -1;

    /**
     * Static, so all instances share one helper; isParentReachable asks it with the "material"
     * argument.
     */
    private static AndromoActivity.NavigationHelper navigationHelper =
            new AndromoActivity.NavigationHelper();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Fields from here to trackInfoTask hold what the track-info dialog shows, so
     * onSaveInstanceState can store them and onCreate can rebuild the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's scroll view; captured only while the dialog is showing and
     * reset to 0 for each new track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while track info is being fetched; saved as a parcelable, and its presence on
     * restore marks that a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewUrl before a live stream's metadata is fetched; volatile so a write on one
     * thread is seen by reads on another. Saved and restored under KEY_LAST_BAD7_HTML.
     */
    volatile String lastBadUrl;
    /**
     * The text last passed to setTrackTitle; several handlers compare it with the no_track string
     * to decide whether a real title is showing.
     */
    private String statusText;
    /**
     * Background color of the music controls bar, taken from onToolbarSwatchReady when a swatch is
     * available.
     */
    private int swatchColor;

    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate;
     * each must stay identical on both sides.
     */
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Registered in onStart and unregistered in onStop; a null field means it is not registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Remembers which sound type and row the user picked while the permission and settings dialogs
     * are open; -1 in either means nothing is pending, and every exit path resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set when the binder connects; cleared only in onDestroy, not on disconnect, so checks
     * against null alone do not prove the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * playerBound is true once connected; bindPending is true from bindService until onStop
     * unbinds, so onStart does not bind a second time while a connection is still on its way.
     */
    private boolean playerBound = false;
    private boolean bindPending = false;

    /**
     * When this is null the cache actions fall back to starting AudioCacheService with an intent
     * instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Row to play automatically, read from the "AutoPlayTrack" extra on first creation only; -1
     * means none, and it is cleared after one use in onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * Captured from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Keeps this initial value until applyToolbarColors replaces it. Primary tints play, pause,
     * previous, next, title and times and marks an active indicator; secondary tints inactive
     * shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * These flags gate the matching context menu entries and their actions; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean showShareAction = true;

    /**
     * On connection the service is taken from the binder and the UI is brought in line with it. If
     * the service has no list, or an empty one, it receives the activity's playlist without
     * autoplay; if it already plays the same playlist, the activity adopts the service's instance.
     * Then any pending auto-play request runs and the indicators are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through a reference whose get may yield null, which
            // is why the code below checks audioService again.
            audioService = (AudioService) binder.serviceReference.get();
            playerBound = true;
            refreshPlayerState();
            // A paused service on this playlist starts the blinking current-time label right away,
            // since no STATE_CHANGED broadcast may follow.
            if (audioService != null
                    && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null
                    && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null
                        || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Adopting the service's object means both sides share one instance from here
                    // on, so index, shuffle order and modes changed by either side are seen by the
                    // other.
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // An explicit auto-play row takes priority over playing the first track; both
                // requests are cleared so each happens at most once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerBound = false;
        }
    };

    /**
     * On connection the cache service is switched to the shared "audio_cache.dat" file and then
     * asked to preload this activity's own cache file; disconnection clears the bound flag and
     * cacheController.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio448651_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheController = null;
        }
    };

    /**
     * Flips on every blink tick, so the label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument, so it posts onto the thread that built the activity;
     * showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler uiHandler = new Handler();

    // Toggles the current-time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reconciles the cache service's per-track records with the files on disk and with what the
     * audio service is playing. It runs off the UI thread and reads the playlist and both services
     * through the activity field, which must be set before execute. It returns true when any
     * record changed, so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio448651 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(
                Void[] params) {
            // Becomes true on the first record change so onPostExecute redraws the list only when
            // needed.
            boolean changed = false;

            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // When keepCached is false, hasFile is false for every record, so each pinned
                // record is unpinned and each downloaded one is reset to NONE below.
                boolean keepLocalFiles = CachePolicy
                        .keepCached();
                boolean enqueueDownloads = CachePolicy
                        .downloadQueued();
                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() serves as the current
                    // item, and isPlaylistCurrent being false keeps every row out of the
                    // current-track branch.
                    boolean isPlaylistCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = (isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // Checking isCancelled each pass lets onStop's cancel end a long scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item
                                    .isSameAs(currentAudioItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getItem(url);
                                // A pinned record whose file is gone (or whose files are not kept)
                                // is unpinned; a downloaded, unpinned record becomes pinned if its
                                // file exists, else is reset to NONE. Both downloaded outcomes
                                // count as a change.
                                if (cacheItem.pinned) {
                                    boolean hasFile = keepLocalFiles
                                            && activity.hasCachedFile(cacheItem.filePath);
                                    if (!hasFile) {
                                        activity.audioCacheService
                                                .setPinned(url,
                                                        false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean hasFile = keepLocalFiles
                                            && activity.hasCachedFile(cacheItem.filePath);
                                    if (hasFile) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // The status is read from cacheItem as fetched above, before any
                                // setStatus call in this pass.
                                CacheItem.Status status = cacheItem.status;
                                // Queued items start a quiet download only when policy allows it
                                // and the item is cacheable and not live. A record left as PLAYING
                                // or STREAMING for a track that is not the service's current one
                                // is marked STOPPED.
                                if (enqueueDownloads && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadQuiet(item.url);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING)
                                        && (!isPlaylistCurrent || !isCurrent)) {
                                    activity.audioCacheService.setStatus(
                                            url,
                                            CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: playing and
                            // streaming gives STREAMING, playing a local file gives PLAYING,
                            // paused gives PAUSED. In any other state the continue skips the
                            // change flag.
                            if (isPlaylistCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service there is no current track to mark, so only the
                    // pinned and downloaded records are reconciled; each continue skips records
                    // that need no change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getItem(url);
                                if (cacheItem.pinned) {
                                    boolean hasFile = keepLocalFiles
                                            && activity.hasCachedFile(cacheItem.filePath);
                                    if (hasFile) {
                                        continue;
                                    }
                                    activity.audioCacheService
                                            .setPinned(url,
                                                    false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean hasFile = keepLocalFiles
                                            && activity.hasCachedFile(cacheItem.filePath);
                                    if (hasFile) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }

                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(
                Boolean changed) {
            // Redraws only when the task was not cancelled, a record changed, and the list still
            // exists.
            if (!isCancelled() && changed
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

    }

    /**
     * Returns false without touching the service for a null or empty name, for example "" or no
     * bound cache service; otherwise it resolves the name through the cache service and checks
     * that the file exists.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The request code is the ringtone type passed to requestPermissions by
     * setSoundWithPermission. A grant in the first result continues with setRingtone for the
     * remembered row; the pending request is cleared on every path, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RINGTONE_TYPE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RINGTONE_TYPE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Delivers broadcasts within this process only; obtained in onCreate and used for all three
     * receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Views from here on are looked up lazily with findViewById and cached; onStop clears
     * trackTitleView and seekBar so they are looked up again after a restart.
     */
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Moves the seek bar and current time once, then reposts itself every 1000 ms for as long as
     * the service reports playing; once playback stops the chain ends. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null
                    && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks the label up on first use; if the layout has no such view, the call does nothing.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total duration label.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Starts the timer that toggles the current-time label; the PAUSED state and a paused service
     * found on connect or on load call it.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the label visible, so it never stays hidden after a blink; it does
     * nothing until the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the bar and label to the start; used when the service reports Stopped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Resyncs the control bar with the service. It is live only while the service plays this
     * playlist; otherwise the bar is disabled and cleared, the title shows no_track and rows are
     * redrawn. The seek bar is looked up again on every call.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null
                    && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                boolean hasTrack = audioService.hasTrack();
                if (hasTrack) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached yet, no status text
                    // exists, or it reads no_track, so error text and now-playing text from
                    // broadcasts are kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // A position or duration of -1 is shown as "0:00" rather than formatted.
                    int time = audioService.getPosition();
                    String timeText = "0:00";
                    if (time != -1) {
                        seekBar.setProgress(time);
                        timeText = TimeFormatter.format(time);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);
                    time = audioService.getDuration();
                    timeText = "0:00";
                    if (time != -1) {
                        timeText = TimeFormatter.format(time);
                    }
                    setTotalTimeText(timeText);
                    // Restarts the once-a-second progress updates while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every refresh. Only user drags seek, and only when
                // this playlist is the service's list; the time label follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                });

                // audioService is known non-null here, since isPlayingPlaylist checked it above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of the two buttons: pause only when the service is playing and playing
     * this playlist. For example, playing true while the service plays another list still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = (isPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is present and tints it primary; every other mode resets the
     * shuffle icon and tints it secondary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF shows the repeat icon in secondary color, ONE_TRACK the repeat-one icon in primary, and
     * ALL_TRACKS the repeat icon in primary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // An ImageView holds one color filter, so the SRC_IN primaryColor filter set
                    // next is the one in effect.
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's list, reshuffling it on SHUFFLE, then to the service's
     * list. The service list is reshuffled only when it is not already in the activity list's
     * order, so an adopted shared instance is not shuffled twice. The mode is committed under
     * "PLAYLIST_MODE", and a toast is shown only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so the stored mode is in place before getShuffleMode is
        // next called.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service first, then to the activity's list, redraws the indicator and
     * commits it under "REPEAT_MODE"; menu callers pass a null message and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves OK and Cancel, so it must tell them apart by the which argument;
     * dismissing with back reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only when both sides exist and the service holds the same playlist as the activity;
     * most UI updates are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) no runtime check exists and the result is true; from M on, the system
     * decides with Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int RC_WRITE_SETTINGS = 50;

    /**
     * Remembers the request, then asks the user to allow writing system settings. OK opens the
     * system screen for this package with startActivityForResult, and onActivityResult picks the
     * request up again; any other button or a cancel clears it.
     */
    private void showWriteSettingsDialog(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selririx.praiseandworshipsong"));
                        startActivityForResult(intent, RC_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * These values are context menu group ids, permission request codes and values of
     * pendingRingtoneType; each is mapped to the matching RingtoneManager type before setRingtone.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;

    /**
     * Checks WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or a direct request follows,
     * and the answer arrives in onRequestPermissionsResult with the ringtone type as request code.
     * With it, the sound is set at once; for example, type 2 with permission calls
     * setRingtone(index, TYPE_NOTIFICATION).
     */
    private void setSoundWithPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        boolean hasPermission = ContextCompat
                .checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            // When the system says a rationale should be shown, the request is only made if the
            // user presses OK, using the remembered type as its request code.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(
                                        Audio448651.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        Audio448651.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case RINGTONE_TYPE_RINGTONE: {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case RINGTONE_TYPE_NOTIFICATION: {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case RINGTONE_TYPE_ALARM: {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The synchronous path finishes here, so the pending request is cleared; the
            // asynchronous paths clear it in their callbacks.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view while work runs. Before the menu exists the request
     * is kept in refreshPending for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(
                    refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view if there is one and always drops any pending start, so a late menu
     * build does not spin again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only written when a fetch is under way; onCreate treats its presence as a track-info
        // dialog to restore.
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO,
                    trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD7_HTML,
                lastBadUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO,
                showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is stored and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y,
                        trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE,
                trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM,
                trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST,
                trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR,
                trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST,
                trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);
        outState.putBoolean(
                KEY_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION,
                refreshActionNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE,
                playlistExpandable);
        outState.putString(KEY_STATUS_TEXT,
                statusText);
    }

    /**
     * The saved state is read in onCreate instead, so this only defers to the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int actionBarColor) {
        // -1 means no swatch color, leaving the controls bar background as it is; colors are
        // applied either way.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            {
                LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
                if (ll != null) {
                    ll.setBackgroundColor(this.swatchColor);
                }
            }
        }
        applyToolbarColors(actionBarColor);
    }

    /**
     * With -1, the primary color comes from the text color of the toolbar theme, and stays as
     * before if that theme attribute resolves to 0. The secondary color starts equal to primary
     * and is then derived from the toolbar theme. Primary tints play, pause, previous, next, title
     * and both times; secondary tints the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int actionBarColor) {
        if (actionBarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                actionBarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = actionBarColor;
            }
        } else {
            this.primaryColor = actionBarColor;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.primaryColor);
        }
        {
            ImageView v = (ImageView) findViewById(R.id.play);
            if (v != null) {
                v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView v = (ImageView) findViewById(R.id.pause);
            if (v != null) {
                v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView tv = (TextView) findViewById(R.id.track_title);
            if (tv != null) {
                tv.setTextColor(this.primaryColor);
            }
        }
        {
            TextView tv = (TextView) findViewById(R.id.time_current);
            if (tv != null) {
                tv.setTextColor(this.primaryColor);
            }
        }
        {
            ImageView v = (ImageView) findViewById(R.id.prev);
            if (v != null) {
                v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView v = (ImageView) findViewById(R.id.next);
            if (v != null) {
                v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView v = (ImageView) findViewById(R.id.indicator_shuffle);
            if (v != null) {
                v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
            if (v != null) {
                v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView tv = (TextView) findViewById(R.id.time_total);
            if (tv != null) {
                tv.setTextColor(this.primaryColor);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first; findViewById below relies on the layout being in place by
        // then.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio448651_activity_title);
        // The control bar is inflated from a stub; with NO_ID as inflated id, the inflated root
        // keeps its own id from the layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play, pause, previous, next and both indicators all route to onClick, which tells them
        // apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        {
            ImageButton btn = (ImageButton) findViewById(R.id.prev);
            if (btn != null) {
                btn.setOnClickListener(this);
            }
        }
        {
            ImageButton btn = (ImageButton) findViewById(R.id.next);
            if (btn != null) {
                btn.setOnClickListener(this);
            }
        }
        {
            ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (btn != null) {
                btn.setOnClickListener(this);
            }
        }
        {
            ImageButton btn = (ImageButton) findViewById(R.id.indicator_repeat);
            if (btn != null) {
                btn.setOnClickListener(this);
            }
        }

        // The list must exist before refreshList runs further down, since the adapter is attached
        // to it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppNames.getNameResId(this);
        }

        boolean restoringTrackInfo = false;

        // Restores the track-info fields and refresh flags. restoringTrackInfo is true when a
        // fetch was in progress, and a saved status text is put back on the title.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    KEY_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState
                    .getString(KEY_LAST_BAD7_HTML);
            trackInfoItem = savedInstanceState
                    .getParcelable(KEY_GETTING_TRACK_INFO);
            restoringTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState
                    .getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState
                    .getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState
                    .getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState
                    .getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                    .getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState
                    .getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState
                    .getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState
                    .getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshActionNeeded = savedInstanceState
                    .getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState
                    .getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Read only on first creation, so recreating the activity does not replay the auto-play
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra(
                    "fromNotification", false);
        }

        playFirstTrack = false;

        // When the manager is idle, an expandable list is loaded from the saved JSON file. maxAge
        // is 0 while track info is shown or restored, otherwise 60*60*24*1000 = 86,400,000 ms, one
        // day. A non-expandable list is built here from the four arrays and shown at once.
        boolean isLoading = Audio448651_PlaylistManager
                .isLoading(this);
        if (!isLoading) {
            playlistExpandable = Playlist
                    .isExpandable(this, R.array.Audio448651_track_types, R.array.Audio448651_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                long maxAge = (showingTrackInfo
                        || restoringTrackInfo ? 0
                        : 60 * 60 * 24
                        * 1000);
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio448651/playlist_874762_495624_448651";
                Playlist.PlaylistExpander withTracks = expander.withTracks(this,
                        R.array.Audio448651_track_files, R.array.Audio448651_track_titles,
                        R.array.Audio448651_track_descriptions, R.array.Audio448651_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        } else {
            // The manager is already busy, for example after a rotation; flags are only recomputed
            // on a fresh start, the refresh spinner resumes if it is expanding, and the result
            // arrives through the receiver registered in onStart.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio448651_track_types, R.array.Audio448651_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Audio448651_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        {
            LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdManager.load(this, contentAdLayout);
        }

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme-derived colors apply until a toolbar swatch arrives through onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start, so a change made elsewhere in the preferences takes effect when
        // the user returns.
        playerType = PodcastPreferences
                .getPlayerType(this);
        // Binds at most once per start cycle; BIND_AUTO_CREATE creates the service if needed, and
        // onServiceConnected finishes the setup.
        if (!playerBound
                && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent(
                    "com.selririx.praiseandworshipsong.audio.action.START",
                    null, this, AudioService.class);
            startIntent.
                    putExtra("com.selririx.praiseandworshipsong.extra.PLAYER_TYPE",
                            0);
            bindService(startIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, keeping the pairs balanced.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selririx.praiseandworshipsong.broadcast.STATE_CHANGED");
            filter.addAction("com.selririx.praiseandworshipsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selririx.praiseandworshipsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.selririx.praiseandworshipsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.selririx.praiseandworshipsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selririx.praiseandworshipsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selririx.praiseandworshipsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selririx.praiseandworshipsong.Audio448651.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selririx.praiseandworshipsong.Audio448651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selririx.praiseandworshipsong.Audio448651.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selririx.praiseandworshipsong.Audio448651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selririx.praiseandworshipsong.Audio448651.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        // Runs before the service connects, so at first the bar usually shows the disabled
        // no-track state until onServiceConnected refreshes it.
        refreshPlayerState();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only expandable lists react. If the manager's stored status is EXPANDED, the list is
     * expanded again; if it is SAVED, the file is reloaded with a one-day maximum age; any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio448651_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        {
            // Saves the playlist unless a save is already in progress, and stops any cache scan
            // still running.
            if (playlistExpandable
                    && !Audio448651_PlaylistManager
                    .isSaving(this)) {
                savePlaylist();
            }
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
                cacheSyncTask = null;
            }
        }
        // A bind that has not connected yet is also undone, so onServiceConnected does not arrive
        // for a stopped activity.
        if (playerBound || bindPending) {
            unbindService(playerConnection);
            playerBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next start looks the views up afresh, and the refresh animation is
        // stopped because the menu item may not survive.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The running metadata fetch is cancelled with interruption, the blink timer is stopped
        // and the service reference is dropped before the base teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * The menu item id is the track index, and the group id selects the action; see
     * onCreateItemContextMenu. An item id of -1 has no track and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Group 6, track info: remembers the row and shows the progress dialog;
            // onPrepareDialog starts the actual fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist
                            .getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLive();

                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            // Each sound type first needs write-settings access on API 23 and later; without it
            // the settings dialog runs and onActivityResult continues the request. Items are still
            // consumed when the type is disabled.
            case RINGTONE_TYPE_RINGTONE: {
                if (ringtoneEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        setSoundWithPermission(RINGTONE_TYPE_RINGTONE,
                                index);
                    } else {
                        showWriteSettingsDialog(RINGTONE_TYPE_RINGTONE,
                                index);
                    }
                }
                return true;
            }
            case RINGTONE_TYPE_NOTIFICATION: {
                if (notificationEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        setSoundWithPermission(RINGTONE_TYPE_NOTIFICATION,
                                index);
                    } else {
                        showWriteSettingsDialog(RINGTONE_TYPE_NOTIFICATION,
                                index);
                    }
                }
                return true;
            }
            case RINGTONE_TYPE_ALARM: {
                if (alarmEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        setSoundWithPermission(RINGTONE_TYPE_ALARM,
                                index);
                    } else {
                        showWriteSettingsDialog(RINGTONE_TYPE_ALARM,
                                index);
                    }
                }
                return true;
            }
            // Group 4, share: buildListeningText gives the text, falling back to the listening_to
            // string with the app name. A missing item or playlist shows a toast, and no chooser
            // opens.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist
                                .getItem(index);
                        if (audioItem != null) {
                            String listeningText = buildListeningText(audioItem);
                            if (listeningText.length() == 0) {
                                String appName = AppNames
                                        .getName(this,
                                                appNameRes);
                                listeningText = getString(
                                        R.string.listening_to,
                                        appName);
                            }
                            intent = new Intent(
                                    Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);

                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Group 11: downloads a cacheable, non-live track and plays it when the download
            // finishes. The play intent carries the row, player type 0, playlist id, manager
            // prefix and title, plus a pending LOAD intent for the playlist file.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist
                            .getItem(index);
                    if (audioItem != null
                            && audioItem.isCacheable()
                            && !audioItem.source.isLive()) {
                        String url = audioItem.url;

                        // Different request codes make PendingIntent treat otherwise equal intents
                        // as distinct; with flags 0 a matching existing one would keep its earlier
                        // extras.
                        int requestCode = IdGenerator
                                .next();
                        Playlist localPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.selririx.praiseandworshipsong.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra(
                                "com.selririx.praiseandworshipsong.extra.TRACK_INDEX",
                                index);
                        playIntent.putExtra(
                                "com.selririx.praiseandworshipsong.extra.PLAYER_TYPE",
                                0);
                        if (localPlaylist != null) {
                            playIntent.putExtra(
                                    "com.selririx.praiseandworshipsong.extra.PLAYLIST_ID",
                                    localPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.selririx.praiseandworshipsong.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio448651_PlaylistManager
                                        .getActionPrefix());
                        if (title != null
                                && !title
                                .isEmpty()) {
                            playIntent.putExtra(
                                    "com.selririx.praiseandworshipsong.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent = Audio448651_PlaylistManager
                                .createLoadIntent(
                                        this,
                                        "Audio448651_playlist.json");
                        playIntent.putExtra(
                                "com.selririx.praiseandworshipsong.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0);
                        if (pendingIntent == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }
                        // A bound cache service is called directly with the pending play intent;
                        // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same pending
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(url,
                                    false, true,
                                    pendingIntent);
                        } else {
                            Intent intent = new Intent(
                                    "com.selririx.praiseandworshipsong.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.
                                    putExtra(
                                            "com.selririx.praiseandworshipsong.extra.FROM_URI",
                                            url).
                                    putExtra(
                                            "com.selririx.praiseandworshipsong.extra.AUTOPLAY",
                                            true).
                                    putExtra(
                                            "com.selririx.praiseandworshipsong.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                            startService(intent);
                        }

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Group 12: downloads a cacheable, non-live track quietly, with AUTOPLAY false when
            // the service is reached through an intent.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist
                            .getItem(index);
                    if (audioItem != null
                            && audioItem.isCacheable()
                            && !audioItem.source.isLive()) {
                        String url = audioItem.url;
                        if (audioCacheService != null) {
                            audioCacheService.downloadQuiet(url);
                        } else {
                            Intent intent = new Intent(
                                    "com.selririx.praiseandworshipsong.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.
                                    putExtra(
                                            "com.selririx.praiseandworshipsong.extra.FROM_URI",
                                            url).putExtra(
                                    "com.selririx.praiseandworshipsong.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            // Group 13: cancels a download only through a bound cache service; there is no intent
            // fallback.
            case 13: {
                if (playlist != null
                        && audioCacheService != null) {
                    AudioItem audioItem = playlist
                            .getItem(index);
                    if (audioItem != null) {
                        String url = audioItem.url;
                        audioCacheService.cancelDownload(url);
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the chosen row through playTrack.
            case 14:
            case 15: {
                playTrack(index);

                getEventKey();
                getActivityTitleForAnalytics();

                return true;
            }
            case 16: {
                // Pause and stop act only if the service is on this same playlist and the chosen
                // row is the current track. Otherwise the menu is consumed with no effect.
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentTrack(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            // Group 17, stop: the same guards as pause, sending the service's stop action instead.
            case 17: {
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentTrack(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            // Group 18 resets a track's stored progress to 0. On the service's current track of
            // this list it also seeks to 0; otherwise only the cache record is reset, which needs
            // a bound cache service. Rows are redrawn only when something was reset.
            case 18: {
                if (audioService != null
                        && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentTrack(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getTrackUrl(index), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getTrackUrl(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Group 19 deletes the cached copy, directly when the cache service is bound,
            // otherwise by sending a DELETE intent with the url.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist
                            .getItem(index);
                    if (audioItem != null) {
                        String url = audioItem.url;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(url);
                        } else {
                            Intent intent = new Intent(
                                    "com.selririx.praiseandworshipsong.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.selririx.praiseandworshipsong.extra.FROM_URI",
                                    url);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon when enabled, and removed from
        // the menu otherwise.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured only when the action is kept, so start and stop of the
        // animation have something to expand; a pending request is replayed now that the item
        // exists.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu,
                false);
    }

    /**
     * A phone type of PHONE_TYPE_NONE means the device has no voice radio; if TelephonyManager is
     * unavailable, telephony is assumed. The result hides the ringtone entry and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's list to the service and sends the play action for the
            // list's current row, or row 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.selririx.praiseandworshipsong.extra.TRACK_INDEX",
                            index);
                    intent.putExtra(
                            "com.selririx.praiseandworshipsong.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                boolean isCurrent = isPlayingPlaylist();
                if (isCurrent) {
                    Intent intent = new Intent(
                            audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                boolean isCurrent = isPlayingPlaylist();
                if (isCurrent) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist
                            .advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL, each
                // with its toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, two taps
                // from OFF leave ALL_TRACKS.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles DIALOG_TRACK_INFO and DIALOG_GETTING_TRACK_INFO; any other id goes to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so updateTrackInfoViews can fill it
                // and onSaveInstanceState can read its scroll offset; OK and cancel both mark the
                // dialog as no longer shown.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(
                        this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        showingTrackInfo = false;
                                    }
                                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).
                        create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(
                        this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.
                        setOnCancelListener(new DialogInterface.OnCancelListener() {

                            // Cancelling the progress dialog stops the fetch, clears the pending
                            // item and removes the dialog so the next showDialog creates a fresh
                            // one.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Turns fetched stream metadata into the track-info fields and opens the dialog. The work is
     * posted to uiHandler so the dialog changes run on the thread that owns it, after the calling
     * callback returns.
     */
    void showTrackInfo(final AudioItem item,
                       FetchedTrack metaData) {
        clearPendingTrackInfo();
        Handler handler = uiHandler;
        if (handler != null) {
            final FetchedTrack data = metaData;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String eol = System.getProperty("line.separator");
                    // Null or the empty result gives the title alone with no stream section.
                    // Otherwise a non-empty summary goes under the title after two line breaks,
                    // for example "T", blank line, "S", and status, listeners, peak, maximum and
                    // bitrate follow one per line.
                    if (data == null
                            || data == FetchedTrack.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String info = "";
                        String summary = data.getTitle();
                        if (summary.length() > 0) {
                            info = item.title
                                    + eol
                                    + eol
                                    + summary;
                        } else {
                            info = item.title;
                        }
                        trackInfoTitle = info;
                        // Any non-zero status is shown as online; zero is shown as offline.
                        String status = getString(data.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String currentListeners = getString(
                                R.string.metadata_current_listeners,
                                data.currentListeners,
                                data.uniqueListeners);
                        String peakListeners = getString(
                                R.string.metadata_peak_listeners,
                                data.peakListeners);
                        String maxListeners = getString(
                                R.string.metadata_max_listeners,
                                data.maxListeners);
                        String bitrate = getString(
                                R.string.metadata_bitrate,
                                data.bitrate);
                        info = status + eol + currentListeners + eol + peakListeners
                                + eol + maxListeners + eol + bitrate;
                        trackInfoShoutcast = info;
                    }
                    // Stream info has no artist, album or year, so those sections are hidden; the
                    // description comes from the item and the dialog opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    resetTrackInfoState();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.url);
                }

            });
        }
    }

    /**
     * Drops the references only; the task itself is not cancelled here.
     */
    void clearPendingTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Each newly shown track opens at the top rather than at the previous track's scroll position.
     */
    void resetTrackInfoState() {
        trackInfoScrollY = 0;
    }

    /**
     * True for any non-null url that differs from lastBadUrl; false for null.
     */
    private boolean isNewUrl(String url) {
        boolean hasChanged = false;
        if (url != null) {
            hasChanged = (!url
                    .equals(lastBadUrl));
        }
        return hasChanged;
    }

    /**
     * Fills the inflated dialog only while it is showing. The title falls back to
     * track_has_no_title; each of the artist, album, year, stream and description sections is
     * shown with its heading and divider only when its value is non-empty, and hidden entirely
     * otherwise.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView
                            .setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                    : getString(R.string.track_has_no_title)));
                }
            }
            {
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }

                }
            }

            {
                View heading = trackInfoView.findViewById(R.id.album_heading);
                View line = trackInfoView.findViewById(R.id.album_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }

                }
            }

            {
                View heading = trackInfoView.findViewById(R.id.year_heading);
                View line = trackInfoView.findViewById(R.id.year_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }

                }
            }

            {
                View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView
                                .setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }

                }
            }

            {
                View heading = trackInfoView.findViewById(R.id.description_heading);
                View line = trackInfoView.findViewById(R.id.description_line);
                TextView textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView
                                .setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored by a posted runnable, so it runs
                        // after the text set above has been applied to the view.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView
                                            .scrollTo(
                                                    0,
                                                    trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                updateTrackInfoViews();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                // A null item, for example after the fetch was cancelled or finished, skips
                // fetching; the progress dialog is replaced by the info dialog with whatever the
                // fields hold.
                if (item != null) {
                    boolean isLiveStream = item.source.isLive();
                    if (!isLiveStream) {
                        trackInfoItem = item;

                        // A file shows its tags (artist, album, year), not stream stats.
                        TrackInfoListener listener = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(TrackInfo tags) {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                clearPendingTrackInfo();
                                trackInfoTitle = item.title;
                                trackInfoArtist = tags != null ? tags.artist : "";
                                trackInfoAlbum = tags != null ? tags.album : "";
                                trackInfoYear = tags != null ? tags.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                resetTrackInfoState();
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // Asset tracks are read through a file descriptor opened from the APK
                        // assets. A non-empty playlist folder is prefixed, for example folder
                        // "songs" and url "a.mp3" open "songs/a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(
                                    listener);
                            trackInfoTask = assetTask;

                            try {
                                String uri = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null
                                        && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // The opened descriptor is handed to the task; if opening fails,
                                // the pending state is cleared and a title-only dialog is posted
                                // instead.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                Handler handler = uiHandler;
                                if (handler != null) {
                                    handler
                                            .post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    showTrackInfo(item, FetchedTrack.empty());
                                                }
                                            });
                                }
                            }
                        } else {
                            // Non-asset files are read from their url by a separate task that
                            // reports to the same listener.
                            UrlMetadataTask metadataTask = new UrlMetadataTask(
                                    listener);
                            trackInfoTask = metadataTask;
                            metadataTask
                                    .execute(new String[]{item.url});
                        }
                    } else {
                        // Live streams are fetched only when their url differs from lastBadUrl. A
                        // null lastBadUrl counts as different for any non-null url. A stream that
                        // is not fetched shows the title-only info straight away.
                        boolean hasChanged = isNewUrl(item.url);
                        if (hasChanged) {
                            trackInfoItem = item;

                            MetadataTask.Listener listener = new MetadataTask.Listener() {

                                @Override
                                public void onMetadataPreExecute(
                                        MetadataTask task) {
                                }

                                @Override
                                public void onMetadataCancelled(
                                        MetadataTask task) {
                                }

                                @Override
                                public void onMetadataPostExecute(
                                        MetadataTask task,
                                        FetchedTrack metaData) {
                                    showTrackInfo(item, metaData);
                                }
                            };
                            // The live-stream fetch reports back through onMetadataPostExecute,
                            // which opens the dialog via showTrackInfo.
                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item,
                                    FetchedTrack.empty());
                        }
                    }

                } else {
                    Handler handler = uiHandler;
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * statusText is recorded even when no title view exists, since other handlers compare it with
     * no_track.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Builds the share text. Example: title "T", artist "A" and album "B" give "T (A, B)". A year
     * alone gives "T (Y)". A remote item appends " " and its url. With no title, the url is used
     * alone. A non-empty result passes through the listening_to format; else it stays empty.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // With artist "A" and year "Y" but no album the result is "T (A, Y)"; with only an
                // album "B" it is "T (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    final String sep = ", ";
                    String moreInfo = title + " (";
                    if (hasArtist) {
                        moreInfo += artist;
                        if (hasAlbum) {
                            moreInfo += (sep + album);
                        }
                        if (hasYear) {
                            moreInfo += (sep + year);
                        }
                    } else if (hasAlbum) {
                        moreInfo += album;
                        if (hasYear) {
                            moreInfo += (sep + year);
                        }
                    } else {
                        if (hasYear) {
                            moreInfo += year;
                        }
                    }
                    moreInfo += ")";
                    title = moreInfo;
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
                text = title;
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return text;
    }

    /**
     * Items not handled here, or handled without setting result, such as the shuffle entries, are
     * also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
            // Only shows a toast; the list is not scrolled.
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            // Saves the list position before rebuilding the playlist from resources, so
            // refreshList can scroll back to it.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            // Prefers the service's current track title, skipping no_track, and appends the url of
            // a remote item. Otherwise it uses the activity list's current item, and the app name
            // is the last fallback.
            case R.id.share: {
                String listeningText = "";

                if (audioService != null
                        && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        boolean isRemote = audioItem.isRemote();
                        if (isRemote) {
                            if (listeningText.length() > 0) {
                                listeningText += " ";
                            }
                            listeningText += audioItem.url;
                        }
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist
                            .getCurrentItem();
                    listeningText = buildListeningText(audioItem);
                }

                if (listeningText.length() == 0) {
                    String appName = AppNames.getName(this,
                            appNameRes);
                    listeningText = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);

                startActivity(intent);

                result = true;
                break;
            }
            // Repeat choices are only applied, and the item only consumed, when a playlist exists.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                }
                break;
            }
        }

        if (!result) {
            boolean baseResult = super.onOptionsItemSelected(item);
            if (baseResult) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu sub = shuffleModeMenuItem.getSubMenu();
            if (sub != null) {
                MenuItem subMenuItem = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subMenuItem = sub
                            .findItem(R.id.shuffle_mode_off);
                } else {
                    subMenuItem = sub
                            .findItem(R.id.shuffle_mode_on);
                }
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu sub = repeatModeMenuItem.getSubMenu();
            if (sub != null) {
                MenuItem subMenuItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        subMenuItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                subMenuItem = sub.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state every time the activity leaves the
        // foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super
                .onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (NO_POSITION), under "listIndex"
     * in the activity's own preferences, which differ from the file getPrefs opens. The playlist's
     * playback state name and current row are stored alongside.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            final String KEY_LIST_INDEX = "listIndex";
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The named preferences file holding "REPEAT_MODE" and "PLAYLIST_MODE".
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.selririx.praiseandworshipsong.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Checks external storage is mounted, the row is valid and not a live stream, and a ringtone
     * has telephony; then SetRingtoneService gets the item, folder and type. Each failed check
     * shows its own toast, using the type's label where it names one.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {

                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    boolean isLiveStream = audioItem.source
                            .isLive();
                    if (!isLiveStream) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(
                                    this, SetRingtoneService.class);
                            intent.
                                    putExtra(
                                            "com.selririx.praiseandworshipsong.SetRingtoneService.AUDIO_ITEM",
                                            audioItem);
                            intent.
                                    putExtra(
                                            "com.selririx.praiseandworshipsong.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder);
                            intent.
                                    putExtra(
                                            "com.selririx.praiseandworshipsong.SetRingtoneService.RINGTONE_TYPE",
                                            type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String prefix = getSetRingtoneLabel(type);
                        String msg = getString(
                                R.string.unable_to_set_live_stream,
                                prefix);
                        Toast.makeText(this,
                                msg,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String prefix = getSetRingtoneLabel(type);
            String msg = getString(
                    R.string.unable_to_set_no_external_storage,
                    prefix);
            Toast.makeText(this, msg, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label; any other type throws
     * IllegalArgumentException, so callers pass only the three mapped types.
     */
    private String getSetRingtoneLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Passes the loaded playlist to the audio service and tries to keep the service on the
        // track it is playing. Callers assign the playlist field before calling, so the equals
        // check below compares the service's list with the new list. If the service holds a list
        // that neither equals it nor is the same playlist, the method returns early and the
        // service keeps its own list untouched. If the service has no list at all, the new list is
        // installed directly.
        if (audioService != null
                && newPlaylist != null) {
            // A service with no list skips the index matching and simply receives the new list
            // below.
            Playlist svcPl = audioService.getPlaylist();
            if (svcPl != null) {
                Playlist.prepare();
                if (!svcPl.equals(playlist)) {
                    if (!svcPl.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only when the item at that index is
                    // the track the service is actually on. Otherwise the current item is looked
                    // up in the new list, first by item and then by url, and the index becomes -1
                    // if neither lookup finds it.
                    int currentIndex = svcPl
                            .getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem
                            .isSameTrack(
                                    svcPl.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService
                                .getCurrentItem();
                        currentIndex = -1;
                        if (audioItem != null) {
                            currentIndex = newPlaylist
                                    .indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist
                                        .indexOf(audioItem.url);
                            }
                        }
                    }
                    // isValidIndex also rejects -1, so an unmatched track leaves the new list's
                    // own current index in place; for example, a track found at 5 sets index 5.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, so the UI reflects whether the
                // service is playing or paused.
                newPlaylist.playbackState = audioService
                        .getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the activity's
     * playlist, and a missing file falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selririx.praiseandworshipsong.Audio448651.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it describes the old list: true when
                // the service has no list or holds the same playlist.
                boolean isPlayingThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSamePlaylist(
                                playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes the list in its static slot; the stored shuffle and repeat
                // modes override whatever the file held.
                Playlist newPlaylist = Audio448651_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back at once, and the player state refreshed,
                    // with blinking resumed if the service is paused on this list.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerState();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                }
            } else if ("com.selririx.praiseandworshipsong.Audio448651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.selririx.praiseandworshipsong.Audio448651.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlayingThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSamePlaylist(
                                playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio448651_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }
                // Stops the refresh animation whether or not a list came back.
                stopRefreshAnimation();
            } else if ("com.selririx.praiseandworshipsong.Audio448651.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.selririx.praiseandworshipsong.Audio448651.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws for
                // any other name; only ERROR_EXPANDING stops the refresh animation.
                String statusName = intent
                        .
                                getStringExtra("com.selririx.praiseandworshipsong.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Attaches the adapter on the first call, with this activity as its click and context-menu
     * listener, and later only swaps in the current playlist. It scrolls to the saved "listIndex"
     * (default 0), then handles any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int layoutResId
                    = R.layout.audio_list_row_audio448651;
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    layoutResId);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final String KEY_LIST_INDEX = "listIndex";

            int index = prefs.getInt(KEY_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Needs both the list and the service; otherwise onServiceConnected handles the pending
        // request. A requested row plays only if the service is stopped or paused on another list,
        // and it is cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no first-track request the method returns here, leaving playFirstTrack as
                // it is.
                if (!playFirstTrack) {
                    return;
                }
                boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent)) {
                    playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so events
     * from another list never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist = isPlayingPlaylist();
            if (!isCurrentPlaylist) {
                return;
            }
            if ("com.selririx.praiseandworshipsong.broadcast.STATE_CHANGED"
                    .equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // value.
                String playerStateName = intent
                        .
                                getStringExtra("com.selririx.praiseandworshipsong.extra.STATE");
                intent.getIntExtra("com.selririx.praiseandworshipsong.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .
                                valueOf(playerStateName);
                // Playing shows pause and stops blinking after a full refresh; Paused shows play
                // and blinks; Stopped resets the bar and blanks a real title; Preparing shows the
                // service's title, shows pause and zeroes the progress.
                switch (state) {
                    case Playing: {
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                }

                // Rows are redrawn after every state change so their playing or paused marks
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.selririx.praiseandworshipsong.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent
                            .getIntExtra("com.selririx.praiseandworshipsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.selririx.praiseandworshipsong.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.selririx.praiseandworshipsong.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Non-empty text while the service is
                // stopped and a real title is showing is blanked instead; for example "Song"
                // arriving after Stopped gives an empty title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.selririx.praiseandworshipsong.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.selririx.praiseandworshipsong.broadcast.ERROR"
                    .equals(action)) {
                String errorMessage = intent
                        .
                                getStringExtra("com.selririx.praiseandworshipsong.extra.ERROR_MESSAGE");
                // The error message replaces the title; a missing message changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selririx.praiseandworshipsong.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.selririx.praiseandworshipsong.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }

    }

    @Override
    public void onItemClick(int index) {
        // Negative indices, such as a row with no position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventKey();
        getActivityTitleForAnalytics();

    }

    /**
     * Makes the row the playlist's current one, fetches its item through the adapter, and, when
     * there is an item and a service, hands over the list and sends the play action with the row
     * index. trackTitleView is dropped so the title view is looked up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra(
                    "com.selririx.praiseandworshipsong.extra.TRACK_INDEX",
                    index);
            startService(intent);
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent; otherwise
            // the controls are refreshed at once.
            if (!playerBound) {
                bindPending = true;
                bindService(
                        intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the row index, matching
     * onContextItemSelected. An invalid row gets no entries; track info is added only when the row
     * has an item; ringtone needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null
                && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.
                        add(6, index, 0,
                                R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.
                        add(RINGTONE_TYPE_RINGTONE,
                                index, 0,
                                R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.
                        add(RINGTONE_TYPE_NOTIFICATION,
                                index,
                                0,
                                R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.
                        add(RINGTONE_TYPE_ALARM,
                                index,
                                0,
                                R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.
                        add(4,
                                index, 0,
                                R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed and a request is pending,
        // it continues to the storage-permission step; otherwise the request is dropped. Every
        // result also reaches the base class.
        switch (requestCode) {
            case RC_WRITE_SETTINGS: {
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if (pendingRingtoneType != -1
                            && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
