/*
 * Supplies the fixed two pages of the recommendation pager, NewFeedFragment at 0 and
 * PrettyFeedFragment at 1, with titles taken from string resources. getFragmentAt finds a page the
 * pager has already created by asking the FragmentManager for the tag FragmentPagerAdapter gives
 * it, and returns null for a page that does not exist yet.
 */
package cn.dradaria.neoshare.credit;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.dradaria.neoshare.R;

public class RecommendFeedPagerAdapter extends FragmentPagerAdapter {

    private FragmentManager fragmentManager;
    private Context context;

    public RecommendFeedPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
        this.fragmentManager = fm;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // Any position other than 0 or 1 yields null; getCount keeps the pager to those two.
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
        CharSequence title = "";
        switch (position) {
            case 0:
                title = context.getResources().getString(R.string.recommend_tab_new);
                break;
            case 1:
                title = context.getResources().getString(R.string.recommend_tab_pretty);
                break;
            default:
                // Other positions fall back to the superclass title.
                title = super.getPageTitle(position);
                break;
        }
        return title;
    }

    public final Fragment getFragmentAt(int position) {
        Fragment fragment = null;
        // tag under which FragmentPagerAdapter stores its pages
        String tag = "android:switcher:" + R.id.view_pager + ":" + (long) position;
        fragment = fragmentManager.findFragmentByTag(tag);
        return fragment;
    }

}
