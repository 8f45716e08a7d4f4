package cn.dradaria.neoshare.view.pullrefreshlayout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pull-to-refresh around one scrolling child, on the support library's SwipeRefreshLayout: a pull
 * from the top refreshes (the listener is told as the pull is let go), the spinner stays until
 * {@link #setRefreshing(boolean) setRefreshing(false)}. The touches it sees are also handed to a
 * {@link TouchListener}.
 */
public class PullRefreshLayout extends SwipeRefreshLayout {

    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }

    /** Sees every touch that reaches the layout, e.g. to slide a bar in and out. */
    public interface TouchListener {
        void onTouch(MotionEvent event);
    }

    /** Told how far a finger moved down (positive) or up while no refresh runs. */
    public interface OnPullListener {
        void onPull(float distance);
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener;
    private TouchListener touchListener;
    private OnPullListener pullListener;
    private float lastY;

    public PullRefreshLayout(Context context) {
        super(context);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnViewTouchListener(TouchListener listener) {
        touchListener = listener;
    }

    public void setOnPullListener(OnPullListener listener) {
        pullListener = listener;
    }

    /**
     * Shows the spinner and refreshes, as a pull would: the listener is told from the main
     * looper, after the caller's own set-up (a screen may start it before its presenter exists).
     */
    public void autoRefresh() {
        if (isRefreshing()) {
            return;
        }
        setRefreshing(true);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
            }
        });
    }

    public void startRefresh() {
        autoRefresh();
    }

    public void startRefreshing() {
        autoRefresh();
    }

    public void refresh() {
        autoRefresh();
    }

    public void finishRefresh() {
        setRefreshing(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouch(event);
        }
        if (pullListener != null && !isRefreshing()) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                pullListener.onPull(event.getY() - lastY);
            }
            lastY = event.getY();
        }
        boolean wasRefreshing = isRefreshing();
        boolean handled = super.dispatchTouchEvent(event);
        // A pull let go far enough starts the refresh: the listener is told here, not when the
        // spinner's animation ends (the view's own end callback, which not every runtime makes).
        if (!wasRefreshing && isRefreshing() && refreshListener != null) {
            refreshListener.onRefresh();
        }
        return handled;
    }
}
