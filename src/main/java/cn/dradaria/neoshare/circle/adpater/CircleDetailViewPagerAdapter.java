/*
 * Supplies the pages of a tabbed ViewPager from a list of scrollable fragments filled by
 * addFragment. Position 0 is expected to hold the topic list fragment and position 1 the photo
 * list fragment. getPageTitle, onPageShown, pauseFragment and dispatchData all depend on that
 * order and cast by position, so the topic fragment must be added before the photo fragment and
 * both before those calls. Incoming data is routed by its runtime type to the matching page, and
 * getScrollableFragment hands a page to the scroll layout helper.
 */
package cn.dradaria.neoshare.circle.adpater;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.BaseScrollableFragment;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.circle.view.CircleDetailPhotoListFragment;
import cn.dradaria.neoshare.circle.view.CircleDetailTopicListFragment;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayoutHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 圈子详情Tab 的ViewPager 适配器
 *
 */
public class CircleDetailViewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Page order is insertion order; the casts in the methods below require index 0 to be the
     * topic fragment and index 1 the photo fragment.
     */
    private List<BaseScrollableFragment> fragments = new ArrayList<>();

    private Context context;
    private FragmentManager fragmentManager;

    /**
     * 实例化CircleDetailViewPagerAdapter
     * @param context 上下文
     * @param fm FragmentManager
     */
    public CircleDetailViewPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
        this.fragmentManager = fm;
    }

    /**
     * 增加CircleDetail的子Fragment
     * @param fragment 子Fragment
     */
    public void addFragment(BaseScrollableFragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as changed on each notifyDataSetChanged,
        // so pages are destroyed and rebuilt instead of being kept in place.
        return POSITION_NONE;
    }

    /**
     * 获取子Fragment
     * @param position 在ViewPage中的位置
     * @return 子Fragment
     */
    public BaseScrollableFragment getFragment(int position) {
        // List.get throws IndexOutOfBoundsException for a position outside the list;
        // findFragmentByPosition is the bounds-checked variant.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position other than 0 or 1 gets an empty title.
        String tab = "";
        switch (position) {
            case 0:
                tab = context.getResources().getString(R.string.topic);
                break;
            case 1:
                tab = context.getResources().getString(R.string.photo);
                break;
            default:
                break;
        }
        return tab;
    }

    /**
     *
     *  切换到指定Tab时统计并刷新对应的Fragment
     */
    public void onPageShown(int position) {
        // Each tab first logs its own analytics event, then reloads its fragment; other positions
        // do nothing.
        if (position == 0) {
            UmengEventTracker.CirclePageEvents.topicFormat();
            ((CircleDetailTopicListFragment)getFragment(0)).reload();
        } else if (position == 1) {
            UmengEventTracker.CirclePageEvents.picFormat();
            ((CircleDetailPhotoListFragment)getFragment(1)).reload();
        }
    }

    public void pauseFragment(int position) {
        // Positions other than 0 and 1 are ignored.
        if (position == 0) {
            ((CircleDetailTopicListFragment)getFragment(0)).refresh3();
        } else if (position == 1) {
            ((CircleDetailPhotoListFragment)getFragment(1)).refresh2();
        }
    }

    /**
     * 分发数据
     *       将数据更新到相应的Fragment（贴子或是图片）
     */
    public void dispatchData(Object data) {
        // Data that is neither a CircleTopic nor a Feed is dropped silently.
        if (data instanceof CircleTopic) {
            ((CircleDetailTopicListFragment)getFragment(0)).addTopic((CircleTopic)data);
        } else if (data instanceof Feed) {
            ((CircleDetailPhotoListFragment)getFragment(1)).insertFeed((Feed) data);
        }
    }

    /**
     *  刷新两个FragmentList
     */
    public void refreshFragments() {
        // The count checks keep getFragment from throwing before a page exists, and the instanceof
        // test skips a page of an unexpected type.
        if (getCount() > 0) {
            if (getFragment(0) != null && getFragment(0) instanceof CircleDetailTopicListFragment) {
                ((CircleDetailTopicListFragment) getFragment(0)).scrollToTop();
            }
        }

        if (getCount() > 1) {
            if (getFragment(1) != null && getFragment(1) instanceof CircleDetailPhotoListFragment) {
                ((CircleDetailPhotoListFragment) getFragment(1)).scrollToTop();
            }
        }
    }

    private Fragment findFragmentByPosition(int position) {
        // Returns the fragment this adapter holds at the given position, or null when the
        // position is outside the list.
        return position >= 0 && position < getCount() ? getFragment(position) : null;
    }

    public ScrollableLayoutHelper.ScrollableChild getScrollableFragment(int position) {
        Fragment fragment = findFragmentByPosition(position);
        // Gives null for an out-of-range position, for example 2 when only two pages exist;
        // otherwise the fragment is cast to ScrollableChild.
        return fragment == null ? null : (ScrollableLayoutHelper.ScrollableChild) fragment;
    }
}
