/*
 * Callback pair a calendar renderer uses to paint weekday titles by column and individual day
 * cells.
 */
package cn.dradaria.neoshare.view.simplecalendar;

import android.graphics.Canvas;

import cn.dradaria.neoshare.view.simplecalendar.model.CalendarDay;

public interface DayDrawer {

    void drawWeekTitle(Canvas canvas, int col, String title);

    void drawDay(Canvas canvas, CalendarDay day, int today, boolean isBonusDay);
}
