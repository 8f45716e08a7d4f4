package cn.dradaria.neoshare.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import cn.dradaria.neoshare.R;

/**
 * Wraps a scrolling view (made by the subclass) between a header and a footer. Pulling past the
 * view's start (or end) shows the header (or footer); letting go beyond its size refreshes: the
 * listener is told and the indicator stays until {@link #onRefreshComplete()}. Reaching the end
 * while scrolling loads more when the mode shows a footer.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Pull distance over scroll distance. */
    static final float FRICTION = 2.0f;
    static final int SMOOTH_SCROLL_DURATION_MS = 200;

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH, MANUAL_REFRESH_ONLY;

        public boolean permitsPullToRefresh() {
            return this != DISABLED && this != MANUAL_REFRESH_ONLY;
        }

        public boolean showHeaderLoadingLayout() {
            return this == PULL_FROM_START || this == BOTH;
        }

        public boolean showFooterLoadingLayout() {
            return this == PULL_FROM_END || this == BOTH || this == MANUAL_REFRESH_ONLY;
        }
    }

    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

    public enum AnimationStyle {
        ROTATE, FLIP
    }

    public enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, MANUAL_REFRESHING
    }

    /** Told of a refresh; implement either form. */
    public interface OnRefreshListener<V extends View> {
        default void onRefresh() {
        }

        default void onRefresh(PullToRefreshBase<V> refreshView) {
            onRefresh();
        }
    }

    /** Told apart of a pull from the start and a pull (or scroll) to the end. */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh();

        void onPullUpToRefresh();
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    protected T refreshableView;
    private final FrameLayout refreshableViewWrapper;
    private final IndicatorLayout headerLayout;
    private final IndicatorLayout footerLayout;
    private final Scroller scroller;
    private final int touchSlop;

    private Mode mode = Mode.PULL_FROM_START;
    private Mode currentMode = Mode.PULL_FROM_START;
    private State state = State.RESET;
    private boolean beingDragged;
    private float lastMotionY;
    private float initialMotionY;
    private boolean loadMoreEnabled = true;
    private OnRefreshListener<T> refreshListener;
    private OnRefreshListener2<T> refreshListener2;

    public PullToRefreshBase(Context context) {
        this(context, (AttributeSet) null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerLayout = new IndicatorLayout(context, Mode.PULL_FROM_START);
        footerLayout = new IndicatorLayout(context, Mode.PULL_FROM_END);
        refreshableView = createRefreshableView(context, attrs);
        refreshableViewWrapper = new FrameLayout(context);
        refreshableViewWrapper.addView(refreshableView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        super.addView(headerLayout, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        super.addView(refreshableViewWrapper, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                0, 1f));
        super.addView(footerLayout, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        View.OnLayoutChangeListener indicatorResize = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom - top != oldBottom - oldTop) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setPadding(0, -getHeaderSize(), 0, -getFooterSize());
                            if (isRefreshing() && v == indicator() && getScrollY() != 0) {
                                smoothScrollTo(currentMode == Mode.PULL_FROM_END ? getFooterSize() : -getHeaderSize());
                            }
                        }
                    });
                }
            }
        };
        headerLayout.addOnLayoutChangeListener(indicatorResize);
        footerLayout.addOnLayoutChangeListener(indicatorResize);
        updateUIForMode();
    }

    public PullToRefreshBase(Context context, Mode mode) {
        this(context);
        setMode(mode);
    }

    public PullToRefreshBase(Context context, Mode mode, AnimationStyle style) {
        this(context, mode);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public abstract Orientation getPullToRefreshScrollDirection();

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    /** Children given in a layout go into the scrolling view when it can hold them. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (refreshableView instanceof ViewGroup) {
            ((ViewGroup) refreshableView).addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    protected FrameLayout getRefreshableViewWrapper() {
        return refreshableViewWrapper;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setMode(Mode mode) {
        if (mode != this.mode) {
            this.mode = mode;
            updateUIForMode();
        }
    }

    public final State getState() {
        return state;
    }

    public final boolean isPullToRefreshEnabled() {
        return mode.permitsPullToRefresh();
    }

    public final boolean isRefreshing() {
        return state == State.REFRESHING || state == State.MANUAL_REFRESHING;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        refreshListener = listener;
        refreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        refreshListener2 = listener;
        refreshListener = null;
    }

    public final void setLastUpdatedLabel(CharSequence label) {
        headerLayout.setSubText(label);
    }

    protected int getHeaderSize() {
        return headerLayout.getContentSize();
    }

    protected int getFooterSize() {
        return footerLayout.getContentSize();
    }

    /** Shows the header's refreshing state, as a pull would, and tells the listener. */
    public final void setRefreshing() {
        setRefreshing(true);
    }

    public final void setRefreshing(boolean doScroll) {
        if (!isRefreshing()) {
            currentMode = mode.showHeaderLoadingLayout() || !mode.showFooterLoadingLayout()
                    ? Mode.PULL_FROM_START : Mode.PULL_FROM_END;
            setState(State.MANUAL_REFRESHING, doScroll);
        }
    }

    public final void onRefreshComplete() {
        if (isRefreshing()) {
            setState(State.RESET, false);
        }
    }

    /** True while a scroll that reaches the end may load more. */
    protected boolean canLoadMore() {
        return loadMoreEnabled && state == State.RESET && mode.showFooterLoadingLayout();
    }

    /** The view was scrolled to its end: the footer refreshes as a pull from the end would. */
    protected void onScrolledToBottom() {
        if (canLoadMore()) {
            currentMode = Mode.PULL_FROM_END;
            setState(State.REFRESHING, false);
        }
    }

    final void setState(State newState, boolean doScroll) {
        state = newState;
        switch (newState) {
            case RESET:
                onReset(false);
                break;
            case PULL_TO_REFRESH:
            case RELEASE_TO_REFRESH:
                indicator().showPull();
                break;
            case REFRESHING:
            case MANUAL_REFRESHING:
                onRefreshing(doScroll || newState == State.REFRESHING);
                break;
        }
    }

    private IndicatorLayout indicator() {
        return currentMode == Mode.PULL_FROM_END ? footerLayout : headerLayout;
    }

    protected void onRefreshing(boolean doScroll) {
        indicator().showRefreshing();
        if (doScroll) {
            smoothScrollTo(currentMode == Mode.PULL_FROM_END ? getFooterSize() : -getHeaderSize());
        }
        callRefreshListener();
    }

    private void callRefreshListener() {
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        } else if (refreshListener2 != null) {
            if (currentMode == Mode.PULL_FROM_END) {
                refreshListener2.onPullUpToRefresh();
            } else {
                refreshListener2.onPullDownToRefresh();
            }
        }
    }

    /** Back to rest: the indicators hide and the view scrolls back. */
    protected void onReset(boolean isFlipping) {
        beingDragged = false;
        headerLayout.showPull();
        footerLayout.showPull();
        smoothScrollTo(0);
    }

    private void updateUIForMode() {
        headerLayout.setVisibility(mode.showHeaderLoadingLayout() ? VISIBLE : INVISIBLE);
        footerLayout.setVisibility(mode.showFooterLoadingLayout() ? VISIBLE : INVISIBLE);
        requestLayout();
    }

    /** The header and footer sit just outside the view: they show only by scrolling. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(new Runnable() {
            @Override
            public void run() {
                setPadding(0, -getHeaderSize(), 0, -getFooterSize());
            }
        });
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isPullToRefreshEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            beingDragged = false;
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN && beingDragged) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = initialMotionY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isRefreshing()) {
                    return true;
                }
                float diff = event.getY() - lastMotionY;
                if (Math.abs(diff) > touchSlop) {
                    if (mode.showHeaderLoadingLayout() && diff >= 1f && isReadyForPullStart()) {
                        beingDragged = true;
                        currentMode = Mode.PULL_FROM_START;
                    } else if (mode.showFooterLoadingLayout() && diff <= -1f && isReadyForPullEnd()) {
                        beingDragged = true;
                        currentMode = Mode.PULL_FROM_END;
                    }
                    lastMotionY = event.getY();
                }
                break;
            default:
                break;
        }
        return beingDragged;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!isPullToRefreshEnabled() || isRefreshing()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isReadyForPullStart() || isReadyForPullEnd()) {
                    lastMotionY = initialMotionY = event.getY();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (beingDragged) {
                    lastMotionY = event.getY();
                    pullEvent();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    if (state == State.RELEASE_TO_REFRESH && (refreshListener != null || refreshListener2 != null)) {
                        setState(State.REFRESHING, true);
                    } else {
                        setState(State.RESET, false);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void pullEvent() {
        int scroll;
        int size;
        if (currentMode == Mode.PULL_FROM_END) {
            scroll = Math.round(Math.max(initialMotionY - lastMotionY, 0) / FRICTION);
            size = getFooterSize();
        } else {
            scroll = Math.round(Math.min(initialMotionY - lastMotionY, 0) / FRICTION);
            size = getHeaderSize();
        }
        setHeaderScroll(scroll);
        if (scroll != 0) {
            State next = size < Math.abs(scroll) ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
            if (next != state) {
                setState(next, false);
            }
        }
    }

    protected final void setHeaderScroll(int value) {
        scrollTo(0, value);
    }

    protected final void smoothScrollTo(int y) {
        scroller.forceFinished(true);
        int from = getScrollY();
        if (from == y) {
            return;
        }
        scroller.startScroll(0, from, 0, y - from, SMOOTH_SCROLL_DURATION_MS);
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidate();
        }
    }

    /** The header or footer, with a spinner and a label. */
    static final class IndicatorLayout extends LinearLayout {
        private final ProgressBar progressBar;
        private final TextView label;
        private final TextView subLabel;
        private final Mode mode;

        IndicatorLayout(Context context, Mode mode) {
            super(context);
            this.mode = mode;
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            setPadding(0, padding, 0, padding);
            progressBar = new ProgressBar(context);
            label = new TextView(context);
            subLabel = new TextView(context);
            addView(progressBar);
            addView(label);
            addView(subLabel);
            subLabel.setVisibility(GONE);
            showPull();
        }

        int getContentSize() {
            if (getHeight() > 0) {
                return getHeight();
            }
            measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            return getMeasuredHeight();
        }

        void showPull() {
            progressBar.setVisibility(GONE);
            label.setText(mode == Mode.PULL_FROM_END ? R.string.pull_to_refresh_from_bottom_pull_label
                    : R.string.pull_to_refresh_pull_label);
        }

        void showRefreshing() {
            progressBar.setVisibility(VISIBLE);
            label.setText(mode == Mode.PULL_FROM_END ? R.string.pull_to_refresh_from_bottom_refreshing_label
                    : R.string.pull_to_refresh_refreshing_label);
        }

        CharSequence getLabel() {
            return label.getText();
        }

        void setSubText(CharSequence text) {
            subLabel.setText(text);
            subLabel.setVisibility(text == null ? GONE : VISIBLE);
        }
    }
}
