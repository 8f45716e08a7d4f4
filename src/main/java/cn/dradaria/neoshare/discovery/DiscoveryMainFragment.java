/*
 * Top-level discovery screen: a two-page pager (hot and square) driven by a tab bar, plus an entry
 * to search. The pager and tabs keep each other in sync through a page-change listener and a
 * tab-click listener. Reselecting the visible tab, or calling refresh(), broadcasts a forced
 * refresh that only the matching child page handles. Creating the view also requests a global
 * config that decides searchEsEnabled, which is kept in a static field and persisted to Settings.
 * Permission results are passed on to the child fragments.
 */
package cn.dradaria.neoshare.discovery;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.core.NetworkException;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.view.DisHotFragment;
import cn.dradaria.neoshare.framework.NeoObserverFragment;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.network.request.api.GlobalConfigRequest;
import cn.dradaria.neoshare.network.request.api.GlobalConfig;
import cn.dradaria.neoshare.search.view.SearchActivity;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.view.BTViewPager;
import cn.dradaria.neoshare.view.TabView;

import java.util.List;

public class DiscoveryMainFragment extends NeoObserverFragment {
	
	/**
	 * Shared static state. It is read from Settings when the class loads, then overwritten by the
	 * config callback in createContentView.
	 */
	public static boolean searchEsEnabled =  Settings.INSTANCE.isSearchEsEnabled();
	
    private BTViewPager viewPager;

    private TabView tabView;

    private MainPagerAdapter pagerAdapter;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int arg0) {
            AppLog.d("MessageFragmentNew", "onPageSelected arg0:" + arg0);
            // Swiping to a page selects its tab and clears that tab's badge.
            tabView.selectTab(arg0);
            tabView.setTabBadge(arg0, "", false);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // The page index and scroll fraction let the tab indicator follow the finger during a
            // swipe.
            tabView.scrollIndicator(arg0, arg1);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    private TabView.OnTabSelectListener tabClickListener = new TabView.OnTabSelectListener() {
        @Override
        public void onTabClick(int position) {
            AppLog.d("MessageFragmentNew", "onTabClick");
            viewPager.setCurrentItem(position);
            tabView.setCurrentTab(position);
            // Position 0 is the hot page and 1 the square page, matching MainPagerAdapter.getItem.
            if (position == 0) {
                UmengEventTracker.DiscoveryEvents.hotFragmentClick();
            } else if (position == 1) {
                UmengEventTracker.DiscoveryEvents.tabClick();
            }
        }
    };

    private TabView.TabReselectListener tabReselectListener = new TabView.TabReselectListener() {
        @Override
        public void onTabReselect(int index) {
            // A refresh happens only when the reselected tab is the page already shown. For
            // example, tapping tab 1 while the square page is visible broadcasts index 1 with
            // force true.
            if (viewPager.getCurrentItem() == index) {
                sendPageRefresh(viewPager.getCurrentItem());
            }
        }
    };

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.discovery_main, container, false);
        // With a translucent status bar on versions newer than KitKat, the placeholder view gets
        // the status bar height so content starts below the bar. The cast requires the
        // placeholder's parent to be a LinearLayout.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && LoginHelper.isTranslucentStatusBar()) {
            View occupy = contentView.findViewById(R.id.occupy);
            android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) occupy
                    .getLayoutParams();
            params.height = XApplication.getStatusBarHeight();
            occupy.setLayoutParams(params);
        }
        contentView.findViewById(R.id.search_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengEventTracker.DiscoveryEvents.searchClick();
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                getActivity().startActivity(intent);
                // The search screen opens with fade animations instead of the default activity
                // transition.
                getActivity().overridePendingTransition(R.anim.splash_fade_in, R.anim.splash_fade_out);
            }
        });

        viewPager = (BTViewPager) contentView.findViewById(R.id.main_view_pager);
        // There are only two pages, so a limit of 2 keeps both alive while the user switches tabs.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new MainPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        tabView = (TabView) contentView.findViewById(R.id.tabView);
        TabView.TabConfig tabConfig = new TabView.TabConfig(getActivity());
        // Two tabs, matching MainPagerAdapter.getCount(); tab index and page index are used
        // interchangeably in the listeners.
        tabConfig.tabCount = 2;
        tabConfig.currentIndex = 0;
        tabConfig.textColorResId = R.drawable.tab_text_color_2;

        tabConfig.textSize = getResources().getDimensionPixelSize(R.dimen.text_size_51);
        tabConfig.textPadding = getResources().getDimensionPixelSize(R.dimen.text_padding_5);
        tabConfig.tabTexts = getResources().getStringArray(R.array.discovery_tab_texts);
        tabView.setup(tabConfig, true);
        tabView.refreshTabs();
        tabView.setOnTabClickListener(tabClickListener);
        tabView.setOnTabReselectListener(tabReselectListener);

        // Requests tagged "get_global_config" are cancelled before a new one with the same tag is
        // sent below.
        CircleService.INSTANCE.cancelRequests("get_global_config");
		ResultCallback<GlobalConfig> callback = new ResultCallback<GlobalConfig>() {
			@Override
			public void onSuccess(GlobalConfig response) {
				// Only the exact search type "search_es" enables the flag; any other value,
				// including null, disables it. Settings is written only when the value differs
				// from the stored one.
				boolean newState = "search_es".equals(response.getSearchType());
				searchEsEnabled = newState;
				if(newState != Settings.INSTANCE.isSearchEsEnabled()){
					Settings.INSTANCE.setSearchEsEnabled(searchEsEnabled);
				}
			}

			@Override
			public void onFail(NetworkException error) {
				// On failure the flag falls back to the stored setting.
				searchEsEnabled = Settings.INSTANCE.isSearchEsEnabled();
			}};
		GlobalConfigRequest request = new GlobalConfigRequest(callback);
		request.setTag("get_global_config");
		request.execute();
        return contentView;
    }

    /**
     * Always sends force true. DiscoveryItemBaseFragment matches "index" against fragmentIndex, so
     * each page must set fragmentIndex to its pager position to receive this.
     */
    private void sendPageRefresh(int pageIndex) {
        Intent intent = new Intent("cn.dradaria.neoshare.discovery.pagerefresh");
        intent.putExtra("index", pageIndex);
        intent.putExtra("force", true);
        getActivity().sendBroadcast(intent);
    }

    /**
     * 强制刷新当前显示的子页面。
     */
    @Override
    public final void refresh() {
        super.refresh();

        // Targets the page currently shown.
        sendPageRefresh(viewPager.getCurrentItem());
    }

    private final class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter builds the tag it uses to find existing child fragments from
            // this id, so each position must keep a stable id. Position 1, for example, always
            // gives 0x10000.
            return 0xffff + position;
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when no fragment exists yet for the position's id. Any position other
            // than 0 or 1 throws.
            Fragment f;
            switch (position) {
            case 0:
                f = new DisHotFragment();
                break;
            case 1:
                f = new DisSquareFragment();
                break;
            default:
                throw new UnsupportedOperationException();

            }
            return f;
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // getFragments may return null and may contain null slots, hence both checks before each
        // child is called.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if(fragments != null){
            for(Fragment f: fragments){
                if(f != null){
                    f.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }
}
