/*
 * Converts milliseconds to whole seconds, then splits them into minutes and two-digit seconds.
 */
package com.belvodor.lagudidikempotlengkap;

import java.util.Locale;

/**
 * Playback times as "m:ss". Hours are counted in the minutes, so 3725000 ms is "62:05".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    // No time, or a negative one, shows as "0:00".
    public static String formatTime(int ms) {
        if (ms <= 0) {
            return "0:00";
        }

        // Integer division truncates, so 59999 ms shows as "0:59".
        int seconds = ms / 1000;

        // Locale.US keeps ASCII digits whatever the device locale is.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
