/*
 * Base for one reusable day view that is inflated once, sized to one calendar row, then drawn
 * again and again onto another view's canvas at computed offsets. The constructor derives the row
 * height from SimpleCalendarView.rowCount, so that static value must already be set for the month
 * before any subclass is built. Subclasses bind their text, call measureAndLayout, translate the
 * canvas with columnOffset and then draw.
 */
package cn.dradaria.neoshare.view.simplecalendar;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DensityUtil;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.simplecalendar.model.CalendarDay;

public abstract class BaseDayView extends FrameLayout implements DayDrawer {
    protected TextView dateText;
    protected ImageView markerIcon;
    protected int gapTop;
    protected CalendarDay day;
    protected int today;
    private int rowHeight;

    public BaseDayView(Context context, int layout) {
        super(context);
        LayoutInflater.from(getContext()).inflate(layout, this);
        dateText = (TextView) findViewById(R.id.tv_date);
        markerIcon = (ImageView) findViewById(R.id.iv_marker);

        // Worked example: if 221dp is 663px and 12sp is 36px with rowCount 6, gap is (663 - 216) /
        // 7 = 63, gapTop is 31 and each row is 99px high.
        int height = CommonUtils.dipToPx(getContext(), 221.0F);
        int textHeight = DensityUtil.spToPx(getContext(), 12.0F);

        int gap = (height - SimpleCalendarView.rowCount * textHeight) / (SimpleCalendarView.rowCount + 1);//n等分
        gapTop = gap / 2;
        NeoLog.debug("DayView", "height: " + height + " textHeight: " + textHeight + " rowCount: " + SimpleCalendarView.rowCount + " gap: " + gap);
        rowHeight = textHeight + gap;
    }

    public void measureAndLayout() {
        // The view is never attached to a parent, so it is measured and laid out by hand. Its
        // width follows its content and its height is fixed to one row.
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY);
        measure(widthMeasureSpec, heightMeasureSpec);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * Returns the x that centers this view in column col of seven equal columns. It needs
     * measureAndLayout first because it uses the measured width.
     */
    protected int columnOffset(Canvas canvas, int col) {
        int totalWidth = canvas.getWidth() - CommonUtils.dipToPx(getContext(), 16.0F);
        int columnWidth = totalWidth / 7;
        // 16dp of horizontal padding, split evenly between both sides
        return columnWidth * col + ((columnWidth - getMeasuredWidth()) / 2 + CommonUtils.dipToPx(getContext(), 16.0F) / 2);
    }
}
