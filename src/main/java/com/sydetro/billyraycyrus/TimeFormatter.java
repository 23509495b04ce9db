/*
 * Turns a millisecond position into clock-style text in whole seconds, dropping the remainder.
 */
package com.sydetro.billyraycyrus;

import java.util.Locale;

/**
 * Formats track times for the player controls.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** ms as "m:ss", or "h:mm:ss" from one hour on. */
    public static String format(int ms) {
        // Sub-second milliseconds are cut off. For example, 3,725,999 ms gives 3725 s, which is 1
        // hour, 2 minutes and 5 seconds, or "1:02:05"; 65,000 ms gives "1:05".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
