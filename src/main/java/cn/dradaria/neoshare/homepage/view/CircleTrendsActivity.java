/*
 * Hosts a two-tab pager of CircleTrendsFragment pages for the user id passed in the intent, with
 * tab titles chosen by whether that id is the logged-in user. The loading view is shown in
 * initViews and hidden when a fragment calls showRecommand through RecommandListener. When that
 * call passes true, the tab layout is hidden and a type 2 fragment is placed in circle_container;
 * when it passes false, the tabs are shown. For the logged-in user, the extra title button opens
 * the circle management rules in a web view. The lifecycle overrides wrap the super calls in
 * ActivityInfo trace calls.
 */
package cn.dradaria.neoshare.homepage.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.tab.SlidingTabLayout;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.dradaria.photoview.AdvancedViewPager;

@Instrumented
public class CircleTrendsActivity extends AbstractActivity implements
        CircleTrendsFragment.RecommandListener {

    private AdvancedViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private CircleTrendsPagerAdapter pagerAdapter;
    /**
     * Read by the pager adapter when it creates pages and titles; it is null if the intent has no
     * "userId" extra, and then isCurrentUser returns false.
     */
    public String userId;
    private LinearLayout trendsLayout;
    private LoadingView loadingView;

    /**
     * Pages come from ownTitles.length, which is two, and each page position is passed on as the
     * fragment's circle type: 0 for managed circles and 1 for joined ones.
     */
    private class CircleTrendsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Both title arrays are built from resources when the adapter is constructed, which
         * happens in initViews after the content view is set.
         */
        private final String[] ownTitles = new String[] {
                getResources().getString(
                        R.string.manage_circle),
                getResources().getString(
                        R.string.my_joined_circle)
        };
        private final String[] othersTitles = new String[] {
                getResources().getString(
                        R.string.circle_others_managed), getResources().getString(
                        R.string.circle_others_joined)
        };

        @Override
        public int getCount() {
            return ownTitles.length;
        }

        public CircleTrendsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            return CircleTrendsFragment.newInstance(userId, pos);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The logged-in user's id is read again on each title request.
            return isCurrentUser(userId) ? (ownTitles[position]) : (othersTitles[position]);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle);
        // Must be read before initViews, because the adapter's getItem passes it to every
        // fragment.
        userId = getIntent().getStringExtra("userId");
        setTitleText(R.string.circle);
        initViews();
        super.showBackView();
        // The extra title button is shown only on the logged-in user's own page; onNextClick
        // handles its clicks.
        if (isCurrentUser(userId)) {
            showNext3View(R.string.circle_management_standard,
                    getResources().getColor(R.color.ec232d));
        } else {
            hideNext3View();
        }
        UmengEventTracker.HomePageEvents.circle();
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    private void initViews() {
        trendsLayout = (LinearLayout) findViewById(R.id.circle_trends_layout);
        tabLayout = (SlidingTabLayout) findViewById(R.id.circle_trends_tablayout);
        viewPager = (AdvancedViewPager) findViewById(R.id.circle_trends_viewpager);
        loadingView = (LoadingView) findViewById(R.id.loading_view);
        tabLayout.setCustomTabView(R.layout.layout_tab_item_search, R.id.tab_text);
        // Customize the tab layout
        tabLayout.setDistributeEvenly(false);
        // Customize tab color
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.ff4e4e));
        pagerAdapter = new CircleTrendsPagerAdapter(getSupportFragmentManager());
        // With a limit of 1 and two pages, both fragments stay alive while either one is shown.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
        // Stays visible until a fragment calls showRecommand.
        if (!loadingView.isLoading()) {
            loadingView.showLoading();
        }
    }

    @Override
    protected void onNextClick() {
        super.onNextClick();
        Intent intent = new Intent(getContext(), WebviewActivity.class);
        intent.putExtra("url", ApiUrls.circleManagerRulesUrl());
        startActivity(intent);
    }

    private boolean isCurrentUser(String userId) {
        String currentUserId = AccountPrefs.getAppUid(XApplication.getContext());
        // equals is called on the stored id, so a null userId gives false rather than an
        // exception.
        return currentUserId.equals(userId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 2 with RESULT_OK refreshes only the fragment in circle_container, the
            // one added by showRecommand; if none was added, the lookup returns null and nothing
            // happens.
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    CircleTrendsFragment trendsFragement = (CircleTrendsFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.circle_container);
                    if (trendsFragement != null) {
                        trendsFragement.refresh8();
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void showRecommand(boolean show) {
        loadingView.hideLoading();
        NeoLog.debug("qzt", "loadRecommand");
        if (show) {
            trendsLayout.setVisibility(View.GONE);
            // Each call with true replaces the container's fragment with a new type 2 fragment.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.circle_container, CircleTrendsFragment.newInstance(userId, 2))
                    .commit();
        } else {
            trendsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void finish() {
        super.finish();

        ActivityInfo.finishActivity(this.getClass().getName());

    }

    @Override
    public void onPause() {
        // Pause and stop traces wrap the super calls in opposite order: the pause trace runs
        // before super and the stop trace after it.
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();

    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(this.getClass().getName());

    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getSimpleName());

    }

    @Override
    public void onStop() {

        super.onStop();
        ActivityInfo.stopActivity();

    }

}
