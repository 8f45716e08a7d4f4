package cn.dradaria.neoshare.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateUtils2Test {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pastTimesReadAsJustNowMinutesHoursThenTheDate() {
        long now = System.currentTimeMillis();

        assertEquals("Just now", DateUtils2.formatPastTime(now - 30 * 1000L, context));
        assertEquals("5 min ago", DateUtils2.formatPastTime(now - 5 * 60 * 1000L, context));
        assertEquals("3 h ago", DateUtils2.formatPastTime(now - 3 * 3600 * 1000L, context));
        Calendar longAgo = Calendar.getInstance();
        longAgo.set(2015, Calendar.MARCH, 7, 12, 0);
        assertEquals("2015-03-07", DateUtils2.formatPastTime(longAgo.getTimeInMillis(), context));
    }

    @Test
    public void serverTimesInSecondsMillisOrDatesAreRead() {
        Calendar day = Calendar.getInstance();
        day.set(2015, Calendar.MARCH, 7, 12, 30, 5);
        long seconds = day.getTimeInMillis() / 1000;

        assertEquals("2015-03-07 12:30:05", DateUtils2.normalizeDate(String.valueOf(seconds), context));
        assertEquals("2015-03-07 12:30:05", DateUtils2.normalizeDate(String.valueOf(seconds * 1000), context));
        assertEquals("2015-03-07", DateUtils2.formatPublishTimeText("2015-03-07 12:30:05", context));
        assertEquals("not a time", DateUtils2.formatPublishTimeText("not a time", context));
        assertNull(DateUtils2.parseDate("2015-13-45"));
    }

    @Test
    public void spansSplitIntoDaysHoursMinutesSeconds() {
        long span = ((2 * 24 + 3) * 60 + 4) * 60 * 1000L + 5000;

        assertArrayEquals(new int[]{2, 3, 4, 5}, DateUtils2.splitMillis(span));
        assertArrayEquals(new int[]{2, 4}, TimeFormatter.toDaysAndHours(span));
        assertArrayEquals(new int[]{1, 0}, TimeFormatter.toDaysAndHours(24 * 3600 * 1000L));
    }
}
