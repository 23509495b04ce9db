package com.sydetro.billyraycyrus;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1) saying track info could not be fetched.
 */
final class Audio513361$19 implements Runnable {
   final Audio513361 this$0;

   Audio513361$19(Audio513361 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
