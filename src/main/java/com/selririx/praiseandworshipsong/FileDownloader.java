/*
 * IntentService that downloads one URL to one file per queued intent on its single worker thread,
 * writing to a ".part" file beside the target and renaming it into place only on success. Status,
 * progress and errors are broadcast locally with all request extras copied, so listeners can match
 * each broadcast to its request. ACTION_CANCEL is recorded in cancelRequests by onStartCommand on
 * the main thread, while a download may be running; the worker checks that map before connecting
 * and after every read. The cancel intent then passes through the queue and onHandleIntent ignores
 * it.
 */
package com.selririx.praiseandworshipsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Every broadcast carries the request's
 * extras, so the cache service can tell which cache file and key it belongs to.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.selririx.praiseandworshipsong.FileDownloader.action.CANCEL";

    public static final String EXTRA_ACCEPT_HEADER = "com.selririx.praiseandworshipsong.extra.ACCEPT_HEADER";
    public static final String EXTRA_TIMESTAMP = "com.selririx.praiseandworshipsong.extra.TIMESTAMP";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.selririx.praiseandworshipsong.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.selririx.praiseandworshipsong.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.selririx.praiseandworshipsong.extra.TOTAL_BYTES";

    private static final String BROADCAST = "com.selririx.praiseandworshipsong.FileDownloader.broadcast.";

    /**
     * Used as both the connect and the read timeout.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * At most one PROGRESS broadcast per half second while bytes arrive.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Time of the last cancel request per URI. A download requested before it is cancelled, a
     * later request for the same URI is not.
     */
    private static final Map<String, Long> cancelRequests = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Applied at once, while a download may be running on the worker thread
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

            if (uri != null) {
                // A cancel without TIMESTAMP uses the current time, which cancels every request
                // stamped earlier.
                cancelRequests.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }

        // Passing the intent on queues it as usual, so the IntentService keeps its normal
        // lifecycle.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

        // A request cancelled while it waited in the queue is reported without opening a
        // connection.
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED");
            return;
        }

        File destination = new File(path);

        // An existing target is left alone and reported as an error unless OVERWRITE is set.
        if (destination.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcastError(intent, "File exists: " + path);
            return;
        }

        broadcast(intent, "DOWNLOADING");

        // The target stays untouched until the whole body has been written.
        File partial = new File(path + ".part");
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);

            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int responseCode = connection.getResponseCode();

            // Only 2xx passes: 200 and 206 give 2; 304 gives 3; -1, for no valid response, gives
            // 0.
            if (responseCode / 100 != 2) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }

            String contentType = connection.getContentType();
            // "Audio/MPEG; charset=x" becomes "audio/mpeg"; Locale.US keeps the lowercasing the
            // same on every device. A missing header gives "", which fails only if "" is listed.
            String mimeType = (contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "");
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, "Unacceptable content type " + mimeType);
                return;
            }

            // getContentLength returns -1 when the length is unknown; it is clamped so PROGRESS
            // then carries a total of 0.
            long total = Math.max(0, connection.getContentLength());
            long count = 0;
            long lastProgress = 0;
            boolean cancelled = false;

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);

            try {
                byte[] buffer = new byte[16384];
                int read;

                // read returns -1 only at the end. Cancellation is checked before each chunk is
                // written, so the chunk read last is dropped.
                while ((read = in.read(buffer)) >= 0) {
                    if (isCancelled(intent)) {
                        cancelled = true;
                        break;
                    }

                    out.write(buffer, 0, read);
                    count += read;

                    long now = System.currentTimeMillis();

                    // lastProgress starts at 0, so the first chunk always broadcasts.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcastProgress(intent, count, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (cancelled) {
                partial.delete();
                broadcast(intent, "CANCELLED");
                return;
            }

            // The old file is removed first, because File.renameTo is not guaranteed to replace an
            // existing target.
            destination.delete();

            if (!partial.renameTo(destination)) {
                partial.delete();
                broadcastError(intent, "Unable to write " + path);
                return;
            }

            // A final PROGRESS with the full count, since the last chunks may have arrived inside
            // the interval.
            broadcastProgress(intent, count, total);
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Covers timeouts and stream errors; the partial file is removed and e.toString()
            // becomes the message.
            partial.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns after an HTTP or content-type
                // error.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelRequests.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        // A cancel at 1000 stops a request stamped 900 or 1000, but not one stamped 1100. A
        // request without TIMESTAMP counts as 0, so any recorded cancel for its URI stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private Intent createBroadcast(Intent request, String name) {
        Intent broadcast = new Intent(BROADCAST + name);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so receivers find FROM_URI, TO_PATH and their own extras.
        broadcast.putExtras(request);

        return broadcast;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(request, name));
    }

    private void broadcastProgress(Intent request, long count, long total) {
        Intent broadcast = createBroadcast(request, "PROGRESS");

        broadcast.putExtra(EXTRA_PROGRESS_BYTES, count);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, total);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcast = createBroadcast(request, "ERROR");

        broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
