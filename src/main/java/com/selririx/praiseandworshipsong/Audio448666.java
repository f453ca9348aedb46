/*
 * Player screen for one bundled playlist: it shows the tracks in a RecyclerView and drives the
 * bound AudioService with start intents, while mirroring the service's local broadcasts in the
 * seek bar, time labels, title and play/pause buttons. The track list is either built at once from
 * resource arrays or, when expandable, loaded or expanded by Audio448666_PlaylistManager, which
 * answers by broadcast and hands the list over through its static current-playlist slot. onStart
 * binds the player and registers three receivers; onStop saves the list, unbinds and unregisters
 * them, so every callback here assumes it runs between the two. Row context-menu actions set
 * sounds through a two-step permission chain, share text, and fetch track info in background tasks
 * whose results are posted to the main handler and shown in a managed dialog whose contents
 * survive rotation through the saved instance state.
 */
package com.selririx.praiseandworshipsong;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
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
 * Player screen for one fixed playlist, kept in sync with the bound AudioService. Track info is
 * fetched through the helpers Audio448666_FetchListener, _TrackInfoListener,
 * _ShowTrackInfoRunnable and _TrackInfoErrorRunnable.
 */
public class Audio448666 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids of the two managed dialogs: showDialog creates each once through onCreateDialog, and
     * onPrepareDialog runs every time one is shown, which is where the info view is filled and the
     * fetch is started.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Name given to every playlist this screen builds, both directly in onCreate and through
     * expandPlaylist, so lists from either path carry the same name.
     */
    private static final String UNIQUE_KEY = "Audio448666/playlist_874762_495624_448666";
    /**
     * File the manager reads, writes and expands into; it is passed with every load, save and
     * expand intent and with the load intent attached to a download-then-play request.
     */
    private static final String PLAYLIST_FILENAME = "Audio448666_playlist.json";
    // Actions and broadcasts of the playlist manager; its extras have their own prefix.
    private static final String MANAGER = Audio448666_PlaylistManager.getPrefix();
    private static final String MANAGER_EXTRA = "com.selririx.praiseandworshipsong.PlaylistManager.extra.";

    /**
     * Static and shared by every instance; it is consulted only by isParentReachable.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    // Reconciles the cache entries with the cache settings and the player; not started here.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs: both doInBackground and onPostExecute dereference it
         * without a null check.
         */
        Audio448666 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground; true means some cache entry's pin or status
            // was changed.
            Boolean changed = (Boolean) result;
            // A cancelled task, as onStop cancels it, leaves the list alone, and an unchanged
            // cache needs no rebind of the rows.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CachePolicy.keepCached();
                boolean downloadQueued = CachePolicy.downloadQueued();
                // Only when the service holds this playlist is its current item used; otherwise
                // every row is compared against AudioItem.empty().
                boolean thisPlaylist = activity.audioService != null && activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentTrack = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int length = activity.playlist.size();
                // isCancelled is checked on every row, so cancel(true) from onStop ends the walk
                // part way through the playlist.
                for (int i = 0; i < length && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String uri = audioItem.url;
                    boolean isCurrent = audioItem.isSameAs(currentTrack);
                    if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        // A pinned entry stays pinned only while the keep-cached policy is on and
                        // its file is still on disk; otherwise it is unpinned and the row is
                        // marked changed.
                        if (cacheItem.pinned) {
                            if (!(keepCached && activity.cachedFileExists(cacheItem.filePath))) {
                                activity.audioCacheService.setPinned(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                            if (keepCached && activity.cachedFileExists(cacheItem.filePath)) {
                                activity.audioCacheService.setPinned(uri, true);
                            } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                            }
                            changed = true;
                        }
                        // Playback markers are only compared while the player is bound.
                        if (activity.audioService != null) {
                            CacheItem.Status status = cacheItem.status;
                            // With the download-queued policy on, a QUEUED entry is restarted
                            // quietly, except for tracks that are not cacheable or are live
                            // streams.
                            if (downloadQueued && status == CacheItem.Status.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                    activity.audioCacheService.downloadQuiet(audioItem.url);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!thisPlaylist || !isCurrent)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The current track's marker comes from the live player state even when it has
                    // no cache entry yet: STREAMING or PLAYING while playing, PAUSED while paused,
                    // untouched otherwise.
                    if (thisPlaylist && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    // Refresh
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is asked for before the menu item exists; onCreateOptionsMenu
     * starts the spinner then, and the flag is kept across rotation under
     * StartProgressWhenActionReady.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the refresh menu entry is kept; true only for expandable playlists, and kept across
     * rotation under NeedRefreshAction.
     */
    private boolean refreshNeeded;

    // Track info (the helpers read and write these)
    private View trackInfoView;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel; it is saved
     * so a restored dialog is refilled and the playlist load skips the age limit.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's text, read from the view in onSaveInstanceState and
     * applied after layout by updateTrackInfoText.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while the progress dialog is up, and saved so
     * the fetch restarts when that dialog is restored after rotation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled and in onDestroy, and
     * dropped by clearTrackInfo.
     */
    TrackInfoTask infoTask;
    // A live stream URL that gave no stats; it is not fetched again.
    volatile String lastBadUrl;

    // Player
    private String statusText;
    /**
     * -1 until onCreate resolves it; used to build the fallback share text from the app name.
     */
    int appNameResId = -1;
    /**
     * May be replaced by the service's own instance in onServiceConnected or by the manager's list
     * in adoptManagerPlaylist, so after that both sides share one object with one current index.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Both tint colours start equal; applyColorTheme recomputes them and the shuffle and repeat
     * icons read them when they change.
     */
    private int inactiveIconColor = 0xDFFFFFFF;
    private int activeIconColor = 0xDFFFFFFF;
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;

    // Playlist
    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed
     * once, by whichever of onServiceConnected or refreshAdapter first runs with both a service
     * and a playlist.
     */
    private int autoPlayTrack = -1;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The cache reconcile task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Permissions
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    // Request code (1 ringtone, 2 notification, 3 alarm) and track position waiting on a permission.
    private int pendingPermissionRequest = -1;
    /**
     * Holds the row position across the permission dialogs and the settings screen; -1 when
     * nothing waits.
     */
    private int pendingPermissionPosition = -1;

    // Services
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Takes the cache service from the binder's reference and chooses its files; the rest of the
     * screen checks audioCacheService for null and falls back to intents while it is unset.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // The shared cache file is switched to before this screen's own cache data is
            // preloaded.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio448666_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
        }
    };

    // Blinks the current time while paused.
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and invisible, so while paused it
     * blinks; stopBlinking stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Main-thread handler: track-info results are posted here.
    private final Handler handler = new Handler();

    /**
     * True when the bound service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The mode name stored in the shared preferences wins, with SEQUENTIAL as its default; the
     * playlist, then the service, then SEQUENTIAL are only used when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode returnValue = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            returnValue = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (returnValue == null) {
            if (playlist != null) {
                returnValue = playlist.shuffleMode;
            } else if (audioService != null) {
                returnValue = audioService.getShuffleMode();
            } else {
                returnValue = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return returnValue;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, with OFF as the stored default and the
     * final fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode returnValue = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            returnValue = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (returnValue == null) {
            if (playlist != null) {
                returnValue = playlist.repeatMode;
            } else if (audioService != null) {
                returnValue = audioService.getRepeatMode();
            } else {
                returnValue = Playlist.RepeatMode.OFF;
            }
        }
        return returnValue;
    }

    /**
     * Below API 23 WRITE_SETTINGS is granted at install, so there is no runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // A device without a phone radio cannot take a ringtone.
    private boolean canSetRingtone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False for an unbound cache service and for a null or empty name; otherwise the name is
     * resolved to a path by the cache service and checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the skeleton list to the manager, which expands it from the track arrays, saves it and
     * answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // The manager is started explicitly by class; its answer arrives as a PLAYLIST_EXPANDED or
        // ERROR broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(), Audio448666_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = UNIQUE_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The intent carries only resource ids, so the skeleton list goes through the manager's
        // static slot, and it must be set before startService.
        Audio448666_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio448666_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio448666_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio448666_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio448666_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status, or until
        // onStop hides it.
        showRefreshProgress();
    }

    // Without the menu item yet, onCreateOptionsMenu starts the progress later.
    private void showRefreshProgress() {
        // With the menu item present the spinner starts now and nothing is left pending; otherwise
        // the pending flag makes onCreateOptionsMenu start it.
        boolean shouldRequestProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            shouldRequestProgress = false;
        }
        refreshProgressPending = shouldRequestProgress;
    }

    /**
     * Collapses the spinner and drops any pending request, so a later menu build does not restart
     * it.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Does nothing until the time label has been looked up once, so the blink timer is not touched
     * before the controls exist.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Reposts itself every second while the service plays.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // getPosition returns -1 when the position is unknown; the label then shows 0:00 while
            // the bar takes the raw value.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                seekBar.setProgress(position);
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // The loop ends on its own once the player is not playing; updateServiceState
                // posts it again when playback resumes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        // The service's list is adopted when it is this playlist, or given ours when it has none;
        // then a pending autoplay runs.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed from the service before the playlist is reconciled below, and
            // again by later broadcasts.
            updateServiceState();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list or an empty one is given ours; a service holding another
                // non-empty playlist is left alone.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Taking the service's instance means its current index and playback state
                        // show in our rows without copying.
                        playlist = serviceList;
                        // Each time the service is handed this list, its start index is reset to 0
                        // and autoplay is turned off, as everywhere else in this screen.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launch intent takes priority over a plain pending
                // autoplay, which starts at track 0; both are cleared so they run once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed after binding, because the mode lookup may fall back to the
            // service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // serviceBinding stays true here, so onStop still unbinds the connection.
            serviceBound = false;
        }
    };

    // Shared by all audio screens, so shuffle and repeat modes carry across them.
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.selririx.praiseandworshipsong.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, not the shared audio
     * ones; if no row is fully visible the position is NO_POSITION and 0 is stored.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Playback state and current index are stored only while a playlist
                        // exists; the list row is stored regardless.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the row is on disk before expandPlaylist or
                    // a pause goes further.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Needs recyclerView set by onCreate; the track is looked up through the adapter, so nothing
     * is played until an adapter exists.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The local index is set first, so the list handed to the service below already points
            // at the chosen track.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The play intent uses the service's own action and class, and the index is also
            // passed as an extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selririx.praiseandworshipsong.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Looked up again, so updateServiceState takes the service's title.
            trackTitleView = null;
            // If bound, the controls refresh now; otherwise the same play intent is used to bind,
            // and the refresh comes from onServiceConnected.
            if (serviceBound) {
                updateServiceState();
            } else {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Shows a live stream's fetched stats (FetchedTrack.empty() for none) in the info dialog; called
     * by the fetch listener Audio448666_FetchListener.
     */
    void showTrackInfo(final AudioItem item, final FetchedTrack info) {
        // The fetch is done once this runs, so the pending item and task are dropped first; all
        // view and dialog work is posted to the main handler.
        clearTrackInfo();
        if (handler != null) handler.post(new Runnable() {
            @Override
            public final void run() {
                String shoutcastText;
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // FetchedTrack.empty() is compared by identity and means no stats, so only the
                // item's own title is shown.
                if (info != null && info != FetchedTrack.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    // With a stream title the dialog title becomes item title, a blank line, then
                    // the stream title, for example "Hymn", "", "Now singing".
                    if (info.getTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Five lines: online or offline by status, current with unique listeners,
                    // peak, maximum and bitrate, each from its own string resource.
                    shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    shoutcastText = "";
                }
                trackInfoShoutcast = shoutcastText;
                // Tag fields of the previous track are cleared, so a stream shows only title,
                // stats and description.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // This fills the view only if the dialog has been created before; showDialog then
                // runs onPrepareDialog, which fills it again.
                updateTrackInfoText();
                resetTrackInfoState();
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    // The fetch is over: no running task, no pending item to restart it after a rotation.
    void clearTrackInfo() {
        infoTask = null;
        pendingTrackItem = null;
    }

    // A new result opens scrolled to the top.
    void resetTrackInfoState() {
        trackInfoScrollY = 0;
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which makes the receiver
     * expand the list instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio448666_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the player controls from the service; with no service, or another playlist playing,
     * they show the no-track state.
     */
    private void updateServiceState() {
        // The seek bar is looked up on every call, since onStop drops it; without it in the layout
        // nothing else here is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // No service, or a service holding another playlist, resets the controls to the no-track
        // state and rebinds the rows so their markers clear.
        if (audioService == null || !isPlayingThisPlaylist()) {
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
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            // The bar's range is the duration in the units getPosition and TimeFormatter use, so
            // progress values map straight onto it.
            seekBar.setMax(audioService.getDuration());
            // A now-playing text received by broadcast is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getTrackTitle());
            }
            int currentPosition = audioService.getPosition();
            seekBar.setProgress(currentPosition != -1 ? currentPosition : 0);
            setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
            int totalTime = audioService.getDuration();
            setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
            // Starts the one-second progressUpdater loop only while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A new listener replaces the previous one on each call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the service seeks only while it still holds this playlist,
                // but the label follows the thumb either way.
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The play/pause pair is set last, from the service's current playing flag.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void clearPendingPermission() {
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Second step of the set-as-sound flow, after WRITE_SETTINGS: storage permission, then the
     * sound is set. reason is the permission request code (1, 2, 3 for ringtone, notification, alarm).
     */
    private void requestStoragePermissionAndSet(int reason, int position) {
        // Stored first, so the rationale dialog, onRequestPermissionsResult and a later
        // onActivityResult can find the request.
        pendingPermissionRequest = reason;
        pendingPermissionPosition = position;
        // Storage already granted skips straight to setting the sound below.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The request code is the reason itself, which is how
                            // onRequestPermissionsResult maps the answer back to ringtone,
                            // notification or alarm.
                            ActivityCompat.requestPermissions(Audio448666.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                        } else {
                            clearPendingPermission();
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        clearPendingPermission();
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, reason);
            return;
        }
        switch (reason) {
            case 1:
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after a direct set; when a request is outstanding, onRequestPermissionsResult
        // clears instead.
        clearPendingPermission();
    }

    // First step when WRITE_SETTINGS is not granted: the system screen, answered in onActivityResult (50).
    private void requestWriteSettingsPermission(int reason, int position) {
        pendingPermissionRequest = reason;
        pendingPermissionPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Opens the system write-settings screen for this package; request code 50
                    // brings the answer to onActivityResult.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.selririx.praiseandworshipsong"));
                    startActivityForResult(intent, 50);
                } else {
                    clearPendingPermission();
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                clearPendingPermission();
            }
        });
    }

    /**
     * As in expandPlaylist, the list goes through the manager's static slot before the save intent
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(MANAGER + "action.SAVE", null, this, Audio448666_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        Audio448666_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives newList to the service when the service plays this playlist (or none), keeping its
     * current track and state.
     */
    private void syncServicePlaylist(Playlist newList) {
        // A null service or null new list changes nothing.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                // When the service holds exactly our current instance nothing is remapped; only
                // its state is copied to the new list.
                if (!oldList.equals(playlist)) {
                    // A different playlist in the service is left alone and the new list is not
                    // given to it.
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The old current index is kept when that slot still holds the service's
                    // current item; otherwise the item is looked up in the new list by item, then
                    // by URL, for example a track moved from index 3 to 5 gives 5, and a missing
                    // one gives -1.
                    int newIndex = oldList.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.isSameTrack(oldList.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newList.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newList.indexOf(item.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new list's own current index as it
                    // was.
                    if (newList.isValidIndex(newIndex)) {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                // Runs for every non-null old list, so the new list takes the service's playback
                // state.
                newList.playbackState = audioService.getState();
            }
            // A service with no list at all is simply given the new one.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share clickListener, told apart by which; back or touching outside goes to
        // cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    // One Toast is reused, so a second message replaces the first.
    private void showToast(String message) {
        // Null or empty messages are ignored, which is how callers passing null, such as menu
        // selections, stay silent.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The label is looked up once and cached; it is not dropped in onStop.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even if the view is missing, since updateServiceState and the
        // receiver compare against statusText, and it is saved across rotation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service holds this playlist; any other case shows
        // play.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Shows the playlist in the list, scrolled to the saved row. A pending autoplay runs only while
     * the service is stopped or paused on another playlist.
     */
    private void refreshAdapter() {
        // Does nothing before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as its item-click and context-menu
            // listener; later calls only swap the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio448666));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null && layoutManager != null) {
            // Scrolls to the row savePlaybackState stored, 0 when none.
            layoutManager.scrollToPosition(prefs.getInt("listIndex", 0));
        }
        if (playlist != null && audioService != null) {
            boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Idle means stopped, or paused on another playlist; playing anything, or paused on
            // this playlist, drops the autoplay without starting it.
            boolean idle = audioService.isStopped() || (audioService.isPaused() && !thisPlaylist);
            if (autoPlayTrack >= 0) {
                if (idle) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                if (idle) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The local list takes the mode and is reshuffled when switched to SHUFFLE; switching to
     * SEQUENTIAL only sets the field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when it is not already in our order.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored in the shared preferences, which getShuffleMode reads first, so the choice
            // carries to the next lookup.
            prefs.edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
        }
        showToast(msg);
    }

    /**
     * Shuffle on keeps the current drawable and tints it with inactiveIconColor; shuffle off
     * resets the drawable and tints it with activeIconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
            } else {
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The service gets the mode through its setter and the local list through its field, then the
     * icon and stored preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefs.edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        }
        showToast(msg);
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in
     * inactiveIconColor; OFF shows the repeat icon in activeIconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    // True for a URL that has not failed before.
    private boolean isNewUrl(String url) {
        // A null URL never counts as new, so onPrepareDialog shows an empty stats result for it.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Sends the track to SetRingtoneService; ringtoneType is a RingtoneManager type. Live streams,
     * missing storage and a ringtone without a phone radio are refused with a toast.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid item, not live,
        // then the phone-radio check for ringtones only.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (audioItem.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (canSetRingtone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            // The service gets the item, the playlist folder and the RingtoneManager type; its
            // result comes back as RINGTONE_SET or ERROR broadcasts.
            intent.putExtra("com.selririx.praiseandworshipsong.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.selririx.praiseandworshipsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.selririx.praiseandworshipsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * "Listening to Title (Artist, Album, Year)", with the URL of a remote track after it.
     */
    private String buildTrackText(AudioItem selectedItem) {
        // Non-empty artist, album and year are joined with commas; for example title "Hymn",
        // artist "A", no album, year "Y" gives "Hymn (A, Y)", and a remote track adds a space and
        // its URL.
        String trackText = "";
        if (selectedItem != null) {
            String title = selectedItem.title;
            if (title != null && title.length() > 0) {
                String details = "";
                for (String part : new String[]{selectedItem.artist, selectedItem.album, selectedItem.year}) {
                    if (part != null && part.length() > 0) {
                        details = details.length() > 0 ? details + ", " + part : part;
                    }
                }
                if (details.length() > 0) {
                    title = title + " (" + details + ")";
                }
                trackText = selectedItem.isRemote() ? title + " " + selectedItem.url : title;
            } else if (selectedItem.url != null) {
                trackText = selectedItem.url;
            }
        }
        // Wrapped in listening_to only when non-empty, so callers can tell nothing was found and
        // use the app name instead.
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Any other type throws; callers here pass only the three RingtoneManager types.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of requestWriteSettingsPermission; the permission is checked
        // again instead of trusting resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The storage step runs only if a reason and position are still waiting.
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionPosition);
                }
            } else {
                clearPendingPermission();
            }
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int contrastingTextColor) {
        // -1 means no toolbar colour, and the controls keep their background.
        if (primaryColor != -1) {
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(primaryColor);
            }
        }
        applyColorTheme(contrastingTextColor);
    }

    /**
     * Tints the controls: -1 takes the icon colour from the toolbar theme. Shuffle and repeat take
     * the theme's secondary colour.
     */
    private void applyColorTheme(int color) {
        // toolbarTheme is 0 when the attribute does not resolve; with color -1 the inactive colour
        // then keeps its previous value.
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (color == -1) {
            if (toolbarTheme != 0) {
                inactiveIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            inactiveIconColor = color;
        }
        // The active colour defaults to the inactive one and becomes the theme's secondary colour
        // when a toolbar theme exists.
        activeIconColor = inactiveIconColor;
        if (toolbarTheme != 0) {
            activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), inactiveIconColor);
        }
        // Transport buttons take the inactive colour, shuffle and repeat the active colour, and
        // the title and times the inactive colour as text.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ImageView view = (ImageView) findViewById(id);
            if (view != null) {
                view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
        for (int id : new int[]{R.id.indicator_shuffle, R.id.indicator_repeat}) {
            ImageView view = (ImageView) findViewById(id);
            if (view != null) {
                view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            TextView view = (TextView) findViewById(id);
            if (view != null) {
                view.setTextColor(inactiveIconColor);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio448666_activity_title);
        // The stub is swapped for the music_controls layout; NO_ID lets the inflated root keep the
        // id from its layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // All transport and mode buttons share this activity's onClick.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View button = findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        // The list view is assumed present; later code uses it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNames.getNameResId(this);
        }
        boolean savedTrackInfoLoading = false;
        // Keys shared with onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key name kept as is; onSaveInstanceState writes the same key.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // onPrepareDialog restarts the fetch when the progress dialog is restored.
            savedTrackInfoLoading = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so a rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // While the manager loads or expands, its broadcast brings the list.
        if (Audio448666_PlaylistManager.isLoading(this)) {
            // On a fresh launch while the manager is busy, expandability and the refresh entry are
            // worked out here; after rotation they come from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio448666_track_types, R.array.Audio448666_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio448666_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio448666_track_types, R.array.Audio448666_track_files);
            // An expandable list is loaded, with a one-day age limit normally; the broadcast
            // answer builds the list.
            if (playlistExpandable) {
                refreshNeeded = true;
                // No age limit while track info is being restored.
                loadPlaylist(showingTrackInfo || savedTrackInfoLoading ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A plain list is built at once from the four track arrays, with no manager, no
                // refresh entry and no saving in onStop.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = UNIQUE_KEY;
                builder = builder.withTracks(this, R.array.Audio448666_track_files, R.array.Audio448666_track_titles, R.array.Audio448666_track_descriptions, R.array.Audio448666_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        // Hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The tint starts from the toolbar theme; onToolbarSwatchReady may repaint with a palette
        // colour later.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so updateTrackInfoText and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so a rotation afterwards does not
                        // refill or restore the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog, so the next
                // request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            clearTrackInfo();
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows one section of the info dialog (heading, divider, text), or hides it when text is
     * empty.
     */
    private void showSection(int headingId, int lineId, int textId, String text) {
        // A null or empty text hides heading, divider and text together; the text is set only when
        // it will be visible.
        int visibility = text == null || text.length() <= 0 ? View.GONE : View.VISIBLE;
        View heading = trackInfoView.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        View line = trackInfoView.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (textView != null) {
            if (visibility == View.VISIBLE) {
                textView.setText(text);
            }
            textView.setVisibility(visibility);
        }
    }

    /**
     * Puts the trackInfo* fields into the info dialog's views, once the dialog exists.
     */
    void updateTrackInfoText() {
        // Before the info dialog has been created there is nothing to fill.
        if (trackInfoView == null) {
            return;
        }
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            // An empty title shows the track_has_no_title string instead.
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        // The saved scroll offset is applied after layout.
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        }
    }

    /**
     * Fills the info dialog each time it shows, and starts the fetch when the progress dialog shows:
     * stats for a live stream (unless its URL failed before), tags for a file or asset.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The info dialog is refilled on every show, including a restore after rotation; the
        // spinner's show starts the fetch.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoText();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item comes from the field set by the context menu or restored in onCreate.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem == null) {
                // Nothing to fetch.
                handler.post(new Audio448666_TrackInfoErrorRunnable(this));
                return;
            }
            // Live streams get stats through MetadataTask; a URL that failed before gets an empty
            // result at once, with no network request.
            if (trackItem.source.isLive()) {
                if (isNewUrl(trackItem.url)) {
                    MetadataTask metadataTask = new MetadataTask(new Audio448666_FetchListener(this, trackItem));
                    infoTask = metadataTask;
                    metadataTask.execute(trackItem.url);
                } else {
                    showTrackInfo(trackItem, FetchedTrack.empty());
                }
                return;
            }
            // Asset and URL tags share one listener, which passes the result back to this
            // activity.
            TrackInfoListener tagListener = new Audio448666_TrackInfoListener(this, trackItem);
            if (trackItem.isAsset()) {
                AssetMetadataTask<AssetFileDescriptor> assetTask = new AssetMetadataTask<AssetFileDescriptor>(tagListener);
                infoTask = assetTask;
                String filename = trackItem.url;
                // Asset paths are relative to the playlist folder.
                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                    filename = playlist.folder + "/" + filename;
                }
                try {
                    // openFd needs the asset stored uncompressed.
                    assetTask.execute(getAssets().openFd(filename));
                } catch (IOException io) {
                    io.printStackTrace();
                    // On a failed open, the item's own details are posted to show instead.
                    handler.post(new Audio448666_ShowTrackInfoRunnable(this, trackItem));
                }
                return;
            }
            // Any other source has its tags read from the URL.
            UrlMetadataTask urlTask = new UrlMetadataTask(tagListener);
            infoTask = urlTask;
            urlTask.execute(trackItem.url);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Run each time the menu opens, so the checked entries follow the current modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null && shuffleItem.getSubMenu() != null) {
            // SEQUENTIAL checks the off entry; any other mode checks on.
            MenuItem shuffleMenuItem = shuffleItem.getSubMenu().findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (shuffleMenuItem != null) {
                shuffleMenuItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatMenuItemId;
                // ONE_TRACK checks single, ALL_TRACKS checks all, and anything else checks off.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatMenuItem = repeatMenu.findItem(repeatMenuItemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When visible, share is forced onto the action bar with its icon; otherwise it is
        // removed.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh only for expandable playlists; a progress asked for earlier starts now.
        if (refreshNeeded) {
            // The item is kept so showRefreshProgress and hideRefreshProgress can expand and
            // collapse it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Unhandled or declined items fall through to the superclass through the return below.
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_all:
                // With no playlist the repeat entries are left to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // The service's now-playing title (and a remote track's URL), else the list's
                // current track, else the app name.
                String trackText = "";
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackText = buildTrackText(playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = audioService.getTrackTitle();
                    // The service's title counts unless it is empty or the no_track placeholder.
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // A remote current track's URL is appended, after a space when there is
                    // already text.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + currentItem.url;
                    }
                }
                // Nothing found falls back to "listening to" the app name.
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                break;
            // Shuffle entries also go on to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes through the service's own stop action and does nothing while
                    // unbound.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The visible row is saved first, because refreshAdapter scrolls back to the saved
                // row when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                break;
            default:
                handled = false;
                break;
        }
        // Shuffle entries reach the superclass even after being handled here.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll row and playback state for the next start.
        savePlaybackState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound only once per start; the START intent with the player type extra both binds and
        // creates the service.
        if (!(serviceBound || serviceBinding)) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.selririx.praiseandworshipsong.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // it, keeping register and unregister paired.
        if (audioServiceReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.selririx.praiseandworshipsong.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.selririx.praiseandworshipsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.selririx.praiseandworshipsong.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.selririx.praiseandworshipsong.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.selririx.praiseandworshipsong.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.selririx.praiseandworshipsong.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.selririx.praiseandworshipsong.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(MANAGER + "broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(MANAGER + "broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }
        // Controls are refreshed now; with no service yet they show the no-track state until the
        // connection arrives.
        updateServiceState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Not while the manager saves or expands, so two writes of the file do not overlap.
        if (playlistExpandable && !Audio448666_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling stops the reconcile loop at its next row check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even if the connection never arrived, then clears both flags so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // These views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        // Any refresh spinner is collapsed; its pending flag is cleared too.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its result does not reach a destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        clearTrackInfo();
        blinkTimer.stop();
        // The reference is dropped; the unbinding already happened in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View v) {
        // Null views are ignored.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the service our list and its current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.selririx.praiseandworshipsong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // The service moves only when it plays this playlist; else the local selection moves.
            if (isPlayingThisPlaylist()) {
                // The service's previous or next action is used only while it holds this playlist.
                startService(new Intent(id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    // Moving locally only changes the highlighted row; nothing is played.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Group id = action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share), item id =
     * track position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audio = playlist.getItem(position);
            if (audio != null) {
                // Track info is offered only when the row has an item; the sound and share entries
                // are added for any valid position.
                menu.setHeaderTitle(audio.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio.
            if (ringtoneAllowed && canSetRingtone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Request codes 1-3 come from requestStoragePermissionAndSet.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result) {
        // An empty result, as from an interrupted request, counts as denied.
        boolean granted = result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case 1:
                if (granted) {
                    // The position comes from the field, since the permission result carries none.
                    setAsRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (granted) {
                    setAsRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (granted) {
                    setAsRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes other than 1 to 3 belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, result);
                break;
        }
        // Cleared whatever the outcome, so a later request starts fresh.
        clearPendingPermission();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio448666_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Sends intents to AudioCacheService, or calls it directly while it is bound.
    private void startCacheAction(String action, String url, boolean withAutoplay, PendingIntent playIntent) {
        // The action is the suffix after the common prefix, for example DOWNLOAD or DELETE; the
        // URL goes in FROM_URI.
        Intent intent = new Intent("com.selririx.praiseandworshipsong.AudioCache.action." + action, null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.selririx.praiseandworshipsong.extra.FROM_URI", url);
        if (withAutoplay) {
            // AUTOPLAY is true only with a play intent; with withAutoplay false neither extra is
            // added.
            intent.putExtra("com.selririx.praiseandworshipsong.extra.AUTOPLAY", playIntent != null);
            if (playIntent != null) {
                intent.putExtra("com.selririx.praiseandworshipsong.extra.AUTOPLAY_INTENT", playIntent);
            }
        }
        startService(intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position; -1 goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
            case 2:
            case 3:
                int reason = item.getGroupId();
                // Groups 1 to 3 double as the permission reason code, so the same number runs
                // through the whole chain.
                boolean allowed = reason == 1 ? ringtoneAllowed : reason == 2 ? notificationAllowed : alarmAllowed;
                if (allowed) {
                    // WRITE_SETTINGS first, then storage permission, then the sound is set.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(reason, position);
                    } else {
                        requestWriteSettingsPermission(reason, position);
                    }
                }
                return true;
            case 4:
                if (shareAllowed) {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // Share uses the row's item, falling back to the app-name text when
                    // buildTrackText finds nothing.
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    String trackText = buildTrackText(selectedItem);
                    intent.putExtra(Intent.EXTRA_TEXT, trackText.length() > 0 ? trackText : getString(R.string.listening_to, AppNames.getName(this, appNameResId)));
                    startActivity(intent);
                }
                return true;
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // Stored before the spinner shows, since onPrepareDialog starts the fetch
                        // from this field.
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case 11:
                // Download, then play through a PendingIntent the cache service fires.
                if (playlist != null) {
                    AudioItem addItem = playlist.getItem(position);
                    if (addItem != null && addItem.isCacheable() && !addItem.source.isLive()) {
                        Intent serviceIntent = new Intent("com.selririx.praiseandworshipsong.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.selririx.praiseandworshipsong.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYER_TYPE", 0);
                        // The play intent names the playlist and the manager prefix, so the
                        // service can find the list when it fires.
                        serviceIntent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYLIST_ID", playlist.id);
                        serviceIntent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYLIST_MANAGER_PREFIX", Audio448666_PlaylistManager.getPrefix());
                        if (addItem.title != null && !addItem.title.isEmpty()) {
                            serviceIntent.putExtra("com.selririx.praiseandworshipsong.extra.TITLE", addItem.title);
                        }
                        // Request codes come from IdGenerator.next(); PendingIntents match only
                        // when both intent and request code agree.
                        Intent loadIntent = Audio448666_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        serviceIntent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, IdGenerator.next(), serviceIntent, 0);
                        // Without a play intent the download is not started and a toast tells the
                        // user.
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else if (audioCacheService != null) {
                            audioCacheService.download(addItem.url, false, true, playIntent);
                        } else {
                            startCacheAction("DOWNLOAD", addItem.url, true, playIntent);
                        }
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    // A quiet download with no autoplay, skipping tracks that are not cacheable or
                    // are live.
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadQuiet(downloadItem.url);
                        } else {
                            startCacheAction("DOWNLOAD", downloadItem.url, true, null);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.url);
                    }
                }
                return true;
            case 14:
            case 15:
                // Both groups play the row through playTrack.
                playTrack(position);
                return true;
            case 16:
            case 17:
                // Pause or stop only the current track of this playlist.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // Group 16 pauses and group 17 stops.
                    String action = item.getGroupId() == 16 ? audioService.getPauseAction() : audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                return true;
            case 18:
                // Rewind: the saved position goes to 0, and the player too for the current track.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        reset = true;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUrl(position), 0);
                        reset = true;
                    }
                    // Rows are rebound only when the player or the cache was reset.
                    if (reset && recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached copy directly when bound, otherwise through a
                            // DELETE intent.
                            audioCacheService.deleteCache(deleteItem.url);
                        } else {
                            startCacheAction("DELETE", deleteItem.url, false, null);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared navigation helper.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Content ads are loaded again into the same layout when the delayed load fires.
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as NO_POSITION are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    // Back from the background: an expanded list is expanded again, a saved one reloaded.
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            // Only EXPANDED or SAVED statuses cause a reload; any other status leaves the list as
            // is.
            PlaylistStatus status = Audio448666_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is pending, so onCreate restarts it through onPrepareDialog.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Takes the list the manager loaded (saved again) or expanded, with the remembered shuffle and
     * repeat modes.
     */
    private void adoptManagerPlaylist(boolean loaded) {
        // True when the service is bound and holds no list or this playlist, judged against the
        // list before it is replaced below.
        boolean wasPlaying = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
        // The modes are read before the list is replaced, because their fallbacks read the current
        // playlist.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newList = Audio448666_PlaylistManager.getCurrentPlaylist();
        // Nothing in the manager's slot leaves the current list in place.
        if (newList == null) {
            return;
        }
        playlist = newList;
        playlist.repeatMode = repeatMode;
        playlist.shuffleMode = shuffleMode;
        // The service is synced before refreshAdapter so the autoplay check there sees the
        // service's list.
        syncServicePlaylist(playlist);
        refreshAdapter();
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
        // A loaded list is saved again.
        if (loaded) {
            savePlaylist();
        }
        // A service that held this list or none gets the new instance even if syncServicePlaylist
        // skipped it.
        if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
        // Only a load refreshes the controls and restarts the pause blink; an expansion leaves
        // them to later broadcasts.
        if (loaded) {
            updateServiceState();
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                blinkTimer.start();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)) {
                adoptManagerPlaylist(true);
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list (or a stale one): expand it from the track arrays.
                expandPlaylist();
            } else if ((MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                adoptManagerPlaylist(false);
                hideRefreshProgress();
            } else if ((MANAGER + "broadcast.ERROR").equals(action)) {
                // Only an expansion error hides the spinner; other manager errors are ignored
                // here.
                String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
                if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                    hideRefreshProgress();
                }
            }
        }
    }

    /**
     * Mirrors the player's broadcasts in the controls, while it plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service holds another playlist, so other screens'
            // playback never shows in these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.selririx.praiseandworshipsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.selririx.praiseandworshipsong.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; a non-empty text that arrives while
                // the player is stopped and a real title is shown blanks the title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (!(audioService == null || audioService.getState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.selririx.praiseandworshipsong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.selririx.praiseandworshipsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.selririx.praiseandworshipsong.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra is the name of a PlaybackState value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.selririx.praiseandworshipsong.extra.STATE"));
                switch (state) {
                    case Preparing:
                        // Preparing shows the new title, shows the pause button and resets the bar
                        // and time for the new track.
                        setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks a real title but leaves the placeholder in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing rebuilds the controls, which also restarts the one-second
                        // progress loop.
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows play and starts blinking the time.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selririx.praiseandworshipsong.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String error = intent.getStringExtra("com.selririx.praiseandworshipsong.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
}
