/*
 * Pager adapter with two fixed pages: position 0 is the waterfall and position 1 is the card list,
 * both built from the same subject id and topic item. getFragment finds the live fragments by the
 * tag FragmentPagerAdapter gives them. The fan-out methods forward refresh, scroll, filter and
 * top-bar calls to whichever pages exist, skipping the missing ones. getItemPosition returns
 * POSITION_NONE, so on notifyDataSetChanged the ViewPager treats every page as changed.
 */
package cn.dradaria.neoshare.circle;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.contest.AutoScrollListBaseFragment;
import cn.dradaria.neoshare.view.scrolllayout.ScrollLayout;

public class CircleTopicPagerAdapter extends FragmentPagerAdapter {
    private FragmentManager fragmentManager;

    private String subjectId;
    private CircleTopicItem topicItem;

    public CircleTopicPagerAdapter(FragmentManager fm, String subjectId,  CircleTopicItem topicItem) {
        super(fm);
        this.subjectId = subjectId;
        this.fragmentManager = fm;
        this.topicItem = topicItem;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // Positions other than 0 and 1 return null; getCount keeps the pager within those two.
        switch (position) {
            case 0:
                fragment = CircleTopicWaterfallFragment.newInstance(subjectId, topicItem);
                break;
            case 1:
                fragment = CircleTopicCardListFragment.newInstance(subjectId, topicItem);
                break;
            default:
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Position 0 is reached through its base type AutoScrollListBaseFragment, and position 1
     * through the card list class.
     */
    public final void setScrollListener(int position, AutoScrollListBaseFragment.ScrollListener listener) {
        switch (position) {
            case 0:
                AutoScrollListBaseFragment fragment1 = (AutoScrollListBaseFragment) this.getFragment(position);
                if (fragment1 != null) {
                    fragment1.setScrollListener(listener);
                }
                break;
            case 1:
                CircleTopicCardListFragment fragment2 = (CircleTopicCardListFragment) this.getFragment(position);
                if (fragment2 != null) {
                    fragment2.setScrollListener(listener);
                }
                break;
            default:
                break;
        }
    }

    public final void setFilterId(String id){
        CircleTopicWaterfallFragment fragment1 = (CircleTopicWaterfallFragment) this.getFragment(0);
        if (fragment1 != null) {
            fragment1.setFilterId(id);
        }
        CircleTopicCardListFragment fragment2 = (CircleTopicCardListFragment) this.getFragment(1);
        if (fragment2 != null) {
            fragment2.setFilterId(id);
        }
    }


    /**
     * The waterfall reloads through setupListeners, which starts again from cursor -1, and the
     * card list through refresh.
     */
    public final void refresh() {
        CircleTopicWaterfallFragment fragment1 = (CircleTopicWaterfallFragment) this.getFragment(0);
        if (fragment1 != null) {
            fragment1.setupListeners();
        }
        CircleTopicCardListFragment fragment2 = (CircleTopicCardListFragment) this.getFragment(1);
        if (fragment2 != null) {
            fragment2.refresh();
        }
    }

    public final void scrollToTop() {
        CircleTopicWaterfallFragment fragment1 = (CircleTopicWaterfallFragment) this.getFragment(0);
        if (fragment1 != null) {
            fragment1.scrollToTop();
        }
        CircleTopicCardListFragment fragment2 = (CircleTopicCardListFragment) this.getFragment(1);
        if (fragment2 != null) {
            fragment2.scrollToTop();
        }
    }

    public final void updateTopBar() {
        CircleTopicWaterfallFragment fragment1 = (CircleTopicWaterfallFragment) this.getFragment(0);
        if (fragment1 != null) {
            fragment1.updateTopBar();
        }
        CircleTopicCardListFragment fragment2 = (CircleTopicCardListFragment) this.getFragment(1);
        if (fragment2 != null) {
            fragment2.updateTopBar();
        }
    }

    /**
     * Builds the "android:switcher:<pager id>:<position>" tag that FragmentPagerAdapter gives its
     * fragments. This only matches when the ViewPager's id is R.id.circle_topic_viewpager;
     * otherwise every lookup returns null and the fan-out methods do nothing.
     */
    private Fragment getFragment(int position) {
        return fragmentManager.findFragmentByTag("android:switcher:" + R.id.circle_topic_viewpager + ":" +
                position);
    }

    /**
     * Returns null when the page has not been created yet. The cast requires both page fragments
     * to implement ScrollableChild.
     */
    public final ScrollLayout.ScrollableChild getScrollableChild(int position) {
        Fragment fragment = getFragment(position);
        return fragment == null ? null : (ScrollLayout.ScrollableChild) fragment;
    }
}
