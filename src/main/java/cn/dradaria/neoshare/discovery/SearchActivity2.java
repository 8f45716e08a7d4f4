package cn.dradaria.neoshare.discovery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.view.TabView;

import com.dradaria.photoview.AdvancedViewPager;

/**
 * Search screen with two swipeable tabs kept in step with a TabView.
 */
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
        pagerAdapter = new TabPagerAdapter(d());
        // The 2 here is taken to match the adapter's two pages.
        pager.b(2);
        pager.a(pagerAdapter);
        pager.a(pageListener);

        tabView = (TabView) findViewById(R.id.tabsview);
        TabView.Builder builder = new TabView.Builder(this);

        builder.count = pagerAdapter.b();
        builder.selectedPosition = 0;

        builder.textColorRes = R.drawable.tab_text_color1;
        builder.textSize = getResources().getDimensionPixelSize(R.dimen.medium_text_size);

        // The tab titles array must supply one entry for each adapter page, two in total.
        builder.titles = getResources().getStringArray(R.array.search_tab_texts);

        tabView.setup(builder);
        tabView.init();
        tabView.setOnTabClickListener(tabListener);
    }

    /** 页面滑动时同步 tab 状态 */
    private ViewPager.e pageListener = new ViewPager.e() {

        @Override
        public void b(int position) {
        }

        // Forwards the scroll offset so the tab indicator follows the swipe.
        @Override
        public void a(int position, float positionOffset) {
            tabView.onPageScrolled(position, positionOffset);
        }

        @Override
        public void a(int position) {
            tabView.setCurrentTab(position);
        }
    };

    /** tab点击监听 */
    private TabView.OnTabClickListener tabListener = new TabView.OnTabClickListener() {

        @Override
        public void onTabClick(int index) {
            pager.a(index);
        }
    };

    /**
     * The page count b() and the switch in a() have to agree; any other position throws.
     */
    private final class TabPagerAdapter extends android.support.v4.app.e {

        public TabPagerAdapter(android.support.v4.app.c fm) {
            super(fm);
        }

        @Override
        public Fragment a(int position) {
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
        public int b() {
            return 2;
        }

    }
}
