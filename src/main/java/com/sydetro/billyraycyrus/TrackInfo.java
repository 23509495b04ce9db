/*
 * A plain holder of a track's artist, album and year tags; any tag left unset stays null.
 */
package com.sydetro.billyraycyrus;

/**
 * The tags of a track shown in the track-info dialog.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
