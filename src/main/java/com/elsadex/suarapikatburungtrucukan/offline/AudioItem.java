package com.elsadex.suarapikatburungtrucukan.offline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an entry of the four parallel track arrays (file, title, description,
 * type). uri is the asset file name under the playlist folder, or the address of a remote track.
 * artist, album and year are kept when a saved playlist carries them.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, written in the track-types array as the constant's name in any case:
     * "asset", "url", "stream" or "playlist". An empty or unknown entry is worked out from the
     * file: an address ending in .m3u is a playlist, another address a url, anything else an asset.
     */
    public enum TrackType {
        /** A file bundled under assets/<playlist folder>/. */
        ASSET,
        /** An audio file at an http(s) address; it can be downloaded to the cache. */
        URL,
        /** A live stream at an http(s) address. */
        STREAM,
        /** A remote m3u list of stream addresses, resolved into its tracks when the playlist expands. */
        PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM || this == PLAYLIST;
        }

        static TrackType parse(String token, String file) {
            if (token != null) {
                String name = token.trim().toUpperCase(Locale.US);
                for (TrackType type : values()) {
                    if (type.name().equals(name)) {
                        return type;
                    }
                }
            }
            if (file != null && file.contains("://")) {
                return file.toLowerCase(Locale.US).endsWith(".m3u") ? PLAYLIST : URL;
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A shared placeholder with no uri, so isSameAs is false between it and every track.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True for every track that is played from an address rather than from the assets.
     */
    boolean isUrl() {
        return type != TrackType.ASSET;
    }

    /**
     * Only a remote file can be downloaded; assets and live streams cannot.
     */
    boolean isCacheable() {
        return type == TrackType.URL;
    }

    /**
     * The same track: same non-empty uri and same type. A reload makes new objects for the same
     * tracks, so identity is not required. A null item is never the same.
     */
    boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri) && type == other.type;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(), TrackType.valueOf(source.readString()));
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
