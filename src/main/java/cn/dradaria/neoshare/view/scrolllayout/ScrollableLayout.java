package cn.dradaria.neoshare.view.scrolllayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A header (the first child) above a page of scrolling content. Dragging up first scrolls the
 * header away, down to the top offset that stays; dragging down brings it back once the page's
 * own view is at its top. Listeners get the header's scroll and its range.
 */
public class ScrollableLayout extends LinearLayout {

    public interface OnScrollListener {
        default void onScroll(int currentY, int maxY) {
            onScrollChanged(currentY, maxY);
        }

        default void onScrollChanged(int currentY, int maxY) {
        }
    }

    public interface OnScrollChangedListener extends OnScrollListener {
    }

    private final ScrollableHelper helper = new ScrollableHelper();
    private final int touchSlop;
    private OnScrollListener listener;
    private int topOffset;
    private int maxY;
    private float lastY;
    private float downY;
    private boolean dragging;
    private int clickHeadExpand;

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ScrollableHelper getHelper() {
        return helper;
    }

    public ScrollableHelper getScrollHelper() {
        return helper;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.listener = listener;
    }

    /** How much of the header stays when it is scrolled away, e.g. under a title bar. */
    public void setTopOffset(int offset) {
        topOffset = offset;
        requestLayout();
    }

    public void setHeaderMargin(int offset) {
        setTopOffset(offset);
    }

    public void setStickyOffset(int offset) {
        setTopOffset(offset);
    }

    /**
     * A tap on the band of this height at the top of the layout, while the header is scrolled
     * away, brings the header back.
     */
    public void setClickHeadExpand(int height) {
        clickHeadExpand = height;
    }

    /** The content is measured as tall as the layout less the top offset, so it fills it once the header is away. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() > 0) {
            measureChild(getChildAt(0), widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            maxY = Math.max(getChildAt(0).getMeasuredHeight() - topOffset, 0);
        }
        int height = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + maxY, MeasureSpec.EXACTLY));
        setMeasuredDimension(getMeasuredWidth(), height);
        if (getScrollY() > maxY) {
            scrollTo(0, maxY);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !dragging && isHeaderAway()
                && downY < clickHeadExpand && Math.abs(event.getY() - downY) <= touchSlop) {
            scrollTo(0, 0);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                if (Math.abs(dy) > touchSlop) {
                    boolean up = dy < 0;
                    dragging = up ? getScrollY() < maxY : getScrollY() > 0 && helper.isTop();
                    lastY = event.getY();
                }
                break;
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollTo(0, getScrollY() + Math.round(lastY - event.getY()));
                lastY = event.getY();
                return true;
            default:
                dragging = false;
                return true;
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        int clamped = Math.max(0, Math.min(y, maxY));
        if (clamped != getScrollY()) {
            super.scrollTo(0, clamped);
            if (listener != null) {
                listener.onScroll(clamped, maxY);
            }
        }
    }

    /** Up while the header is scrolled away, so that a pull-to-refresh parent leaves a downward drag to it. */
    @Override
    public boolean canScrollVertically(int direction) {
        return direction < 0 ? getScrollY() > 0 : super.canScrollVertically(direction);
    }

    public boolean isHeaderAway() {
        return getScrollY() >= maxY;
    }
}
