/*
 * Reads which PlayerType the user chose from the default shared preferences, where it is stored as
 * the constant's name.
 */
package com.sydetro.billyraycyrus;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    // Holds the name of a PlayerType constant.
    private static final String KEY_PLAYER_TYPE = "player_type";

    /**
     * Returns the stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        // A stored string that names no PlayerType constant makes valueOf throw
        // IllegalArgumentException instead of falling back to STREAM.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
