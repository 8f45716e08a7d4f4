package cn.dradaria.neoshare.view.scrolllayout;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Knows the scrolling view under a {@link ScrollableLayout}'s header (the list of the page that
 * shows), so that the layout pulls its header down only once that view is back at its top.
 */
public class ScrollableLayoutHelper {

    /** A page that holds a scrolling view; implement either getter. */
    public interface ScrollableChild {
        default View getScrollableView() {
            return getScrollView();
        }

        default View getScrollView() {
            return null;
        }
    }

    private Object current;

    /** The page, its fragment or its scrolling view that shows now. */
    public void setCurrentScrollableContainer(Object container) {
        current = container;
    }

    public void setCurrentScrollable(Object container) {
        setCurrentScrollableContainer(container);
    }

    public void setCurrentChild(Object container) {
        setCurrentScrollableContainer(container);
    }

    public void setScrollableChild(Object container) {
        setCurrentScrollableContainer(container);
    }

    public void attachChild(Object container) {
        setCurrentScrollableContainer(container);
    }

    View getScrollableView() {
        if (current instanceof ScrollableChild) {
            return ((ScrollableChild) current).getScrollableView();
        } else if (current instanceof View) {
            return (View) current;
        } else if (current instanceof Fragment) {
            return ((Fragment) current).getView();
        } else if (current instanceof android.app.Fragment) {
            return ((android.app.Fragment) current).getView();
        }
        return null;
    }

    /** True when the current view is at its top, or there is none. */
    public boolean isTop() {
        View view = getScrollableView();
        return view == null || !view.canScrollVertically(-1);
    }
}
