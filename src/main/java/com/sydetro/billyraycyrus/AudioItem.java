/*
 * Plain track record with public fields. It has helpers that classify a track by type and url,
 * compares tracks by url, and can be written to a Parcel. writeToParcel and CREATOR must keep one
 * field order: url, title, description, type name, then artist, album, year and composer.
 */
package com.sydetro.billyraycyrus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It is Parcelable because the screens keep the item whose details are
 * being fetched across recreation, and SetRingtoneService receives one as an extra.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from, as the track_types resource strings name it. A PLAYLIST entry is
     * an M3U list that the expander replaces by its tracks.
     */
    public enum TrackType {
        ASSET, URL, STREAM, PLAYLIST;

        /** A live stream has no length, so it can neither be seeked nor downloaded. */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Maps "asset", "url", "stream" and "playlist" to their constants. */
        public static TrackType fromString(String type) {
            // Locale.US keeps the upper-casing stable in every locale. An unknown name throws
            // IllegalArgumentException, and null throws NullPointerException.
            return valueOf(type.toUpperCase(Locale.US));
        }
    }

    // No url and type URL, so every test on it (asset, cacheable, live, has url) is false.
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.URL);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String composer;
    /** An asset file name under the playlist's folder, or an http(s) URL. */
    public String url;
    public TrackType type;

    /**
     * artist, album, year and composer start as null until callers set them.
     */
    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is no track: compared against, it matches nothing. */
    public static AudioItem empty() {
        // Always the same shared instance, so a change made to it reaches every caller.
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file (not a live stream) that can be downloaded into the audio cache. */
    public boolean isCacheable() {
        return type == TrackType.URL && hasUrl();
    }

    /** An http(s) URL is worth sharing; an asset name means nothing outside the app. */
    public boolean hasUrl() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** Tracks are the same when they play the same url, whichever playlist holds them. */
    public boolean isSameTrack(AudioItem other) {
        // An item without a url is never the same as anything, not even itself.
        return other != null && url != null && url.equals(other.url);
    }

    /** Null-safe isSameTrack: two nulls are the same, a null and an item are not. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // So isSame(empty(), empty()) is false, because empty() has no url.
        return a == null ? b == null : a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        // Written by name, so type must be non-null when the item is parcelled.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(composer);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill url, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.composer = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
