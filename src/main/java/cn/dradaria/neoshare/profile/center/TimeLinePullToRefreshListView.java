/*
 * List view for the profile timeline that draws a thin vertical guide line down the list, behind
 * the rows, once the adapter holds at least one row that is not a header or footer. The paint and
 * the line's x position are set once by each constructor.
 */
package cn.dradaria.neoshare.profile.center;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

public class TimeLinePullToRefreshListView extends PullToRefreshListView {
    private Paint linePaint;
    private int lineX;

    public TimeLinePullToRefreshListView(Context context) {
        super(context);
        initDrawing();
    }

    public TimeLinePullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawing();
    }

    public TimeLinePullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDrawing();
    }

    private void initDrawing() {
        linePaint = new Paint();
        // A 3-pixel, anti-aliased stroke in the black20 color.
        linePaint.setColor(XApplication.getXResource().getColor(R.color.black20));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3f);
        linePaint.setAntiAlias(true);
        // The line's x position comes from the dimen_81 resource, converted to pixels.
        lineX = XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_81);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The adapter's count includes header and footer views, so they are subtracted; the line
        // is drawn only when at least one real row remains.
        if (getAdapter() != null
                && getAdapter().getCount() > 0
                && (getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount()) > 0) {
            // Drawn before super.dispatchDraw so the child rows paint over it, and it runs the
            // full canvas height.
            canvas.drawLine(lineX, 0, lineX, canvas.getHeight(), linePaint);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
