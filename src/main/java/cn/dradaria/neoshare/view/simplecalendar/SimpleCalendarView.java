/*
 * Custom view that shows the current month as a grid of dates. It builds the month once at
 * construction and wires one DayCellView and one WeekHeaderView into a CalendarRenderer. All
 * painting in onDraw goes through the renderer, and setMarkedDays updates the bonus marks and
 * today, then redraws.
 */
package cn.dradaria.neoshare.view.simplecalendar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import cn.dradaria.neoshare.R;

public class SimpleCalendarView extends View {
    // Number of rows (week titles plus weeks) needed to draw the current month.
    public static int rowCount = 6;
    private CalendarRenderer renderer;

    public SimpleCalendarView(Context context) {
        super(context);
        initCalendar();
    }

    public SimpleCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCalendar();
    }

    public SimpleCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCalendar();
    }

    private void initCalendar() {
        renderer = new CalendarRenderer();
        // Must run before the day views are created, because their constructors read rowCount to
        // size a row.
        renderer.buildCalendar();

        DayCellView dayCellView = new DayCellView(getContext(), R.layout.view_calendar);
        WeekHeaderView weekHeaderView = new WeekHeaderView(getContext(), R.layout.view_calendar);

        // The day view paints dated cells and the header view paints titles, matching how
        // CalendarRenderer calls each drawer.
        renderer.setHeaderDrawer(dayCellView);
        renderer.setCellDrawer(weekHeaderView);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        renderer.draw(canvas);
    }

    public void setMarkedDays(int[] markedDays, int today) {
        renderer.setMarks(markedDays, today);
        invalidate();
    }
}
