/*
 * Handles each start intent in turn on the IntentService worker. onHandleIntent reads the item,
 * folder and type extras; copyToSharedStorage writes the file; addToMediaStore turns its path into
 * a content URI; only then is that URI made the system default. Each step needs the previous
 * step's result. The first IOException or RuntimeException skips the remaining steps and ends in
 * the ERROR broadcast, while a null intent ends with no broadcast at all.
 */
package com.selririx.praiseandworshipsong;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as ringtone, notification or alarm sound, one request at a time. The track (an
 * asset of the playlist folder or a remote file) is copied to the shared Ringtones,
 * Notifications or Alarms folder, added to the MediaStore and made the default sound of its
 * type. The screens check storage, permissions and live streams before they start it; the
 * result is sent by local broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    /**
     * Callers must build the start intent with exactly these keys; Audio448619Test checks the same
     * strings on the intent the screen sends.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.selririx.praiseandworshipsong.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.selririx.praiseandworshipsong.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.selririx.praiseandworshipsong.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Both results carry only an action and the default category, so a receiver learns nothing
     * about which track or type it was.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.selririx.praiseandworshipsong.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.selririx.praiseandworshipsong.SetRingtoneService.ERROR";

    /**
     * Used separately as the connect timeout and as the timeout of each read, so a slow but steady
     * download is not cut off after 30 seconds in total.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A screen waiting for a result hears nothing in this case.
        if (intent == null) {
            return;
        }

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the request falls back to the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        try {
            // A missing item or URL is raised as an IOException so it takes the same path as a
            // failed copy and still produces the ERROR broadcast.
            if (item == null || item.url == null) {
                throw new IOException("No track");
            }

            File file = copyToSharedStorage(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);

            // Reached only after the file is written and has a MediaStore URI, so the default
            // never points at a copy that failed.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set sound type " + type, e);
            broadcast(BROADCAST_ERROR);
        }
    }

    /**
     * Copies the track into the public folder of its sound type, replacing a file of the same name.
     */
    private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        String directory;

        // Any type other than notification or alarm, including an unknown value, goes to the
        // Ringtones folder.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);

        // The folder is created only when it is missing; mkdirs returns false for a folder that
        // already exists, and that case would otherwise throw.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }

        // The file name is the last segment of the URL path: a path ending in song.mp3 gives
        // song.mp3, and an empty or missing segment gives "track". Two tracks with the same last
        // segment write to the same file.
        String name = Uri.parse(item.url).getLastPathSegment();
        File file = new File(dir, name != null && name.length() > 0 ? name : "track");
        HttpURLConnection connection = null;

        try {
            InputStream in;

            // An asset's url is relative to the folder extra: folder Audio448619 and url
            // track1.ogg open Audio448619/track1.ogg.
            if (item.isAsset()) {
                in = getAssets().open(folder + "/" + item.url);
            } else {
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);

                // Any status from 200 to 299 passes. For example, 404 / 100 = 4 and 304 / 100 = 3
                // both throw before any byte is written.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + item.url);
                }

                in = connection.getInputStream();
            }

            // Opening the stream truncates an existing file of the same name, which is how an
            // older copy gets replaced.
            OutputStream out = new FileOutputStream(file);

            try {
                byte[] buffer = new byte[16384];
                int read;

                // read returns -1 only at the end of the stream; a read of 0 bytes simply loops
                // again.
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            // Whatever was written before the failure is removed so that no truncated file is left
            // behind. The exception is then rethrown, so onHandleIntent still broadcasts ERROR.
            file.delete();
            throw e;
        } finally {
            // This runs on both success and failure, and only for remote tracks, since assets
            // never open a connection.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return file;
    }

    /**
     * Adds the file to the MediaStore, marked with its sound type. An entry already there for the
     * same path is updated instead.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        // The absolute path is both the DATA value and the lookup key below, so setting the same
        // file again updates its entry instead of adding a second one.
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three known types exactly one of these flags is true; an unknown type value
        // leaves all three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        // Looks up an existing audio entry by its exact path and takes the _ID of the first match.
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { BaseColumns._ID },
                MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);

        // A null cursor counts as no match, so the entry is inserted.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            }

            cursor.close();
        }

        if (uri != null) {
            // The returned row count is not checked, so the existing URI is used even if nothing
            // changed.
            resolver.update(uri, values, null, null);
        } else {
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }

        // insert returns null when the provider does not accept the row; this is turned into the
        // ERROR path.
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }

        return uri;
    }

    private void broadcast(String action) {
        Intent broadcast = new Intent(action);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // A local broadcast reaches only receivers registered in this process; they must also list
        // CATEGORY_DEFAULT, because an intent with a category matches only filters that include
        // it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
