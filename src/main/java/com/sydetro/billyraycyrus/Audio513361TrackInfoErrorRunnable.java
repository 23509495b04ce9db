/*
 * Holds the screen it acts on. run() needs a thread with a Looper, since Toast.makeText requires
 * one, and the dialog calls belong on the main thread.
 */
package com.sydetro.billyraycyrus;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio513361TrackInfoErrorRunnable implements Runnable {
   final Audio513361 owner;

   Audio513361TrackInfoErrorRunnable(Audio513361 activity) {
      this.owner = activity;
   }

   @Override
   public final void run() {
      // removeDialog forgets the dialog, so a later showDialog(3) builds it anew.
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
