/*
 * Pull-to-refresh wrapper whose refreshable content is a VerticalScrollView, vertical only. It is
 * ready to pull from the start at scroll position 0, and from the end once scrolled to the bottom.
 * On API 9 and up, the scroll view also reports its over-scroll to OverScrollHelper.
 */
package cn.dradaria.neoshare.view.pulltorefresh;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.view.VerticalScrollView;

public class PullToRefreshVerticalScrollView extends PullToRefreshBase {

	public PullToRefreshVerticalScrollView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected View createRefreshableView(final Context context, final AttributeSet attrs) {
		return createScrollView(context, attrs);
	}

	@Override
	protected boolean isReadyForPullStart() {
		return ((VerticalScrollView) refreshableView).getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		View scrollViewChild = ((VerticalScrollView) refreshableView).getChildAt(0);
		// With no child there is nothing to scroll to the end of, so pulling from the end is
		// refused. Example: a 2000 px child in an 800 px layout is ready once scrollY reaches
		// 1200.
		if (null != scrollViewChild) {
			return ((VerticalScrollView) refreshableView).getScrollY() >= (scrollViewChild
					.getHeight() - getHeight());
		}
		return false;
	}
	
	protected VerticalScrollView createScrollView(final Context context, final AttributeSet attrs) {
		final VerticalScrollView scrollView;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			scrollView = new OverScrollVerticalScrollView(context, attrs);
		} else {
			scrollView = new VerticalScrollView(context, attrs);
		}

		// A fixed ID, so the scroll view can be looked up by R.id.verticalscrollview.
		scrollView.setId(R.id.verticalscrollview);
		return scrollView;
	}

	@TargetApi(9)
	final class OverScrollVerticalScrollView extends VerticalScrollView {

		public OverScrollVerticalScrollView(final Context context, final AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
				int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
			// The scroll itself is left to the base class, and its result is returned unchanged
			// after OverScrollHelper has seen the deltas.
			final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
					maxOverScrollX, maxOverScrollY, isTouchEvent);

			OverScrollHelper.overScrollChanged(PullToRefreshVerticalScrollView.this, deltaX, scrollX, deltaY, scrollY,
					getScrollRange(), isTouchEvent);

			return returnValue;
		}

		private int getScrollRange() {
			int scrollRange = 0;
			if (getChildCount() > 0) {
				View child = getChildAt(0);
				// Maximum scrollY is the child height minus the inner height, floored at 0; a 1500
				// px child in a 1000 px view with 20 px top and bottom padding gives 1500 - 960 =
				// 540.
				scrollRange = Math.max(0, child.getHeight() - (getHeight() - getPaddingBottom() - getPaddingTop()));
			}
			return scrollRange;
		}
	}
}
