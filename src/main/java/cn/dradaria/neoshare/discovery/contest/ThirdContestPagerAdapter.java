/*
 * Multi-page pager adapter whose pages are the fragments added in order through addFragment. Page
 * titles come from the inner group at the same index of the contest set with setContest, so that
 * list must line up with the fragments and setContest must come before titles are asked for. The
 * bulk operations look pages up by the FragmentManager tag that FragmentPagerAdapter assigns, so
 * pages the pager has not added yet are skipped.
 */
package cn.dradaria.neoshare.discovery.contest;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.discovery.model.ContestDetail;
import cn.dradaria.neoshare.photocontest.InnerGroup;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableHelper;

import java.util.ArrayList;
import java.util.List;

public class ThirdContestPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = ThirdContestPagerAdapter.class.getSimpleName();

    private FragmentManager fragmentManager;
    private List<AutoScrollListBaseFragment> fragments;
    private ContestDetail contestInfo;

    public ThirdContestPagerAdapter(FragmentManager fm) {
        super(fm);
        fragments = new ArrayList<AutoScrollListBaseFragment>();
        this.fragmentManager = fm;
    }

    final public void clearFragments() {
        fragments.clear();
    }

    final public void addFragment(AutoScrollListBaseFragment fragment) {

        fragments.add(fragment);
    }

    final public void setContest(ContestDetail contestInfo) {
        this.contestInfo = contestInfo;
    }

    @Override
    public Fragment getItem(int position) {
        // With no fragments null is returned; otherwise position must be below fragments.size().
        if (fragments.size() == 0) {
            return null;
        } else {
            return fragments.get(position);
        }
    }

    /**
     * POSITION_NONE makes the pager re-instantiate every page on notifyDataSetChanged instead of
     * keeping any in place, which lets a cleared and refilled list take effect.
     */
    @Override
    public int getItemPosition(Object object) {

        return POSITION_NONE;
        
    }
    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        InnerGroup aci = (InnerGroup)contestInfo.getInnerGroups().get(position);
        return aci.getName();
    }

    /**
     * Does nothing if the page at position has not been added yet, so pages added later do not get
     * the listener.
     */
    final public void setScrollListener(int position, AutoScrollListBaseFragment.ScrollListener
        listener) {
        ContestWaterfallFragment fragment = (ContestWaterfallFragment)findFragmentAt(position);
        if (null != fragment) {
            fragment.setScrollListener(listener);
        }
    }

    /**
     * Refreshes each page the pager has already added; getCount bounds the loop to the current
     * fragment list.
     */
    final public void refreshAll() {
        for (int i = 0, size = getCount(); i < size; i ++) {
            ContestWaterfallFragment fragment = (ContestWaterfallFragment)findFragmentAt(i);
            if (null != fragment) {
                AppLog.d(TAG, "child refresh position: " + i);
                fragment.refresh();
            }
        }
    }

    final public void resetAll() {
        for (int i = 0, size = getCount(); i < size; i ++) {
            ContestWaterfallFragment fragment = (ContestWaterfallFragment)findFragmentAt(i);
            if (null != fragment) {
                fragment.scrollToTop();
            }
        }
    }

    /**
     * Only updates the page's empty view; unlike refreshAll, it does not reload data.
     */
    final public void refreshPage(int position) {
        ContestWaterfallFragment fragment = (ContestWaterfallFragment)findFragmentAt(position);
        if (null != fragment) {
            fragment.updateEmptyView();
        }
    }

    private Fragment findFragmentAt(int position) {
    	// tag under which FragmentPagerAdapter stores the pager's fragments
    	return fragmentManager.findFragmentByTag("android:switcher:2131361926:" + position);
    }

    /**
     * Returns null until the pager has added the page at that position.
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
