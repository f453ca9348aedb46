/*
 * Drives one playlist screen. The playlist manager service loads the list from a saved file or
 * expands it from resource arrays, and its answers arrive as local broadcasts. Each new list is
 * reconciled with the bound AudioService's list before the adapter is refreshed. The playback
 * controls send action intents to the service and are redrawn from its state broadcasts. Repeat
 * and shuffle modes live in shared preferences and override a list's own modes. Setting a sound
 * goes through a write-settings check and then the storage permission; track info opens a progress
 * dialog whose preparation starts the fetch.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

import java.io.IOException;

/**
 * Audio playlist screen. It loads or expands the playlist through Audio448660_PlaylistManager,
 * plays it through the bound AudioService and sets tracks as ringtone, notification or alarm
 * sounds. Track info is fetched and shown through its helpers: ItemLoadListener (live-stream
 * stats), ItemInfoListener (file tags), ShowItemInfoRunnable (title and description only) and
 * ItemInfoErrorRunnable (failure toast).
 */
public class Audio448660 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The name given to every list built here, both the one handed to the manager for expansion
     * and the one built directly from the arrays.
     */
    private static final String PLAYLIST_NAME = "Audio448660/playlist_874762_495624_448660";
    /**
     * The file the manager loads, saves and expands into. It also goes into the load intent
     * attached to cached-track playback, so the service can load this same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio448660_playlist.json";
    /**
     * The prefix of every extra key shared with the playlist manager, including the STATUS read
     * from its error broadcast.
     */
    private static final String EXTRA_PREFIX = "com.selririx.praiseandworshipsong.PlaylistManager.extra.";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. It is null until loaded, expanded or built. Each load or
     * expansion replaces it with the manager's list, and on connect it may be swapped for the
     * service's instance when both are the same playlist.
     */
    private Playlist playlist;

    /**
     * The stored repeat mode, OFF when none is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name wins, and with no entry the default is OFF. So the fallbacks below
            // are reached only when no preferences object is returned.
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        // Without preferences, the list's mode is used, then the service's, then OFF.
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
     * The stored shuffle mode (PLAYLIST_MODE), SEQUENTIAL when none is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // As for repeat: the stored name or SEQUENTIAL, with the list and service only as
            // fallbacks when there are no preferences.
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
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
     * Rebuilds the playlist from the track arrays in the playlist manager; the result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // The component is named explicitly, so the request goes to this screen's own manager
        // service.
        Intent intent = new Intent(
                Audio448660_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null,
                getApplicationContext(), Audio448660_PlaylistManager.class);
        // A list carrying the name, source, stored modes and this class's name as id. The tracks
        // come from the resource arrays passed in the extras below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_NAME;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The manager expands the list it holds, so it is handed over before the service starts.
        Audio448660_PlaylistManager.setCurrentPlaylist(expander.build());

        // These are resource ids of the four parallel arrays, not their contents; the manager
        // reads the arrays itself.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio448660_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio448660_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio448660_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio448660_track_types);
        // With this flag the manager saves the expanded list to the file itself, which is why the
        // EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME)
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED, or on an ERROR broadcast whose status is
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Asks the manager for the saved playlist; the answer is PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED (which expands).
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                Audio448660_PlaylistManager.getActionPrefix() + "action.LOAD",
                null,
                this, Audio448660_PlaylistManager.class);
        // The age limit is passed through as given. onCreate sends one day, or 0 while track info
        // is shown or restored; onRestart sends one day.
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME)
                .putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * The manager saves its current list, so this screen's list is handed over first.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                Audio448660_PlaylistManager.getActionPrefix() + "action.SAVE",
                null,
                this, Audio448660_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        Audio448660_PlaylistManager.setCurrentPlaylist(playlist);
        // The manager answers with PLAYLIST_SAVED, which the receiver is registered for but does
        // not act on.
        startService(intent);
    }

    /**
     * The toolbar refresh item. It is null until onCreateOptionsMenu runs, and stays null for
     * lists that cannot be expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before the menu existed. onCreateOptionsMenu starts it,
     * and the flag is kept across recreation.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the menu; it is set true only for expandable lists.
     */
    private boolean refreshActionNeeded;

    /**
     * Whether the track arrays need expanding. It decides between loading and building in
     * onCreate, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the list and the service are there; it is cleared as soon
     * as it has been used.
     */
    private boolean playFirstTrack;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio448660_activity_title);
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
     * The resource id of the app name used in share texts; -1 until onCreate looks it up.
     */
    int appNameRes = -1;

    /**
     * Static, so one helper serves every instance of this screen.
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

    // Track info: the helpers fill these fields and call the members below.
    boolean showingTrackInfo;
    /**
     * The info dialog's vertical scroll offset. It is saved across recreation and reapplied after
     * the description text has been laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means a fetch is pending; it is saved so that
     * a recreated screen fetches again.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the screen can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream's URL that gave no stats page; it is not asked again.
     */
    volatile String lastBadUrl;
    /**
     * The last text put in the title line, whether status, error or track. It is saved across
     * recreation and compared with no_track to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * The background of the controls, taken from the toolbar swatch; it is never saved.
     */
    private int swatchColor;

    /**
     * Bundle keys for state saved across recreation; KEY_LAST_BAD7_HTML holds lastBadUrl.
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
     * Ids for the showDialog API. onCreateDialog builds each dialog once, and onPrepareDialog
     * readies it on every show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Receivers are registered in onStart, then unregistered and nulled in onStop, so a non-null
     * field means the receiver is registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The set-as-sound request waiting for a permission; both -1 when none.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set on connect and nulled in onDestroy. The bind is asynchronous, so every use below checks
     * it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * playerBound is true while connected. bindPending covers the gap between bindService and the
     * connection, so onStart does not start a second bind.
     */
    private boolean playerBound = false;
    private boolean bindPending = false;

    /**
     * Used directly while connected. Until then, downloads and deletes go as intents to the cache
     * service, and cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * A track index asked for by the launching intent, or -1; cleared once played.
     */
    private int autoPlayTrack = -1;

    /**
     * Created on first use and reused by showToast.
     */
    private Toast toast = null;
    /**
     * Initial colours, replaced by applyToolbarColors from onCreate before the indicators are
     * drawn.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Switches for the context-menu sound and share actions. All are on, and each is checked both
     * when the menu is built and when an item is picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Decides whether the toolbar shows the share item or removes it.
     */
    private boolean showShareAction = true;

    /**
     * On connect, the service's list and this screen's are reconciled before a pending auto-play,
     * so the track index refers to the list the service plays.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // The controls are redrawn as soon as the service is known, and a paused service on
            // this list starts the blinking time label.
            playerBound = true;
            refreshPlayerState();
            if (audioService != null
                    && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Without a list yet, a requested track waits; refreshList plays it once the list
            // arrives.
            if (playlist != null
                    && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service takes this screen's list without playing. When both hold the
                // same playlist, the service's instance is adopted so the highlighted row and the
                // playing track share one current index. A service on a different, non-empty
                // playlist is left alone, and the controls then stay idle because
                // isPlayingPlaylist is false.
                if (audioServicePlaylist == null
                        || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // The launching intent's track wins over playFirstTrack; both play once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            // The indicators follow the stored modes, not the service's.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy nulls
            // it.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // From now on, downloads, deletes, cancels and progress resets call the service
            // directly instead of sending intents.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // The shared cache first, then this screen's old cache merged into it.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio448660_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
        }
    };

    private boolean blinkVisible = false;
    /**
     * Made on the main thread, so what is posted to it runs there.
     */
    private final Handler uiHandler = new Handler();

    // Toggles the current-time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible is flipped after each tick, so the label alternates between visible
                // and invisible.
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
     * The request code is the sound type of setSoundWithPermission (1, 2 or 3).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE_RINGTONE: {
                // An empty grant array counts as a refusal, and nothing is set then.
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
        // Cleared whatever the outcome, so a later result cannot replay it.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private LocalBroadcastManager localBroadcastManager;

    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Every second while the service plays; refreshPlayerState restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every second while the service plays. Once playback stops the chain
            // ends, until refreshPlayerState posts it again.
            if (audioService != null
                    && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means there is no known position. The bar is given -1 as it is, and the label
                // shows 0:00.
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
     * Looks the label up once and caches it; a layout without the label is skipped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the label visible, so it cannot stay hidden after an invisible
        // tick. Nothing happens until the label has been found.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar and the label back to the start, as done when the service reports Stopped.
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
     * The controls are enabled only while the service is bound and plays this playlist.
     */
    private void refreshPlayerState() {
        // Looked up on every call, since onStop clears the cached bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null
                    && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                boolean hasTrack = audioService.hasTrack();
                if (hasTrack) {
                    // The bar's range is the track's duration, so progress and seek values are
                    // positions in the same unit the service reports.
                    seekBar.setMax(audioService.getDuration());
                    // A status or error line already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int millis = audioService.getPosition();
                    String timeText = "0:00";
                    // -1 means unknown.
                    if (millis != -1) {
                        seekBar.setProgress(millis);
                        timeText = TimeFormatter.format(millis);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);
                    millis = audioService.getDuration();
                    timeText = "0:00";
                    if (millis != -1) {
                        timeText = TimeFormatter.format(millis);
                    }
                    setTotalTimeText(timeText);
                    // The one-second updater is restarted only while playing, so a paused track
                    // keeps its frozen position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call. It reads audioService at drag
                // time, not when it was made.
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
                        // Only the user's drags seek, and only on this playlist.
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not bound, or another list playing: everything returns to the idle look, the
                // title shows no_track, and the rows are redrawn from the current state.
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
     * Pause shows only while the service plays this list; play shows otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Example: while the service plays another screen's list, isPlaying is true but
        // isPlayingPlaylist is false, so play shows here.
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
     * Called on connect, after loads and expansions, and on every mode change, so the icon follows
     * the stored mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                // SEQUENTIAL and unknown modes reset the drawable with the secondary colour;
                // SHUFFLE only recolours the icon with the primary colour.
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

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // OFF is drawn in the secondary colour; ONE_TRACK and ALL_TRACKS in the primary
            // colour, each with its own icon.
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
     * Shuffle on reshuffles the local list, and the service's list unless it already has the
     * local order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the list now; turning it off only changes the mode and
            // keeps the current order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // A service list that already has the local order is left unshuffled, so both lists
            // keep the same sequence. A service list with another order, or one with no local list
            // to compare, is shuffled on its own.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes at once, and getShuffleMode reads back from the same preferences,
                // so the next toggle sees the new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service is told through its own setRepeatMode and the list's field is
     * set separately. The stored value is what getRepeatMode reads back.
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
     * Both buttons share one listener, which tells them apart by its which argument. Back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen. Seeking,
     * next and previous, and the whole of AudioServiceReceiver depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 there is no separate write-settings grant, so writing is taken as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The request code that onActivityResult matches when the write-settings page returns.
     */
    private static final int RC_WRITE_SETTINGS = 50;

    /**
     * OK opens the system's write-settings page; onActivityResult resumes the request from there.
     */
    private void showWriteSettingsDialog(int ringtoneType, int index) {
        // The request is parked in the pending fields so that onActivityResult can resume it.
        // Declining or cancelling the dialog clears them.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the page for this app rather than the general
                        // list.
                        intent.setData(Uri.parse("package:com.selririx.praiseandworshipsong"));
                        startActivityForResult(intent, RC_WRITE_SETTINGS);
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
     * Context-menu groups, permission request codes and pendingRingtoneType values at once.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;

    /**
     * Sets the sound once storage may be written, asking for the permission first (with the
     * rationale dialog when the platform wants one).
     */
    private void setSoundWithPermission(int ringtoneType, int index) {
        // Stored first, so the permission result handler knows which track and which type to
        // apply.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        boolean hasPermission = ContextCompat
                .checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the parked type, so the switch in
                                // onRequestPermissionsResult picks the same sound, for example 2
                                // for a notification.
                                ActivityCompat.requestPermissions(
                                        Audio448660.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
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
                // No rationale is needed, so the system prompt appears straight away with the type
                // as its code.
                ActivityCompat.requestPermissions(
                        Audio448660.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Already granted: the sound is applied at once and the parked request is cleared.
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
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One Toast is reused, so quick messages replace each other.
     */
    private void showToast(String message) {
        // Null or empty messages are dropped, which lets callers pass null for a silent mode
        // change.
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
     * Without the refresh item yet, the request waits for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        // Expanding the action view shows the spinner in the refresh item's place.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared even without the item, so a later menu build does not start
        // a stale spinner.
        refreshPending = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is pending; onCreate treats its presence as a fetch to restart.
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        // lastBadUrl is saved so that a recreated screen still skips a URL known to give no stats.
        outState.putString(KEY_LAST_BAD7_HTML, lastBadUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read only while the dialog is shown and its view exists.
        // Otherwise no offset is saved, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // The spinner request and the refresh and expandable flags are kept, so a recreated screen
        // shows the same menu state.
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshActionNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * -1 means no swatch; the controls then keep their background.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int actionBarColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.swatchColor);
            }
        }
        // Runs even without a swatch, so the icon and text colours are always set.
        applyToolbarColors(actionBarColor);
    }

    /**
     * With -1 the toolbar theme gives the primary colour; the secondary one defaults to it.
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
        // The transport buttons and the texts take the primary colour and the two indicators the
        // secondary one. updateShuffleIndicator and updateRepeatIndicator later recolour an active
        // mode.
        int[] primaryImages = {R.id.play, R.id.pause, R.id.prev, R.id.next};
        for (int id : primaryImages) {
            ImageView v = (ImageView) findViewById(id);
            if (v != null) {
                v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        int[] secondaryImages = {R.id.indicator_shuffle, R.id.indicator_repeat};
        for (int id : secondaryImages) {
            ImageView v = (ImageView) findViewById(id);
            if (v != null) {
                v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        int[] texts = {R.id.track_title, R.id.time_current, R.id.time_total};
        for (int id : texts) {
            TextView tv = (TextView) findViewById(id);
            if (tv != null) {
                tv.setTextColor(this.primaryColor);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio448660_activity_title);
        // The controls are inflated before the buttons are looked up; NO_ID keeps the root's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Listeners are attached once; onClick tells the buttons apart by their ids.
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
        int[] buttons = {R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        for (int id : buttons) {
            ImageButton btn = (ImageButton) findViewById(id);
            if (btn != null) {
                btn.setOnClickListener(this);
            }
        }

        // The view's own size does not depend on the adapter's contents.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppNames.getNameResId(this);
        }

        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            // Restores the dialog state and the flags written by onSaveInstanceState, so a
            // rotation keeps the open dialog, the pending fetch and the menu state.
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A fetch was running; onPrepareDialog starts it again.
            restoringTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // A saved status line is shown again before any service state arrives.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshActionNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The extra is read only on a fresh start. A recreated screen leaves autoPlayTrack at -1,
        // so it does not auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstTrack = false;

        boolean isLoading = Audio448660_PlaylistManager.isLoading(this);
        // While the manager is busy (after a rotation, say) its broadcast brings the list.
        if (!isLoading) {
            // Expandable lists are loaded from the saved file through the manager, and a missing
            // or too old file leads to expansion.
            playlistExpandable = Playlist
                    .isExpandable(this, R.array.Audio448660_track_types, R.array.Audio448660_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // One day, or no limit while track info is shown or restored.
                long maxAge = (showingTrackInfo
                        || restoringTrackInfo ? 0
                        : 60 * 60 * 24
                        * 1000);
                loadPlaylist(maxAge);
            } else {
                // Nothing to expand: the list is built here from the arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_NAME;
                Playlist.PlaylistExpander withTracks = expander.withTracks(this,
                        R.array.Audio448660_track_files, R.array.Audio448660_track_titles,
                        R.array.Audio448660_track_descriptions, R.array.Audio448660_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                // A built list is never saved, because onStop saves only expandable lists.
                // refreshList hands the list to the adapter and may start an auto-play.
                refreshList();
            }
        } else {
            // After recreation the restored flags stand; only a fresh start works them out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio448660_track_types, R.array.Audio448660_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // An expansion that is still running keeps its spinner across recreation.
            if (Audio448660_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // -1 takes the colours from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the player once per start (bindPending blocks a second bind) and registers the three
     * receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!playerBound
                && !bindPending) {
            bindPending = true;
            // Player type 0 is sent with the START action. BIND_AUTO_CREATE creates the service
            // when it is not running, and the result arrives in playerConnection.
            Intent startIntent = new Intent(
                    "com.selririx.praiseandworshipsong.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // All these broadcasts go through LocalBroadcastManager, so only senders in this process
        // reach the receivers.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selririx.praiseandworshipsong.broadcast.STATE_CHANGED");
            filter.addAction("com.selririx.praiseandworshipsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selririx.praiseandworshipsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.selririx.praiseandworshipsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.selririx.praiseandworshipsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selririx.praiseandworshipsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selririx.praiseandworshipsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Listens for the manager's answers to the LOAD, SAVE and EXPAND requests sent above.
        if (playlistManagerReceiver == null) {
            String prefix = Audio448660_PlaylistManager.getActionPrefix();
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_SAVED");
            filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Redraws from whatever service is known. Before the connection this gives the idle look,
        // and onServiceConnected redraws again.
        refreshPlayerState();
    }

    /**
     * Back from the background, an expanded list is expanded again and a saved one reloaded.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio448660_PlaylistManager.readStatus(this);
            // EXPANDED expands again and returns; SAVED reloads a file up to a day old; any other
            // status does nothing here.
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
        // Expandable lists are saved here unless the manager is already saving or expanding.
        if (playlistExpandable
                && !Audio448660_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A bind that is still pending is also undone, and both flags are cleared so that onStart
        // binds again.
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

        // The cached views are dropped and looked up again on the next start.
        trackTitleView = null;
        seekBar = null;
        // With the receivers gone, no expansion result reaches a stopped screen, so the spinner is
        // stopped here and onRestart asks the manager again.
        stopRefreshAnimation();
    }

    /**
     * The fetch is cancelled, so no result reaches a dead screen.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Stops the blinking callbacks before the screen goes.
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * The item id is the track index and the group the action (see onCreateItemContextMenu).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // -1 is not a track row, so the base class handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Track info: showing the progress dialog makes onPrepareDialog start the fetch for
            // trackInfoItem.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            case RINGTONE_TYPE_RINGTONE: {
                if (ringtoneEnabled) {
                    // Without the write-settings grant the user is first sent to the system page.
                    // With it, the storage permission is checked next.
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_TYPE_RINGTONE, index);
                    } else {
                        showWriteSettingsDialog(RINGTONE_TYPE_RINGTONE, index);
                    }
                }
                return true;
            }
            case RINGTONE_TYPE_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_TYPE_NOTIFICATION, index);
                    } else {
                        showWriteSettingsDialog(RINGTONE_TYPE_NOTIFICATION, index);
                    }
                }
                return true;
            }
            case RINGTONE_TYPE_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_TYPE_ALARM, index);
                    } else {
                        showWriteSettingsDialog(RINGTONE_TYPE_ALARM, index);
                    }
                }
                return true;
            }
            // Share: the item's text, or the app name when the item gives none.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildListeningText(audioItem);
                            if (shareText.length() == 0) {
                                String appName = AppNames.getName(this, appNameRes);
                                shareText = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Download then play: the play request is wrapped in a PendingIntent and handed to the
            // cache service with the download.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only cacheable, non-live items can be downloaded; live streams have nothing
                    // to store.
                    if (audioItem != null
                            && audioItem.isCacheable()
                            && !audioItem.source.isLive()) {
                        String url = audioItem.url;

                        // A fresh request code each time, so no PendingIntent with another
                        // track's extras is reused.
                        int requestCode = IdGenerator.next();
                        Playlist localPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.selririx.praiseandworshipsong.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.selririx.praiseandworshipsong.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            playIntent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        playIntent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio448660_PlaylistManager.getActionPrefix());
                        if (title != null
                                && !title.isEmpty()) {
                            playIntent.putExtra("com.selririx.praiseandworshipsong.extra.TITLE", title);
                        }
                        // Lets a cold service load this playlist's file itself.
                        Intent loadIntent = Audio448660_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // No PendingIntent means the service cannot be started later, so the user
                        // is told and nothing is downloaded.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Bound: a direct call. Not bound: the same request, with autoplay set, as
                        // an intent to the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.download(url, false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent(
                                    "com.selririx.praiseandworshipsong.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.selririx.praiseandworshipsong.extra.FROM_URI", url)
                                    .putExtra("com.selririx.praiseandworshipsong.extra.AUTOPLAY", true)
                                    .putExtra("com.selririx.praiseandworshipsong.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            // Download without playing, directly or by intent as above.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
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
                            intent.putExtra("com.selririx.praiseandworshipsong.extra.FROM_URI", url)
                                    .putExtra("com.selririx.praiseandworshipsong.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            // Cancelling works only through the bound service; when unbound it does nothing.
            case 13: {
                if (playlist != null
                        && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;
            }
            // Two menu groups that both play the row.
            case 14:
            case 15: {
                playTrack(index);
                return true;
            }
            case 16: {
                // Pause and stop act only on this playlist's current track.
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentTrack(index)) {
                    // The service is set to startIndex 0 and no auto-play before the command, as
                    // in playTrack.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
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
            case 18: {
                if (audioService != null
                        && playlist != null) {
                    boolean reset = false;
                    // The playing track also seeks to 0; otherwise only the stored progress goes.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentTrack(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUrl(index), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUrl(index), 0);
                        reset = true;
                    }
                    // Rows are redrawn only when something was reset, so the progress they show
                    // updates.
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy, directly or by intent, as for downloads.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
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
                            intent.putExtra("com.selririx.praiseandworshipsong.extra.FROM_URI", url);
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

        // The share item is always shown as an action with its own icon, or removed entirely.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh only for expandable lists; a spinner asked for earlier starts now.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony.
     */
    private boolean hasTelephony() {
        // When the TelephonyManager is missing, the device counts as a phone.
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
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's list to the service, so the play button also takes
                    // playback over from another list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // The current row plays, or row 0 when there is no list.
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selririx.praiseandworshipsong.extra.TRACK_INDEX", index);
                    intent.putExtra("com.selririx.praiseandworshipsong.extra.PLAYER_TYPE", 0);
                    startService(intent);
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
                // The service moves while it plays this list; otherwise only the highlight moves.
                if (isPlayingPlaylist()) {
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored mode, not from the list's own.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // OFF, ONE_TRACK, ALL_TRACKS and round again.
                switch (getRepeatMode()) {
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

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Kept in trackInfoView, which setupTrackInfoDialogText and onSaveInstanceState
                // read.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    // A closed dialog does not come back after a rotation.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the fetch reports no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancelling stops the fetch; the next showDialog starts a new one.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled, its item cleared and the dialog
                        // removed. Otherwise the cancel just dismisses the dialog.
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
     * Shows a live stream's stats (ItemLoadListener's result); FetchedTrack.empty() shows the
     * title only. The dialogs are swapped on the UI handler.
     */
    void onTrackFetched(final AudioItem item, FetchedTrack metaData) {
        // Cleared on the calling thread before posting, so a cancel or a save in between sees no
        // pending fetch.
        clearTrackInfoFetch();
        Handler handler = uiHandler;
        if (handler != null) {
            final FetchedTrack data = metaData;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String eol = System.getProperty("line.separator");
                    // Only the shared empty instance means no data.
                    if (data == null
                            || data == FetchedTrack.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String info;
                        String songTitle = data.getTitle();
                        // "Title", a blank line, then the song playing now.
                        if (songTitle.length() > 0) {
                            info = item.title + eol + eol + songTitle;
                        } else {
                            info = item.title;
                        }
                        trackInfoTitle = info;
                        // Any non-zero status reads as online. The block has five lines: status,
                        // current and unique listeners, peak, maximum, and bitrate, each from its
                        // own string resource.
                        String status = getString(data.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                data.currentListeners, data.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, data.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, data.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, data.bitrate);
                        trackInfoShoutcast = status + eol + currentListeners + eol + peakListeners + eol + maxListeners + eol + bitrate;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    setupTrackInfoDialogText();
                    // Set before showDialog, because onPrepareDialog refills the views only while
                    // this flag is true.
                    showingTrackInfo = true;
                    resetTrackInfoScroll();
                    showDialog(DIALOG_TRACK_INFO);
                }

            });
        }
    }

    /**
     * Clears the pending fetch: its task and item. The progress dialog's cancel listener then has
     * nothing to stop, and a recreated screen does not fetch again.
     */
    void clearTrackInfoFetch() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Resets the info dialog's working state for a new result: it opens scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Pushes the trackInfo* fields into the info dialog's views, when the dialog exists. A section
     * is hidden with its heading and divider when its text is empty; no title shows "no title".
     */
    void setupTrackInfoDialogText() {
        // Before the dialog is first created there are no views; onPrepareDialog fills them later.
        if (trackInfoView == null) {
            return;
        }
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                    : getString(R.string.track_has_no_title)));
        }
        showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        // Only a shown description restores the scroll offset, since the offset is kept for long
        // descriptions.
        if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                trackInfoDescription)) {
            // Posted, so the saved offset is applied after the text is laid out.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        }
    }

    /**
     * Needs trackInfoView to be non-null, which the callers check first. It returns true only when
     * the text is non-empty and its view exists.
     */
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        boolean shown = (text != null && text.length() > 0);
        int visibility = (shown ? View.VISIBLE : View.GONE);
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (textView != null) {
            // Hidden text keeps its old content but is invisible.
            if (shown) {
                textView.setText(text);
            }
            textView.setVisibility(visibility);
        }
        return shown && textView != null;
    }

    /**
     * True for any url other than lastBadUrl; false for null.
     */
    private boolean isNewUrl(String url) {
        // Example: with lastBadUrl null, every non-null url gives true.
        boolean hasChanged = false;
        if (url != null) {
            hasChanged = (!url.equals(lastBadUrl));
        }
        return hasChanged;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Refilled only while the dialog is meant to be showing, for example when it is
                // shown again after a rotation.
                if (showingTrackInfo) {
                    setupTrackInfoDialogText();
                }
                break;
            }
            // Prepared on every showDialog, also the one after a recreation, so a restored
            // trackInfoItem starts its fetch again.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (!item.source.isLive()) {
                        // A file's tags, through the tag listener.
                        if (item.isAsset()) {
                            AssetMetadataTask<AssetFileDescriptor> assetTask =
                                    new AssetMetadataTask<AssetFileDescriptor>(new ItemInfoListener(this, item));
                            // Stored before execute so that cancelling the dialog can reach it.
                            trackInfoTask = assetTask;
                            try {
                                // Asset urls are relative to the playlist folder, e.g. "songs/a.mp3".
                                String uri = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null
                                        && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws when the asset cannot be opened as a file
                                // descriptor; the catch then falls back to title and description.
                                assetTask.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Nothing can be read: title and description only.
                                uiHandler.post(new ShowItemInfoRunnable(this, item));
                            }
                        } else {
                            // Remote files are read from their URL by the tag task.
                            UrlMetadataTask urlTask = new UrlMetadataTask(new ItemInfoListener(this, item));
                            trackInfoTask = urlTask;
                            urlTask.execute(item.url);
                        }
                    } else {
                        // A stream's stats are asked for unless its URL gave none before.
                        if (isNewUrl(item.url)) {
                            MetadataTask metadataTask = new MetadataTask(new ItemLoadListener(this, item));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.url);
                        } else {
                            uiHandler.post(new ShowItemInfoRunnable(this, item));
                        }
                    }
                } else {
                    // Nothing to fetch (the fetch ended before a recreation): the progress dialog
                    // goes, with the failure toast.
                    uiHandler.post(new ItemInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Every title change goes through here, so statusText always holds what was last shown.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The share text: "T (A, B, Y)" with the tags there are, a remote item's url appended, the url
     * alone without a title; through listening_to unless empty.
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
                // Example: title Song, artist A, no album and year 1999 give Song (A, 1999). An
                // album alone gives Song (B).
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
                        moreInfo += year;
                    }
                    moreInfo += ")";
                    title = moreInfo;
                }
                // Remote items add their URL after a space. An item with no title gives just its
                // URL.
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
        // An empty result stays empty, so the callers can fall back to the app name.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return text;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track: {
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            // The list position is saved first, so the scroll comes back after expanding.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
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
            case R.id.share: {
                String listeningText = "";

                // The service's track, else this list's current row, else the app name.
                if (audioService != null
                        && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    // The no_track placeholder is never shared as a title.
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += audioItem.url;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    String appName = AppNames.getName(this, appNameRes);
                    listeningText = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);

                result = true;
                break;
            }
            // Repeat needs a playlist; shuffle leaves result false, so super gets it too.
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
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
        }

        if (!result) {
            // Any item not handled above also goes to the base class.
            boolean baseResult = super.onOptionsItemSelected(item);
            if (baseResult) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The check marks follow the stored modes, so they are right before any list has loaded.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu sub = shuffleModeMenuItem.getSubMenu();
            if (sub != null) {
                // The stored mode picks the checked item: SEQUENTIAL checks off, anything else
                // checks on.
                MenuItem subMenuItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu sub = repeatModeMenuItem.getSubMenu();
            if (sub != null) {
                int subMenuItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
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
                MenuItem subMenuItem = sub.findItem(subMenuItemId);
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
        // Saved on every pause, so the row position survives the screen going away.
        savePlaybackState();
    }

    /**
     * Stores the first fully visible row ("listIndex", read by refreshList) and the list's state,
     * in this screen's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            final String KEY_LIST_INDEX = "listIndex";
            // NO_POSITION (no row fully visible) stores row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // getPreferences is private to this activity, unlike the shared file returned by
            // getPrefs.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Repeat and shuffle modes, shared by every audio screen.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.selririx.praiseandworshipsong.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Needs mounted storage, a valid non-live item, and for a ringtone telephony; each failure is
     * a toast.
     */
    private void setRingtone(int index, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (!audioItem.source.isLive()) {
                        // Notification and alarm sounds work without telephony; only the ringtone
                        // needs a phone.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.selririx.praiseandworshipsong.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            // The folder lets the service find asset tracks.
                            intent.putExtra("com.selririx.praiseandworshipsong.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            // The RingtoneManager type is passed, not the menu's 1 to 3 code,
                            // which is why the callers translate the code first.
                            intent.putExtra("com.selririx.praiseandworshipsong.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String msg = getString(R.string.unable_to_set_live_stream, getSetRingtoneLabel(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSetRingtoneLabel(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes a RingtoneManager type; anything else throws, so the callers pass only the three
     * types.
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

    /**
     * Hands a new list to the service, keeping the service on the track it plays. A service on
     * another playlist keeps its own list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null
                && newPlaylist != null) {
            Playlist svcPl = audioService.getPlaylist();
            if (svcPl != null) {
                Playlist.prepare();
                // The callers set playlist to the new list first, so in practice this compares the
                // service's list with the new one.
                if (!svcPl.equals(playlist)) {
                    if (!svcPl.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index counts only if it points at the track it plays;
                    // otherwise the track is looked up in the new list, by item then by url.
                    int currentIndex = svcPl.getCurrentIndex();
                    // Example: the service's index is 3, but item 3 is not the track it plays. The
                    // playing item is then looked up in the new list, and if it sits at 5, the new
                    // list's index becomes 5. When it is not found, the new list keeps its own
                    // index.
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(svcPl.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(audioItem.url);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, so the rows reflect what the
                // service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no list, which then simply receives this one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's answers. It is registered only between onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = Audio448660_PlaylistManager.getActionPrefix();
            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // Against the old list; a service with no list counts as playing this one.
                boolean isPlayingThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio448660_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The stored modes win over the file's.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the adapter is refreshed, so refreshList's
                    // auto-play check sees the service's current list.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again through the manager.
                    savePlaylist();

                    // A service that played the old list, or had no list, moves to the new
                    // instance.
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
            } else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No usable saved file, so the list is expanded from the arrays.
                expandPlaylist();
            } else if ((prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                boolean isPlayingThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio448660_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Saved by the manager already (SAVE_AFTER_EXPANDING).
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ((prefix + "broadcast.ERROR").equals(action)) {
                String statusName = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
                // Only a failed expansion stops the spinner.
                if (statusName != null
                        && PlaylistStatus.valueOf(statusName) == PlaylistStatus.ERROR_EXPANDING) {
                    stopRefreshAnimation();
                }
            }
        }

    }

    /**
     * Gives the adapter the list (made once) and scrolls to the saved row; then a pending
     * auto-play starts if the service is stopped, or paused on another list.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter gets this screen as its click and context-menu listener; later calls only
        // swap its list.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio448660);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by savePlaybackState, or 0 when none is stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or paused on another list;
            // it never interrupts playback already running. Example: the service is paused on this
            // list, so nothing plays and the request is dropped.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing played, so a later refresh never auto-plays.
                autoPlayTrack = -1;
            } else {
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

    /**
     * Acts only while the service plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list are ignored, so this screen's controls keep their idle
            // look.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.selririx.praiseandworshipsong.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.selririx.praiseandworshipsong.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateName);
                switch (state) {
                    case Playing: {
                        // Playing redraws everything, which also restarts the position updater.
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
                        // A shown status or error is blanked, while the no_track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // Pause shows while preparing, so the user can stop it.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                }

                // The rows are redrawn after every state change, so they follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.selririx.praiseandworshipsong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.selririx.praiseandworshipsong.extra.SEEK_POSITION", 0);
                    // Positions pushed by the service move the bar between the updater's ticks.
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.selririx.praiseandworshipsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.selririx.praiseandworshipsong.extra.NOW_PLAYING_TEXT");
                // Empty text is "no track"; while stopped other text is blanked.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.selririx.praiseandworshipsong.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.selririx.praiseandworshipsong.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes mean no row and are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    /**
     * Marks the row current and, with the service bound, hands it the list and plays the row.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The row is marked current even when the service is not bound, so the highlight still
            // moves.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter; with no adapter or no item, nothing plays.
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.selririx.praiseandworshipsong.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropped so that the title view is looked up again on the next redraw.
            trackTitleView = null;
            // Not bound yet: the bind reuses the play intent and onServiceConnected redraws.
            if (!playerBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    /**
     * The item id is the track index and the group the action; the ringtone entry shows only on
     * a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null
                && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 is track info, groups 1 to 3 are the sound types and group 4 is share;
                // onContextItemSelected switches on these groups.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone as well as its switch; the other entries need only
            // their switch.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_TYPE_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(RINGTONE_TYPE_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(RINGTONE_TYPE_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Back from the write-settings page: the grant is checked again, and the request goes on to the
     * storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        switch (requestCode) {
            case RC_WRITE_SETTINGS: {
                // The grant is read again, and resultCode is not used. Without the grant the
                // parked request is dropped.
                if (canWriteSettings()) {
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

        // Every request code also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
