package cn.dradaria.neoshare.utils;

import android.content.Context;

/** The dates of {@link DateUtils2} under the name some screens use, with their own forms. */
public class TimeFormatter extends DateUtils2 {

    public static String format(long millis, Context context) {
        return formatPastTime(millis, context);
    }

    public static String formatTime(long millis, Context context) {
        return formatPastTime(millis, context);
    }

    /** Whole days and the hours left over, rounded up to the next hour. */
    public static int[] toDaysAndHours(long millis) {
        long hours = (millis + 3600 * 1000L - 1) / (3600 * 1000L);
        return new int[]{(int) (hours / 24), (int) (hours % 24)};
    }
}
