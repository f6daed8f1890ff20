package com.Utils;

import java.util.Locale;

/**
 * Time helpers of the audio players.
 */
public class RecordButtonUtil {

    /**
     * A duration as m:ss, or h:mm:ss from an hour on.
     */
    public static String milliSecondsToTimer(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
