/*
 * Base for the tasks that load TrackDetails. A subclass implements doInBackground, sets url, and
 * may use readMetadata and release for local media. The listener and fromUrl given at construction
 * pass unchanged to onPostExecute.
 */
package com.sydetro.billyraycyrus;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's details off the main thread and hands them to the listener on the main
 * thread; a failed fetch hands over TrackDetails.empty(). A cancelled task calls nothing, which is
 * how cancelling the progress dialog drops the fetch.
 */
public abstract class TrackInfoTask<Source> extends AsyncTask<Source, Void, TrackDetails> {
    private final AudioTrackDetailsListener listener;
    /**
     * Handed back to the listener unchanged with every result; ShoutcastFetchTask sets it true.
     */
    private final boolean fromUrl;
    /** The URL the details are read from, handed back to the listener (null for an asset). */
    String url;

    TrackInfoTask(AudioTrackDetailsListener listener, boolean fromUrl) {
        this.listener = listener;
        this.fromUrl = fromUrl;
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        // AsyncTask runs this on the main thread after doInBackground, so the listener may touch
        // views. The url written on the worker thread is visible here.
        listener.onAudioTrackDetails(url, details, fromUrl);
    }

    /**
     * Reads the title and bitrate embedded in the media the retriever was set to. The retriever
     * gives bits per second; the details keep kbit/s as a Shoutcast server reports it.
     */
    static TrackDetails readMetadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        TrackDetails details = new TrackDetails(title != null ? title : "");
        if (bitrate != null) {
            // Integer division drops the remainder, e.g. 128000 bit/s gives 128 and 999 gives 0.
            details.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return details;
    }

    /** release() declares IOException from API 29 on; there is nothing left to do then. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
