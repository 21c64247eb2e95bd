package net.mivorio.dev734430.app825240;

import java.util.Locale;

/**
 * Formats playback times for the music controls.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** m:ss below an hour, h:mm:ss from an hour on; a negative time counts as zero. */
    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
