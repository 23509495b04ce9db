/*
 * Fills the owning screen's track fields from the item alone, with no lookup, then swaps dialog 3
 * for dialog 2.
 */
package com.sydetro.billyraycyrus;

/**
 * Shows dialog 2 for an item with only its title and description. Every other track field is
 * cleared so no earlier track's values remain.
 */
final class Audio513361TrackInfoFallbackRunnable implements Runnable {
   final Audio513361 owner;
   final AudioItem item;

   Audio513361TrackInfoFallbackRunnable(Audio513361 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed first so that only dialog 2 remains on screen.
      this.owner.removeDialog(3);
      this.owner.trackTitle = this.item.title;
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
      this.owner.trackShoutcast = "";
      this.owner.trackDescription = this.item.description;
      // Set before showDialog, as the loaded callback does too.
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
