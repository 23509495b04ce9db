package com.sydetro.billyraycyrus;

/**
 * Shows dialog 2 for an item with no fetched info. Every field except title and description is
 * reset to empty so no earlier track's values remain.
 */
final class Audio513379TrackInfoFallbackRunnable implements Runnable {
    final Audio513362 owner;
    final AudioItem item;

    Audio513379TrackInfoFallbackRunnable(Audio513362 thisObj, AudioItem itm) {
        owner = thisObj;
        item = itm;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        // only the title and description of the item are known here
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
