/*
 * Formats millisecond durations as minutes and zero-padded seconds.
 */
package com.calteto.maroc.fm;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss"; a negative value gives "0:00". */
    public static String formatTime(int ms) {
        if (ms < 0) {
            ms = 0;
        }
        // Truncates, so 61999 ms shows as 1:01, and minutes pass 59, so an hour shows as 60:00.
        final int totalSeconds = ms / 1000;
        final int seconds = totalSeconds % 60;
        return (totalSeconds / 60) + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
