package cn.dradaria.neoshare.discovery.label;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.contest.AutoScrollListBaseFragment;
import cn.dradaria.neoshare.contest.ContestVisibilityListener;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayoutHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This adapter holds the two label feed fragments. The tab titles depend on position: 0 is hottest
 * and 1 is newest.
 */
public class LabelDetailPagerAdapter extends FragmentStatePagerAdapter {
    private List<Fragment> fragments = new ArrayList<Fragment>();

    private Context context;

    private FragmentManager fragmentManager;

    public LabelDetailPagerAdapter(Context context, FragmentManager fm) {
        super(fm);

        this.context = context;
        this.fragmentManager = fm;
    }

    public void clearFragments() {
        fragments.clear();
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager drop and recreate every page whenever the data set
        // changes, which populateLabel relies on after clearing the list.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }


    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";
        if (position == 0) {
            title = context.getString(R.string.hottest);
        } else if (position == 1) {
            title = context.getString(R.string.newest);
        }
        return title;
    }

    public void setFragmentCallback(int position, ContestVisibilityListener listener) {
        AutoScrollListBaseFragment fragment = (AutoScrollListBaseFragment) getFragmentAt(position);
        if (fragment != null) {
            fragment.setDirectionListener(listener);
        }
    }

    public void refreshChildren() {
        int childNum = getCount();
        for (int i = 0; i < childNum; i++) {
            NeoLog.debug("LabelDetailPagerAdapter", "child refresh position: " + i);
            if (i == 1) {
                // Index 1 is checked against LabelNewListFragment and index 0 against
                // LabelHotsFragment, the order populateLabel adds them in. Each
                // refresh call only happens when the found fragment has the checked type.
                Fragment fragment = getFragmentAt(i);
                if (fragment != null && fragment instanceof LabelNewListFragment) {
                    ((LabelNewListFragment)fragment).refresh();
                }
            } else if (i == 0) {
                Fragment fragment = getFragmentAt(i);
                if (fragment != null && fragment instanceof LabelHotsFragment) {
                    ((LabelHotsFragment)fragment).refresh();
                }
            }
        }
    }

    public void scrollChildrenToTop() {
        int childNum = getCount();
        for (int i = 0; i < childNum; i++) {
            // Every fragment found is cast to AutoScrollListBaseFragment, so only fragments
            // of that type may be placed in this pager.
            AutoScrollListBaseFragment fragment = (AutoScrollListBaseFragment) getFragmentAt(i);
            if (fragment != null) {
                fragment.scrollToTop();
            }
        }
    }

    private Fragment getFragmentAt(int index) {
        // This looks fragments up in the page list, which instantiateItem keeps in step with the
        // instances the pager shows. It returns null for an index outside the list or a page whose
        // view the pager has not created yet, and every caller checks for null.
        if (index < 0 || index >= fragments.size() || fragments.get(index).getView() == null) {
            return null;
        }
        return fragments.get(index);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        fragments.set(position, (Fragment) item);
        return item;
    }

    public ScrollableLayoutHelper.ScrollableChild getScrollHelperAt(int index) {
        ScrollableLayoutHelper.ScrollableChild scrollableChild;
        Fragment fragment = getFragmentAt(index);
        if (fragment == null) {
            scrollableChild = null;
        } else {
            // The cast assumes each page fragment implements ScrollableChild; a null result leaves
            // the scroll layout without a child.
            scrollableChild = (ScrollableLayoutHelper.ScrollableChild) fragment;
        }
        return scrollableChild;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        try {
            // A NullPointerException from the base finishUpdate is caught and only logged, so a
            // page update that hits it does not crash the screen.
            super.finishUpdate(container);
        } catch (NullPointerException nullPointerException) {
            NeoLog.error("LabelDetailPagerAdapter", "捕获FragmentPagerAdapter的finishUpdate方法的空指针异常");
        }
    }


}
