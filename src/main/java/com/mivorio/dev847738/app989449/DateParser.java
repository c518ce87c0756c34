package com.mivorio.dev847738.app989449;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates of feeds and lists, and writes them as text. */
public final class DateParser {
    private DateParser() {
    }

    /** How long before (or after) now a date is, in words: "5 minutes ago", "in 2 days". */
    public static String formatRelative(Date date, Date now) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * A feed's date: RFC 822 as RSS writes it ("Tue, 02 Jan 2024 08:00:00 GMT", the day name and
     * the seconds optional), or an ISO 8601 day ("2024-01-02"). Null when it is none of these.
     */
    public static Date parse(String text) {
        String[] patterns = {"EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss zzz",
                "EEE, d MMM yyyy HH:mm zzz", "d MMM yyyy HH:mm zzz", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // the next form
            }
        }
        return null;
    }
}
