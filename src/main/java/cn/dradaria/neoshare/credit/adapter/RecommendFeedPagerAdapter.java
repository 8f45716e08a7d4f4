/*
 * Supplies a two-page ViewPager, with a NewFeedFragment at position 0 and a PrettyFeedFragment at
 * position 1, titled from string resources. getPageFragment finds a page already created in the
 * FragmentManager by the tag FragmentPagerAdapter gives it. Callers can then reach the live
 * fragment instead of a new one.
 */
package cn.dradaria.neoshare.credit.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.credit.view.NewFeedFragment;
import cn.dradaria.neoshare.credit.view.PrettyFeedFragment;

public class RecommendFeedPagerAdapter extends FragmentPagerAdapter{
    private Context context;
    private FragmentManager fm;

    public RecommendFeedPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
        this.fm = fm;
    }

    @Override
    public Fragment getItem(int position) {
        // Any other position returns null; getCount keeps positions at 0 and 1.
        NeoBaseFragment fragment = null;

        switch (position) {
            case 0:
                fragment = new NewFeedFragment();
                break;
            case 1:
                fragment = new PrettyFeedFragment();
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence result = "";

        switch (position) {
            case 0:
                result = context.getResources().getString(R.string.recommend_tab_new);
                break;
            case 1:
                result = context.getResources().getString(R.string.recommend_tab_pretty);
                break;
            default:
                result = super.getPageTitle(position);
                break;
        }

        return result;
    }

    /**
     * Returns null when the page has not been created yet. The tag assumes the pager's view id is
     * R.id.view_pager.
     */
    public Fragment getPageFragment(int position) {
        String tag = buildSwitcherTag(R.id.view_pager, position);
        return fm.findFragmentByTag(tag);
    }

    /**
     * Matches the tag format FragmentPagerAdapter uses when adding pages; for example, pager id 7
     * and index 1 give "android:switcher:7:1".
     */
    private String buildSwitcherTag(int viewPagerId, long index) {
        return "android:switcher:" + viewPagerId + ":" + index;
    }
}
