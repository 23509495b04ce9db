/*
 * Delivers the result of reading a track's tags to the screen that asked for them.
 */
package com.sydetro.billyraycyrus;

/**
 * Receives a track's tags; info may be null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo info);
}
