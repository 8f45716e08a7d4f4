/*
 * Builds the grid of day cells for the current month and paints it through two DayDrawer objects:
 * one paints the seven weekday titles and the other paints each dated cell. buildCalendar must run
 * before draw. It also writes the shared static SimpleCalendarView.rowCount, which the row loop
 * and the drawers' row height depend on. setMarks supplies today's date and which dates carry a
 * bonus marker; these only affect painting, not the grid.
 */
package cn.dradaria.neoshare.view.simplecalendar;

import android.graphics.Canvas;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.simplecalendar.model.CalendarDay;
import cn.dradaria.neoshare.view.simplecalendar.model.Week;

import java.util.Calendar;

public class CalendarRenderer {
    private String[] weekTitles;
    private Week[] weeks;
    private DayDrawer headerDrawer;
    private DayDrawer cellDrawer;
    private int[] marks;
    private int today;

    public void setMarks(int[] marks, int today) {
        this.marks = marks;
        this.today = today;
    }

    public void setHeaderDrawer(DayDrawer headerDrawer) {
        this.headerDrawer = headerDrawer;
    }

    public void setCellDrawer(DayDrawer cellDrawer) {
        this.cellDrawer = cellDrawer;
    }

    public void buildCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int firstDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        if (firstDayOfWeek == Calendar.SUNDAY && lastDay == 28) {
            // 28-day month starting on Sunday, 5 rows
            SimpleCalendarView.rowCount = 5;
        } else if ((firstDayOfWeek == Calendar.FRIDAY && lastDay == 31) || ((firstDayOfWeek == Calendar.SATURDAY && lastDay >= 30))) {
            // Friday with 31 days OR Saturday with at least 30 days, 7 rows
            SimpleCalendarView.rowCount = 7;
        } else {
            SimpleCalendarView.rowCount = 6;
        }

        weeks = new Week[SimpleCalendarView.rowCount];
        weekTitles = XApplication.getXResource().getStringArray(R.array.week_title);
        // Number of dates in the first row, with columns starting on Sunday. A month starting on
        // Wednesday (DAY_OF_WEEK 4) gets 7 - 4 + 1 = 4 dates, filling columns 3 to 6.
        int date = 7 - firstDayOfWeek + 1;

        for (int row = 0; row < SimpleCalendarView.rowCount; row++) {
            buildWeek(row, date, lastDay);
        }
        logWeeks();
    }

    /**
     * Debug aid: writes one tab-separated line of dates for each built week.
     */
    private void logWeeks() {
        for (Week week : weeks) {
            CalendarDay[] days = week.days;
            StringBuilder sb = new StringBuilder();
            for (CalendarDay day : days) {
                sb.append("\t").append(day.date);
            }
            NeoLog.debug("CalendarRender", sb.toString());
        }
    }

    /**
     * Fills one row of seven cells. Row 0 starts at 1 and later rows start after the first row's
     * dates. For example, with 4 first-row days, row 1 starts at 5 and row 2 at 12. Dates past
     * lastDay become blank cells.
     */
    private void buildWeek(int row, int firstWeekDays, int lastDay) {
        int date;
        if (row == 0) {
            date = 1;
        } else {
            date = (row - 1) * 7 + firstWeekDays + 1;
        }
        Week week = new Week();

        CalendarDay[] days = new CalendarDay[7];
        for (int col = 0; col < 7; col++) {
            if (row == 0) {
                // A column stays blank while fewer than firstWeekDays columns are left. Blanks
                // skip date++, so the first dated column gets 1.
                if ((7 - col) > firstWeekDays) {
                    days[col] = new CalendarDay();
                    continue;
                }
                days[col] = new CalendarDay(row, col, date);
            } else {
                if (date <= lastDay) {
                    days[col] = new CalendarDay(row, col, date);
                } else {
                    days[col] = new CalendarDay();
                }
            }
            date++;
        }
        week.days = days;
        weeks[row] = week;

    }

    /**
     * Titles are painted first, then every cell with a positive date. marks is indexed by date -
     * 1, so it needs an entry for each date of the month. A value of 1 makes the day a bonus day,
     * and a null array marks none.
     */
    public void draw(Canvas canvas) {
        for (int col = 0; col < 7; col++) {
            cellDrawer.drawWeekTitle(canvas, col, weekTitles[col]);
        }

        for (int row = 0; row < SimpleCalendarView.rowCount; row++) {
            if (weeks[row] == null) break;
            for (int col = 0; col < 7; col++) {
                if (weeks[row].days[col] != null) {
                    CalendarDay day = weeks[row].days[col];
                    if (day.date > 0) {
                        boolean isBonusDay = (marks != null && marks[day.date - 1] == 1);
                        headerDrawer.drawDay(canvas, day, today, isBonusDay);
                    }
                }
            }
        }
    }
}
