/*
 * Static date helpers: formatting and parsing through a new SimpleDateFormat on each call, and
 * building a list of consecutive days counting backwards from a given date.
 */
package cn.dradaria.neoshare.profile.date;

import cn.dradaria.neoshare.profile.model.DateItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateUtils {
    public static String format(Date date, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(date);
    }

    /**
     * Never returns null: if the text does not match the pattern, the stack trace is printed and
     * the current date is returned instead.
     */
    public static Date parse(String date, String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        Date date1;
        try {
            date1 = simpleDateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            date1 = new Date();
        }
        return date1;
    }

    /**
     * Steps the calendar back one day after each add, so date D with number 3 yields D, D-1, D-2;
     * a number of zero or less yields an empty list.
     */
    public static List<DateItem> getPastDays(Date date, int number) {
        List<DateItem> dates = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        while (number-- > 0) {
            Date date1 = calendar.getTime();
            dates.add(new DateItem(date1));
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        return dates;
    }
}
