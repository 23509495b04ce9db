/*
 * showBanner ignores its activity argument, and resume does nothing.
 */
package com.sydetro.billyraycyrus;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: it shows no ads. The slot the screens hand it
 * is hidden, so the list and the controls get all the room.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** Where the network would place its banner; here the slot is hidden. */
    public static void showBanner(Activity activity, LinearLayout adLayout) {
        adLayout.setVisibility(View.GONE);
    }

    /** Where the network would resume its banners after a restart; there are none to resume. */
    public static void resume() {
    }
}
