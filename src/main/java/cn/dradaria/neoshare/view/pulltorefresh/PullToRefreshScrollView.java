/*
 * Pull-to-refresh wrapper around a vertical ScrollView. On API 9 and up the inner view is an
 * OverScrollScrollView that reports each over-scroll to OverScrollHelper and calls
 * onScrolledToBottom when loading more is allowed and the bottom of the content is reached.
 * isReadyForPullStart and isReadyForPullEnd compare the scroll position with the top and with the
 * child's height to decide when a pull may begin.
 */
package cn.dradaria.neoshare.view.pulltorefresh;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;

public class PullToRefreshScrollView extends PullToRefreshBase {

	@Override
	protected View createRefreshableView(Context context, AttributeSet attrs) {
		return createScrollView(context, attrs);
	}

	public PullToRefreshScrollView(Context context) {
		super(context);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshScrollView(Context context, Mode mode) {
		super(context, mode);
	}

	public PullToRefreshScrollView(Context context, Mode mode,
			AnimationStyle style) {
		super(context, mode, style);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	/**
	 * Uses the subclass from API 9, where the over-scroll callbacks it overrides exist; the same
	 * id is set on either type.
	 */
	protected ScrollView createScrollView(Context context, AttributeSet attrs) {
		ScrollView sv;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			sv = new OverScrollScrollView(context, attrs);
		} else {
			sv = new ScrollView(context, attrs);
		}
		sv.setId(R.id.scrollview);
		return sv;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return ((ScrollView) refreshableView).getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		View scrollViewChild = ((ScrollView) refreshableView).getChildAt(0);
		if (null != scrollViewChild) {
            return ((ScrollView) refreshableView).getScrollY() >= (scrollViewChild.getHeight() - getHeight());
		}

		return false;
	}

    @Override
    protected void onReset(boolean isFlipping) {
        LogUtil2.logErrorTag("zhangsan", "onReset autoScroll:"+isFlipping);
        super.onReset(isFlipping);
        if(isFlipping) {
            scrollToFooter();
        }
    }

    private void scrollToFooter() {
        ((ScrollView)this.getRefreshableView()).smoothScrollBy(0, getFooterSize());
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
    }

    @TargetApi(9)
	final class OverScrollScrollView extends ScrollView {

		public OverScrollScrollView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
				int scrollY, int scrollRangeX, int scrollRangeY,
				int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

			// super runs first so the platform keeps its normal over-scroll handling, and its
			// result is returned unchanged.
			final boolean returnValue = super.overScrollBy(deltaX, deltaY,
					scrollX, scrollY, scrollRangeX, scrollRangeY,
					maxOverScrollX, maxOverScrollY, isTouchEvent);

			// Does all of the hard work...
			OverScrollHelper.overScrollBy(PullToRefreshScrollView.this, deltaX,
					scrollX, deltaY, scrollY, getScrollOverflow(),
					isTouchEvent);

			return returnValue;
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
            // Fires on every scroll change that leaves the visible bottom at or past the scroll
            // range while loading more is allowed, so it can fire several times in a row.
            if(PullToRefreshScrollView.this.canLoadMore() && (getScrollY() + getHeight() >=  computeVerticalScrollRange())) {
                PullToRefreshScrollView.this.onScrolledToBottom();
            }
		}

		/**
		 * @return The maximum amount this scroll view will scroll in response
		 *         to an over-scroll.
		 */
		private int getScrollOverflow() {
			// Content height beyond the padded viewport, never negative: a 1500 px child in a 1000
			// px view with 20 px top and bottom padding gives 540; with no child the result is 0.
			if (getChildCount() > 0) {
				int childHeight = getChildAt(0).getHeight();
                return Math.max(0, childHeight - (getHeight() - getPaddingBottom() - getPaddingTop()));
			}
			return 0;
		}
	}

}
