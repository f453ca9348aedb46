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
