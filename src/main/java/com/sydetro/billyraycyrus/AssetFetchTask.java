/*
 * TrackInfoTask for bundled assets: it points a MediaMetadataRetriever at the asset's slice of its
 * underlying file and lets readMetadata build the details. It always releases the retriever and
 * closes the descriptor, whether reading succeeds or fails.
 */
package com.sydetro.billyraycyrus;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title and bitrate embedded in an asset track, from the descriptor given to
 * execute(), which it closes.
 */
public class AssetFetchTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetFetchTask(AudioTrackDetailsListener listener) {
        super(listener, false);
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read, so execute must be given at least one.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because the descriptor spans a larger file that
            // holds the asset.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // Not media the retriever can read, or a bitrate that is no number.
            return TrackDetails.empty();
        } finally {
            // Runs on success and failure alike, so nothing leaks even when empty details are
            // returned.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
