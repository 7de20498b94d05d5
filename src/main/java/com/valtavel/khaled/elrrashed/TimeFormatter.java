/*
 * Turns a millisecond count into a clock string, using whole seconds only.
 */
package com.valtavel.khaled.elrrashed;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Example: 61000 gives "1:01" and
     * 3723000 gives "1:02:03". A negative time gives "0:00".
     */
    public static String format(int ms) {
        // Integer division drops the remainder, so 1999 ms shows as "0:01".
        int seconds = ms < 0 ? 0 : ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits. Only minutes and seconds are zero-padded.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
