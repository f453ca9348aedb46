/*
 * Runs queued save requests as a foreground service on a worker thread. Each start posts a working
 * notification. The map registered under the named file is then fetched from AudioCacheService and
 * written with AudioCacheMap.save to that name in the app's private files. Each handled request
 * ends in one local broadcast, ERROR, CANCELLED or SAVED added to the fixed prefix, carrying the
 * file name. The class also supplies the working notification AudioCacheUpdater uses.
 */
package com.selririx.praiseandworshipsong;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under a file name to that file in the
 * app's files.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.selririx.praiseandworshipsong.AudioCacheSaver.broadcast.";

    // Own notification id, so that stopping does not remove the service's download notification
    private static final int NOTIFICATION_ID = 0x7e000001;

    /**
     * Set by onDestroy and checked once before saving, so a save already started is not stopped.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it has to go foreground for each start
        startForeground(NOTIFICATION_ID, workingNotification(this));

        // The superclass queues the intent for onHandleIntent, so the foreground call above comes
        // before any work for this start.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification a cache helper started with startForegroundService shows while it works.
     */
    static Notification workingNotification(Context context) {
        // The notification is built on the audio_cache channel id; the channel itself is not
        // created here.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);

        // A name with no registered map ends in ERROR, and no file is written.
        if (map == null) {
            broadcast("ERROR", fileName);
            return;
        }

        if (cancelled) {
            broadcast("CANCELLED", fileName);
            return;
        }

        try {
            // The map is written under its own lock, so setters on other threads wait until the
            // file is complete.
            map.save(getFileStreamPath(fileName));
            broadcast("SAVED", fileName);
        } catch (IOException e) {
            broadcast("ERROR", fileName);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private void broadcast(String name, String fileName) {
        Intent broadcast = new Intent(BROADCAST + name);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
