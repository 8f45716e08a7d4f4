package cn.dradaria.neoshare.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.view.LookAroundFragment;
import cn.dradaria.neoshare.view.tabs.PagerSlidingTabStrip;

/**
 * The home tab's content for a signed-in user: a header with the tabs of
 * {@code R.array.first_page_tab_texts} over a pager of {@link FirstpageBaseFragment} pages, the
 * following feed, the subscribed labels and the circle trends. A page asks to hide the header as
 * its list scrolls down and to show it on the way up; tapping the home tab again
 * ("feedlist_scroll_to_top") refreshes the page shown. A page whose class is not in the build
 * stays an empty page.
 */
public class FirstPageFragment extends Fragment {

    /** What a page calls to hide or show the host's header. */
    public interface HeadVisibilityListener {
        void onHideHead();

        void onShowHead();
    }

    static final String[] PAGES = {
            "cn.dradaria.neoshare.feed.follow.FollowingFragment",
            "cn.dradaria.neoshare.feed.SubscribeFragment",
            "cn.dradaria.neoshare.circle.trend.CircleTrendsFragment"};

    private ViewPager viewPager;

    /**
     * The feed of a feed type: 104, a visitor's, is the look-around feed; any other (103, a
     * signed-in user's) this home page.
     */
    public static Fragment newInstance(int type) {
        return type == 104 ? LookAroundFragment.newInstance() : new FirstPageFragment();
    }
    private View header;
    private boolean headShown = true;

    /** Slides the header up out of sight and back. */
    final HeadVisibilityListener headListener = new HeadVisibilityListener() {
        @Override
        public void onHideHead() {
            if (headShown) {
                headShown = false;
                header.animate().translationY(-header.getHeight()).start();
            }
        }

        @Override
        public void onShowHead() {
            if (!headShown) {
                headShown = true;
                header.animate().translationY(0).start();
            }
        }
    };

    private final BroadcastReceiver scrollToTopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Fragment page = getPage(getCurrentPage());
            if (page instanceof FirstpageBaseFragment && page.getView() != null) {
                ((FirstpageBaseFragment) page).refresh();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragmenttab_viewpager_indicator, container, false);
        header = view.findViewById(R.id.header);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        viewPager.setOffscreenPageLimit(PAGES.length - 1);
        viewPager.setAdapter(new PagesAdapter(getActivity(), getChildFragmentManager(),
                getResources().getStringArray(R.array.first_page_tab_texts)));
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        tabs.setViewPager(viewPager);
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                headListener.onShowHead();
            }
        });
        getActivity().registerReceiver(scrollToTopReceiver, new IntentFilter("feedlist_scroll_to_top"));
        return view;
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(scrollToTopReceiver);
        super.onDestroyView();
    }

    /** The index of the page shown, or -1 before the view exists. */
    public int getCurrentPage() {
        return viewPager == null ? -1 : viewPager.getCurrentItem();
    }

    /** The page at the index, once the pager has made it. */
    Fragment getPage(int index) {
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + index);
    }

    static class PagesAdapter extends FragmentPagerAdapter {
        private final Context context;
        private final String[] titles;

        PagesAdapter(Context context, FragmentManager fm, String[] titles) {
            super(fm);
            this.context = context;
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            try {
                Class.forName(PAGES[position]);
            } catch (ClassNotFoundException e) {
                AppLog.warn("FirstPageFragment", "page " + position + " is not in the build: " + PAGES[position]);
                return new Fragment();
            }
            return Fragment.instantiate(context, PAGES[position]);
        }

        @Override
        public int getCount() {
            return PAGES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
