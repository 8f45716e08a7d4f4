/*
 * Pages a ViewPager through contest fragments kept in an ordered list, with the page title at each
 * index read from the label's inner group at the same index. Callers fill the list with
 * clearFragments and addFragment and set the label before titles are asked for. Because
 * getItemPosition always reports POSITION_NONE, a notifyDataSetChanged makes the pager drop and
 * rebuild every page from the current list. The helper methods look a fragment up by position and
 * pass listeners, scroll, visibility and scroll container calls through to it.
 */
package cn.dradaria.neoshare.contest.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import cn.dradaria.neoshare.contest.AutoScrollRecyclerBaseFragment;
import cn.dradaria.neoshare.contest.ContestBaseFragment;
import cn.dradaria.neoshare.contest.ContestVisibilityListener;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayoutHelper;

import java.util.ArrayList;
import java.util.List;

public class ContestPagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = ContestPagerAdapter.class.getSimpleName();

    /**
     * Order here is page order and must line up with the label's inner groups for the titles to
     * match.
     */
    private List<AutoScrollRecyclerBaseFragment> fragments = new ArrayList<AutoScrollRecyclerBaseFragment>();
    private NeoLabel label;

    private FragmentManager fragmentManager;

    public ContestPagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = fm;
    }

    public void clearFragments() {
        fragments.clear();
    }

    public void addFragment(AutoScrollRecyclerBaseFragment f) {
        fragments.add(f);
    }

    public void setLabel(NeoLabel label) {
        this.label = label;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as changed, so after the list is cleared and refilled the pager
        // recreates pages instead of keeping stale ones.
        return PagerAdapter.POSITION_NONE;
    }

    public AutoScrollRecyclerBaseFragment getFragment(int key) {
       // Returns null only when the list is empty; a non-empty list still needs key within 0 to
       // size - 1.
       return fragments.size() == 0 ? null : fragments.get(key);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Needs the label set and at least as many inner groups as fragments.
        return label.getInnerGroups().get(position).getName();
    }

    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    public void setFragmentUser(int position,ContestVisibilityListener listener) {
        AutoScrollRecyclerBaseFragment f = getFragment(position);
        if(f != null) {
            f.setDirectionListener(listener);
        }
    }

    public void refreshFragments() {
        int count = getCount();
        for (int i=0;i<count;i++){
            // Each added fragment must also be a ContestBaseFragment, since every one is cast here
            // before being scrolled to the top.
            ContestBaseFragment f = (ContestBaseFragment) getFragment(i);
            if(f != null) {
                f.scrollToTop();
            }
        }
    }

    public void refreshFragment(int position) {
        ContestBaseFragment tmpF = (ContestBaseFragment) getFragment(position);
        if(tmpF != null) {
            tmpF.updateTabVisibility();
        }
    }

    public ScrollableLayoutHelper.ScrollableChild getScrollableContainer(int position) {
        AutoScrollRecyclerBaseFragment f = getFragment(position);
        NeoLog.info(TAG,"getScrollableContainer :" + f);
        // The fragment is cast, so it must implement ScrollableLayoutHelper.ScrollableChild.
        return f == null ? null : (ScrollableLayoutHelper.ScrollableChild) f;
    }
}
