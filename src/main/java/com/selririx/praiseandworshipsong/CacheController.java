/*
 * Declares the cache's operations by key: preload and switch a file, start, cancel or delete
 * downloads, and look up items, paths and download state, with status changes pushed to clients
 * through StatusCallback.
 */
package com.selririx.praiseandworshipsong;

import android.app.PendingIntent;

/**
 * What a client of the audio cache can ask of it. AudioCacheService implements it and hands itself
 * out through a ServiceBinder.
 */
public interface CacheController {

    /**
     * Told of every status change of a cached item.
     */
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void preload(String fileName);

    void switchFile(String fileName);

    boolean download(String key, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadQuiet(String key);

    void cancelDownload(String key);

    boolean deleteCache(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isDownloaded(String key);

    String getFilePath(String key);
}
