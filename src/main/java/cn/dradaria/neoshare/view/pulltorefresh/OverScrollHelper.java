package cn.dradaria.neoshare.view.pulltorefresh;

/**
 * Lets a fling that runs past the start or end of a wrapped scroll view show the header or footer
 * for a moment, and springs it back once the fling ends.
 */
final class OverScrollHelper {

    /** How far past the edge a fling may move the wrapper, in parts of the over-scroll. */
    static final float SCALE = 1.0f;

    private OverScrollHelper() {
    }

    /**
     * Called after the wrapped view's own overScrollBy: deltaY and scrollY are the view's, and
     * scrollRange how far the view itself scrolls. A touch drag is left to the wrapper's own touch
     * handling.
     */
    static void overScrollBy(PullToRefreshBase<?> view, int deltaX, int scrollX, int deltaY, int scrollY,
                             int scrollRange, boolean isTouchEvent) {
        if (!view.isPullToRefreshEnabled() || isTouchEvent || view.isRefreshing()) {
            return;
        }
        PullToRefreshBase.Mode mode = view.getMode();
        int newScrollY = deltaY + scrollY;
        if (newScrollY < 0 && mode.showHeaderLoadingLayout()) {
            view.setHeaderScroll(Math.round(SCALE * newScrollY));
            view.smoothScrollTo(0);
        } else if (newScrollY > scrollRange && mode.showFooterLoadingLayout()) {
            view.setHeaderScroll(Math.round(SCALE * (newScrollY - scrollRange)));
            view.smoothScrollTo(0);
        }
    }

    static void overScrollChanged(PullToRefreshBase<?> view, int deltaX, int scrollX, int deltaY, int scrollY,
                                  int scrollRange, boolean isTouchEvent) {
        overScrollBy(view, deltaX, scrollX, deltaY, scrollY, scrollRange, isTouchEvent);
    }
}
