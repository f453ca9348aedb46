/*
 * Plays a playlist handed over by bound screens, driven by command intents that arrive through
 * onStartCommand, and reports track, state, seek position and errors as local broadcasts. A
 * command runs through onPlay, pause, stop or skip into play, which swaps in a fresh MediaPlayer
 * and prepares it asynchronously; PlayerListener then starts it, or advances the list when the
 * track completes. The fields state, prepared and currentItem hold the playback state, and
 * setState copies every change into the held Playlist's playbackState. All of this runs on the
 * main thread; a playlist manager's worker thread reaches the service only through runningService
 * and a post to handler. A PLAY for a list the service does not hold records pendingPlaylistId and
 * autoPlay and waits until takeLoadedPlaylist sees a list with that id.
 */
package com.selririx.praiseandworshipsong;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The playback service. The screens bind to it, hand it their playlist and send it commands as
 * intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS); it plays the list with a MediaPlayer and tells them
 * what it does through local broadcasts. A PLAY that names a playlist the service does not hold
 * (a download finished while no screen was open) fires the playlist manager's load intent and
 * plays once the list arrives through onPlaylistLoaded.
 */
public class AudioService extends Service {
    /**
     * onPrepared starts the player only in Preparing, so a track paused while still preparing
     * stays silent once it is ready.
     */
    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PACKAGE_PREFIX = "com.selririx.praiseandworshipsong.";
    /**
     * Read from command intents; PLAYER_TYPE is also sent back on every STATE_CHANGED broadcast.
     */
    private static final String EXTRA_TRACK_INDEX = PACKAGE_PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE_PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE_PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * The running service, so the static hand-offs can reach it; null while none runs.
     */
    private static volatile AudioService runningService;

    /**
     * The last list a playlist manager loaded.
     */
    volatile Playlist loadedPlaylist;

    /**
     * Called on a manager's worker thread; the list is taken up on the main thread.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        // Read once into a local, so an onDestroy that clears runningService in between cannot
        // null it after the check.
        final AudioService service = runningService;
        if (service != null) {
            // Written here on the worker thread and read by takeLoadedPlaylist on the main thread;
            // the field is volatile, so that read sees the new list. If two loads finish before
            // the post runs, both runnables read the later list.
            service.loadedPlaylist = playlist;
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeLoadedPlaylist();
                }
            });
        }
    }

    /**
     * Called on a manager's worker thread with the list as it was before expanding; the service
     * waits only for loaded lists, so an expansion needs nothing from it.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    /**
     * Index the next PLAY starts from; the screens reset it to 0 after handing over a list, so the
     * service does not jump to another track.
     */
    int startIndex;

    /**
     * Bound to the main looper, so lists loaded on other threads are applied on the same thread as
     * every command.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    /**
     * Whether the next list handed over starts playing at startIndex; set while a PLAY waits for
     * the list with pendingPlaylistId.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private MediaPlayer player;
    /**
     * True only from the current player's onPrepared until releasePlayer; position, duration and
     * seek reach the player only while it holds, and player is never null then.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The last PLAYER_TYPE a command carried; a command without the extra keeps the old value.
     */
    private int playerType;

    String getPlayAction() {
        return "com.selririx.praiseandworshipsong.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.selririx.praiseandworshipsong.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.selririx.praiseandworshipsong.audio.action.STOP";
    }

    String getNextAction() {
        return "com.selririx.praiseandworshipsong.audio.action.NEXT";
    }

    String getPrevAction() {
        return "com.selririx.praiseandworshipsong.audio.action.PREVIOUS";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list; the track playing goes on until the next command. With autoPlay set (and
     * the list being the one a PLAY waits for) it starts at startIndex.
     */
    void setPlaylist(Playlist playlist) {
        // Only a different list is marked Stopped; handing over the same object again keeps its
        // state.
        if (this.playlist != null && this.playlist != playlist) {
            // The list left behind no longer plays.
            this.playlist.playbackState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            // The new list takes the service's current state as is; the track in the player keeps
            // playing.
            playlist.playbackState = state;
            // A null pendingPlaylistId lets any list start playback; with an id set, only the list
            // with that id does. For example, while "b" is awaited, list "a" is taken but leaves
            // autoPlay set.
            if (autoPlay && (pendingPlaylistId == null || pendingPlaylistId.equals(playlist.id))) {
                // Cleared before play so the auto start fires only once.
                autoPlay = false;
                pendingPlaylistId = null;
                play(startIndex);
            }
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            // Turning auto play off also forgets the awaited list, so a later load of that list is
            // not taken up.
            pendingPlaylistId = null;
        }
    }

    /** The track in the player, null if none. */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlaybackState getState() {
        return state;
    }

    /** Position in ms, -1 when unknown. */
    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown. */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
        }
    }

    boolean hasTrack() {
        return prepared;
    }

    /** The now-playing text, or the no_track string. */
    String getTrackTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // Falls back to the URL when the title is null or empty.
        return (currentItem.title != null && !currentItem.title.isEmpty()) ? currentItem.title : currentItem.url;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from a bundled or cached file. */
    boolean isStreaming() {
        // False while no track is loaded.
        return currentItem != null && !currentItem.isAsset();
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a list these defaults are reported, and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes this instance reachable from onPlaylistLoaded.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points here, so an old instance's destroy cannot unregister a
        // newer one.
        if (runningService == this) {
            runningService = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not restart a killed service with a null intent;
        // an intent with no action does nothing here.
        String action = (intent != null) ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // The old value is the default, so a command without PLAYER_TYPE keeps it.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (action.equals(getPlayAction())) {
            onPlay(intent);
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getNextAction())) {
            skip(true);
        } else if (action.equals(getPrevAction())) {
            skip(false);
        }
        // START (the bind intent) has nothing to do.
        return START_NOT_STICKY;
    }

    /**
     * PLAY of the track playing or paused resumes it; any other track starts. Without a valid
     * TRACK_INDEX a paused track resumes, else the list plays from startIndex. A PLAY for a list
     * the service does not hold waits for it (load intent, then onPlaylistLoaded).
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The wait path needs both a load intent and a list id that differs from the held list's.
        // Holding "a", a PLAY for "b" waits; a PLAY for "a" goes straight on.
        if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The requested index is kept for setPlaylist, which plays it once the list arrives.
            startIndex = index;
            pendingPlaylistId = playlistId;
            autoPlay = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent can never deliver the list, so the wait is dropped and
                // the screens get ERROR.
                setAutoPlay(false);
                fail();
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // With no valid index, any loaded track resumes (which changes nothing unless it is
        // paused), and only a stopped service starts from startIndex.
        if (!playlist.isValidIndex(index)) {
            if (state != PlaybackState.Stopped) {
                resume();
                return;
            }
            index = startIndex;
        } else if (state != PlaybackState.Stopped && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            resume();
            return;
        }
        play(index);
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // The old player is released before currentItem changes, so its late callbacks no longer
        // match player, and the broadcasts below already carry the new title.
        releasePlayer();
        currentItem = item;
        broadcast(new Intent(PACKAGE_PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PACKAGE_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PACKAGE_PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle()));
        // A new MediaPlayer for every track; all of its callbacks go to the one listener.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);
        player.setOnSeekCompleteListener(listener);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // With folder "songs" and url "a.mp3" this opens "songs/a.mp3"; with no folder it
                // opens "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd((folder == null || folder.isEmpty()) ? item.url : folder + "/" + item.url);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor may be closed once setDataSource returns; the finally closes
                    // it even when setDataSource throws.
                    fd.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            // Returns at once; playback begins in onPrepared.
            player.prepareAsync();
        } catch (Exception e) {
            // IOException, or IllegalArgumentException/IllegalStateException for a bad source.
            e.printStackTrace();
            // fail goes through stop, which releases this partly set-up player.
            fail();
            return;
        }
        // Reached only when preparing began; on failure fail has already set Stopped.
        setState(PlaybackState.Preparing);
    }

    private void resume() {
        if (state == PlaybackState.Paused) {
            // A track paused while preparing has no ready player, so it goes back to Preparing and
            // onPrepared starts it.
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Preparing);
            }
        }
    }

    /**
     * A track still preparing stays paused once ready.
     */
    private void pause() {
        // Paused or Stopped are left as they are.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // Ends the started state; clients still bound keep the service alive until they unbind.
        stopSelf();
    }

    /**
     * Next or previous in the list's order; plays the track it lands on unless that is the one
     * already playing (NEXT on the last track without repeating all).
     */
    private void skip(boolean next) {
        if (playlist == null) {
            return;
        }
        // The list decides order and wrapping. If the index does not move, as on NEXT at the last
        // track, nothing restarts unless the service is stopped, in which case the track landed on
        // plays.
        int before = playlist.getCurrentIndex();
        if (next) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        int index = playlist.getCurrentIndex();
        if (index != before || state == PlaybackState.Stopped) {
            play(index);
        }
    }

    /**
     * Stops cleanly and tells the screens why.
     */
    private void fail() {
        // Stops before broadcasting, so screens that receive ERROR already find the state Stopped.
        stop();
        broadcast(new Intent(PACKAGE_PREFIX + "broadcast.ERROR").putExtra(PACKAGE_PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track)));
    }

    private void takeLoadedPlaylist() {
        Playlist loaded = loadedPlaylist;
        // Taken only while a PLAY waits for exactly this list; any other load is ignored but stays
        // in loadedPlaylist.
        if (loaded != null && autoPlay && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            setPlaylist(loaded);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(PACKAGE_PREFIX + "broadcast.STATE_CHANGED").putExtra(PACKAGE_PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT, since every category on a broadcast must
        // appear in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private final PlayerListener listener = new PlayerListener();

    /**
     * The player's callbacks; those of a released player are ignored.
     */
    private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Callbacks from a player already released or replaced fail this check and are
            // dropped.
            if (mp == player) {
                prepared = true;
                // Once prepared, a track that was paused meanwhile stays paused but ready, and
                // resume starts it directly.
                if (state == PlaybackState.Preparing) {
                    mp.start();
                    setState(PlaybackState.Playing);
                }
            }
        }

        /**
         * Moves on by the list's repeat mode: the same track again, the next, or the end.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp == player) {
                if (playlist == null) {
                    stop();
                    return;
                }
                // COMPLETED lets the list apply its repeat mode; play then stops if the index it
                // lands on is not valid.
                playlist.advance(Playlist.AdvanceReason.COMPLETED);
                play(playlist.getCurrentIndex());
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                fail();
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (mp == player && prepared) {
                broadcast(new Intent(PACKAGE_PREFIX + "broadcast.POSITION_CHANGED").putExtra(PACKAGE_PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition()));
            }
        }
    }
}
