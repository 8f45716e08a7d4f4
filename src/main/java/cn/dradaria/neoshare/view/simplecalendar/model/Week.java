/*
 * One calendar row: seven day cells indexed by column, Sunday first.
 */
package cn.dradaria.neoshare.view.simplecalendar.model;

public class Week {
    public CalendarDay[] days = new CalendarDay[7];
}
