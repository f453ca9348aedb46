/*
 * Mutable record of one cached track: pinned flag, file path, download or playback status and a
 * saved position. copy gives a separate object holding the same four values, so changes to it do
 * not reach the original.
 */
package com.selririx.praiseandworshipsong;

/**
 * One cache record, kept per track URL by AudioCacheMap.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    // True while the downloaded file is kept in the cache
    public boolean pinned;

    // Absolute path of the cached file, "" when none was assigned
    public String filePath = "";

    /**
     * A fresh item and empty() both start at NONE.
     */
    public Status status = Status.NONE;

    // Saved playback position in milliseconds
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();

        item.pinned = pinned;
        item.filePath = filePath;
        item.status = status;
        item.progress = progress;

        return item;
    }
}
