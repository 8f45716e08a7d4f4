/*
 * Scroll view for pull-to-refresh whose pull-start readiness also depends on an optional inner
 * content view, so a pull can begin only when both this scroll view and that content are at their
 * top.
 */
package cn.dradaria.neoshare.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PullToRefreshBTScrollView extends PullToRefreshScrollView {

    public PullToRefreshBTScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private View contentView;

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    /**
     * With a content view set, its own top test is combined with this view's: a PullToRefreshBase
     * uses isReadyForPullStart, a PullToRefreshListView uses isReadyForPullDown, and any other
     * view must have scrollY 0.
     */
    @Override
    protected boolean isReadyForPullStart() {
        boolean result = true;
        if (contentView != null) {
            if (contentView instanceof PullToRefreshBase) {
                result = super.isReadyForPullStart() && ((PullToRefreshBase) contentView).isReadyForPullStart();
            } else if (contentView instanceof PullToRefreshListView) {
                result = super.isReadyForPullStart()
                        && ((PullToRefreshListView) contentView)
                        .isReadyForPullDown();
            } else {
                result = super.isReadyForPullStart() && contentView.getScrollY() == 0;
            }
        } else {
            result = super.isReadyForPullStart();
        }
        return result;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        return super.isReadyForPullEnd();
    }
}
