/*
 * Callback built for one Audio513361 screen and one item. onTrackInfoLoaded accepts a null info
 * and still shows the item's title and description.
 */
package com.sydetro.billyraycyrus;

/**
 * Result of a track-info lookup for one item. It fills the track fields, then shows dialog 2 in
 * place of dialog 3.
 */
final class Audio513361TrackInfoLoadedCallback implements TrackInfoCallback {
   final Audio513361 owner;
   final AudioItem item;

   Audio513361TrackInfoLoadedCallback(Audio513361 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo info) {
      // As in the fallback runnable, dialog 3 is removed before any field changes.
      this.owner.removeDialog(3);
      this.owner.trackTitle = this.item.title;
      // Without info, artist, album and year become empty so no earlier track's values remain.
      // Title and description always come from the item.
      if(info != null) {
         // Values are copied as given, so a null field of info becomes a null track field rather
         // than "".
         this.owner.trackArtist = info.artist;
         this.owner.trackAlbum = info.album;
         this.owner.trackYear = info.year;
      } else {
         this.owner.trackArtist = "";
         this.owner.trackAlbum = "";
         this.owner.trackYear = "";
      }

      // The shoutcast field is cleared on every path of this callback.
      this.owner.trackShoutcast = "";
      this.owner.trackDescription = this.item.description;
      // Set before showDialog(2), matching the fallback runnable.
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
