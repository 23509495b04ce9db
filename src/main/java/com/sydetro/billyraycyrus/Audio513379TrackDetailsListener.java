package com.sydetro.billyraycyrus;

import com.sydetro.billyraycyrus.ShoutcastFetchTask.DownloadListener;

/**
 * Download callbacks for one item, bound to the screen that created them. Results go back to the
 * owner, and some errors keep the page source.
 */
final class Audio513379TrackDetailsListener implements DownloadListener {
    final Audio513362 owner;
    final AudioItem item;

    Audio513379TrackDetailsListener(Audio513362 thisObj, AudioItem itm) {
        owner = thisObj;
        item = itm;
    }

    @Override
    public final void onDownloaded(TrackDetails trackDetails) {
        owner.showTrackInfo(item, trackDetails);
    }

    @Override
    public final void onError(String source, int errorType) {
        // the page source is only kept for these two error codes
        if (errorType == -3 || errorType == -1) {
            owner.lastBadHtml = source;
        }
    }
}
