/*
 * Pull-to-refresh list that draws a vertical timeline line at a fixed x across its full height
 * whenever the adapter has at least one row besides headers and footers; the line is painted
 * beneath the rows.
 */
package cn.dradaria.neoshare.profile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

public class TimeLinePullToRefreshListView extends PullToRefreshListView {
    private Paint dividerPaint;
    private int dividerX;

    public TimeLinePullToRefreshListView(Context context) {
        super(context);
        isEmptyViewExpanded();
    }

    public TimeLinePullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        isEmptyViewExpanded();
    }

    public TimeLinePullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        isEmptyViewExpanded();
    }

    /**
     * Sets up the line's paint, a 3-pixel anti-aliased stroke in the black20 colour, and its x
     * offset from dimen_81; every constructor calls it, so dispatchDraw always has both.
     */
    private void isEmptyViewExpanded() {
        // 初始化时间线竖线的画笔和位置
        dividerPaint = new Paint();
        dividerPaint.setColor(XApplication.getXResource().getColor(R.color.black20));
        dividerPaint.setStyle(Paint.Style.STROKE); // 设置空心
        dividerPaint.setStrokeWidth(3); // 设置线宽
        dividerPaint.setAntiAlias(true);// 设置是否使用抗锯齿功能
        dividerX =
                XApplication.getXResource().getDimensionPixelSize(
                        R.dimen.dimen_81);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Header and footer counts are subtracted from the adapter count, so the line appears only
        // when real rows exist. It is drawn before super.dispatchDraw so that the children paint
        // over it.
        if (getAdapter() != null && getAdapter().getCount() > 0) {
            int count = getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount();
            if (count > 0) {
                canvas.drawLine(dividerX, 0, dividerX, canvas.getHeight(), dividerPaint);
            }
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
