package com.mivorio.dev847738.app989449;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Playback times, and download sizes, as the controls show them. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on; a negative time shows as "0:00". */
    public static String formatMillis(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** An episode's length in seconds (a feed's itunes:duration) as the controls show it. */
    public static String formatDuration(int seconds) {
        return formatMillis(seconds * 1000);
    }

    /** Bytes in the units of a download's progress bar (KiB, so that a large file fits an int). */
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }

    /** "x of y" in a format with two %s (e.g. "Downloading %1$s of %2$s"): sizes like "1.2 MB". */
    public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** A size in a format with one %s (e.g. "Downloading %s"). */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }
}
