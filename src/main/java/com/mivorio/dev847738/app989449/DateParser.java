package com.mivorio.dev847738.app989449;

import android.text.format.DateUtils;

import java.util.Date;

/** Reads the dates of feeds and lists, and writes them as text. */
public final class DateParser {
    private DateParser() {
    }

    /** How long before (or after) now a date is, in words: "5 minutes ago", "in 2 days". */
    public static String formatRelative(Date date, Date now) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
