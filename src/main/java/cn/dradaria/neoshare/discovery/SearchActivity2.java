/*
 * Hosts two search pages in a swipeable pager under a tab strip. Page 0 comes from
 * AddBuddyFragmentFactory with "search", and page 1 is an ExpertFragment. The pager and the tab
 * view are kept in step both ways: swipes move the tab selection, and tab clicks move the pager.
 */
package cn.dradaria.neoshare.discovery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.view.TabView;

import com.dradaria.photoview.AdvancedViewPager;

public class SearchActivity2 extends AbstractActivity {

    private AdvancedViewPager pager;

    private TabView tabView;

    private TabPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_main_layout);
        initTitleBar();
        setTitleText(R.string.popular_search);

        pager = (AdvancedViewPager) findViewById(R.id.main_view_pager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        // A limit of 2 covers every page other than the current one, so switching tabs does not
        // rebuild either fragment.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(pageListener);

        tabView = (TabView) findViewById(R.id.tabsview);
        TabView.Builder builder = new TabView.Builder(this);

        // The tab count is read from the adapter, so the tabs and the pages stay equal in number.
        builder.count = pagerAdapter.getCount();
        builder.selectedPosition = 0;

        builder.textColorRes = R.drawable.tab_text_color1;
        builder.textSize = getResources().getDimensionPixelSize(R.dimen.medium_text_size);

        builder.titles = getResources().getStringArray(R.array.search_tab_texts);

        tabView.setup(builder);
        tabView.init();
        tabView.setOnTabClickListener(tabListener);
    }

    /** 页面滑动时同步 tab 状态 */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Passes the page and the swipe fraction so the tab view can follow a swipe while it
            // is still in progress.
            tabView.onPageScrolled(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // Runs after a swipe and also after setCurrentItem from a tab click, so the tab ends
            // up selected either way.
            tabView.setCurrentTab(position);
        }
    };

    /** tab点击监听 */
    private TabView.OnTabClickListener tabListener = new TabView.OnTabClickListener() {

        @Override
        public void onTabClick(int index) {
            // Only the page is changed here; the tab itself is updated through onPageSelected.
            pager.setCurrentItem(index);
        }
    };

    /**
     * The page count getCount() and the switch in getItem() have to agree; any other position throws.
     */
    private final class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        public TabPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
            case 0:
                fragment = AddBuddyFragmentFactory.create("search");
                break;
            case 1:
                fragment = new ExpertFragment();
                break;
            default:
                throw new UnsupportedOperationException();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

    }
}
