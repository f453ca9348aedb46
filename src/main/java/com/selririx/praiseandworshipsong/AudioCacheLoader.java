/*
 * Runs queued load requests on the service's worker thread. Each start intent names an index file
 * in the app's private files, which is read, handed to AudioCacheService and announced by a local
 * broadcast. Every start that has an intent ends in exactly one broadcast. Its action is the fixed
 * prefix plus ERROR, FILE_NOT_FOUND, CANCELLED or LOADED. The file name and merge flag are echoed
 * back unchanged, so a receiver can match the broadcast to its request.
 */
package com.selririx.praiseandworshipsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache index from the app's files and registers it with AudioCacheService under its file
 * name before telling so, since the service looks the loaded map up with getCache.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.selririx.praiseandworshipsong.AudioCacheLoader.broadcast.";
    private static final String EXTRA_MERGE_AND_DELETE = "com.selririx.praiseandworshipsong.extra.MERGE_AND_DELETE";

    /**
     * Set by onDestroy and read on the worker thread, hence volatile. It is checked only after the
     * load, so a read already under way still runs to its end.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // This service never acts on the flag itself. It only carries it into every broadcast so
        // the receiver can decide what to do with the loaded map.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        if (fileName == null || fileName.length() == 0) {
            broadcast("ERROR", fileName, mergeAndDelete);
            return;
        }

        // The name resolves inside the app's private files directory, the same place
        // AudioCacheSaver writes to.
        File file = getFileStreamPath(fileName);

        if (!file.exists()) {
            broadcast("FILE_NOT_FOUND", fileName, mergeAndDelete);
            return;
        }

        try {
            AudioCacheMap map = AudioCacheMap.load(file);

            // A service stopped while reading keeps its result to itself
            if (cancelled) {
                broadcast("CANCELLED", fileName, mergeAndDelete);
                return;
            }

            AudioCacheService.registerCache(fileName, map);
            broadcast("LOADED", fileName, mergeAndDelete);
        } catch (IOException e) {
            broadcast("ERROR", fileName, mergeAndDelete);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private void broadcast(String name, String fileName, boolean mergeAndDelete) {
        Intent broadcast = new Intent(BROADCAST + name);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
