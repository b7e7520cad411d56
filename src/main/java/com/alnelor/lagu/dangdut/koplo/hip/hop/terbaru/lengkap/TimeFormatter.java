/*
 * Turns a millisecond time into a clock string for the player screens, dropping partial seconds.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on; a negative time gives "0:00". */
    public static String format(int ms) {
        if (ms < 0) {
            return "0:00";
        }
        // Integer division drops partial seconds: 3725000 ms gives 3725 s, 1 hour, 2 minutes, 5
        // seconds, shown as 1:02:05; 65999 ms gives 1:05.
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
