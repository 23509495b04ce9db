/*
 * Binds one Audio513361 screen and one item to a download callback. Success shows the details for
 * that item, while errors -3 and -1 store their response text in the screen's lastHtml.
 */
package com.sydetro.billyraycyrus;

/**
 * Download callback tied to one item. On success the item and its details go to showTrackInfo.
 */
final class Audio513361TrackDetailsListener implements ShoutcastFetchTask.DownloadListener {
   final Audio513361 owner;
   final AudioItem item;

   Audio513361TrackDetailsListener(Audio513361 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void onDownloaded(TrackDetails details) {
      // The item is the one captured when the download started, not whatever the screen shows now.
      this.owner.showTrackInfo(this.item, details);
   }

   @Override
   public final void onError(String response, int code) {
      // only these codes keep the response text
      if(code != -3 && code != -1) {
         // Any other code leaves lastHtml as it was.
         return;
      }

      this.owner.lastHtml = response;
   }
}
