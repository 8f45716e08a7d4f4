package cn.dradaria.neoshare.utils;

import android.content.Context;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import cn.dradaria.neoshare.R;

/** Dates and times as the screens show them, and as the server sends them. */
public class DateUtils2 {

    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    public static String formatWithPattern(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static String formatDateTime(long millis) {
        return formatWithPattern(millis, DATE_TIME_PATTERN);
    }

    public static String formatDotDate(long millis) {
        return formatWithPattern(millis, "yyyy.MM.dd");
    }

    public static String formatSlashDate(long millis) {
        return formatWithPattern(millis, "yyyy/MM/dd");
    }

    public static String formatMonthDay(long millis) {
        return formatWithPattern(millis, "MM.dd");
    }

    /** "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; null when it is none of them. */
    public static Date parseDate(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        for (String pattern : new String[]{DATE_TIME_PATTERN, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
                format.setLenient(false);
                return format.parse(text.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /** A time of the server's forms (seconds, milliseconds or a date) as "yyyy-MM-dd HH:mm:ss". */
    public static String normalizeDate(String text, Context context) {
        Long millis = toMillis(text);
        return millis == null ? text : formatDateTime(millis);
    }

    private static Long toMillis(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String trimmed = text.trim();
        if (trimmed.matches("\\d{10}")) {
            return Long.parseLong(trimmed) * 1000;
        } else if (trimmed.matches("\\d{11,13}")) {
            return Long.parseLong(trimmed);
        }
        Date date = parseDate(trimmed);
        return date == null ? null : date.getTime();
    }

    /** Days, hours, minutes and seconds in the span. */
    public static int[] splitMillis(long millis) {
        return new int[]{(int) (millis / DAY), (int) (millis % DAY / HOUR), (int) (millis % HOUR / MINUTE),
                (int) (millis % MINUTE / 1000)};
    }

    public static boolean isSameDay(long first, long second) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(first);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * How long ago: just now under a minute, minutes under an hour, hours under a day, then the
     * date ("MM-dd" this year, else "yyyy-MM-dd").
     */
    public static String formatPastTime(long millis, Context context) {
        long now = System.currentTimeMillis();
        long past = now - millis;
        if (past < MINUTE) {
            return context.getString(R.string.publish_just_now);
        } else if (past < HOUR) {
            return context.getString(R.string.time_minutes_ago, past / MINUTE);
        } else if (past < DAY) {
            return context.getString(R.string.time_hours_ago, past / HOUR);
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        boolean thisYear = then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        return formatWithPattern(millis, thisYear ? "MM-dd" : "yyyy-MM-dd");
    }

    public static String formatElapsedTime(long millis, Context context) {
        return formatPastTime(millis, context);
    }

    /** A time of the server's forms as {@link #formatPastTime}; text of no known form stays. */
    public static String formatPublishTimeText(String time, Context context) {
        Long millis = toMillis(time);
        return millis == null ? time : formatPastTime(millis, context);
    }
}
