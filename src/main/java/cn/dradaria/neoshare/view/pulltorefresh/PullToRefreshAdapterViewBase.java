/*
 * Wraps an AbsListView created by the base class so that it can show a pull indicator, an empty
 * view and forwarded scroll callbacks. The constructor makes this object the list's own scroll
 * listener, and onScroll and onScrollStateChanged pass each event on to the listener given to
 * setOnScrollListener. setEmptyView moves the empty view into the refreshable-view wrapper frame
 * and hands it to the list, while onScrollChanged can shift it along with this view's own scroll.
 * setShowIndicator adds or removes the top and bottom indicator layouts in the same wrapper
 * according to the current Mode. isAtTop and isAtBottom read the list's positions and child edges
 * to tell whether it sits at either end.
 */
package cn.dradaria.neoshare.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import cn.dradaria.neoshare.R;

/**
 * Base for pull-to-refresh wrappers around an AbsListView. It registers itself as the list's
 * scroll listener and forwards scroll events to a scroll listener set by callers.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView>
        extends PullToRefreshBase<T> implements AbsListView.OnScrollListener {

	/**
	 * Indicator views placed in the wrapper frame; each is null whenever it is not attached, and
	 * updateLoadingLayouts and removeLoadingLayouts rely on that to avoid adding or removing a
	 * view twice.
	 */
	private PullIndicatorLayout headerLoadingLayout, footerLoadingLayout;
	/**
	 * Last view passed to setEmptyView, kept so onScrollChanged can move it; null when none is
	 * set.
	 */
	private View emptyView;
	private OnScrollChangedListener scrollChangedListener;

	/**
	 * Caller's listener; the list's own scroll listener slot is taken by this object, so callers
	 * reach scroll events through this field.
	 */
	private AbsListView.OnScrollListener scrollListener;

	private OnLastItemVisibleListener lastItemVisibleListener;

	/**
	 * Only the caller's wish; indicators are shown only when this and pull-to-refresh are both
	 * enabled.
	 */
	private boolean showIndicator;
	private boolean scrollEmptyView = false;

    private boolean loadMoreEnabled = true;

	/**
	 * Converts any layout params to FrameLayout params so the empty view can be added to the
	 * wrapper frame, copying width and height. A LinearLayout gravity is kept and any other type
	 * is centered. Null input gives null, and the caller then adds the view with default params.
	 */
	private static FrameLayout.LayoutParams toFrameLayoutParams(
			ViewGroup.LayoutParams layoutParams) {
		FrameLayout.LayoutParams frameLayoutParams = null;
		if (layoutParams != null) {
			frameLayoutParams = new FrameLayout.LayoutParams(layoutParams);
			if (layoutParams instanceof LinearLayout.LayoutParams) {
				frameLayoutParams.gravity = ((LinearLayout.LayoutParams) layoutParams).gravity;
			} else {
				frameLayoutParams.gravity = Gravity.CENTER;
			}
		}
		return frameLayoutParams;
	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Registering here lets onScroll and onScrollStateChanged below see every list scroll; a
		// listener set directly on the list would replace this one.
		refreshableView.setOnScrollListener(this);
        ((AbsListView) refreshableView).setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

	public boolean getShowIndicator() {
		return showIndicator;
	}


	public void setAdapter(ListAdapter adapter) {
		((AdapterView) refreshableView).setAdapter(adapter);
	}

	/**
	 * Passing null skips the reparenting and clears the list's empty view. The method is final, so
	 * subclasses cannot bypass the move into the wrapper frame.
	 */
	public final void setEmptyView(View newEmptyView) {
		FrameLayout refreshableViewWrapper = getRefreshableViewWrapper();

		if (null != newEmptyView) {
			// Clickable so that touches on the empty view are consumed by it instead of reaching
			// the views beneath it.
			newEmptyView.setClickable(true);

			// A view can have only one parent, so it is detached first; addView would otherwise
			// throw.
			ViewParent newEmptyViewParent = newEmptyView.getParent();
			if (null != newEmptyViewParent
					&& newEmptyViewParent instanceof ViewGroup) {
				((ViewGroup) newEmptyViewParent).removeView(newEmptyView);
			}

			FrameLayout.LayoutParams lp = toFrameLayoutParams(newEmptyView
					.getLayoutParams());
			if (null != lp) {
				refreshableViewWrapper.addView(newEmptyView, lp);
			} else {
				refreshableViewWrapper.addView(newEmptyView);
			}
		}

		// A list implementing ViewListener handles the empty view itself; otherwise AbsListView
		// shows or hides it depending on whether the adapter is empty.
		if (refreshableView instanceof ViewListener) {
			((ViewListener) refreshableView).onViewChanged(newEmptyView);
		} else {
			((AbsListView) refreshableView).setEmptyView(newEmptyView);
		}
		// Stored after the hand-off so onScrollChanged moves the new view, or nothing when null.
		this.emptyView = newEmptyView;
	}

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        ((AdapterView<?>) refreshableView).setOnItemClickListener(listener);
    }


	public final void setOnLastItemVisibleListener(
			OnLastItemVisibleListener listener) {
		lastItemVisibleListener = listener;
	}


	public final void setOnScrollListener(AbsListView.OnScrollListener listener) {
		scrollListener = listener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// With no caller listener set, scroll events stop here.
		if (null != scrollListener) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (null != scrollListener) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	public final void setScrollEmptyView(boolean doScroll) {
		this.scrollEmptyView = doScroll;
	}

	/**
	 * Takes effect at once: indicators are created or removed now, based on the current mode and
	 * on whether pull-to-refresh is enabled.
	 */
	public void setShowIndicator(boolean showIndicator) {
		this.showIndicator = showIndicator;

		if (getShowIndicatorInternal()) {
			updateLoadingLayouts();
		} else {
			removeLoadingLayouts();
		}
	}

	public interface OnScrollChangedListener {
		void onScrollChanged3(int l, int t, int oldl, int oldt);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Only when setScrollEmptyView(true) was called. The empty view's content is scrolled by
		// the negated offset; for example a wrapper scroll of l = 0, t = -80 gives
		// emptyView.scrollTo(0, 80).
		if (null != this.emptyView && this.scrollEmptyView) {
			emptyView.scrollTo(-l, -t);
		}
		if (null != this.scrollChangedListener) {
			this.scrollChangedListener.onScrollChanged3(l, t, oldl, oldt);
		}
	}

	/**
	 * Brings the indicators in line with getMode(): a missing one the mode wants is created, an
	 * existing one it no longer wants is removed, and anything already correct is left untouched,
	 * so repeated calls are harmless.
	 */
	private void updateLoadingLayouts() {
		Mode mode = getMode();
		FrameLayout refreshableViewWrapper = getRefreshableViewWrapper();

		// Create Loading Views ready for use later
		if (mode.showHeaderLoadingLayout() && headerLoadingLayout == null) {
			headerLoadingLayout = new PullIndicatorLayout(getContext(),
					Mode.PULL_FROM_START);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = this.getResources().getDimensionPixelSize(
                    R.dimen.indicator_right_padding);
            // The header indicator sits at the wrapper's top right, inset by the
            // indicator_right_padding dimension.
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            refreshableViewWrapper.addView(headerLoadingLayout, params);
		} else if (!mode.showHeaderLoadingLayout() && headerLoadingLayout != null) {
			// If we don't need the header loading view any more, remove it from
			// the container
			refreshableViewWrapper.removeView(headerLoadingLayout);
			headerLoadingLayout = null;
		}

		if (mode.showFooterLoadingLayout() && footerLoadingLayout == null) {
			footerLoadingLayout = new PullIndicatorLayout(getContext(),
					Mode.PULL_FROM_END);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = this.getResources().getDimensionPixelSize(
                    R.dimen.indicator_right_padding);
            // The footer indicator mirrors the header but at the bottom right.
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            refreshableViewWrapper.addView(footerLoadingLayout, params);
		} else if (!mode.showFooterLoadingLayout() && footerLoadingLayout != null) {
			// If we don't need the footer loading view any more, remove it from
			// the container
			refreshableViewWrapper.removeView(footerLoadingLayout);
			footerLoadingLayout = null;
		}
	}

	private boolean getShowIndicatorInternal() {
		return showIndicator && isPullToRefreshEnabled();
	}

	/**
	 * A null or empty adapter counts as at top. Otherwise the first visible position must be 0 or
	 * 1 and the first child's top must be at or below the list's top; if no child is laid out yet
	 * the result is false.
	 */
	public boolean isAtTop() {
        Adapter adapter = ((AbsListView) refreshableView).getAdapter();

        if (null != adapter && !adapter.isEmpty()) {
            if (((AbsListView) refreshableView).getFirstVisiblePosition() <= 1) {
                final View firstVisibleChild = ((AbsListView) refreshableView).getChildAt(0);
                if (firstVisibleChild != null) {
                    return firstVisibleChild.getTop() >= ((AbsListView) refreshableView).getTop();
                }
            }
        } else {
            return true;
        }

        return false;
	}

	/**
	 * A null or empty adapter counts as at bottom; otherwise the last visible child must end at or
	 * above the list's bottom, and with no such child the result is false.
	 */
	public boolean isAtBottom() {
        Adapter adapter = ((AbsListView) refreshableView).getAdapter();

        if (null != adapter && !adapter.isEmpty()) {
            // count holds the last index, and the test below accepts one less than that: with 10
            // items count is 9, so a last visible position of 8 or 9 passes.
            int count = ((AbsListView) refreshableView).getCount() - 1;
            int lastVisiblePosition = ((AbsListView) refreshableView)
                    .getLastVisiblePosition();

            if (lastVisiblePosition >= count - 1) {
                // Turns the adapter position into a child index, since getChildAt counts only
                // visible children: first visible 5 and last visible 12 give child 7.
                final int childIndex = lastVisiblePosition
                        - ((AbsListView) refreshableView).getFirstVisiblePosition();
                final View lastVisibleChild = ((AbsListView) refreshableView)
                        .getChildAt(childIndex);
                if (lastVisibleChild != null) {
                    return lastVisibleChild.getBottom() <= ((AbsListView) refreshableView).getBottom();
                }
            }
        } else {
            return true;
        }

        return false;
	}

	/**
	 * Detaches both indicators and nulls the fields so that a later updateLoadingLayouts recreates
	 * them.
	 */
	private void removeLoadingLayouts() {
		if (headerLoadingLayout != null) {
			getRefreshableViewWrapper().removeView(headerLoadingLayout);
			headerLoadingLayout = null;
		}
		if (footerLoadingLayout != null) {
			getRefreshableViewWrapper().removeView(footerLoadingLayout);
			footerLoadingLayout = null;
		}
	}

	public void setOnScrollChangedListener(OnScrollChangedListener scrollListener) {
		this.scrollChangedListener = scrollListener;
	}
}
