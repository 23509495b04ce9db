/*
 * Runs as a TrackInfoTask, off the main thread, reading metadata from a remote URL and turning any
 * runtime failure into empty details.
 */
package com.sydetro.billyraycyrus;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title and bitrate embedded in a remote media file, from the URL given to execute().
 */
public class ContentStreamFetchTask extends TrackInfoTask<String> {

    ContentStreamFetchTask(AudioTrackDetailsListener listener) {
        super(listener, true);
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        // Only the first URL is read, so execute() must be given at least one.
        url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form is the one that accepts an http(s) URL; the plain one takes a path.
            retriever.setDataSource(url, new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // Unreachable, not media, or a bitrate that is no number.
            return TrackDetails.empty();
        } finally {
            // In finally, so the retriever is freed after success and failure alike.
            release(retriever);
        }
    }
}
