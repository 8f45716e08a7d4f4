/*
 * Shows circles as swipeable pages under a row of tabs, each page a CircleAggregationFragment for
 * one circle id. Ids, names and the starting index come from the Intent. When no ids are given,
 * the activity fetches circle categories, and the service callback posts a message to the handler:
 * 1 for error, 2 for success, 3 for the "1001" reply. On success the handler builds the arrays
 * with a leading all-circles entry and calls showCircles. The pull-to-refresh scroll view is only
 * visible in the error state, where pulling re-runs the fetch. Tab taps and page swipes keep each
 * other in sync.
 */
package cn.dradaria.neoshare.circle;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.response.CircleCategoryResponse;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.NeoTabView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshScrollView;

import com.dradaria.photoview.AdvancedViewPager;

import java.util.ArrayList;

public class CircleAggregationActivity extends AbstractActivity {

    private AdvancedViewPager viewPager;
    private CircleAggregationPagerAdapter pagerAdapter;
    private PullToRefreshScrollView scrollView;
    private LoadingView loadingView;
    private HorizontalScrollView tabScrollView;
    private NeoTabView tabView;

    private String[] circleIds;
    private String[] circleNames;
    private int selectedIndex = 0;
    private int circleCount;
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_aggregation_activity);
        showBackView();
        setTitleText(R.string.circle);
        viewPager = (AdvancedViewPager)findViewById(R.id.view_pager);
        scrollView = (PullToRefreshScrollView)findViewById(R.id.circle_aggregation_scrollview);
        // Only pulling down from the top triggers a refresh.
        scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        scrollView.setOnRefreshListener(refreshListener);
        LinearLayout content = (LinearLayout)scrollView.findViewById(R.id.content);
        // Adds a view one screen tall so the pull-to-refresh content fills the screen even though
        // it holds nothing else.
        View fullView = new View(this);
        fullView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                XApplication.getDeviceHeight()));
        content.addView(fullView);
        loadingView = (LoadingView)findViewById(R.id.loading_view);
        tabScrollView = (HorizontalScrollView)findViewById(R.id.scroll_view);
        tabView = (NeoTabView)tabScrollView.findViewById(R.id.circle_aggregation_tab);

        Intent intent = getIntent();
        if (intent != null) {
            circleIds = intent.getStringArrayExtra("circle_aggregation_ids");
            circleNames = intent.getStringArrayExtra("circle_aggregation_names");
            // Defaults to the first tab when the extra is missing.
            selectedIndex = intent.getIntExtra("circle_aggregation_index", 0);
            AppLog.d("circle_agg", "---------->getIndex: " +selectedIndex);
        }
        // Ids supplied by the caller skip the network request entirely.
        if (hasCircleIds()) {
            showCircles();
        } else {
            loadCategories();
        }
    }

    @Override
    protected void onDestroy() {
        // Set before messages are cleared, because a network reply arriving later can still post a
        // new message; handleMessage checks this flag and drops it.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private boolean hasCircleIds() {
        return circleIds != null && circleIds.length > 0;
    }

    private void showCircles() {
        if (hasCircleIds()) {
            loadingView.hideLoading();
            circleCount = circleIds.length;
            NeoTabView.TabConfig config = new NeoTabView.TabConfig(this);
            config.tabCount = circleCount;
            config.selectedIndex = selectedIndex;
            config.textColorRes = R.drawable.tab_text_color1;
            config.textSize = getResources().getDimensionPixelSize(R.dimen.medium_text_size);
            config.tabWidth = getResources().getDimensionPixelSize(R.dimen.dimen_72);
            config.titles = circleNames;
            tabView.setConfig(config);
            tabView.setOnTabSelectedListener(tabSelectListener);
            tabScrollView.setVisibility(View.VISIBLE);
            pagerAdapter = new CircleAggregationPagerAdapter(getSupportFragmentManager());
            // Keeps every page alive, for example a limit of 4 with 5 circles; with a single
            // circle the value 0 is raised to ViewPager's minimum of 1.
            viewPager.setOffscreenPageLimit(circleCount - 1);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(pageChangeListener);
            // Selecting the start page after the adapter is set lets the pager open on the
            // requested circle.
            viewPager.setCurrentItem(selectedIndex);
            // The pull-to-refresh view is hidden once tabs are shown, so pulling only works in the
            // error state.
            scrollView.setVisibility(View.GONE);
        } else {
            loadingView.showError(R.string.detail_network_error);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    private void loadCategories() {
        // The loading indicator is shown only when no circles are displayed yet.
        if (!hasCircleIds()) {
            loadingView.showLoading();
        }

        CircleService.INSTANCE.requestCircleCategories("request_circle_category", new ServiceCallback() {
            @Override
            public void onError(ServiceError volleyError, String requestTag) {
                if ("request_circle_category".equals(requestTag)) {
                    handler.obtainMessage(1).sendToTarget();
                }
            }

            @Override
            public void onSuccess(String response, String requestTag) {
                if ("request_circle_category".equals(requestTag)) {
                    JsonBaseParser response0 = new CircleCategoryResponse();
                    response0.onRawResponse(response);
                    Message msg;
                    // An error code of 1 counts as success and the parsed list goes out as message
                    // 2; the "1001" message maps to 3, and anything else to 1.
                    if (1 == response0.getErrorCode()) {
                        msg = handler
                                .obtainMessage(2, response0.getParsedResult());
                    } else if ("1001".equals(response0.getMessage())) {
                        msg = handler.obtainMessage(3);
                    } else {
                        msg = handler.obtainMessage(1, response0.getMessage());
                    }
                    msg.sendToTarget();
                }
            }
        });
    }

    private PullToRefreshBase.OnRefreshListener<ScrollView> refreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {

        @Override
        public void onRefresh() {
            loadCategories();
        }

    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Moves the tab highlight to match a swipe.
            tabView.setSelectedTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private NeoTabView.OnTabSelectedListener tabSelectListener = new NeoTabView.OnTabSelectedListener() {

        @Override
        public void onTabSelected(int position) {
            // Tab taps drive the pager, and the pager listener then updates the tab highlight.
            viewPager.setCurrentItem(position);
            // Tab 0 logs the all-circles analytics event; other tabs log the circle name when one
            // exists for that position.
            if (position == 0) {
                UmengEventTracker.CircleListEvents.all();
            } else {
                if (circleNames != null && position < circleNames.length) {
                    UmengEventTracker.CircleListEvents.listClick(circleNames[position]);
                }
            }
        }
    };

    /**
     * Creates one fragment per circle id, and the FragmentManager keeps created fragments; any
     * position outside 0 to circleCount - 1 throws.
     */
    private final class CircleAggregationPagerAdapter extends FragmentPagerAdapter {

        public CircleAggregationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            if (pos >= 0 && pos < circleCount) {
                return CircleAggregationFragment.newInstance(circleIds[pos]);
            }
            throw new UnsupportedOperationException();
        }

        @Override
        public int getCount() {
            return circleCount;
        }

    }

    /**
     * Created on the main thread with the no-argument constructor, so messages posted from service
     * callbacks run on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops messages that arrive after onDestroy, so views are never touched after
            // teardown.
            if (destroyed) {
                return;
            }
            switch (msg.what) {
            case 1:
                // Chooses between an offline message and a general load failure.
                if (!NetworkUtils.isNetworkAvailable()) {
                    loadingView.showError(R.string.network_error);
                } else {
                    loadingView.showError(R.string.detail_network_error);
                }
                // Ends the pull animation whether the request was started by a pull or not.
                scrollView.onRefreshComplete();
                break;
            case 2:// success
                loadingView.hideLoading();
                scrollView.onRefreshComplete();
                if (msg.obj != null) {
                    // The parser's result must be an ArrayList of CircleCategory, otherwise this
                    // cast fails.
                    ArrayList<CircleCategory> list = (ArrayList<CircleCategory>) msg.obj;
                    // One slot more than the category count: 3 categories give 4 entries, where
                    // index 0 is "-1" with the all-circles title and indexes 1 to 3 take
                    // categories 0 to 2.
                    circleIds = new String[list.size() + 1];
                    circleNames = new String[list.size() + 1];
                    int length = circleIds.length;
                    for (int i = 0; i < length; i++) {
                        if (i == 0) {
                            circleIds[i] = "-1";
                            circleNames[i] = XApplication.getXResource().getString(R.string.all_circle);
                        } else {
                            circleIds[i] = list.get(i - 1).getId();
                            circleNames[i] = list.get(i - 1).getName();
                        }
                    }
                    showCircles();
                }
                break;
            case 3:
                loadingView.showError(R.string.detail_network_error);
                scrollView.onRefreshComplete();
                // Passes the request tag on to the shared error handler after showing the error
                // state.
                CommonUtils.handleRequestError(XApplication.getContext(), "request_circle_category");
                break;
            default:
                break;
            }
        }

    };
}
