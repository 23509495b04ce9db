package com.sydetro.billyraycyrus;

/**
 * Result of a track-info lookup for one item. It fills the track fields, then shows dialog 2 in
 * place of dialog 3.
 */
final class Audio513361TrackInfoLoadedCallback implements TrackInfoCallback {
   final Audio513361 this$0;
   final AudioItem val$item;

   Audio513361TrackInfoLoadedCallback(Audio513361 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo info) {
      this.this$0.removeDialog(3);
      this.this$0.trackTitle = this.val$item.title;
      // Without info, artist, album and year become empty so no earlier track's values remain.
      // Title and description always come from the item.
      if(info != null) {
         this.this$0.trackArtist = info.artist;
         this.this$0.trackAlbum = info.album;
         this.this$0.trackYear = info.year;
      } else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackYear = "";
      }

      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$item.description;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
