/*
 * Paints every dated cell with one reused view. For each day it stores the day, today and the
 * bonus flag, rebinds the text and marker, remeasures, then draws itself at that cell's translated
 * position. Week titles are left to the other drawer, so drawWeekTitle does nothing.
 */
package cn.dradaria.neoshare.view.simplecalendar;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;
import android.view.View;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.view.simplecalendar.model.CalendarDay;

public class DayCellView extends BaseDayView {
    private boolean bonusDay;

    public DayCellView(Context context, int layout) {
        super(context, layout);
    }

    @Override
    public void drawWeekTitle(Canvas canvas, int col, String title) {

    }

    @Override
    public void drawDay(Canvas canvas, CalendarDay day, int today, boolean isBonusDay) {
        this.day = day;
        this.today = today;
        this.bonusDay = isBonusDay;

        measureAndLayout();
        int saved = canvas.save();

        // Rows are shifted down one row height because the top row holds the week titles. Saving
        // and restoring keeps the translation from leaking into the next cell.
        canvas.translate(columnOffset(canvas, day.column), ((day.row + 1) * getMeasuredHeight()) + gapTop);
        draw(canvas);
        canvas.restoreToCount(saved);
    }

    /**
     * Binding before measuring lets the measured width follow the new text.
     */
    @Override
    public void measureAndLayout() {
        bindDate(day.date);
        super.measureAndLayout();
    }

    private void bindDate(int date) {
        if (date != 0) {
            dateText.setText(String.valueOf(date));
        } else {
            dateText.setText("");
        }

        // Dates before today are greyed unless they are bonus days, so bonusDay must be set before
        // binding, as drawDay does. A bonus day hides the number with INVISIBLE and shows the
        // marker instead.
        if (date < today && !bonusDay) {
            dateText.setTextColor(ContextCompat.getColor(getContext(), R.color.cb0b0b0));
        } else {
            dateText.setTextColor(ContextCompat.getColor(getContext(), R.color.c362828));
        }

        if (bonusDay) {
            dateText.setText("");
            dateText.setVisibility(View.INVISIBLE);
            markerIcon.setImageResource(R.drawable.iv_bonus_mark);
        } else {
            dateText.setVisibility(View.VISIBLE);
            markerIcon.setImageResource(0);
        }

    }
}
