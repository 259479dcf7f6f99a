/*
 * Turns milliseconds into player clock text.
 */
package com.valdedor.bara;

/**
 * Time labels for the player: "m:ss", or "h:mm:ss" from an hour on.
 */
class TimeFormat {

    /** Formats a position or duration in milliseconds. */
    static String format(int millis) {
        // Leftover milliseconds are dropped: 3,725,000 gives 3725 s, so "1:02:05"; 59,999 gives
        // "0:59".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
