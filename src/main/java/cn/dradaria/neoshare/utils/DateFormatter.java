package cn.dradaria.neoshare.utils;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

public class DateFormatter {
    public static String formatDateTime(Context context, long when) {
        return formatDateTime(context, when, false);
    }

    /**
     * Shows the year for other years, the date and time for earlier days this year, and only the
     * time for today. showDateAndTime then adds both date and time on top.
     */
    public static String formatDateTime(Context context, long when, boolean showDateAndTime) {
        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.setToNow();

        // Basic settings for formatDateTime() we want for all cases.
        int formatFlags = DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT
                | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_CAP_AMPM;

        // If the message is from a different year, show the date and year.
        if (then.year != now.year) {
            formatFlags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (then.yearDay != now.yearDay) {
            // If it is from a different day than today, show the date and the time.
            formatFlags |= DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        } else {
            // Otherwise, if the message is from today, show the time.
            formatFlags |= DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_SHOW_TIME;
        }
        // If the caller has asked for both date and time, set that.

        if (showDateAndTime) {
            // Adding flags here never removes FORMAT_SHOW_YEAR set above.
            formatFlags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        }
        // Get a date/time string from DateUtils.
        return DateUtils.formatDateTime(context, when, formatFlags);
    }
}
