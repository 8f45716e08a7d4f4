/*
 * Shows a tabbed pager of circles with pull-to-refresh, a search entry and a create-circle button.
 * The tab ids, names and starting index come from intent extras; when no ids are given,
 * loadCircles fetches the list with CircleListRequest2, and storeCircles puts two fixed tabs in
 * front of the fetched entries. setupPager builds a new CirclePagerAdapter from circleIds,
 * circleNames and circleCount, so those arrays must be filled before it runs. The adapter records
 * its live fragments by position, and the page listener uses them to hand the current page to
 * ScrollableLayout as its scrollable child. The create button sends MyCircleListRequest and turns
 * its CircleCreateResult into a new screen or a toast.
 */
package cn.dradaria.neoshare.circle.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleCreateResult;
import cn.dradaria.neoshare.circle.model.CircleSummary;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.circle.CircleListRequest2;
import cn.dradaria.neoshare.network.circle.MyCircleListRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.search.view.SearchActivity;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.TabView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshScrollView;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayout;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayoutHelper.ScrollableChild;
import cn.dradaria.neoshare.view.tab.SlidingTabLayout;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.dradaria.photoview.AdvancedViewPager;

import java.util.List;

@Instrumented
public class CircleAggregationActivity extends AbstractActivity {
    /**
     * Parallel arrays indexed by tab position; circleCount copies their length when the pager is
     * built.
     */
    private String[] circleIds;
    private String[] circleNames;
    private int circleCount;
    /**
     * Index of the tab opened first, from the intent extra, 0 by default.
     */
    private int selectedIndex = 0;

    private AdvancedViewPager viewPager;

    private CirclePagerAdapter pagerAdapter;

    private PullToRefreshScrollView scrollView;
    private LoadingView loadingView;
    private View searchLayout;

    private ScrollableLayout scrollableLayout;

    private TextView titleView;
    private SlidingTabLayout tabLayout;
    private MyCircleListRequest circleRequest;
    private CircleListRequest2 circlesRequest;

    private PullToRefreshBase.OnRefreshListener<ScrollView> refreshListener =
            new PullToRefreshBase.OnRefreshListener<ScrollView>() {
                @Override
                public void onRefresh(final PullToRefreshBase<ScrollView> refreshView) {
                    // A pull from the top reloads the list, and handleCircleList then rebuilds the
                    // pager.
                    loadCircles();
                }
            };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
        }

        @Override
        public void onPageSelected(int index) {
            CrashTrail.getInstance().onPageSelectedEnter(index,
                    CircleAggregationActivity.class);
            // The newly shown page becomes the scrollable child; this is null when its fragment
            // has not been instantiated yet.
            scrollableLayout.getHelper().setScrollableChild(pagerAdapter.getCurrentFragment(index));
            // Page 0 reports the hot tab view, and every other page reports its circle id and
            // name.
            if (index == 0) {
                ReYunTracker.trackDiscoveryHotTabView(XApplication.getContext());
            } else {
                ReYunTracker.trackCircleListView(getApplicationContext(), circleIds[index], circleNames[index]);
            }
            NeoLog.debug("ldd", "index=" + index);
            // The search bar is shown only on page 1 and hidden on every other page.
            if (index == 1) {
                searchLayout.setVisibility(View.VISIBLE);
            } else {
                searchLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
        }
    };

    private TabView.OnTabClickListener tabSelectListener = new TabView.OnTabClickListener() {

        @Override
        public void onTabClick(final int position) {
            viewPager.setCurrentItem(position);
            // Tab 1 logs its own event; the other tabs log their name, with a bounds check so a
            // short or missing names array does not throw.
            if (position == 1) {
                UmengEventTracker.CircleListEvents.all();
            } else if (circleNames != null && position < circleNames.length) {
                UmengEventTracker.CircleListEvents.listClick(circleNames[position]);
            }
        }

    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_aggregation_activity);

        initTitleBar();
        initViews();
        parseIntent();
        // Circles passed in the intent build the pager at once; otherwise the list is fetched
        // first and the pager is built in its callback.
        if (hasCircles()) {
            setupPager();
        } else {
            loadCircles();
        }
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void initTitleBar() {
        showBackView();
        showNext3View(R.string.create_circle);
    }

    @Override
    protected void onNextClick() {
        // The method returns early when the login check reports true.
        if (AccountPrefs.checkLoginAndNotify(this)) {
            return;
        }

        // Any earlier request is cancelled before a new one replaces it in the field.
        if (circleRequest != null) {

            circleRequest.cancel();
        }
            circleRequest = new MyCircleListRequest(new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    handleCreateResult((ApiResponse<CircleCreateResult>) result);
                }

                public void handleCreateResult(ApiResponse<CircleCreateResult> response) {
                    // A success with no data counts as a network error; with data, the login check
                    // runs again before the result is shown.
                    if (response.isSuccess()) {
                        if (response.getData() == null) {
                            ToastUtil.showToast(R.string.network_error);
                        } else {
                            if (AccountPrefs.checkLoginAndNotify(CircleAggregationActivity.this)) {
                                return;
                            }
                            showCreateResult(response.getData());
                        }
                    } else {
                        String message = null;
                        // For the message "2012" with a non-empty detail, the detail is shown
                        // instead; the text chosen here is then tested against "900010", which
                        // sends a token error broadcast in place of a toast.
                        if ("2012".equals(response.getMessage())
                                && !TextUtils.isEmpty(response.getDetail())) {
                            message = response.getDetail();
                        } else {
                            message = response.getMessage();
                        }
                        if (null != message) {
                            if ("900010".equals(message)) {
                                CommonUtils.sendTokenErrorBroadcast(XApplication.getContext(),
                                        "check_user_circle_create");
                            } else {
                                ToastUtil.showToast(message);
                            }
                        } else {
                            ToastUtil.showToast(R.string.network_error);
                        }
                    }
                }

                @Override
                public void onFail(NetworkException e) {
                    ToastUtil.showToast(R.string.network_error);
                }
            });
        circleRequest.execute();
    }

    private void showCreateResult(CircleCreateResult data) {
        // Only TYPE_ALLOWED opens a new screen, started from the activity at the top of
        // ActivityStack. The applying and created cases put data.name in their toast, and any
        // other type falls back to the network error toast.
        if (data.type == CircleCreateResult.TYPE_ALLOWED) {
            Activity activity = ActivityStack.getInstance().getCurrentActivity();
            Intent intent = new Intent(activity, SelectCircleTypeActivity.class);
            activity.startActivity(intent);
        } else if (data.type == CircleCreateResult.TYPE_APPLYING) {
            ToastUtil.showToast(XApplication.getXResource()
                    .getString(R.string.circle_applying_now, data.name));
        } else if (data.type == CircleCreateResult.TYPE_CREATED) {
            ToastUtil.showToast(XApplication.getXResource()
                    .getString(R.string.circle_created, data.name));
        } else if (data.type == CircleCreateResult.TYPE_LEVEL_LIMIT) {
            ToastUtil.showToast(R.string.create_circle_level);
        } else {
            ToastUtil.showToast(R.string.network_error);
        }
    }

    private void parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            circleIds = intent.getStringArrayExtra("circle_aggregation_ids");
            circleNames = intent.getStringArrayExtra("circle_aggregation_names");
            // With no intent extras the arrays stay null, so hasCircles is false and the list is
            // loaded from the network.
            selectedIndex = intent.getIntExtra("circle_aggregation_index", 0);
        }
    }

    private void initViews() {
        viewPager = (AdvancedViewPager) findViewById(R.id.view_pager);

        scrollView = (PullToRefreshScrollView) findViewById(R.id.circle_aggregation_scrollview);
        // Only the pull from the top is enabled, and it triggers refreshListener.
        scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        scrollView.setOnRefreshListener(refreshListener);
        loadingView = (LoadingView) findViewById(R.id.loading_view);
        searchLayout = findViewById(R.id.circle_search_layout);

        titleView = (TextView) findViewById(R.id.content_title);
        titleView.setText(R.string.circle_square);

        scrollableLayout = (ScrollableLayout) findViewById(R.id.scroll_view);
        tabLayout = (SlidingTabLayout) findViewById(R.id.circle_aggregation_tab);

        searchLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CircleAggregationActivity.class);
                if (AccountPrefs.checkLoginAndNotify(CircleAggregationActivity.this)) {
                    return;
                }
                UmengEventTracker.DiscoveryEvents.searchClick();
                Intent intent = new Intent(CircleAggregationActivity.this,
                        SearchActivity.class);
                intent.putExtra("to_top_search_key", "from_circle_aggregation");
                startActivity(intent);
            }
        });


    }

    private void initScrollListener() {
        // The page that is current when this runs becomes the first scrollable child; later
        // changes come from onPageSelected.
        scrollableLayout.getHelper()
                .setScrollableChild(pagerAdapter.getCurrentFragment(viewPager.getCurrentItem()));

        scrollableLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {

            @Override
            public void onScroll(int current, int max) {
                // The title text switches once the scroll passes the title's height less 6 dp; for
                // a 120 px title at density 2 the point is 120 - 12 = 108, so at 109 px the title
                // shows and at 108 it is cleared.
                float switchAttrPoint = titleView.getMeasuredHeight()
                        - CommonUtils.dipToPx(getContext(), 6.0F);
                NeoLog.debug("CameraSkill", "currentY==" + current + "\ntoTopHeight=="
                        + switchAttrPoint);
                if (current > switchAttrPoint) {
                    setTitleText(R.string.circle_square);
                } else {
                    setTitleText("");
                }
            }
        });
    }

    private boolean hasCircles() {
        // True only for a non-null array with at least one id.
        return circleIds != null && circleIds.length > 0;
    }

    private void setupPager() {
        if (hasCircles()) {
            loadingView.hideLoading();
            // circleCount drives getCount and the range check in getItem, so it is set before the
            // adapter is attached.
            circleCount = circleIds.length;
            tabLayout.setCustomTabView(R.layout.layout_tab_item_album, R.id.tab_text);
            tabLayout.setSelectedIndicatorColors(getResources().getColor(
                    R.color.ff4e4e));
            pagerAdapter = new CirclePagerAdapter(getSupportFragmentManager());
            // The limit is one less than the page count, so all pages stay instantiated; with 5
            // circles it is 4, which keeps every page in pageFragments.
            viewPager.setOffscreenPageLimit(circleCount - 1);
            viewPager.setAdapter(pagerAdapter);
            // The start page is selected before tabLayout is bound, so the tabs start on
            // selectedIndex.
            viewPager.setCurrentItem(selectedIndex);
            tabLayout.setViewPager(viewPager);
            tabLayout.setOnPageChangeListener(pageChangeListener);
            scrollView.setVisibility(View.GONE);
        } else {
            // With no circles the failure message is shown and the pull-to-refresh view stays
            // visible, so the user can pull to retry.
            loadingView.showFailedMessageRes(R.string.detail_network_error);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    private void loadCircles() {
        // The full loading view appears only on the first load; a refresh keeps the current pager
        // on screen.
        if (!hasCircles()) {
            loadingView.showLoading();
        }
        circlesRequest = new CircleListRequest2(new ResultCallback() {
            @Override
            public void onSuccess(final Object obj) {
                List<CircleSummary> circles = (List<CircleSummary>) obj;
                handleCircleList(circles);
            }

            public void handleCircleList(final List<CircleSummary> circles) {
                // A non-null list, even an empty one, replaces the arrays and rebuilds the pager;
                // only a null list shows the error.
                if (circles != null) {
                    loadingView.hideLoading();
                    scrollView.onRefreshComplete();
                    storeCircles(circles);
                    setupPager();
                    initScrollListener();
                } else {
                    showLoadError();
                }
            }

            @Override
            public void onFail(final NetworkException ex) {
                showLoadError();
            }
        });

        circlesRequest.execute();
    }

    @Override
    protected void onDestroy() {
        // The circles request is cancelled, so that its answer builds no pager on a destroyed screen.
        if (circlesRequest != null) {
            circlesRequest.cancel();
        }
        super.onDestroy();
    }

    private void showLoadError() {
        // The message depends on whether a network is reachable, and the refresh spinner is
        // stopped in either case.
        if (!NetworkUtils.isNetworkAvailable()) {
            loadingView.showFailedMessageRes(R.string.network_error);
        } else {
            loadingView.showFailedMessageRes(R.string.detail_network_error);
        }
        scrollView.onRefreshComplete();
    }

    private void storeCircles(final List<CircleSummary> circles) {
        // The arrays hold two more slots than the list: for 3 fetched circles the length is 5,
        // slots 0 and 1 get fixed ids with localized names, and fetched item k fills slot k + 2.
        circleIds = new String[circles.size() + 2];
        circleNames = new String[circles.size() + 2];
        final int length = circleIds.length;
        for (int i = 0; i < length; ++i) {
            if (i == 0) {
                circleIds[i] = -100 + "";
                circleNames[i] = XApplication.getXResource().getString(R.string.hot_circle);
                continue;
            }
            if (i == 1) {
                circleIds[i] = -1 + "";
                circleNames[i] = XApplication.getXResource().getString(R.string.all_circle);
                continue;
            }
            circleIds[i] = circles.get(i - 2).getCircleName();
            circleNames[i] = circles.get(i - 2).getCircleIcon();
        }
    }

    /**
     * Pager adapter for the circle tabs
     */
    private class CirclePagerAdapter extends
            FragmentStatePagerAdapter {
        /**
         * Live fragments by position, kept in step by instantiateItem and destroyItem so
         * getCurrentFragment can find the attached page.
         */
        private final SparseArray<Fragment> pageFragments = new SparseArray<Fragment>();

        public CirclePagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            pageFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            pageFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(final int position) {
            // Positions outside 0..circleCount-1 throw rather than building a page.
            if (position < 0 || position >= circleCount) {
                throw new UnsupportedOperationException();
            }

            // Position 0 is always a HotCircleFragment; every other position gets a
            // CircleAggregationFragment for the id in that slot.
            if (position == 0) {
                return new HotCircleFragment();
            } else {
                return CircleAggregationFragment.newInstance(circleIds[position]);
            }
        }

        @Override
        public int getCount() {
            return circleCount;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return circleNames[position];
        }

        public ScrollableChild getCurrentFragment(int position) {
            // This looks up the fragment instantiated for the given position, and null is
            // returned when none is attached yet.
            Fragment fragment = pageFragments.get(position);
            if (fragment == null) {
                return null;
            }
            // Every page fragment must implement ScrollableChild, or this cast throws
            // ClassCastException.
            return (ScrollableChild) fragment;
        }
    }

    @Override
    public void finish() {
        // Each lifecycle override reports a trace event to ActivityInfo around its super call.
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }

}
