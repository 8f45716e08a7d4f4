/*
 * Serves the profile screen's pages from a list filled by addFragment, and reaches the live page
 * fragments through the FragmentManager by tag to update them. Page 0 is expected to be a
 * ProfilePostWaterfallFragment, page 1 a ProfileLikeFragment and page 2 a ProfileAchieveFragment.
 * findFragment's results are cast to these types, so adding the fragments in another order makes
 * the casts throw. The user from setUser only feeds the tab titles; updateFragmentsUser and
 * updateAchieveUser push a user into the fragments themselves.
 */
package cn.dradaria.neoshare.profile.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.base.BaseScrollableFragment;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.view.ProfileAchieveFragment;
import cn.dradaria.neoshare.profile.view.ProfileLikeFragment;
import cn.dradaria.neoshare.profile.view.ProfilePostWaterfallFragment;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayoutHelper;

import java.util.ArrayList;
import java.util.List;

public class ProfileViewPagerAdapter extends FragmentPagerAdapter {

    private List<BaseScrollableFragment> fragments = new ArrayList<BaseScrollableFragment>();
    private Context context;
    private FragmentManager fragmentManager;
    private User user;
    /**
     * Fixed at construction and used only for the third tab's title. Tab 1 instead compares the
     * current user's id with the app uid each time its title is built.
     */
    private boolean isSelf;

    public ProfileViewPagerAdapter(Context ctx, FragmentManager fm, boolean isSelf) {
        super(fm);
        this.fragmentManager = fm;
        this.context = ctx;
        this.isSelf = isSelf;
    }

    public void setUser(User user) {
        this.user = user;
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
        // POSITION_NONE makes every page count as changed whenever notifyDataSetChanged is called.
        return POSITION_NONE;
    }

    public BaseScrollableFragment getFragmentAt(int index) {
        // Unlike the like-category adapter, an out-of-range index here throws
        // IndexOutOfBoundsException.
        return fragments.get(index);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String upfix = "";
        switch (position) {
            case 0:
                // Without a user the post tab reads "0", and a negative picture count also reads
                // "0". Any other count is formatted by CommonUtils.formatCount before it goes into
                // the post_num_feed string.
                String totalPosts = "0";
                if (user != null) {
                    if (user.getPictures() < 0){
                        totalPosts = "0";
                    } else {
                        totalPosts = CommonUtils.formatCount(user.getPictures());
                    }
                }

                upfix = XApplication.getXResource().getString(R.string.post_num_feed,totalPosts);
                break;
            case 1:
                String myLikeLabel = context.getResources().getString(R.string.me_like);
                String taLikeLabel = context.getResources().getString(R.string.ta_like);
                // With no user set, the label falls back to the ta_like string.
                upfix = (user != null && user.getUserId().equals(AccountPrefs.getAppUid(context)))?
                        myLikeLabel: taLikeLabel;
                break;
            case 2:
                String myLabel = context.getResources().getString(R.string.profile_tab_achievement_my);
                String taLabel = context.getResources().getString(R.string.profile_tab_achievement_ta);
                upfix = isSelf?myLabel:taLabel;
                break;
        }
        return upfix;
    }

    public void updateFragmentsUser(User user){
        // Each cast relies on the page order above, and a page that has not been created yet is
        // skipped. The user must be non-null whenever page 1 or page 2 exists, since their ids are
        // read from it.
        ProfilePostWaterfallFragment fragment = (ProfilePostWaterfallFragment) findFragment(0);
        if(fragment != null){
            fragment.bindUser(user);
        }

        ProfileLikeFragment prfileLikeFragment = (ProfileLikeFragment) findFragment(1);
        if (prfileLikeFragment != null) {
            prfileLikeFragment.setUserId(user.getUserId());
        }

        ProfileAchieveFragment achieveFragment = (ProfileAchieveFragment) findFragment(2);
        if(achieveFragment != null){
            achieveFragment.onUserIdChanged(user.getUserId());
        }
    }

    public void applyPostFilter(String tagName) {
        ProfilePostWaterfallFragment fragment = (ProfilePostWaterfallFragment) findFragment(0);
        if(fragment != null){
            // Passes the tag name to the post page's addPost; nothing happens if that page has not
            // been created yet.
            fragment.addPost(tagName);
        }
    }

    public void refreshFragments() {
        // Scrolls each created page back to its top and skips any page that is missing.
        ProfilePostWaterfallFragment fragment = (ProfilePostWaterfallFragment) findFragment(0);
        if(fragment != null){
            fragment.scrollToTop();
        }
        ProfileLikeFragment likeFragment = (ProfileLikeFragment) findFragment(1);
        if (likeFragment != null){
            likeFragment.scrollToTop();
        }
        ProfileAchieveFragment achieveFragment = (ProfileAchieveFragment) findFragment(2);
        if (achieveFragment != null){
            achieveFragment.scrollToTop();
        }
    }

    public ScrollableLayoutHelper.ScrollableChild getPageView(int position) {
        Fragment fragment = findFragment(position);
        // Returns null when no fragment has that tag. Otherwise the fragment must implement
        // ScrollableLayoutHelper.ScrollableChild, or the cast throws.
        return fragment == null ?null: (ScrollableLayoutHelper.ScrollableChild)fragment;
    }

    public void updateAchieveUser(User user) {
        ProfileAchieveFragment fragment = (ProfileAchieveFragment) findFragment(2);
        if(fragment != null){
            fragment.setUser(user);
        }
    }

    // FragmentPagerAdapter tags its pages as "android:switcher:<pager id>:<position>"
    public Fragment findFragment(int position){
        // Only matches pages hosted in the profile page's pager (id view_pager).
        String tag = "android:switcher:" + R.id.view_pager + ":" + position;
        return fragmentManager.findFragmentByTag(tag);
    }

}
