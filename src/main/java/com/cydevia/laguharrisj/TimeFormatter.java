/*
 * Formats a playback time in milliseconds as clock text.
 */
package com.cydevia.laguharrisj;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss with hours: 187000 gives "3:07".
     */
    static String format(int ms) {
        // Negative input counts as 0 and partial seconds are dropped, so 3661999 ms gives 3661 s
        // and then "1:01:01".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
