/*
 * Pager adapter over an ordered list of scrollable fragments that the owner adds one by one. List
 * order is page order, and titles are picked by counting from the end. The adapter also relays
 * calls to every page, or to one page by position. These include the scroll callback, keyword,
 * refresh, range and scroll-to-top. Only the two concrete fragment types are handled, and other
 * types are skipped. Because getItemPosition returns POSITION_NONE and getItem hands back the
 * stored instances, a data-set change re-adds the same fragment objects rather than new ones.
 */
package cn.dradaria.neoshare.circle.adpater;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.base.BaseScrollableFragment;
import cn.dradaria.neoshare.circle.view.ActiveTopicAwardsFeedFragment;
import cn.dradaria.neoshare.circle.view.CircleTopicFeedVerticalWaterFallFragment;
import cn.dradaria.neoshare.contest.ContestVisibilityListener;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayoutHelper;

import java.util.ArrayList;
import java.util.List;

public class CircleTopicPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Pages are never removed here; addFragment only appends.
     */
    private List<BaseScrollableFragment> fragments = new ArrayList<>();

    public CircleTopicPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(BaseScrollableFragment fragment) {
        fragments.add(fragment);
    }
    @Override
    public int getItemPosition(Object object) {
        //因为使用了FragmentStatePagerAdapter，为了让数据每次哪怕看上去相同也要都进行刷新，所以这里一定要返回POSITION_NONE
        return POSITION_NONE;
    }

    /**
     * Out-of-range positions give null. getItem passes that null straight through.
     */
    public BaseScrollableFragment getFragment(int position) {
        if (position >= 0 && position < fragments.size()) {
            return fragments.get(position);
        }
        return null;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    /**
     * The end positions are checked first. With two pages, position 0 equals count - 2 and is
     * titled best_selected_works, not award_public. With one page it is all_works. Middle pages
     * get an empty title.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        int count = getCount();

        if (position == count - 1) {
            title = XApplication.getXResource().getString(R.string.all_works);
        } else if (position == count - 2) {
            title = XApplication.getXResource().getString(R.string.best_selected_works);
        } else if (position == 0) {
            title = XApplication.getXResource().getString(R.string.award_public);
        } else {
            title = "";
        }

        return title;
    }

    /**
     * Only the page at the given position is updated. A null result or another fragment type does
     * nothing.
     */
    public void setContestFilter(int position, ContestVisibilityListener callback) {
        BaseScrollableFragment fragment = getFragment(position);
        if (fragment != null) {
            if (fragment instanceof ActiveTopicAwardsFeedFragment) {
                ((ActiveTopicAwardsFeedFragment)fragment).setScrollCallback(callback);
            }else if (fragment instanceof CircleTopicFeedVerticalWaterFallFragment) {
                ((CircleTopicFeedVerticalWaterFallFragment) fragment).setScrollCallback(callback);
            }
        }
    }

    /**
     * Every page gets the keyword: awards pages through onSubjectChanged and waterfall pages
     * through removeFeed.
     */
    public void setSearchKeyword(String keyword) {
        for (int i = 0; i < getCount(); i++)  {
            BaseScrollableFragment fragment = getFragment(i);
            if (fragment instanceof ActiveTopicAwardsFeedFragment) {
                ((ActiveTopicAwardsFeedFragment)fragment).onSubjectChanged(keyword);
            }else if (fragment instanceof CircleTopicFeedVerticalWaterFallFragment) {
                ((CircleTopicFeedVerticalWaterFallFragment) fragment).
                        removeFeed(keyword);
            }
        }
    }

    /**
     * Only waterfall pages are refreshed; awards pages are left alone.
     */
    public void refreshFeeds() {
        for (int i = 0; i < getCount(); i++) {
            BaseScrollableFragment fragment = getFragment(i);
            if (fragment instanceof CircleTopicFeedVerticalWaterFallFragment) {
                ((CircleTopicFeedVerticalWaterFallFragment) fragment).
                        refresh4();
            }
        }
    }

    /**
     * Forwards state and range unchanged to each waterfall page.
     */
    public void setFeedRange(int state, int range) {
        for (int i = 0; i < getCount(); i++) {
            BaseScrollableFragment fragment = getFragment(i);
            if (fragment instanceof CircleTopicFeedVerticalWaterFallFragment) {
                ((CircleTopicFeedVerticalWaterFallFragment) fragment).
                        updateSelectState(state, range);
            }
        }
    }

    /**
     * Despite the name, this only scrolls both handled fragment types to the top.
     */
    public void reloadFragments() {
        for (int i = 0; i < getCount(); i++)  {
            BaseScrollableFragment fragment = getFragment(i);
            if (fragment instanceof ActiveTopicAwardsFeedFragment) {
                ((ActiveTopicAwardsFeedFragment)fragment).scrollToTop();
            }else if (fragment instanceof CircleTopicFeedVerticalWaterFallFragment) {
                ((CircleTopicFeedVerticalWaterFallFragment)fragment).scrollToTop();
            }
        }
    }

    /**
     * Returns the waterfall page's getFeedCount, and 0 for any other page or an invalid position.
     */
    public int getScrollOffset(int position) {
        int offset = 0;
        BaseScrollableFragment fragment = getFragment(position);
        if (fragment instanceof CircleTopicFeedVerticalWaterFallFragment) {
            offset = ((CircleTopicFeedVerticalWaterFallFragment)fragment).getFeedCount();
        }
        return offset;
    }

    /**
     * Reports the page's isLoadingVisible result. It is false for an invalid position or an
     * unhandled fragment type.
     */
    public boolean canScrollUp(int position) {
        boolean canScroll = false;
        BaseScrollableFragment fragment = getFragment(position);
        if (fragment instanceof CircleTopicFeedVerticalWaterFallFragment) {
            canScroll = ((CircleTopicFeedVerticalWaterFallFragment)fragment).isLoadingVisible();
        }else if (fragment instanceof ActiveTopicAwardsFeedFragment) {
            canScroll = ((ActiveTopicAwardsFeedFragment)fragment).isLoadingVisible();
        }
        return canScroll;
    }

    public ScrollableLayoutHelper.ScrollableChild getScrollableView(int position){
        BaseScrollableFragment fragment = getFragment(position);
        if(fragment ==null){
            return null;
        }else {
            // Throws ClassCastException if a stored fragment does not implement ScrollableChild.
            return (ScrollableLayoutHelper.ScrollableChild)fragment;
        }
    }

   }
