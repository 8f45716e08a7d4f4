/*
 * Supplies the pages of the profile view pager from a list filled by addFragment, and titles them:
 * the first with the user's post count and the second with the timeline label. Its refresh, remove
 * and scroll helpers look up pages already created in the FragmentManager through the pager's tag
 * and cast position 0 to the waterfall page and position 1 to the timeline page. Pages must
 * therefore be added in that order.
 */
package cn.dradaria.neoshare.profile.center;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.base.BaseScrollableFragment;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class ProfileViewPagerAdapter extends FragmentPagerAdapter {
    private Context context;
    /**
     * Kept so that findFragment can look up the page fragments the pager has already attached.
     */
    private FragmentManager fragmentManager;
    private User user;
    /**
     * List order sets page order, so index 0 must be a ProfilePostWaterfallFragment and index 1 a
     * ProfilePostTimelineFragment, or the helper casts fail.
     */
    private List<BaseScrollableFragment> fragments = new ArrayList<BaseScrollableFragment>();

    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    public ProfileViewPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
        this.context = context;
    }

    /**
     * Only getPageTitle reads the user; callers must refresh the pager titles themselves after
     * setting it.
     */
    public final void setUser(User user) {
        this.user = user;
    }

    public final void addFragment(BaseScrollableFragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public int getItemPosition(Object object) {
        // Marking every page as changed makes the ViewPager drop and re-add its pages on
        // notifyDataSetChanged, so a changed fragment list shows up.
        return POSITION_NONE;
    }

    public final BaseScrollableFragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";
        switch (position) {
            case 0:
                String picCtn = "0";
                // Without a user the count shows as "0", and a negative picture count is also
                // shown as "0".
                if (user != null) {
                    picCtn = user.getPictures() < 0 ? "0" : CommonUtils.formatCount(
                            user.getPictures());
                }
                title = XApplication.getXResource().getString(R.string.post_num_feed, picCtn);
                break;
            case 1:
                title = context.getResources().getString(R.string.time_line);
                break;

            // Positions beyond 1 get an empty title.
            default:
                break;
        }
        return title;
    }

    /**
     * Pages the pager has not created yet are skipped, so they load nothing until refreshed again.
     */
    public final void refreshFeeds(String userId) {
        ProfilePostWaterfallFragment waterfallFrg =
                (ProfilePostWaterfallFragment) findFragment(0);
        if (waterfallFrg != null) {
            waterfallFrg.refresh(userId);
        }
        ProfilePostTimelineFragment timelineFrg =
                (ProfilePostTimelineFragment) findFragment(1);
        if (timelineFrg != null) {
            timelineFrg.refresh(userId);
        }
    }

    /**
     * Both pages drop the post with the id (the waterfall page's addPhoto removes it).
     */
    public final void removeFeed(String feedId) {
        ProfilePostWaterfallFragment waterfallFrg =
                (ProfilePostWaterfallFragment) findFragment(0);
        if (waterfallFrg != null) {
            waterfallFrg.addPhoto(feedId);
        }
        ProfilePostTimelineFragment timelineFrg =
                (ProfilePostTimelineFragment) findFragment(1);
        if (timelineFrg != null) {
            timelineFrg.removeFeed(feedId);
        }
    }

    /**
     * Only pages that exist in the FragmentManager are scrolled.
     */
    public final void scrollAllToTop() {
        ProfilePostWaterfallFragment waterfallFrg =
                (ProfilePostWaterfallFragment) findFragment(0);
        if (waterfallFrg != null) {
            waterfallFrg.scrollToTop();
        }
        ProfilePostTimelineFragment timelineFrg =
                (ProfilePostTimelineFragment) findFragment(1);
        if (timelineFrg != null) {
            timelineFrg.scrollToTop();
        }
    }

    // Tag under which the view pager registers its page fragments
    private Fragment findFragment(int position) {
        // Matches only if the pager's id is R.id.view_pager and item ids equal positions;
        // otherwise this returns null and the helpers skip the page.
        return fragmentManager.findFragmentByTag(
                "android:switcher:" + R.id.view_pager + ":" + position);
    }
}
