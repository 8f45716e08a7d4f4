package cn.dradaria.neoshare.utils;

import android.content.Context;

/** The dates of {@link TimeFormatter} under the name some screens use. */
public class TimeUtils extends TimeFormatter {

    /** A time of the server's forms (seconds, milliseconds or a date), as how long ago. */
    public static String formatTime(String time, Context context) {
        return formatPublishTimeText(time, context);
    }
}
