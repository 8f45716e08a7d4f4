/*
 * Draws the seven weekday titles across the top row with one reused view, rebinding the title and
 * remeasuring for each column. drawDay does nothing because dated cells belong to the other
 * drawer.
 */
package cn.dradaria.neoshare.view.simplecalendar;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.view.simplecalendar.model.CalendarDay;

public class WeekHeaderView extends BaseDayView {

    public WeekHeaderView(Context context, int layout) {
        super(context, layout);
    }


    @Override
    public void drawWeekTitle(Canvas canvas, int col, String title) {
        bindTitle(title);
        measureAndLayout();
        int saved = canvas.save();

        canvas.translate(columnOffset(canvas, col), gapTop);
        draw(canvas);
        canvas.restoreToCount(saved);
    }

    private void bindTitle(String title) {
        markerIcon.setImageResource(0);
        // GONE removes the marker from measurement, so the width follows the title text only.
        markerIcon.setVisibility(GONE);

        dateText.setTextColor(ContextCompat.getColor(getContext(), R.color.cb0b0b0));
        dateText.setText(title);
        dateText.setVisibility(VISIBLE);
    }

    @Override
    public void drawDay(Canvas canvas, CalendarDay day, int today, boolean isBonusDay) {

    }
}
