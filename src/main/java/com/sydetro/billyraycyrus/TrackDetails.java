/*
 * Holds either a Shoutcast server's listener counts, status, bitrate and song title, or only a
 * media file's title and bitrate, as filled in by the fetch tasks.
 */
package com.sydetro.billyraycyrus;

/**
 * A Shoutcast server's status as its 7.html page gives it, or the title and bitrate embedded in a
 * media file. A fetch that fails gives empty(), one shared instance, so the screens tell "no
 * details" apart by identity.
 */
public class TrackDetails {
    /**
     * All counts stay 0 and the title is empty. Every failed fetch shares this object, so writing
     * to its fields would change it for all holders.
     */
    private static final TrackDetails EMPTY = new TrackDetails("");

    /** 1 when the server has a source on air, 0 when it is off. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s, as Shoutcast reports it. */
    public int bitrate;
    private final String songTitle;

    TrackDetails(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The song now playing, or the media's title; never null. */
    public String getSongTitle() {
        return songTitle;
    }

    public static TrackDetails empty() {
        return EMPTY;
    }
}
