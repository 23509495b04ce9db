package com.sydetro.billyraycyrus;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio513379TrackInfoErrorRunnable implements Runnable {
    final Audio513362 owner;

    Audio513379TrackInfoErrorRunnable(Audio513362 thisObj) {
        owner = thisObj;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
