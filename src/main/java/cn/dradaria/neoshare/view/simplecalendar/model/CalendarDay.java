package cn.dradaria.neoshare.view.simplecalendar.model;

/** One cell of the month: its row and column, and its day of the month (0 for a blank cell). */
public class CalendarDay {

    public int row;
    public int column;
    public int date;

    public CalendarDay() {
    }

    public CalendarDay(int row, int column, int date) {
        this.row = row;
        this.column = column;
        this.date = date;
    }
}
