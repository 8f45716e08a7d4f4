/*
 * Shows camera-skill categories as tabbed pages, with one fragment per category. loadCameraSkills
 * asks CircleService for the category list. The callback parses the raw reply and posts a message
 * to CameraSkillHandler, which runs on the main thread and rebuilds the pager adapter and the tab
 * strip. TabView and the pager keep each other in step through two listeners. A pull-to-refresh
 * scroll view stays visible while no categories are loaded, so the user can retry, and is hidden
 * once pages appear.
 */
package cn.dradaria.neoshare.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.FeedResponseCallback;
import cn.dradaria.neoshare.discovery.cameraskill.CameraSkillCategory;
import cn.dradaria.neoshare.discovery.cameraskill.CameraSkillTypeFragment;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.network.request.parser.CameraSkillParser;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.TabView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshScrollView;

import com.dradaria.photoview.AdvancedViewPager;

import java.util.ArrayList;
import java.util.List;

public class CameraSkillActivity extends AbstractActivity {
    private AdvancedViewPager viewPager;
    private PullToRefreshScrollView refreshScrollView;
    private CameraSkillPagerAdapter pagerAdapter;
    private LoadingView loadingView;
    /**
     * Number of categories currently shown. The adapter's page count and the error handling both
     * branch on it, and it stays 0 until the first non-empty list arrives.
     */
    private int typeCount = 0;
    private TabView tabView;
    private CircleService service;
    /**
     * Backing list for the adapter. It is refilled in place on each successful load, so getItem
     * reads current ids.
     */
    private List<CameraSkillCategory> feedTypes;
    private CameraSkillHandler handler;
    /**
     * Cleared in onDestroy, so messages that arrive after destruction no longer touch views.
     */
    private boolean active = true;

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_skill_layout);
        showBackView();
        setTitleText(R.string.camera_skill);
        // Created here on the main thread, so its messages are handled there whatever thread the
        // service callback runs on.
        handler = new CameraSkillHandler();
        feedTypes = new ArrayList<CameraSkillCategory>();
        service = CircleService.INSTANCE;
        viewPager = (AdvancedViewPager) findViewById(R.id.camera_skill_viewpager);
        refreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_to_refresh_scrollview);
        // Only pulling down from the top triggers a reload.
        refreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshScrollView.setOnRefreshListener(refreshListener);
        LinearLayout content = (LinearLayout) refreshScrollView.findViewById(R.id.content);
        // Filler view almost a screen high inside the pull-to-refresh area.
        TextView tv = new TextView(this);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dm.heightPixels - 10));
        content.addView(tv);
        loadingView = (LoadingView) findViewById(R.id.camera_skill_loading);
        tabView = (TabView) findViewById(R.id.camera_skill_tabview);
        // Saves true under this status key each time the screen is created, before the first load.
        MessageManager.INSTANCE.saveStatus("pre_key_has_new_camera_skill", true);
        loadCameraSkills();
    }

    private PullToRefreshBase.OnRefreshListener<ScrollView> refreshListener
            // Refresh event listenner.
            = new PullToRefreshBase.OnRefreshListener<ScrollView>() {

        @Override
        public void onRefresh() {
            // Pulling down repeats the same category request; the result comes back through
            // requestListener.
            loadCameraSkills();
        }

    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent reflects this delivery.
        setIntent(intent);
        String action = intent.getAction();
        // Only this action triggers a reload; any other intent reaching the running activity is
        // just stored.
        if ("NEW_CAMERA_SKILLS".equals(action)) {
            MessageManager.INSTANCE.saveStatus("pre_key_has_new_camera_skill", true);
            loadCameraSkills();
        }
    }

    private void loadCameraSkills() {
        // The loading view stays up until the handler dismisses it or replaces it with an error.
        loadingView.showLoading();
        // The request tag passed here is the same one reported to CommonUtils.onRequestFailed when
        // the result is empty.
        service.requestCameraSkillTypes("YOUR_APP_KEY",
                "CAMERA_SKILL_TYPE_REQUEST", requestListener);
    }

    private ServiceCallback requestListener = new FeedResponseCallback() {

        @Override
        public final void onComplete(final String message, final String topicId) {
            CameraSkillParser response = new CameraSkillParser();
            response.onRawResponse(message);
            String errorCode = response.getErrorCode();
            // Only this error code is routed to FEED_EMPTY. Every other code, including a missing
            // one, counts as success, and the parsed list is passed on; that list may itself be
            // null or empty.
            if ("1001".equals(errorCode)) {
                handler.obtainMessage(FEED_EMPTY).sendToTarget();
            } else {
                List<CameraSkillCategory> typeList = response.getSkills();
                handler.obtainMessage(FEED_REFRESH, typeList).sendToTarget();
            }
        }

        @Override
        public final void onError(final ServiceError error, final String errorMessage) {
            // Every service failure becomes FEED_NETWORK_ERROR, and the handler decides what to
            // show.
            handler.obtainMessage(FEED_NETWORK_ERROR).sendToTarget();
        }
    };

    /**
     * These codes are set only by requestListener and read only by CameraSkillHandler.
     */
    private static final int FEED_REFRESH = 1;

    private static final int FEED_NETWORK_ERROR = 4;

    private static final int FEED_EMPTY = 3;

    private final class CameraSkillHandler extends Handler {
        @Override
        public final void handleMessage(final Message msg) {
            // Drops results delivered after onDestroy.
            if (!active) {
                return;
            }
            switch (msg.what) {
                case FEED_REFRESH:
                    loadingView.dismiss();
                    refreshScrollView.onRefreshComplete();
                    List<CameraSkillCategory> typeList = (List<CameraSkillCategory>) msg.obj;
                    // A null or empty list shows an error and brings the pull-to-refresh view
                    // back, so the user can pull to retry.
                    if (typeList == null || typeList.size() <= 0) {
                        loadingView.showError(R.string.detail_network_error);
                        refreshScrollView.setVisibility(View.VISIBLE);
                    } else {
                        loadingView.dismiss();
                        feedTypes.clear();
                        feedTypes.addAll(typeList);
                        // typeCount must be set before the adapter is built, because getCount
                        // returns it.
                        typeCount = feedTypes.size();
                        AppLog.d("jhf", "------------->size: " + typeList.size());
                        final String[] titles = new String[typeCount];
                        int index = 0;
                        for (CameraSkillCategory feedType : typeList) {
                            titles[index] = feedType.getName();
                            index++;
                        }
                        pagerAdapter = new CameraSkillPagerAdapter(getSupportFragmentManager());
                        // Keeps every category page alive. With 5 categories the limit is 4, so no
                        // page is destroyed while swiping.
                        viewPager.setOffscreenPageLimit(typeCount - 1);
                        viewPager.setAdapter(pagerAdapter);
                        viewPager.setOnPageChangeListener(pageChangeListener);
                        /* titleView init and set data. */
                        TabView.TabConfig config = new TabView.TabConfig(CameraSkillActivity.this);
                        config.tabCount = typeCount;
                        config.currentIndex = 0;
                        config.textColorResId = R.drawable.tab_text_color1;
                        config.textSize = getResources().getDimensionPixelSize(R.dimen.medium_text_size);
                        config.titles = titles;
                        tabView.setTabConfig(config);
                        tabView.setOnTabSelectListener(tabSelectListener);
                        tabView.initTabs();
                        // Hidden once pages exist, so pull-to-refresh can only be reached before a
                        // successful load or after an empty one.
                        refreshScrollView.setVisibility(View.GONE);
                    }
                    break;
                case FEED_EMPTY:
                    loadingView.showError(R.string.detail_network_error);
                    refreshScrollView.onRefreshComplete();
                    // Reports the failed request under the same tag that was passed to the
                    // service.
                    CommonUtils.onRequestFailed(XApplication.getContext(), "CAMERA_SKILL_TYPE_REQUEST");
                    break;
                case FEED_NETWORK_ERROR:
                    // If no categories are shown yet, the error text depends on whether the device
                    // has a network. If pages are already shown they stay, and only the loading
                    // view is dismissed.
                    if (typeCount == 0) {
                        if (!NetworkUtils.isNetworkAvailable()) {
                            loadingView.showError(R.string.network_error);
                        } else {
                            loadingView.showError(R.string.detail_network_error);
                        }
                    } else {
                        loadingView.dismiss();
                    }
                    // Ends the pull gesture on every error path, so the refresh indicator stops.
                    refreshScrollView.onRefreshComplete();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called by CameraSkillTypeFragment.onCreate when a category page is created. It hides the
     * loading view with GONE rather than calling dismiss.
     */
    public final void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    //VP page scroll listener.
    private ViewPager.OnPageChangeListener pageChangeListener
            = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Swiping the pager moves the tab highlight.
            tabView.setCurrentTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) { }
    };

    //VP page TabView select listener.
    private TabView.OnTabSelectListener tabSelectListener
            = new TabView.OnTabSelectListener() {

        @Override
        public void onTabSelected(int position) {
            // Tapping a tab moves the pager, and onPageSelected then sets the same tab again.
            viewPager.setCurrentItem(position);
        }

    };

    /**
     * Pages come from feedTypes and typeCount, so both must be updated before this adapter is set.
     */
    private final class CameraSkillPagerAdapter extends FragmentPagerAdapter {

        public CameraSkillPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives only its category id, passed as a fragment argument.
            return CameraSkillTypeFragment.newInstance(feedTypes.get(position).getId());
        }

        @Override
        public int getCount() {
            return typeCount;
        }
    }

    @Override
    protected void onDestroy() {
        active = false;
        // Removes queued messages so none are handled after the views are gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
