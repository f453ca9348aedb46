/*
 * Describes one playable track: its title, description, url and Source kind, plus artist, album
 * and year that are filled in later. It can be passed between components as a Parcelable. Tracks
 * are told apart by url alone.
 */
package com.selririx.praiseandworshipsong;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}. Each track comes from one entry of a screen's four parallel
 * string arrays (files, titles, descriptions, types). The type strings of the
 * <code>*_track_types</code> arrays are:
 * <ul>
 * <li><code>asset</code>: a bundled file, url relative to the playlist folder
 * (assets/&lt;Playlist.folder&gt;/&lt;url&gt;)</li>
 * <li><code>file</code>: an audio file at an http(s) url, which the cache may download</li>
 * <li><code>live</code>: a live stream at an http(s) url (SHOUTcast and the like)</li>
 * <li><code>playlist</code>: a .m3u or .pls file, at an http(s) url or bundled beside the assets;
 * the playlist manager reads it and adds its entries as tracks (entries of length -1 are live
 * streams, the others files or, without a scheme, assets)</li>
 * </ul>
 * An empty or unknown type counts as <code>file</code> for an url with a scheme, else as
 * <code>asset</code>.
 */
public class AudioItem implements Parcelable {
    /**
     * What a track is, built from its type string.
     */
    enum Source {
        ASSET("asset"), FILE("file"), LIVE("live");

        final String type;

        Source(String type) {
            this.type = type;
        }

        boolean isLive() {
            return this == LIVE;
        }

        static Source fromType(String type, String url) {
            for (Source source : values()) {
                // Matching ignores case and surrounding spaces, so " Live " gives LIVE. A null
                // type counts as empty and falls through to the url test.
                if (source.type.equalsIgnoreCase(type == null ? "" : type.trim())) {
                    return source;
                }
            }
            return (url != null && url.contains("://")) ? FILE : ASSET;
        }
    }

    String title;
    String description;
    String url;
    /**
     * The constructor does not set artist, album or year, so they stay null until assigned, and
     * they travel through the parcel like the other fields.
     */
    String artist;
    String album;
    String year;
    Source source;

    AudioItem(String title, String description, String url, Source source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    /**
     * A track that is the same as no other, for comparisons where there is no current track.
     */
    static AudioItem empty() {
        // Its null url makes isSameAs false in both directions: this item's own check fails on
        // null, and equals(null) is false for any other url.
        return new AudioItem("", "", null, Source.ASSET);
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Only remote files can be downloaded to the cache; assets are local and streams never end.
     */
    boolean isCacheable() {
        return source == Source.FILE && url != null;
    }

    /**
     * Remote tracks have an url worth passing on when the track is shared.
     */
    boolean isRemote() {
        // An asset path such as songs/a.mp3 is never remote, and neither is a FILE or LIVE track
        // whose url has no scheme.
        return source != Source.ASSET && url != null && url.contains("://");
    }

    /**
     * Same track means same url; the titles may have changed since.
     */
    boolean isSameAs(AudioItem other) {
        return other != null && url != null && url.equals(other.url);
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Null-safe on both sides: a null first track gives false, and isSameAs handles a null
        // second one.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The enum name is written, not the type string, and source must be non-null here since
        // name() is called on it. createFromParcel reads the fields back in exactly this order.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Source is null only until valueOf below sets it. These reads must keep the order of
            // writeToParcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
