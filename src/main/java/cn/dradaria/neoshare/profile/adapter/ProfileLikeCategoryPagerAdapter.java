/*
 * Pages through a list of fragments that callers append with addFragment. Positions 0, 1 and 2
 * take their titles from the favorite_feed, store_feed and subscribe_tag strings, and any later
 * page gets an empty title.
 */
package cn.dradaria.neoshare.profile.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.base.BaseScrollableFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 点赞帖、收藏帖、订阅圈的展示
 */
public class ProfileLikeCategoryPagerAdapter extends FragmentStatePagerAdapter {

    private List<BaseScrollableFragment> fragments = new ArrayList<BaseScrollableFragment>();

    public ProfileLikeCategoryPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return getFragmentAt(position);
    }

    public void addFragment(BaseScrollableFragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE marks every page as changed, so after notifyDataSetChanged the
        // pager removes its pages and adds them again through getItem.
        return POSITION_NONE;
    }

    public BaseScrollableFragment getFragmentAt(int index) {
        // An out-of-range index yields null instead of throwing.
        if (index >= 0 && index < fragments.size()) {
            return fragments.get(index);
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? XApplication.getContext().getString(R.string.favorite_feed) :
                position == 1 ? XApplication.getContext().getString(R.string.store_feed):
                        position == 2 ?XApplication.getContext().getString(R.string.subscribe_tag): "";
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
