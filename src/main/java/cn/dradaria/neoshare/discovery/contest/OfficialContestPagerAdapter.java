/*
 * Single-page pager adapter for the official contest screen, holding one
 * AutoScrollListBaseFragment that the activity replaces through setCurrentFragment. refresh,
 * resetScroll and getScrollable look the page up in the FragmentManager by the tag
 * FragmentPagerAdapter gives it, so they reach the fragment the pager actually added.
 * setScrollListener does the same and falls back to the held fragment when no page is found.
 * refresh, resetScroll and setScrollListener cast the page to ContestWaterfallFragment.
 */
package cn.dradaria.neoshare.discovery.contest;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableHelper;

public class OfficialContestPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = OfficialContestPagerAdapter.class.getSimpleName();

    private FragmentManager fragmentManager;
    private AutoScrollListBaseFragment fragment;

    public OfficialContestPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
    }

    @Override
    public Fragment getItem(int position) {
    	// The position is ignored; the held fragment is returned, or a default
    	// ContestWaterfallFragment is created and kept.
    	return getOrCreateFragment();
    }

    public final void setCurrentFragment(AutoScrollListBaseFragment fragment) {
        this.fragment = fragment;
    }

    private AutoScrollListBaseFragment getOrCreateFragment() {
        if (fragment == null) {
            fragment = new ContestWaterfallFragment();
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 1;
    }

    final public void setScrollListener(AutoScrollListBaseFragment.ScrollListener
        listener) {
        // Prefers a fragment already in the FragmentManager, such as one restored after
        // recreation, over the held one.
        Fragment restored = findFragmentAt(0);
        ContestWaterfallFragment fragment = (ContestWaterfallFragment)(restored != null ? restored : getOrCreateFragment());
        fragment.setScrollListener(listener);
    }

    final public void refresh() {
        ContestWaterfallFragment fragment = (ContestWaterfallFragment)findFragmentAt(0);
        if (null != fragment) {
            AppLog.d(TAG, "child refresh position: " + 0);
            fragment.refresh();
        }
    }

    final public void resetScroll() {
    	ContestWaterfallFragment fragment = (ContestWaterfallFragment)findFragmentAt(0);
        if (null != fragment) {
            fragment.scrollToTop();
        }
    }

    private Fragment findFragmentAt(int position) {
    	// tag under which FragmentPagerAdapter stores the pager's fragments
    	return fragmentManager.findFragmentByTag("android:switcher:2131361926:" + position);
    }

    /**
     * Returns null until the pager has added the page.
     */
    final public ScrollableHelper.ScrollableChild getScrollable(int position) {
        Fragment fragment = findFragmentAt(position);
        if (fragment == null) {
            return null;
        } else {
            return (ScrollableHelper.ScrollableChild) fragment;
        }
    }
}
