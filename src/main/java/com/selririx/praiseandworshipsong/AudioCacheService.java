/*
 * Keeps an in-memory audio cache map for the current playlist file and coordinates separate
 * loader, saver, updater and downloader services that it starts with intents. Four inner receivers
 * handle the local broadcasts those services send back, update shared state (cacheMap, the
 * in-flight file names, pendingDownloads, activeDownloads and the change and save timestamps), and
 * re-broadcast results to clients. The download method raises activeDownloads and enters the
 * foreground; the receivers lower it as pending downloads end, saving changes and leaving the
 * foreground when it reaches zero. A static map of caches keyed by file name lets setCurrentFile
 * and mergePlaylist pick up a map that startSaver or setCurrentFile registered earlier.
 */
package com.selririx.praiseandworshipsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this object as a CacheController through ServiceBinder in onBind, while
 * started clients drive it through onStartCommand actions. The fields are read and written by the
 * receivers and callbacks without locks, and the receivers run on the main thread because
 * LocalBroadcastManager dispatches there.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Handles results from the AudioCacheSaver service. A broadcast is acted on only when its file
     * name equals savingFileName, so a late result for an earlier save cannot clear the marker of
     * the save now running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String lastSaved;

            // A successful save moves lastSaveTime past lastChangeTime, so hasChanges returns
            // false until the next status change.
            if ("com.selririx.praiseandworshipsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Saving finished, inform clients
                lastSaved = intent.getStringExtra(EXTRA_FILENAME);
                // Example: savingFileName is "A" and a SAVED broadcast arrives for "B"; nothing
                // changes, and "A" still blocks a second save of "A" in startSaver.
                if (lastSaved != null && lastSaved.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(lastSaved);

                    // Clearing the marker lets startSaver accept this same file name again,
                    // because startSaver refuses a name equal to savingFileName.
                    savingFileName = "";

                    // A queued load waits until the save finishes and is started here. It is then
                    // cleared even if startLoader declined because that file was already loading.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        String filename = nextFileName;

                        startLoader(filename);
                        nextFileName = "";
                    }
                }
            } else if ("com.selririx.praiseandworshipsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Saving cancelled, inform clients
                lastSaved = intent.getStringExtra(EXTRA_FILENAME);
                // Unlike SAVED, lastSaveTime is left alone, so hasChanges stays true and the next
                // saveIfChanged tries again.
                if (lastSaved != null && lastSaved.equals(savingFileName)) {
                    broadcastCancelled(lastSaved);
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        String filename = nextFileName;

                        startLoader(filename);
                        nextFileName = "";
                    }
                }
            } else if ("com.selririx.praiseandworshipsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Saving failed, inform clients
                lastSaved = intent.getStringExtra(EXTRA_FILENAME);
                // broadcastError sends an empty EXTRA_FILE, so clients learn that a save failed
                // but not which file failed.
                if (lastSaved != null && lastSaved.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        String filename = nextFileName;

                        startLoader(filename);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the AudioCacheLoader service. A load either replaces the current map
     * (plain load of currentFileName) or is merged into it (MERGE_AND_DELETE, as started by
     * preload).
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String lastLoaded;

            if ("com.selririx.praiseandworshipsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Loading finished, inform clients
                lastLoaded = intent.getStringExtra(EXTRA_FILENAME);
                if (lastLoaded != null && lastLoaded.length() > 0) {
                    // Merge loads come from preload and are for a file other than the current one,
                    // so they go through mergePlaylist instead of setCurrentFile.
                    if (intent.getBooleanExtra("com.selririx.praiseandworshipsong.extra.MERGE_AND_DELETE", false)) {
                        // mergePlaylist returns false when no cache is registered under that name
                        // or the name is the current file; in that case no LOADED notice is sent.
                        if (mergePlaylist(lastLoaded)) {
                            // Playlist merged, broadcast loaded notice
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(lastLoaded);
                        }
                    } else if (lastLoaded.equals(currentFileName)) {
                        // With mergeOldCurrent true, the entries held in memory before the load
                        // are merged into the registered map for this file, which then becomes
                        // cacheMap.
                        setCurrentFile(lastLoaded, true);

                        if (lastLoaded.equals(nextFileName)) {
                            nextFileName = "";
                        }
                        // Playlist loaded, broadcast loaded notice
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(lastLoaded);

                        loadingFileName = "";
                    }
                }
            } else if ("com.selririx.praiseandworshipsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Loading cancelled, inform clients
                lastLoaded = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load being tracked in loadingFileName is reported, and clearing it lets
                // startLoader accept that name again.
                if (lastLoaded!=null && lastLoaded.equals(loadingFileName)) {
                    broadcastCancelled(lastLoaded);
                    loadingFileName = "";
                }
            } else if ("com.selririx.praiseandworshipsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String missingFile = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file during a merge load is recorded in preferences, so preload will
                // skip that name from now on; no client is told.
                if (intent.getBooleanExtra("com.selririx.praiseandworshipsong.extra.MERGE_AND_DELETE",false)) {
                    markNotFound(AudioCacheService.this,missingFile);
                } else {
                    // A missing current file is reported as a generic error with an empty
                    // EXTRA_FILE.
                    if (missingFile!=null && missingFile.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.selririx.praiseandworshipsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String failedFile = intent.getStringExtra(EXTRA_FILENAME);
                // Errors during merge loads are dropped; only the tracked plain load is reported
                // and cleared.
                if (!intent.getBooleanExtra("com.selririx.praiseandworshipsong.extra.MERGE_AND_DELETE",false)) {
                    if (failedFile!=null && failedFile.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts when a download
     * finishes for a playlist file that is not the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String key;
            String path;

            if ("com.selririx.praiseandworshipsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {

                    path = intent.getStringExtra(EXTRA_PATH);

                    // The autoplay PendingIntent rides along in the extras copied from the
                    // downloader broadcast, so playback can start once the other file has been
                    // updated.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cancelled) {
                                // Cancelled, nothing to do here
                            }
                        }
                    }
                    // Only keys in pendingDownloads were counted into activeDownloads by download,
                    // so only those lower the counter.
                    if (isPending(key)) {
                        // Current download
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            // The set is dropped when empty, which keeps isPending on its cheap
                            // null path.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast downloaded
                        broadcastDownloaded(key, path);

                        // Example: with two downloads running the counter is 2; the first result
                        // makes it 1 and nothing else happens; the second makes it 0, which saves
                        // changes and removes the foreground notification.
                        activeDownloads--;

                        // The clamp keeps the counter from going below zero when more end events
                        // arrive than downloads were counted.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Broadcast downloaded
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.selririx.praiseandworshipsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only does the pending and counter bookkeeping; clients are
                // not told.
                key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // Current download
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.selririx.praiseandworshipsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update does the same bookkeeping as a cancelled one and also sends no
                // broadcast.
                key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {

                    if (isPending(key)) {
                        // Current download
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }

                        }
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each one is checked against the current file and the
     * current map before cacheMap, pendingDownloads, activeDownloads or the progress notification
     * are changed.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

            // currentFile is true when the download was started while this broadcast's playlist
            // file was current. Broadcasts tagged with another file are still handled if cacheMap
            // already holds the key.
            boolean currentFile = false;


            // Whether the broadcast belongs to the current cache file
            if (fileName != null && fileName.equals(currentFileName)) {
                currentFile = true;
            }

            // Marking the key pending here does not raise activeDownloads; only download does
            // that.
            if ("com.selririx.praiseandworshipsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Downloading started, inform clients
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (currentFile || cacheMap.hasItem(key))) {
                    final String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);

                    addPending(key);

                    // Broadcast started
                    broadcastDownloading(key,path);
                }
            }

            // Separate if statements, not else-if, but each compares the same action, so at most
            // one branch runs per broadcast.
            if ("com.selririx.praiseandworshipsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Downloading finished, inform clients
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (currentFile || cacheMap.hasItem(key)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is flagged as downloaded before its status is set, so anything
                        // reacting to the status change already sees it as downloaded.
                        cacheMap.setDownloaded(key,true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cancelled) {
                                    // Cancelled, nothing to do here
                                }
                            }
                        }

                        // This must be computed before the key is removed from pendingDownloads
                        // below, or isPending would always be false here.
                        boolean currentDownload = (currentFile || isPending(key));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }

                        }

                        broadcastDownloaded(key,path);

                        // Downloads of the current file and pending keys lower the counter. When
                        // the counter reaches zero the map is saved and the foreground
                        // notification is removed.
                        if (currentDownload) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                    // A download tagged with another playlist file still has to be recorded in
                    // that file, so the result is passed to AudioCacheUpdater. This happens even
                    // when the current map also held the key and was updated above.
                    if (!currentFile) {
                        // Not current download, need to record result in another file
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (fileName != null && !fileName.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {

                            Intent updateIntent = new Intent(getApplicationContext(), AudioCacheUpdater.class);

                            updateIntent.setAction("com.selririx.praiseandworshipsong.AudioCacheUpdater.action.SET_DOWNLOADED");
                            if (intent != null) {
                                // All original extras are copied first, including the autoplay
                                // ones, then the file name, key and path are set explicitly on
                                // top.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
                            updateIntent.putExtra(EXTRA_KEY, key);
                            updateIntent.putExtra(EXTRA_PATH, path);

                            Context c = AudioCacheService.this;

                            // The updater is started as a foreground service, so it can run while
                            // this service is not in the foreground.
                            ContextCompat.startForegroundService(c, updateIntent);

                        }
                    }
                }

            }

            // Progress updates rewrite the same notification that download passed to
            // startForeground, using the byte counts narrowed to int.
            if ("com.selririx.praiseandworshipsong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Indicate progress
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (currentFile || cacheMap.hasItem(key))) {

                    long progressCount = intent.getLongExtra("com.selririx.praiseandworshipsong.extra.PROGRESS_BYTES", 0);
                    long progressTotal = intent.getLongExtra("com.selririx.praiseandworshipsong.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra(EXTRA_TO_PATH);


                    // Remove the directory
                    String displayName = "";

                    // Example: "/x/y/song.mp3" shows "song.mp3"; with no '/' the last '\\' is
                    // used; a path with neither is shown whole, and a null path shows empty text.
                    if (path != null) {
                        displayName = path;
                        int lastPathIndex = displayName.lastIndexOf('/');

                        if (lastPathIndex < 0) {
                            lastPathIndex = displayName.lastIndexOf('\\');
                        }

                        if (lastPathIndex >= 0) {
                            displayName = displayName.substring(lastPathIndex + 1);
                        }
                    }

                    // The builder is shared, so this content text stays on it until download
                    // resets it to an empty string.
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) progressTotal, (int) progressCount, false)
                            .build();

                    // The same notification id as startForeground is used, so this updates the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            }

            // A cancelled download sets the item status and does the same pending and counter
            // bookkeeping as a finished one, but sends no client broadcast of its own.
            if ("com.selririx.praiseandworshipsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Downloading cancelled, inform clients
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (currentFile || cacheMap.hasItem(key)) {

                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);


                        // This is computed before removal from pendingDownloads, for the same
                        // reason as in the DOWNLOADED branch.
                        boolean currentDownload = currentFile || isPending(key);

                        if (currentDownload) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }

                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }


                    }

                }
            }

            // A failed download sets the ERROR status, reports the failure, then does the usual
            // pending and counter bookkeeping.
            if ("com.selririx.praiseandworshipsong.FileDownloader.broadcast.ERROR".equals(action)) {
                // Downloading failed, inform clients
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (currentFile || cacheMap.hasItem(key)) {

                        cacheMap.setStatus(key,CacheItem.Status.ERROR);

                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        // A non-empty message is forwarded in EXTRA_ERROR_MESSAGE with the key in
                        // EXTRA_FILE; otherwise the generic error with an empty EXTRA_FILE is sent.
                        if (message != null && message.length() > 0) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra(EXTRA_FILE, key);
                            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);

                            localBroadcastManager.sendBroadcast(broadcastIntent);

                        } else {
                            broadcastError();
                        }

                        // Computed after the error broadcast but before the key leaves
                        // pendingDownloads, so isPending still reflects the download that just
                        // failed.
                        boolean currentDownload = currentFile || isPending(key);

                        if (currentDownload) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }

                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                }
            }

        }
    }



    /**
     * Actions handled by onStartCommand; ACTION_START and ACTION_SET_ITEM are accepted there but
     * do nothing.
     */
    public static final String ACTION_SAVE = "com.selririx.praiseandworshipsong.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD = "com.selririx.praiseandworshipsong.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.selririx.praiseandworshipsong.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.selririx.praiseandworshipsong.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.selririx.praiseandworshipsong.AudioCache.action.DELETE";
    public static final String ACTION_START = "com.selririx.praiseandworshipsong.AudioCache.action.START";

    /**
     * Every broadcast this service sends goes through localBroadcastManager with CATEGORY_DEFAULT,
     * so receivers must be registered locally with that category.
     */
    public static final String BROADCAST_SAVED = "com.selririx.praiseandworshipsong.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.selririx.praiseandworshipsong.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.selririx.praiseandworshipsong.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.selririx.praiseandworshipsong.AudioCache.broadcast.ERROR";

    public static final String BROADCAST_DOWNLOADING = "com.selririx.praiseandworshipsong.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.selririx.praiseandworshipsong.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.selririx.praiseandworshipsong.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.selririx.praiseandworshipsong.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGE = "com.selririx.praiseandworshipsong.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extras shared with the loader, saver, updater and downloader services and with clients; the
     * receivers above read these keys back from their broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.selririx.praiseandworshipsong.extra.FILENAME";
    public static final String EXTRA_OVERWRITE = "com.selririx.praiseandworshipsong.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.selririx.praiseandworshipsong.extra.AUTOPLAY";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.selririx.praiseandworshipsong.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_PATH = "com.selririx.praiseandworshipsong.extra.PATH";
    public static final String EXTRA_KEY = "com.selririx.praiseandworshipsong.extra.KEY";

    public static final String EXTRA_AUTOPLAY_INTENT = "com.selririx.praiseandworshipsong.extra.AUTOPLAY_INTENT";

    public static final String EXTRA_ONLY_IF_CHANGED = "com.selririx.praiseandworshipsong.extra.ONLY_IF_CHANGED";

    public static final String EXTRA_FROM_URI = "com.selririx.praiseandworshipsong.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.selririx.praiseandworshipsong.extra.TO_PATH";

    public static final String EXTRA_ERROR_MESSAGE = "com.selririx.praiseandworshipsong.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE ="com.selririx.praiseandworshipsong.extra.FILE";

    public static final String EXTRA_STATUS ="com.selririx.praiseandworshipsong.extra.STATUS";


    /**
     * Names of the save and load in flight. startSaver and startLoader refuse a name equal to
     * these, and the receivers clear them when the matching result arrives. onCreate sets both to
     * "" when it registers the receivers.
     */
    private String savingFileName;
    private String loadingFileName;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Both start at 0, so hasChanges is false until a status change, a load or a merge raises
     * lastChangeTime.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private String currentFileName = ""; // don't use null as an initializer

    /**
     * A load to start once the running save reports back; the saver receiver starts it and clears
     * the field, and startLoader clears it when it starts the same name.
     */
    private String nextFileName = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Number of downloads started by download that have not yet ended. It is kept at or above zero
     * by the receivers' clamps.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in progress; null rather than empty when no key is pending.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each update changes this same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Turns a delete outcome reported by AudioCacheMap into a DELETED or an error broadcast. It is
     * attached again to any map that becomes current in setCurrentFile or mergePlaylist.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String fileName, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fileName,path);
            } else {
                broadcastErrorMessage(fileName,getString(R.string.unable_to_delete_file,path));
            }
        }
    };


    /**
     * The current map. setCurrentFile and mergePlaylist replace it, and onDestroy sets it to null,
     * which is why the public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Optional extra callback, called after each STATUS_CHANGE broadcast.
     */
    private CacheController.StatusCallback statusListener;

    /**
     * Set as statusCallback on every map that becomes current. Each status change raises
     * lastChangeTime, so hasChanges turns true, then broadcasts the status name with the key in
     * EXTRA_FILE.
     */
    private CacheController.StatusCallback statusBroadcaster = new CacheController.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();

            broadcast.setAction(BROADCAST_STATUS_CHANGE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILE, key);

            localBroadcastManager.sendBroadcast(broadcast);

            if (statusListener!=null) {
                statusListener.onStatusChanged(key,status);
            }
        }
    };

    /**
     * Static, so registrations outlive a single service instance; it is created on first
     * registration as a ConcurrentHashMap.
     */
    private static Map<String,AudioCacheMap> instances; // Map of active instances

    /**
     * A null cache removes the registration for that name; a null or empty name is ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName!=null && fileName.length()>0) {
            if (instances==null) {
                // Create the instance map if needed
                instances = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (instances!=null) {
                // Register the instance
                if (cache!=null) {
                    instances.put(fileName, cache);
                } else {
                    instances.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * that name.
     */
    public static AudioCacheMap getCache(String fileName) {

        AudioCacheMap result = null;

        if (fileName!=null && fileName.length()>0 && instances != null) {
            // Find active AudioCacheMap instance
            result = instances.get(fileName);

        }

        return result;
    }

    /**
     * Saves the current map under currentFileName; startSaver ignores an empty name or a save of
     * that file already in flight.
     */
    private void saveIfChanged() {
        if (hasChanges()) {

            long now = System.currentTimeMillis();

            startSaver(currentFileName,cacheMap);

        }
    }

    /**
     * Stores a "notfound_" plus file name flag in the private "AudioCacheService" preferences, and
     * preload reads the same key. apply writes it in the background.
     */
    private static void markNotFound(Context c, String fileName) {

        if (fileName!=null && fileName.length()>0) {
            SharedPreferences preferences = c.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                // Record the missing file
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+fileName, true);
                    editor.apply();
                }
            }
        }

    }


    /**
     * Pinning is stored as the item's downloaded flag.
     */
    public void setPinned(String key, boolean pinned) {
        if (cacheMap!=null) {
            cacheMap.setDownloaded(key,pinned);

        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        if (cacheMap!=null) {
            cacheMap.setStatus(key,status);
        }
    }

    public void setProgress(String key, int progress) {
        if (cacheMap!=null) {
            cacheMap.setProgress(key,progress);
        }
    }

    /**
     * Only one load per name at a time: a name equal to loadingFileName is refused until a
     * receiver clears it. Unlike the saver, the loader is started as an ordinary service.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && ! fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

            loaderIntent.putExtra(EXTRA_FILENAME, fileName);

            loadingFileName = fileName;

            startService(loaderIntent);

            if (fileName.equals(nextFileName)) {
                nextFileName = "";
            }
        }


    }

    /**
     * The map is registered under fileName before the saver starts, so getCache(fileName) returns
     * this map while the save runs.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache!=null && ! fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);

            registerCache(fileName,cache);

            saverIntent.putExtra(EXTRA_FILENAME, fileName);

            savingFileName = fileName;

            // savingFileName is set before the saver starts, so a second request for the same name
            // arriving meanwhile is refused.
            ContextCompat.startForegroundService(this,saverIntent);
        }
    }

    /**
     * Set the current file, loading it if needed.
     * @param fileName The name of the file to load
     * @param mergeOldCurrent Whether we should merge the existing cache with the old current one
     */
    private void setCurrentFile(String fileName, boolean mergeOldCurrent) {
        // With no registered cache, a load is started and meanwhile an empty map becomes current,
        // or with mergeOldCurrent the current map, which keeps its entries for the load to merge.
        AudioCacheMap cache = getCache(fileName);

        if (cache==null) {
            // No active cache for this filename, create a new one unless the current one is kept
            if (!mergeOldCurrent || cacheMap==null) {
                cacheMap = new AudioCacheMap(deleteListener);
            }
            // The status callback is attached whether the map is new or kept, so changes made
            // while the load runs still raise lastChangeTime and reach clients.
            cacheMap.statusCallback = statusBroadcaster;
            registerCache(fileName,cacheMap);
            // Example: switchFile("B") with nothing registered under "B" registers a fresh map and
            // starts the load; on LOADED, setCurrentFile("B", true) finds that map through
            // getCache, and since it is already cacheMap nothing is merged.
            startLoader(fileName);
        } else {
            // A cache for this file is already registered, use it
            cache.deleteListener = deleteListener;
            // Listeners are attached again because a registered map may have been created by
            // another path without them.
            cache.statusCallback = statusBroadcaster;

            // The current map's entries are merged into the registered one, which then replaces
            // cacheMap; when both are the same object there is nothing to merge.
            if (mergeOldCurrent
                    && cacheMap !=null && cache != cacheMap) {
                cache.merge(cacheMap);
            }

            cacheMap = cache;
        }

        // currentFileName changes only after cacheMap is in place, so receivers comparing against
        // it see a matching map.
        currentFileName = fileName;

    }


    /**
     * Example: a status change at time 100 and a save at time 90 gives true; a later SAVED at time
     * 110 makes it false.
     */
    private boolean hasChanges() {
        return (lastChangeTime > lastSaveTime);
    }


    /**
     * The channel id "audio_cache" matches the channel that onCreate registers on Android O and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            // First time we've been called. Let's set up the notification
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    /**
     * A null or empty name, or one already being saved, is ignored by startSaver.
     */
    private void saveCache(String fileName) {
        // Save the cache under the given file name

        startSaver(fileName, cacheMap);


    }

    /**
     * ArraySet keeps each key once, so repeated DOWNLOADING broadcasts for one key do not add
     * duplicates.
     */
    private void addPending(String key) {
        if (pendingDownloads==null) {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(key);
    }


    public AudioCacheService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service as a CacheController.
        return new ServiceBinder<CacheController>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // The broadcast manager must be set before any receiver is registered or any broadcast is
        // sent, since all of them go through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O, and there the foreground notification
        // needs a registered channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Register the audio cache notification channel
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map equal to AudioCacheMap.EMPTY is replaced so that this service never writes into
        // that shared instance.
        if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusCallback = statusBroadcaster;

        // Each receiver is created and registered once, guarded by its null check; onDestroy
        // unregisters it and sets it back to null.
        if (downloaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.selririx.praiseandworshipsong.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.selririx.praiseandworshipsong.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.selririx.praiseandworshipsong.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.selririx.praiseandworshipsong.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selririx.praiseandworshipsong.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();

            if (downloaderReceiver!=null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver==null) {
            IntentFilter filter = new IntentFilter("com.selririx.praiseandworshipsong.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.selririx.praiseandworshipsong.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.selririx.praiseandworshipsong.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver!=null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with an empty saving marker lets the first save go ahead.
                savingFileName = "";
            }
        }

        if (loaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.selririx.praiseandworshipsong.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.selririx.praiseandworshipsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.selririx.praiseandworshipsong.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.selririx.praiseandworshipsong.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver!=null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starting with an empty loading marker lets the first load go ahead.
                loadingFileName = "";
            }
        }

        if (updaterReceiver==null) {
            IntentFilter filter = new IntentFilter("com.selririx.praiseandworshipsong.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.selririx.praiseandworshipsong.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.selririx.praiseandworshipsong.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver!=null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }


    @Override
    public void onDestroy() {

        // Receivers are unregistered first so that no broadcast reaches them after cacheMap is set
        // to null below.
        if (downloaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver!=null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver!=null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save must run before cacheMap is set to null, because startSaver passes and
        // registers that map.
        saveIfChanged();

        // Listeners are detached so a map that stays registered in the static instances map no
        // longer calls into this destroyed service.
        if (cacheMap!=null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }


    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    /**
     * Started requests are routed by action; START_NOT_STICKY means the service is not recreated
     * for these after being killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();



        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE)) {

            String fileName = intent.getStringExtra(EXTRA_FILENAME);


            // A missing or empty name falls back to the current file; if both are empty, saveCache
            // is then ignored by startSaver.
            if (fileName==null || fileName.length()==0) {
                if (currentFileName!=null && currentFileName.length()>0) {
                    // Default: the current file
                    fileName = currentFileName;
                }
            }

            // Example: with ONLY_IF_CHANGED true and no change since the last save, nothing is
            // saved; without the extra, a save is always requested.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,false)
                    || hasChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD)) {

            String fileName = intent.getStringExtra(EXTRA_FILENAME);


            if (fileName==null || fileName.length()==0) {
                if (currentFileName!=null && currentFileName.length()>0) {
                    // Default: the current file
                    fileName = currentFileName;
                }
            }

            startLoader(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The result of download is not used here; outcomes reach clients through broadcasts.
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // Don't restart if killed
        return START_NOT_STICKY;


    }


    /**
     * Returning true makes Android call onRebind, rather than onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Loads another playlist file in merge mode, unless it was flagged as missing or is the
     * current file. The loader receiver then passes it to mergePlaylist, which merges the current
     * map into it and deletes that file.
     */
    @Override
    public void preload(String filename) {
        if (filename.length()>0) {

            boolean notFound = false;

            if (filename.length()>0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    // Get preferences
                    notFound = preferences.getBoolean("notfound_"+filename, false);
                }
            }

            if (!notFound && !filename.equals(currentFileName)) {

                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

                loaderIntent.putExtra(EXTRA_FILENAME, filename);
                loaderIntent.putExtra("com.selririx.praiseandworshipsong.extra.MERGE_AND_DELETE",true);

                startService(loaderIntent);
            }
        }
    }

    /**
     * Switching saves the outgoing map under its own name before the new file becomes current.
     * With no current name yet, the in-memory map is merged into the new file instead of being
     * dropped.
     */
    @Override
    public void switchFile(String filename) {

        if (filename.length()>0) {
            if (cacheMap!=null) {
                if (filename.equals(currentFileName)) {
                    // We're already on that file, no action needed.
                    return;
                }

                if (currentFileName !=null && currentFileName.length()>0) {

                    // Registering first means the map being saved can still be found through
                    // getCache under the old name.
                    registerCache(currentFileName, cacheMap);
                    saveCache(currentFileName);

                } else {
                    // No current file yet, merge the current cache into the new one
                    setCurrentFile(filename,true);
                    return;
                }
            }

            // Switch to the new file
            setCurrentFile(filename,false);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * False for a null key and whenever the set has been dropped because it is empty.
     */
    final boolean isPending(String key) {
        return (pendingDownloads!=null && key!=null && pendingDownloads.contains(key));
    }

    /**
     * Returns true when the key is already pending, already cached on disk, or a download was
     * started. Returns false for a null map, a null or empty key, or when CachePolicy disallows
     * caching.
     */
    @Override
    public boolean download(String key, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {
        String path;

        if (isPending(key)) {
            return true;
        }

        if (cacheMap!=null && key!=null && key.length() > 0) {
            // A key flagged as downloaded whose file no longer exists falls through and is
            // downloaded again.
            if (!overwriteExisting && cacheMap.isDownloaded(key)) {

                String previousDestination = cacheMap.getFilePath(key);
                File previousFile = new File(previousDestination);

                if (previousFile.exists()) {
                    cacheMap.setStatus(key,CacheItem.Status.READY);
                    // File already cached
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_FROM_URI, key);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, previousDestination);

                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return true;
                }

            }

            // When caching is not allowed nothing is queued and the method returns false.
            if (CachePolicy.isCacheAllowed()) {

                cacheMap.setStatus(key,CacheItem.Status.QUEUED);
                // No previous download, go ahead and download it

                File destination = new File(cacheMap.getDirectoryPath());


                // Create the cache directory
                destination.mkdirs();

                // The path is generated and recorded in the map before the downloader starts, and
                // the intent reads it back through getFilePath.
                path = cacheMap.generateFilePath(key);

                // Record the path
                cacheMap.setPath(key,path);


                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra(EXTRA_FROM_URI, key);

                downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(key));

                downloadIntent.putExtra("com.selririx.praiseandworshipsong.extra.ACCEPT_HEADER", "audio/*");

                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);

                // The download is tagged with the current file, so if the user switches playlists
                // before it ends, FileDownloaderReceiver can send the result to the updater for
                // this file.
                downloadIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);

                long timestamp = System.currentTimeMillis();

                downloadIntent.putExtra("com.selririx.praiseandworshipsong.extra.TIMESTAMP", timestamp);

                if (autoplayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }

                // The overwrite extra sent to the downloader is always false, whatever
                // overwriteExisting was.
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);

                // A list of MIME types passed to the downloader as unacceptable, here only
                // text/html.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

                unacceptableMimeTypes.add("text/html");

                downloadIntent.putStringArrayListExtra("com.selririx.praiseandworshipsong.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Counted only for a download that is started. The receivers decrement the counter
                // when a pending download ends, and stopForeground runs once it reaches zero.
                activeDownloads++;

                // The service enters the foreground before the download service starts, and stays
                // there until activeDownloads returns to zero.
                startForeground(R.id.audio_download_notification, notification);

                startService(downloadIntent);

                // The key is marked pending only after startService, so isPending is still false
                // during this call's own early check.
                addPending(key);
                return true;
            }
        }

        return false;
    }

    /**
     * DOWNLOADED carries the key in EXTRA_FROM_URI and the file path in EXTRA_TO_PATH.
     */
    void broadcastDownloaded(String key, String destination) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, destination);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * DELETED uses the same extras as DOWNLOADED, so clients can handle both the same way.
     */
    void broadcastDeleted(String key, String path) {

        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A download with no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public boolean downloadQuiet(String key) {
        return download(key, false,false, null);
    }


    /**
     * Only a queued or downloading item is cancelled. The outcome comes back as a CANCELLED
     * broadcast handled by FileDownloaderReceiver, which does the bookkeeping.
     */
    @Override
    public void cancelDownload(String key) {
        if (cacheMap!=null && key!=null && key.length()>0) {

            CacheItem.Status status = cacheMap.getStatus(key);

            if (status==CacheItem.Status.QUEUED || status==CacheItem.Status.DOWNLOADING) {

                Intent intent = new Intent("com.selririx.praiseandworshipsong.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra("com.selririx.praiseandworshipsong.extra.TIMESTAMP", System.currentTimeMillis());
                // The current file name is sent along with the key, as download does.
                intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);

                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteCache(final String key) {

        // Returns true whenever the item is flagged as downloaded, even if the path is empty or
        // the deletion fails later; the real outcome reaches clients as DELETED or an error
        // broadcast.
        if (cacheMap!=null && key!=null && key.length()>0 && CachePolicy.isCacheAllowed()) {
            // We're allowed to delete the file from storage, carry on
            if (cacheMap.isDownloaded(key)) {
                // This cached file is valid, we can operate on it

                // Mark as unavailable and available for download again in the cache map
                // so we don't have a case where one is marked as available while the file is actually
                // gone

                final String path = cacheMap.getFilePath(key);

                if (path!=null && path.length()>0) {
                    File cacheFile = new File(path);

                    if (cacheFile.exists()) {


                        // The file exists, try deleting it

                        // Anything that caches or doesn't use the cache to check should be prepared to deal with
                        // the possibility that the file hasn't been deleted yet but that it's no longer there.

                        FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean deleted) {
                                // The downloaded flag is cleared only after the file is really
                                // gone, so the map never points at a deleted file as cached.
                                if (deleted) {
                                    cacheMap.setDownloaded(key, false);

                                    cacheMap.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
                                }
                            }
                        } );

                        deleter.execute(path);
                    } else {
                        // Doesn't exist, invalidate it in the cache and set the status to READY
                        cacheMap.setDownloaded(key, false);

                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }

                return true;

            }
        }

        return false;
    }

    /**
     * These queries fall back to empty results after onDestroy has set cacheMap to null.
     */
    @Override
    public CacheItem getItem(String key) {
        if (cacheMap!=null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public boolean hasItem(String key) {
        if (cacheMap!=null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }


    @Override
    public boolean isDownloaded(String key) {
        if (cacheMap!=null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    @Override
    public String getFilePath(String key) {
        if (cacheMap!=null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, fileName);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, fileName);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Generic error with an empty EXTRA_FILE, used when no message or file name is known.
     */
    void broadcastError() {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILE,  "");

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The current map is merged into the imported one, and the imported one becomes cacheMap.
     * Example: current "A" with items x and y, imported "B" with item z; afterwards cacheMap holds
     * all three and is registered under "A", while "B" is deleted and flagged as not found.
     */
    boolean mergePlaylist(String playlistName) {

        boolean result = false;

        // Merge the cache registered for the given file into the current one,
        // then delete that file.
        if (playlistName!=null && playlistName.length()>0 && ! playlistName.equals(currentFileName)) {

            AudioCacheMap importedAudioCache = getCache(playlistName);

            if (importedAudioCache!=null) {
                importedAudioCache.deleteListener = deleteListener;
                importedAudioCache.statusCallback = statusBroadcaster;

                if (importedAudioCache!=cacheMap && cacheMap!=null) {
                    importedAudioCache.merge(cacheMap);
                }

                cacheMap = importedAudioCache;

                // Register the merged cache under the current file name
                registerCache(currentFileName, cacheMap);
                // getFileStreamPath resolves the name in the app's private files directory, where
                // the imported file is looked for.
                File temp = getFileStreamPath(playlistName);

                // Delete the imported file
                String deletePath = temp.getAbsolutePath();

                if (temp.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean deleted) {
                            // Nothing to do
                        }
                    }).execute(deletePath);
                }

                // Mark as non-existing so it isn't loaded again
                markNotFound(this,playlistName);

                // Remove the instance from the list
                if (playlistName!=null && playlistName.length()>0 && instances!=null) {
                    // The imported map now lives on under the current name only.
                    instances.remove(playlistName);
                }

                result = true;

            }

        }

        return result;
    }

    /**
     * Unlike broadcastError, this names the file or key in EXTRA_FILE and carries a readable
     * message.
     */
    void broadcastErrorMessage(String fileName, String message) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_FILE, fileName);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent after the key has been marked pending and its status set to DOWNLOADING.
     */
    void broadcastDownloading(String key, String path) {
        // Broadcast started
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent only for the save that matched savingFileName, after lastSaveTime is updated.
     */
    void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, fileName);

        localBroadcastManager.sendBroadcast(broadcast);
    }

}
