/*
 * Hosts a two-page add-buddy screen in which a view pager and a tab strip mirror each other: page
 * changes move the tab selection, and tab taps move the pager. Page 0 shows a buddy list fragment
 * and page 1 shows an add-buddy fragment made by a factory. The activity keeps a reference to the
 * page-1 fragment, recorded both when the adapter creates it and when the pager reattaches it.
 * That reference lets activity results be passed on to the fragment while its page is showing.
 */
package cn.dradaria.neoshare.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.stats.Analytics;
import cn.dradaria.neoshare.view.TabView;

import com.dradaria.photoview.AdvancedViewPager;

public class AddBuddyActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_main_layout);
        initTitleBar();
        setTitleText(R.string.add_buddy);
        this.viewPager = (AdvancedViewPager) this.findViewById(R.id.main_view_pager);
        this.adapter = new BuddyPagerAdapter(getSupportFragmentManager());
        // An offscreen limit of 2 covers both pages, so neither fragment is detached when the user
        // swaps between them.
        this.viewPager.setOffscreenPageLimit(2);
        this.viewPager.setAdapter(this.adapter);
        // The page and tab listener fields are initialized when the instance is constructed,
        // before onCreate runs, so they are already non-null here.
        this.viewPager.setOnPageChangeListener(pageListener);
        this.tabView = (TabView) this.findViewById(R.id.tabsview);
        TabView.Config contentData = new TabView.Config(this);
        // The tab count comes from the adapter, so the tab strip and the pager always have the
        // same number of entries (two).
        contentData.tabCount = this.adapter.getCount();
        contentData.selectedIndex = 0;
        contentData.textSize = this.getResources().getDimensionPixelSize(R.dimen.medium_text_size);
        contentData.titles = this.getResources().getStringArray(R.array.add_buddy_texts);
        this.tabView.setConfig(contentData);
        this.tabView.setOnTabSelectedListener(tabListener);
    }

    private AdvancedViewPager viewPager;
    private BuddyPagerAdapter adapter;
    private TabView tabView;

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {// page changed
            // Keeps the tab selection in step whether the page changed by a swipe or by
            // setCurrentItem from a tab tap.
            tabView.setCurrentTab(position);
            // Selecting page 1, the add-buddy page, logs an analytics event each time.
            if (position == 1) {
                Analytics.logEvent("BannerMore", Analytics.EVENTS[36]);
            }

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Passes the page position and scroll fraction to the tab strip while the pager is
            // being dragged.
            tabView.onPageScrolled(position, positionOffset);

        }

        @Override
        public void onPageScrollStateChanged(int state) {// state changed

        }
    };

    private TabView.OnTabSelectedListener tabListener = new TabView.OnTabSelectedListener() {

        @Override
        public void onTabSelected(int position) {
            // Moves the pager to the tapped tab; the pager's onPageSelected then sets the same tab
            // again.
            viewPager.setCurrentItem(position);
        }
    };

    private final class BuddyPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        public BuddyPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int arg) {
            Fragment fragment;

            // Only positions 0 and 1 are valid, matching getCount; any other index throws.
            switch (arg) {
            case 0:
                fragment = new BuddyListFragment();
                break;
            case 1:
                fragment = AddBuddyFragmentFactory.newInstance("addbuddy");
                // Records the newly made add-buddy fragment so onActivityResult can reach it.
                AddBuddyActivity.this.currentFragment = fragment;
                break;
            default:
                throw new UnsupportedOperationException();
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // After a recreate the pager restores its fragments without getItem, so the add-buddy
            // fragment is kept here as well.
            if (position == 1) {
                AddBuddyActivity.this.currentFragment = (Fragment) item;
            }
            return item;
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

    /**
     * The page-1 fragment; it stays null until the pager instantiates that page.
     */
    private Fragment currentFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only while page 1 is current; with page 0 showing, or before page
        // 1 exists, they stop at the activity.
        if (currentFragment != null && viewPager.getCurrentItem() == 1) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
