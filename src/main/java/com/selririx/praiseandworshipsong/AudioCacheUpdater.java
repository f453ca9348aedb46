/*
 * Handles SET_DOWNLOADED requests as a foreground service on a worker thread. A request names an
 * index file, a track key and the downloaded file's path. The map comes from AudioCacheService
 * when one is registered; otherwise it is loaded from disk or started empty. The key is marked
 * downloaded at that path, and the whole map is saved back under the same name. Each accepted
 * request ends in one local broadcast, ERROR, CANCELLED or SAVED, echoing the key, path and
 * autoplay extras so a receiver can act without keeping the request.
 */
package com.selririx.praiseandworshipsong;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one and saves that file. The
 * map registered under the name is used when there is one, so it stays up to date in memory too.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.selririx.praiseandworshipsong.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST = "com.selririx.praiseandworshipsong.AudioCacheUpdater.broadcast.";

    // Own notification id, so that stopping does not remove the service's download notification
    private static final int NOTIFICATION_ID = 0x7e000002;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it has to go foreground for each start
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workingNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored, and no broadcast is sent for them.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }

        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);

        // An empty key or path passes this check; only null is refused.
        if (fileName == null || fileName.length() == 0 || key == null || path == null) {
            broadcast("ERROR", intent);
            return;
        }

        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCache(fileName);

            if (map == null) {
                // A map loaded or created here is not registered with AudioCacheService, so after
                // the save it lives on only in the file.
                map = (file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null));
            }

            if (cancelled) {
                broadcast("CANCELLED", intent);
                return;
            }

            // setPath runs first, so a different file recorded earlier for the key is deleted. A
            // map from disk or a new one has no delete listener, so no one hears of that deletion.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Saving a registered map writes its whole current state, including changes other
            // threads made to it.
            map.save(file);

            broadcast("SAVED", intent);
        } catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private void broadcast(String name, Intent request) {
        Intent broadcast = new Intent(BROADCAST + name);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_KEY, request.getStringExtra(AudioCacheService.EXTRA_KEY));
        broadcast.putExtra(AudioCacheService.EXTRA_PATH, request.getStringExtra(AudioCacheService.EXTRA_PATH));
        broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        // The pending intent is passed on untouched, or as null when the request had none.
        broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
