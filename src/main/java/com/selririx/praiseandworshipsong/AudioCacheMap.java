/*
 * Keeps a HashMap from track URL to CacheItem and stores it as a versioned binary file. Each entry
 * in the file holds the key, pinned flag, path, status name and progress. Setters create a record
 * on first use through record(). Getters return copies or defaults, so no caller holds a live
 * record. Work that deletes files is collected under the lock and done after leaving it.
 */
package com.selririx.praiseandworshipsong;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per track URL. All methods are synchronized, since the service,
 * the screens' background tasks and the helper services reach it from different threads; the
 * callbacks run outside the lock.
 */
public class AudioCacheMap {

    /**
     * Told of each cached file the map deletes itself (a file replaced by another for the same key).
     */
    public interface DeleteListener {
        void onDelete(String fileName, String path, boolean deleted);
    }

    /**
     * A shared instance that starts empty and has no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Version of the index file format written by save()
    private static final int FORMAT_VERSION = 1;

    /**
     * Volatile because it can be set from another thread. deleteFile reads it once into a local,
     * so a change between the null check and the call cannot reach a null.
     */
    volatile DeleteListener deleteListener;

    /**
     * Called by setStatus after the lock is released. When it is null, no one is told of status
     * changes.
     */
    volatile CacheController.StatusCallback statusCallback;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the record, or an empty one when the key is unknown.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);

        // Unlike the setters, a lookup of an unknown key adds no record to the map.
        return (item != null ? item.copy() : CacheItem.empty());
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);

        return (item != null ? item.status : CacheItem.Status.NONE);
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            // record() adds an empty record for a new key, so setting a status also registers the
            // key.
            record(key).status = status;
        }

        // Read into a local after the lock is released, so a callback cleared meanwhile cannot be
        // called as null.
        CacheController.StatusCallback callback = statusCallback;

        if (callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        // The pinned flag set here is what merge and isDownloaded test.
        record(key).pinned = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);

        return (item != null && item.pinned);
    }

    public synchronized void setProgress(String key, int progress) {
        record(key).progress = progress;
    }

    /**
     * Absolute path of the file cached for the key, "" when there is none.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);

        return (item != null ? item.filePath : "");
    }

    /**
     * Records the file for the key. A different file recorded before is deleted.
     */
    public void setPath(String key, String path) {
        String oldPath;

        synchronized (this) {
            CacheItem item = record(key);

            oldPath = item.filePath;
            item.filePath = path;
        }

        // Example: a record at a.mp3 set to b.mp3 deletes a.mp3. Setting a.mp3 again, or giving a
        // first path while the old one is empty, deletes nothing.
        if (oldPath.length() > 0 && !oldPath.equals(path)) {
            deleteFile(key, oldPath);
        }
    }

    /**
     * A path in the cache directory that no file has yet, named after the key's hash and keeping
     * the extension of the URL.
     */
    public String generateFilePath(String key) {
        // The base name is the key's hashCode in hex, so two URLs with equal hashes get the same
        // base name. The loop below tells their files apart with _1, _2 suffixes.
        String name = Integer.toHexString(key.hashCode());
        String extension = "";
        int dot = key.lastIndexOf('.');

        if (dot > key.lastIndexOf('/') && key.length() - dot <= 5) {
            extension = key.substring(dot);
        }

        File file = new File(getDirectoryPath(), name + extension);

        // Only files on disk are checked, not paths already recorded in the map. The loop stops at
        // the first name that is free.
        for (int n = 1; file.exists(); n++) {
            file = new File(getDirectoryPath(), name + "_" + n + extension);
        }

        return file.getAbsolutePath();
    }

    /**
     * The cache directory, in the app's own directory on external storage.
     */
    public String getDirectoryPath() {
        Context context = AndromoApplication.getAppContext();

        // The directory is only named here, not created.
        return new File(context.getExternalFilesDir(null), "audio_cache").getAbsolutePath();
    }

    /**
     * Takes in the other map's records. A record here is replaced unless it holds a downloaded
     * file and the other's doesn't; of two different files for one key the one dropped is deleted.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;

        // The other map is copied under its own lock, and only after that is this map locked, so
        // the two locks are never held together.
        synchronized (other) {
            otherItems = new HashMap<String, CacheItem>();

            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                otherItems.put(entry.getKey(), entry.getValue().copy());
            }
        }

        Map<String, String> dropped = new HashMap<String, String>();

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();

                // A downloaded record here is kept against an incoming one that isn't downloaded.
                // In every other case the incoming record replaces it.
                if (mine != null && mine.pinned && !theirs.pinned) {
                    continue;
                }

                // Example: mine at x.mp3 and theirs at y.mp3 puts x.mp3 in dropped. The same path,
                // or an empty own path, drops nothing.
                if (mine != null && mine.filePath.length() > 0 && !mine.filePath.equals(theirs.filePath)) {
                    dropped.put(entry.getKey(), mine.filePath);
                }

                items.put(entry.getKey(), theirs);
            }
        }

        // File deletion and the delete listener run only after this map's lock is released.
        for (Map.Entry<String, String> entry : dropped.entrySet()) {
            deleteFile(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Reads an index file written by save().
     */
    public static AudioCacheMap load(File file) throws IOException {
        // The loaded map has no delete listener, so deletions it makes later are reported to no
        // one unless one is set.
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

        try {
            // The version is checked before any entry is read, so a file in another format fails
            // with an IOException.
            if (in.readInt() != FORMAT_VERSION) {
                throw new IOException("Unknown cache index format: " + file);
            }

            // A count of zero or less reads no entries. A file shorter than its count fails with
            // EOFException from these reads, which is an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();

                item.pinned = in.readBoolean();
                item.filePath = in.readUTF();
                // valueOf throws IllegalArgumentException for an unknown status name, and the
                // catch below turns it into an IOException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();

                map.items.put(key, item);
            }
        } catch (IllegalArgumentException badStatus) {
            throw new IOException("Bad cache index: " + file, badStatus);
        } finally {
            in.close();
        }

        return map;
    }

    /**
     * Writes the index to a temporary file first and renames it, so a failed save leaves the old
     * index in place.
     */
    public synchronized void save(File file) throws IOException {
        // The temp file sits beside the target with .tmp added, so the rename stays within one
        // directory.
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));

        try {
            out.writeInt(FORMAT_VERSION);
            // load reads this count to know how many entries follow.
            out.writeInt(items.size());

            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();

                out.writeUTF(entry.getKey());
                out.writeBoolean(item.pinned);
                out.writeUTF(item.filePath);
                // The status is stored by its enum name, so renaming a constant makes older files
                // fail to load.
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }

        // When the rename fails, the temp file is removed and an IOException reaches the caller.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    // Callers hold the lock
    private CacheItem record(String key) {
        // A new key gets an empty record that is stored at once, so every setter leaves the key
        // present in the map.
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    private void deleteFile(String key, String path) {
        File file = new File(path);

        // A missing file is skipped silently. The listener hears only of files that existed, with
        // deleted false when removing one failed.
        if (file.exists()) {
            boolean deleted = file.delete();
            DeleteListener listener = deleteListener;

            if (listener != null) {
                listener.onDelete(key, path, deleted);
            }
        }
    }
}
