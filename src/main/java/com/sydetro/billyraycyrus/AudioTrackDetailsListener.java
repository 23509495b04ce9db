/*
 * Declares the callback through which a TrackInfoTask hands back what it read for one URL.
 */
package com.sydetro.billyraycyrus;

/**
 * Receives the result of a TrackInfoTask on the main thread. details is TrackDetails.empty() when
 * the fetch failed; fromUrl is true when the details were read from the track's URL rather than
 * from an asset.
 */
public interface AudioTrackDetailsListener {
    void onAudioTrackDetails(String url, TrackDetails details, boolean fromUrl);
}
