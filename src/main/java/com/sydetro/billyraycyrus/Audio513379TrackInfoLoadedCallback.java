package com.sydetro.billyraycyrus;

/**
 * Fills the owner's track info fields for one item once its info has loaded, then shows dialog 2.
 */
final class Audio513379TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio513362 owner;
    final AudioItem item;

    Audio513379TrackInfoLoadedCallback(Audio513362 thisObj, AudioItem itm) {
        owner = thisObj;
        item = itm;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);

        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog. Artist, album and year are cleared so no values
        // stay from an earlier track.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;
        owner.showDialog(2);

    }
}
