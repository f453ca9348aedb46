package com.selririx.praiseandworshipsong;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * A screen's list of tracks with its play order, current track and modes. Tracks keep the order of
 * the resource arrays; the play order (trackOrder) is what shuffle changes. Built by
 * {@link PlaylistExpander}, saved and loaded as JSON by {@link PlaylistLoader}.
 */
public class Playlist {
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Where the list came from: AUTOMATIC lists are built from the app's resource arrays.
     */
    enum PlaylistSource { AUTOMATIC }

    /**
     * Why the list moves on: the user asked for the next track, or the playing one completed.
     */
    enum AdvanceReason { MANUAL, COMPLETED }

    private static final Random random = new Random();

    /**
     * Owner id, the screen's class name; sent as the managers' PLAYLIST_ID.
     */
    String id;
    /**
     * Unique name of the list, e.g. "Audio448619/playlist_874762_495624_448619"; the part before
     * the last '/' is the asset folder.
     */
    String name;
    /**
     * Asset tracks are opened as assets/&lt;folder&gt;/&lt;url&gt;, or assets/&lt;url&gt; when empty.
     */
    String folder;
    PlaylistSource source;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Play order as track indexes, and the current place in it (-1 = none).
     */
    int[] trackOrder;
    int position;

    private final List<AudioItem> tracks;

    private Playlist(String id, String name, PlaylistSource source, ShuffleMode shuffleMode,
            RepeatMode repeatMode, List<AudioItem> tracks, int[] trackOrder, int position) {
        this.id = id;
        this.name = name;
        int slash = (name != null) ? name.lastIndexOf('/') : -1;
        this.folder = (slash > 0) ? name.substring(0, slash) : "";
        this.source = (source != null) ? source : PlaylistSource.AUTOMATIC;
        this.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
        this.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
        this.tracks = new ArrayList<AudioItem>(tracks);
        int count = this.tracks.size();
        if (isOrderOf(trackOrder, count)) {
            this.trackOrder = trackOrder.clone();
        } else {
            // A carried order that does not fit these tracks (a skeleton's is empty) starts over.
            this.trackOrder = new int[count];
            for (int i = 0; i < count; i++) {
                this.trackOrder[i] = i;
            }
            if (this.shuffleMode == ShuffleMode.SHUFFLE) {
                shuffleOrder(this.trackOrder);
            }
        }
        this.position = (position >= 0 && position < count) ? position : (count > 0 ? 0 : -1);
    }

    /**
     * True when some entry of the arrays is a remote playlist, which only the playlist manager
     * expands (on its worker thread); otherwise the list can be built at once with withTracks.
     */
    static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        for (int i = 0; i < files.length; i++) {
            if (isPlaylistEntry(i < types.length ? types[i] : null, files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before comparing the service's list with a new one. Comparisons need no shared
     * state, so there is nothing to do.
     */
    static void prepare() {
    }

    private static boolean isPlaylistEntry(String type, String file) {
        if ("playlist".equalsIgnoreCase(type == null ? "" : type.trim())) {
            return true;
        }
        if ((type == null || type.trim().isEmpty()) && file != null && file.contains("://")) {
            String path = file.toLowerCase();
            return path.endsWith(".m3u") || path.endsWith(".m3u8") || path.endsWith(".pls");
        }
        return false;
    }

    private static boolean isOrderOf(int[] order, int count) {
        if (order == null || order.length != count) {
            return false;
        }
        boolean[] seen = new boolean[count];
        for (int index : order) {
            if (index < 0 || index >= count || seen[index]) {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    private static void shuffleOrder(int[] order) {
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    int size() {
        return tracks.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    String getTrackUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    int getCurrentIndex() {
        return (position >= 0 && position < trackOrder.length) ? trackOrder[position] : -1;
    }

    void setCurrentIndex(int index) {
        position = -1;
        for (int i = 0; i < trackOrder.length; i++) {
            if (trackOrder[i] == index) {
                position = i;
                break;
            }
        }
    }

    AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    boolean isCurrentTrack(int index) {
        return index >= 0 && index == getCurrentIndex();
    }

    /**
     * Index of the track with all the same details, -1 if none.
     */
    int indexOf(AudioItem item) {
        if (item != null) {
            for (int i = 0; i < tracks.size(); i++) {
                AudioItem track = tracks.get(i);
                if (track.isSameAs(item) && track.source == item.source
                        && equal(track.title, item.title) && equal(track.description, item.description)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Index of the first track with this url, -1 if none.
     */
    int indexOf(String url) {
        for (int i = 0; i < tracks.size(); i++) {
            if (url != null && url.equals(tracks.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * New random play order; the current track moves to the front and stays current.
     */
    void shuffle() {
        int current = getCurrentIndex();
        shuffleOrder(trackOrder);
        if (current != -1) {
            for (int i = 0; i < trackOrder.length; i++) {
                if (trackOrder[i] == current) {
                    trackOrder[i] = trackOrder[0];
                    trackOrder[0] = current;
                    break;
                }
            }
            position = 0;
        }
    }

    /**
     * True when the other list plays the same tracks in the same order.
     */
    boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size() || !Arrays.equals(trackOrder, other.trackOrder)) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!equal(tracks.get(i).url, other.tracks.get(i).url)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves back in the play order; before the first track it wraps when repeating all tracks.
     */
    void previous() {
        if (trackOrder.length == 0) {
            return;
        }
        if (position > 0) {
            position--;
        } else {
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? trackOrder.length - 1 : 0;
        }
    }

    /**
     * Moves on in the play order. Repeating one track keeps it, except when the user asks for the
     * next one. After the last track the list wraps when repeating all tracks; otherwise a manual
     * move stays on the last track and any other ends the list (no current track).
     */
    void advance(AdvanceReason reason) {
        if (trackOrder.length == 0) {
            return;
        }
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && position >= 0) {
            return;
        }
        if (position + 1 < trackOrder.length) {
            position++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = 0;
        } else if (reason != AdvanceReason.MANUAL) {
            position = -1;
        }
    }

    /**
     * Same playlist (same owner and name), though perhaps another object with other tracks.
     */
    boolean isSamePlaylist(Playlist other) {
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    private static boolean equal(Object a, Object b) {
        return (a == null) ? b == null : a.equals(b);
    }

    /**
     * Builds a playlist: on the main thread from a screen's resource arrays (withTracks), or on a
     * playlist manager's worker thread from the array contents (addTracks), where remote playlist
     * entries are fetched and expanded. cancel() may be called from another thread.
     */
    static class PlaylistExpander {
        private enum ExpanderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        String id;
        String name;
        PlaylistSource source;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        int[] trackOrder;
        int position = -1;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile ExpanderState state = ExpanderState.PENDING;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of four parallel string arrays at once. Remote playlist entries are left
         * to the playlist manager.
         */
        PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int trackTypesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(trackTypesRes);
            for (int i = 0; i < files.length; i++) {
                String type = at(types, i);
                if (!isPlaylistEntry(type, files[i])) {
                    tracks.add(new AudioItem(at(titles, i), at(descriptions, i), files[i],
                            AudioItem.Source.fromType(type, files[i])));
                }
            }
            return this;
        }

        /**
         * Adds the tracks of four parallel arrays, fetching each remote playlist entry over HTTP
         * and adding its entries. Stops when cancelled; a failed fetch fails the whole expansion,
         * so build() gives null.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state != ExpanderState.PENDING) {
                return this;
            }
            state = ExpanderState.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    String type = at(trackTypes, i);
                    if (isPlaylistEntry(type, files[i])) {
                        addRemotePlaylist(files[i], at(titles, i), at(descriptions, i));
                    } else {
                        tracks.add(new AudioItem(at(titles, i), at(descriptions, i), files[i],
                                AudioItem.Source.fromType(type, files[i])));
                    }
                }
                finish(ExpanderState.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                finish(ExpanderState.FAILED);
            }
            return this;
        }

        /**
         * Reads an .m3u (#EXTINF lines give title and length) or .pls (FileN, TitleN, LengthN)
         * playlist. Relative entries are resolved against the playlist's url.
         */
        private void addRemotePlaylist(String url, String title, String description) throws IOException {
            URL base = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                TreeMap<Integer, String[]> plsEntries = new TreeMap<Integer, String[]>();
                String entryTitle = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    int equals = line.indexOf('=');
                    String key = (equals > 0) ? line.substring(0, equals).toLowerCase() : "";
                    if (key.matches("[a-z]+\\d*")) {
                        // A .pls line; only FileN, TitleN and LengthN matter.
                        if (!key.matches("(file|title|length)\\d+")) {
                            continue;
                        }
                        int number = Integer.parseInt(key.replaceAll("\\D", ""));
                        String[] entry = plsEntries.get(number);
                        if (entry == null) {
                            entry = new String[3];
                            plsEntries.put(number, entry);
                        }
                        entry[key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : 2] = line.substring(equals + 1).trim();
                    } else if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        String length = line.substring(8, comma > 0 ? comma : line.length()).trim();
                        live = length.startsWith("-");
                        entryTitle = (comma > 0) ? line.substring(comma + 1).trim() : null;
                    } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[")) {
                        addEntry(new URL(base, line).toString(), entryTitle, title, description, live);
                        entryTitle = null;
                        live = false;
                    }
                }
                for (String[] entry : plsEntries.values()) {
                    if (entry[0] != null) {
                        addEntry(new URL(base, entry[0]).toString(), entry[1], title, description,
                                entry[2] != null && entry[2].startsWith("-"));
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private void addEntry(String url, String entryTitle, String title, String description, boolean live) {
            String trackTitle = (entryTitle != null && !entryTitle.isEmpty()) ? entryTitle : title;
            tracks.add(new AudioItem(trackTitle, description, url,
                    live ? AudioItem.Source.LIVE : AudioItem.Source.FILE));
        }

        private static String at(String[] values, int index) {
            return (values != null && index < values.length) ? values[index] : "";
        }

        private void finish(ExpanderState end) {
            if (state != ExpanderState.CANCELLED) {
                state = end;
            }
        }

        /**
         * The playlist, or null when the expansion was cancelled or failed.
         */
        Playlist build() {
            if (state == ExpanderState.CANCELLED || state == ExpanderState.FAILED) {
                return null;
            }
            return new Playlist(id, name, source, shuffleMode, repeatMode, tracks, trackOrder, position);
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, or loads one (load, then getPlaylist).
     * timestamp is the file's time of saving. A playlist manager cancels a load by setting state
     * from the main thread; load checks it between its steps.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.PENDING;
        long timestamp;

        private Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Throws FileNotFoundException when it is missing; content that is not a
         * playlist fails without an exception (hasFailed).
         */
        void load(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            boolean read = false;
            try {
                timestamp = context.getFileStreamPath(filename).lastModified();
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                read = true;
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                try {
                    json = new JSONObject(bytes.toString("UTF-8"));
                    finish(LoaderState.DONE);
                } catch (JSONException e) {
                    finish(LoaderState.FAILED);
                }
            } finally {
                if (!read) {
                    finish(LoaderState.FAILED);
                }
            }
        }

        /**
         * The playlist that load read, or null if none.
         */
        Playlist getPlaylist(Context context) {
            if (json == null || state != LoaderState.DONE) {
                return null;
            }
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            JSONArray items = json.optJSONArray("tracks");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String url = item.optString("url", null);
                AudioItem track = new AudioItem(item.optString("title", ""), item.optString("description", ""),
                        url, AudioItem.Source.fromType(item.optString("type", ""), url));
                track.artist = item.optString("artist", null);
                track.album = item.optString("album", null);
                track.year = item.optString("year", null);
                tracks.add(track);
            }
            JSONArray order = json.optJSONArray("trackOrder");
            int[] trackOrder = new int[(order != null) ? order.length() : 0];
            for (int i = 0; i < trackOrder.length; i++) {
                trackOrder[i] = order.optInt(i, -1);
            }
            Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null),
                    valueOf(PlaylistSource.class, json.optString("source")),
                    valueOf(ShuffleMode.class, json.optString("shuffleMode")),
                    valueOf(RepeatMode.class, json.optString("repeatMode")),
                    tracks, trackOrder, json.optInt("position", -1));
            AudioService.PlaybackState playbackState =
                    valueOf(AudioService.PlaybackState.class, json.optString("playbackState"));
            if (playbackState != null) {
                loaded.playbackState = playbackState;
            }
            return loaded;
        }

        private static <E extends Enum<E>> E valueOf(Class<E> type, String name) {
            try {
                return Enum.valueOf(type, name);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /**
         * Writes the playlist given to the constructor to the file, replacing it.
         */
        void save(Context context, String filename) throws IOException {
            if (playlist == null) {
                throw new IOException("no playlist to save");
            }
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("source", playlist.source.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("playbackState", playlist.playbackState.name());
                out.put("position", playlist.position);
                JSONArray order = new JSONArray();
                for (int index : playlist.trackOrder) {
                    order.put(index);
                }
                out.put("trackOrder", order);
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    JSONObject item = new JSONObject();
                    item.put("title", track.title);
                    item.put("description", track.description);
                    item.put("url", track.url);
                    item.put("type", track.source.type);
                    item.put("artist", track.artist);
                    item.put("album", track.album);
                    item.put("year", track.year);
                    items.put(item);
                }
                out.put("tracks", items);
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
