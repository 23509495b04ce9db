package com.sydetro.billyraycyrus;

/**
 * Shows dialog 2 for an item with only its title and description. Every other track field is
 * cleared so no earlier track's values remain.
 */
final class Audio513361TrackInfoFallbackRunnable implements Runnable {
   final Audio513361 this$0;
   final AudioItem val$item;

   Audio513361TrackInfoFallbackRunnable(Audio513361 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.trackTitle = this.val$item.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$item.description;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
