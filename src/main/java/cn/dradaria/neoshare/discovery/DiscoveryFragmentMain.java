/*
 * Hosts the three discovery pages in a BTViewPager tied to a TabView. Swiping moves and selects
 * the tab, and clicking a tab moves the pager and reports a stat. Double-clicking the tab that is
 * already current, or receiving ACTION_FRAGMENT_FRESH1, sends the page-refresh broadcast with the
 * current index and force true. Each DiscoveryBaseFragment page matches that index against its own
 * pageIndex. rootView is built once and kept, and permission results are passed down to the child
 * pages.
 */
package cn.dradaria.neoshare.discovery;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.CircleSquareFragment;
import cn.dradaria.neoshare.login.rebuild.LoginUtils;
import cn.dradaria.neoshare.search.view.SearchActivity;
import cn.dradaria.neoshare.stats.StatsReporter;
import cn.dradaria.neoshare.view.BTViewPager;
import cn.dradaria.neoshare.view.TabView;

import java.util.List;

public class DiscoveryFragmentMain extends Fragment {
    private BTViewPager viewPager;
    private TabView tabView;
    private View rootView;
    private DiscoveryPagerAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // On later calls the kept view is reused rather than inflated again. It must be detached
        // from its old parent first, since a View may have only one parent.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.discovery_main, container, false);

            // Above API 19, with the status bar option on, the R.id.occupy placeholder is given
            // the status bar's height. The cast requires that view to sit in a LinearLayout.
            if (Build.VERSION.SDK_INT > 19) {
                if (LoginUtils.isStatusBarEnabled()) {
                    View v = (View) rootView.findViewById(R.id.occupy);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v
                            .getLayoutParams();
                    params.height = XApplication.getStatusBarHeight();
                    v.setLayoutParams(params);
                }
            }

            rootView.findViewById(R.id.search_layout).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    UmengEventTracker.DiscoveryEvents.searchClick();
                    Intent intent = new Intent(getActivity(), SearchActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.splash_fade_in,
                            R.anim.splash_fade_out);
                }
            });

            viewPager = (BTViewPager) rootView.findViewById(R.id.main_view_pager);
            // With three pages, a limit of 2 keeps every page within reach of any current page.
            // All three page views, and so their refresh receivers, stay alive.
            viewPager.setOffscreenPageLimit(2);

            // The child fragment manager nests the pages in this fragment.
            // onRequestPermissionsResult relies on this to find them through getFragments.
            pagerAdapter = new DiscoveryPagerAdapter(getChildFragmentManager());

            viewPager.setAdapter(pagerAdapter);

            viewPager.setOnPageChangeListener(pageChangeListener);

            tabView = (TabView) rootView.findViewById(R.id.tabView);
            TabView.TabConfig config = new TabView.TabConfig(getActivity());
            // Three tabs to match getCount, with tab 0 selected to match the pager's first page.
            // The tab texts come from a resource array that must follow the same order.
            config.tabCount = 3;
            config.selectedIndex = 0;
            config.textColorRes = R.drawable.tab_text_color_2;
            config.textSize = (getResources().getDimensionPixelSize(R.dimen.text_size_51));
            config.textPadding = getResources().getDimensionPixelSize(R.dimen.text_padding_5);
            config.tabTexts = (getResources().getStringArray(R.array.discovery_tab_texts));
            tabView.setConfig(config, true);

            tabView.build();
            tabView.setOnTabClickListener(tabClickListener);
            tabView.setOnTabDoubleClickListener(tabDoubleClickListener);
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_FRAGMENT_FRESH1");
        getActivity().registerReceiver(freshReceiver, intentFilter);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the field makes a second onDestroy skip the unregister call.
        if (freshReceiver != null) {
            getActivity().unregisterReceiver(freshReceiver);
            freshReceiver = null;
        }
    }

    /**
     * Maps fixed positions to page classes: 0 DiscoveryFragment, 1 RecommendFeedFragment, 2
     * CircleSquareFragment. The pages' pageIndex values must agree with these positions for
     * refresh broadcasts to reach them.
     */
    private final class DiscoveryPagerAdapter extends FragmentPagerAdapter {

        public DiscoveryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are the position plus a fixed offset, for example position 2 gives 0xFFFF +
            // 2. FragmentPagerAdapter uses this id to find an existing fragment before calling
            // getItem.
            return 0xFFFF + position;
        }

        @Override
        public Fragment getItem(int position) {
            DiscoveryBaseFragment discoveryFragment = null;
            switch (position) {
                case 0:
                    discoveryFragment = new DiscoveryFragment();
                    break;
                case 1:
                    discoveryFragment = new RecommendFeedFragment();
                    break;
                case 2:
                    discoveryFragment = new CircleSquareFragment();
                    break;
                default:
                    // Only positions 0 to 2 exist. getCount returning 3 keeps the pager from
                    // asking for any other position.
                    throw new UnsupportedOperationException();
            }
            return discoveryFragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int arg0) {
            DebugLog.info("MessageFragmentNew", "onPageSelected arg0:" + arg0);
            // Keeps the tab strip in step with swipes and clears the badge of the page just shown.
            tabView.select(arg0);
            tabView.setTabBadge(arg0, "", false);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // Passes the position and fractional offset so the tab indicator follows the finger
            // during a swipe.
            tabView.updateScroll(arg0, arg1);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    private TabView.OnTabClickListener tabClickListener = new TabView.OnTabClickListener() {

        @Override
        public void onTabClick(int index) {
            DebugLog.info("MessageFragmentNew", "onTabClick");
            // Moving the pager also fires onPageSelected when the page changes, so the tab is
            // selected from both paths.
            viewPager.setCurrentItem(index);
            tabView.highlight(index);
            // One stat per tab. An index outside 0 to 2 reports nothing.
            if (index == 0) {
                StatsReporter.reportDiscoveryTab0();
            } else if (index == 1) {
                StatsReporter.reportDiscoveryTab1();
            } else if (index == 2) {
                StatsReporter.reportDiscoveryTab2();
            }
        }
    };

    private TabView.OnTabDoubleClickListener tabDoubleClickListener = new TabView.OnTabDoubleClickListener() {

        @Override
        public void onTabDoubleClick(int index) {
            DebugLog.info("devtag", "onTabDoubleClick " + index);
            DebugLog.info("devtag", "onTabDoubleClick " + viewPager.getCurrentItem());

            // Only a double-click on the page already shown triggers a refresh. For example,
            // double-clicking tab 1 while page 1 is showing sends index 1 with force true, and
            // RecommendFeedFragment, whose pageIndex is 1, reloads.
            if (viewPager.getCurrentItem() == index) {
                Intent intent = new Intent("cn.dradaria.neoshare.discovery.pagerefresh");
                intent.putExtra("index", viewPager.getCurrentItem());
                intent.putExtra("force", true);
                getActivity().sendBroadcast(intent);
            }

        }
    };

    private BroadcastReceiver freshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Turns the outside broadcast into a forced page-refresh for whichever page is
            // current.
            if ("ACTION_FRAGMENT_FRESH1".equals(intent.getAction())) {
                DebugLog.debug("devtag", "onReceive ACTION_FRAGMENT_FRESH");
                Intent intent1 = new Intent("cn.dradaria.neoshare.discovery.pagerefresh");
                intent1.putExtra("index", viewPager.getCurrentItem());
                intent1.putExtra("force", true);
                getActivity().sendBroadcast(intent1);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // getFragments can return null, and its list can hold null slots, so both are skipped
        // before each child receives the result.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }
}
