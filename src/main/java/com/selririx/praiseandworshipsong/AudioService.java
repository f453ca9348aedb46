package com.selririx.praiseandworshipsong;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. So far only the hand-off from the playlist managers: they call the statics
 * on their worker threads, and a running service keeps the list until its player takes it up.
 */
public class AudioService extends Service {
    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The running service, so the static hand-offs can reach it; null while none runs.
     */
    private static volatile AudioService runningService;

    /**
     * The last list a playlist manager loaded, and the last list whose expansion finished (as it
     * was before expanding; the expanded one follows in the manager's broadcast).
     */
    volatile Playlist loadedPlaylist;
    volatile Playlist expandedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService service = runningService;
        if (service != null) {
            service.loadedPlaylist = playlist;
        }
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService service = runningService;
        if (service != null) {
            service.expandedPlaylist = playlist;
        }
    }

    /**
     * Index the next PLAY starts from; the screens reset it to 0 after handing over a list, so the
     * service does not jump to another track.
     */
    int startIndex;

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
        throw new UnsupportedOperationException();
    }

    void setPlaylist(Playlist playlist) {
        throw new UnsupportedOperationException();
    }

    void setAutoPlay(boolean autoPlay) {
        throw new UnsupportedOperationException();
    }

    AudioItem getCurrentItem() {
        throw new UnsupportedOperationException();
    }

    PlaybackState getState() {
        throw new UnsupportedOperationException();
    }

    /** Position in ms, -1 when unknown. */
    int getPosition() {
        throw new UnsupportedOperationException();
    }

    /** Duration in ms, -1 when unknown. */
    int getDuration() {
        throw new UnsupportedOperationException();
    }

    void seekTo(int millis) {
        throw new UnsupportedOperationException();
    }

    boolean hasTrack() {
        throw new UnsupportedOperationException();
    }

    /** The now-playing text, or the no_track string. */
    String getTrackTitle() {
        throw new UnsupportedOperationException();
    }

    boolean isPlaying() {
        throw new UnsupportedOperationException();
    }

    boolean isPaused() {
        throw new UnsupportedOperationException();
    }

    boolean isStopped() {
        throw new UnsupportedOperationException();
    }

    /** Playing from the network rather than from a bundled or cached file. */
    boolean isStreaming() {
        throw new UnsupportedOperationException();
    }

    Playlist.RepeatMode getRepeatMode() {
        throw new UnsupportedOperationException();
    }

    Playlist.ShuffleMode getShuffleMode() {
        throw new UnsupportedOperationException();
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
