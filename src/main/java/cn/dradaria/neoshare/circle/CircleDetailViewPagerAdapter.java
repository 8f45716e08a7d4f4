/*
 * Holds the circle detail pages as a list of fragments in the order they were added, with the
 * topic list at position 0 and the photo list at position 1. Page selection, refresh, data updates
 * and scroll-to-top are routed by casting positions 0 and 1 to those concrete types, so
 * addFragment must be called in that order. getScrollableAt instead looks up the fragment the
 * FragmentManager has actually attached.
 */
package cn.dradaria.neoshare.circle;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.BaseScrollableFragment;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableHelper;

import java.util.ArrayList;
import java.util.List;

public class CircleDetailViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * A fragment's index in this list is its page position; no other mapping exists.
     */
    private List<BaseScrollableFragment> fragments = new ArrayList<BaseScrollableFragment>();
    private Context context;

    private FragmentManager fragmentManager;

    public CircleDetailViewPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
        fragmentManager = fm;
    }

    public void addFragment(BaseScrollableFragment f) {
        fragments.add(f);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager treat every page as changed on notifyDataSetChanged and
        // instantiate it again.
        return POSITION_NONE;
    }

    public BaseScrollableFragment getFragment(int pos) {
        return fragments.get(pos);
    }

    @Override
    public Fragment getItem(int pos) {
        return getFragment(pos);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence pageTitle = "";

        // Titles exist only for positions 0 and 1; any other position gets an empty title.
        switch (position) {
            case 0:
                pageTitle = context.getResources().getString(R.string.topic);
                break;
            case 1:
                pageTitle = context.getResources().getString(R.string.photo);
                break;
        }

        return pageTitle;
    }

    /**
     * Selecting a page logs an analytics event for that page and loads it only if its list is
     * empty.
     */
    public void onPageSelected(int position) {
        if (position == 0) {
            UmengEventTracker.CirclePageEvents.topicFormat();
            CircleDetailTopicListFragment cdtlf = (CircleDetailTopicListFragment) getFragment(0);
            cdtlf.refreshIfEmpty();
        } else if (position == 1) {
            UmengEventTracker.CirclePageEvents.picFormat();
            CircleDetailPhotoListFragment cdplf = (CircleDetailPhotoListFragment) getFragment(1);
            cdplf.refreshIfEmpty();
        }
    }

    public void refreshFragment(int position) {
        if (position == 0) {
            CircleDetailTopicListFragment cdtlf = (CircleDetailTopicListFragment) getFragment(0);
            cdtlf.refresh();
        } else if (position == 1) {
            CircleDetailPhotoListFragment cdplf = (CircleDetailPhotoListFragment) getFragment(1);
            cdplf.refresh();
        }
    }

    /**
     * The data's type picks the page: a CircleTopic goes to the topic list and a Feed goes to the
     * photo list; anything else is ignored.
     */
    public void updateData(Object data) {
        if (data instanceof CircleTopic) {
            CircleDetailTopicListFragment cdtlf = (CircleDetailTopicListFragment) getFragment(0);
            cdtlf.updateTopic((CircleTopic) data);
        } else if (data instanceof Feed) {
            CircleDetailPhotoListFragment cdpf = (CircleDetailPhotoListFragment) getFragment(1);
            cdpf.updateFeed((Feed) data);
        }
    }

    public void scrollToTop() {
        // Unlike the other routing methods, this checks count and type first, so it does nothing
        // for pages that have not been added.
        if (getCount() > 0 && getFragment(0) != null
                && getFragment(0) instanceof CircleDetailTopicListFragment) {
            CircleDetailTopicListFragment cdtlf = (CircleDetailTopicListFragment) getFragment(0);
            cdtlf.scrollToTop();
        }
        if (getCount() > 1 && getFragment(1) != null
                && getFragment(1) instanceof CircleDetailPhotoListFragment) {
            CircleDetailPhotoListFragment cdplf = (CircleDetailPhotoListFragment) getFragment(1);
            cdplf.scrollToTop();
        }
    }
    
    public ScrollableHelper.ScrollableChild getScrollableAt(int pos) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<viewpager id>:<item id>", and
        // the item id defaults to the position, so this finds the attached fragment; it returns
        // null before that page has been added.
        String cntId = "android:switcher:" + cn.dradaria.neoshare.R.id.viewpager + ":" + pos;
        Fragment f = fragmentManager.findFragmentByTag(cntId);
        return f == null ? null : (ScrollableHelper.ScrollableChild)f;
    }
}
