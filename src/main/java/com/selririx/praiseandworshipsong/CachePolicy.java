/*
 * Static checks that gate caching: writing needs a writable external mount, keeping files needs
 * any readable mount, and starting queued downloads needs a connected network.
 */
package com.selririx.praiseandworshipsong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * What the audio cache may do right now, answered from the device's state. The cached files live
 * in the app's directory on external storage (AudioCacheMap.getDirectoryPath).
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /**
     * Files may be downloaded into or deleted from the cache: its storage is mounted writable.
     */
    public static boolean isCacheAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloaded files may stay pinned: their storage can at least be read.
     */
    public static boolean keepCached() {
        String state = Environment.getExternalStorageState();

        // A read-only mount passes here but fails isCacheAllowed, so files can stay pinned but can
        // be neither added nor removed.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Queued downloads may start now: the device has a connected network.
     */
    public static boolean downloadQueued() {
        Context context = AndromoApplication.getAppContext();

        // Without an app context no network check can be made, so queued downloads wait.
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both lead to false.
        NetworkInfo network = (connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null);

        return network != null && network.isConnected();
    }
}
