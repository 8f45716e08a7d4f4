/*
 * Scroll view for the profile page that, right after the base constructor, passes PULL_FROM_START
 * to the inherited a method.
 */
package cn.dradaria.neoshare.profile.center;

import android.content.Context;
import android.util.AttributeSet;

import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshScrollView;

public class PullToRefreshForProfileScrollView extends PullToRefreshScrollView {
    public PullToRefreshForProfileScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        a(PullToRefreshBase.Mode.PULL_FROM_START);
    }
}
