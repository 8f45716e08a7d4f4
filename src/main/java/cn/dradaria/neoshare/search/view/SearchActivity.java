/*
 * Hosts a five-page search screen: a search box and button above a tabbed ViewPager whose pages
 * are SearchBaseFragment subclasses. Text reaches the current page along three paths. The submit
 * listener and the button go through search(), a history-item broadcast goes through
 * HistoryClickReceiver, and page switches go through refreshCurrentFragment. Each path looks the
 * page up with pagerAdapter.instantiateItem at currentPosition and calls onSearchClick, and the
 * page-change listener keeps currentPosition in step. Non-empty searches are pushed to the front
 * of a stored history of at most six entries. The receiver and skin listener registered in
 * onCreate are removed in onDestroy.
 */
package cn.dradaria.neoshare.search.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.listener.Refreshable;
import cn.dradaria.neoshare.listener.SkinManager;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.SearchHistoryStore;
import cn.dradaria.neoshare.utils.WeiboAuthManager;
import cn.dradaria.neoshare.video.VideoPlayer;
import cn.dradaria.neoshare.view.CustomSearchView;
import cn.dradaria.neoshare.view.TabView;
import cn.dradaria.neoshare.view.tab.SlidingTabLayout;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class SearchActivity extends AbstractActivity implements View.OnClickListener, Refreshable {
    private View titleView;
    private ImageView searchButton;
    private CustomSearchView searchView;
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private SearchPagerAdapter pagerAdapter;
    /**
     * Index of the selected page, written only by onPageSelected; it starts at 0, the user page.
     */
    private int currentPosition;
    /**
     * Last text sent to a page: search sets it, clearSearch empties it and refreshCurrentFragment
     * copies it from the box.
     */
    private String keyword;
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so it lives as long as the
     * activity.
     */
    private BroadcastReceiver historyReceiver;
    /**
     * Creation time in milliseconds, reported together with the destroy time in onDestroy as the
     * time spent on the screen.
     */
    private long startTime;
    /**
     * Extra from the launching intent; only the value "from_circle_aggregation" changes anything,
     * by opening the circle tab first.
     */
    private String topSearchKey;

    /**
     * tab点击监听器
     */
    private TabView.OnTabClickListener tabListener = new TabView.OnTabClickListener() {
        @Override
        public void onTabClick(int position) {
            viewPager.setCurrentItem(position, false);
        }
    };


    /**
     * ViewPager页滑动监听器
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            CrashTrail.getInstance().onPageSelectedEnter(position, SearchActivity.class);
            // Stops any playback on the shared video player before the new page takes over.
            VideoPlayer.INSTANCE.release();
            // Keeps the old index so that selecting the page that is already current does not
            // rerun the search.
            int last = currentPosition;
            currentPosition = position;
            AppLog.logDebugTag("SearchActivity", "onPageSelected,position=" + position);
            if (position != last) {
                // Pushes the current search box text into the newly selected page, so every tab
                // shows results for the same text.
                refreshCurrentFragment();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState, false);
        startTime = System.currentTimeMillis();
        historyReceiver = new HistoryClickReceiver();
        // Registered before the views exist, but onReceive runs on the main thread, so a broadcast
        // is only handled after onCreate returns and initViews has set up pagerAdapter and
        // searchView.
        registerReceiver(historyReceiver, new IntentFilter("action_search_history_item_click"));
        // Must run before initViews, which reads topSearchKey to choose the starting tab.
        parseIntent();
        initViews();
        SkinManager.getInstance().addListener(this);
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // Stays null when the extra is absent, which leaves the first tab selected.
            topSearchKey = intent.getStringExtra("to_top_search_key");
        }
    }

    private void initViews() {
        setContentView(R.layout.activity_search);
        titleView = findViewById(R.id.title);
        // 设置tab id和layout id
        tabLayout = (SlidingTabLayout) findViewById(R.id.search_tabView);
        // Each tab is inflated from layout_tab_item, with its title placed in the tab_text view.
        tabLayout.setCustomTabView(R.layout.layout_tab_item, R.id.tab_text);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.ff4e4e));
        searchView = (CustomSearchView) findViewById(R.id.search_all);
        viewPager = (ViewPager) findViewById(R.id.search_view_pager);
        pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // A limit of 5 with five pages keeps every page's fragment alive, so switching tabs does
        // not destroy a page or its results.
        viewPager.setOffscreenPageLimit(5);
        tabLayout.setViewPager(viewPager);
        searchView.setHint(null);
        searchView.setOnSearchListener(new CustomSearchView.OnSearchTextChangedListener() {
            @Override
            public void onSearchTextChanged(String text) {
                // Clearing the box swaps the button to the cancel icon and resets the current page
                // to its recommend state; any text restores the search icon.
                if (TextUtils.isEmpty(text)) {
                    searchButton.setImageResource(R.drawable.search_cancel_icon);
                    clearSearch();
                } else {
                    searchButton.setImageResource(R.drawable.search_iv_icon);
                }
            }
        });
        searchView.setOnSubmitListener(new CustomSearchView.OnSearchSubmitListener() {
            @Override
            public void onSearchSubmit(String text) {
                search(text);
            }
        });
        // Its icon doubles as a cancel button; see onClick for what a press does in each state.
        searchButton = (ImageView) findViewById(R.id.search_btn);
        searchButton.setOnClickListener(this);
        if ("from_circle_aggregation".equals(topSearchKey)) {
            // Index 3 is SearchCircleFragment in SearchPagerAdapter.createFragment.
            viewPager.setCurrentItem(3);
        }
        // Applies the current skin once at startup; the same method is the Refreshable callback
        // registered with SkinManager in onCreate.
        refresh();
    }

    @Override
    public void refresh() {
        // Null checks are kept because refresh is a listener callback as well as a startup step.
        if (titleView != null) {
            titleView.setBackground(SkinManager.getInstance().getTitleBarBackground());
        }
        if (searchView != null) {
            searchView.setBackground(SkinManager.getInstance().getSearchBarBackground());
        }
        setStatusBarColor(SkinManager.getInstance().getStatusBarColor());
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.search_btn:
                // With text the button searches; with an empty box it shows the cancel icon, so a
                // press closes the screen.
                String searchKeyword = searchView.getSearchContent();
                if (!TextUtils.isEmpty(searchKeyword)) {
                    search(searchKeyword);
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    public String getKeyword() {
        // Turns null or empty into "" and stores the trimmed value back, e.g. " cat " becomes
        // "cat".
        keyword = TextUtils.isEmpty(keyword) ? "" : keyword.trim();
        return keyword;
    }

    private void search(String text) {
        // Blank input is ignored, e.g. "   " trims to "" and nothing is sent, saved or hidden.
        String searchText = TextUtils.isEmpty(text) ? "" : text.trim();
        if (!TextUtils.isEmpty(searchText)) {
            // instantiateItem returns the page the adapter already holds and only creates one
            // through getItem if it is missing.
            SearchBaseFragment fragment = (SearchBaseFragment) pagerAdapter.instantiateItem(viewPager, currentPosition);
            keyword = searchText;
            fragment.onSearchClick(searchText);
            saveSearchHistory(searchText);
            // The keyboard is hidden and focus cleared after the page has the text, so the results
            // are not covered.
            searchView.hideInputMethod();
            searchView.clearFocus();
        }
    }

    /**
     * Only fills the box; callers such as HistoryClickReceiver call search themselves afterwards.
     */
    public void setSearchText(String text) {
        NeoLog.info("SearchActivity", text);
        searchView.setEditText(text);
    }

    /**
     * Sends an empty text, which the page treats as recommend mode; saveSearchHistory ignores "",
     * so the history is unchanged.
     */
    public void clearSearch() {
        ((SearchBaseFragment) pagerAdapter.instantiateItem(viewPager, currentPosition)).onSearchClick("");
        keyword = "";
        saveSearchHistory("");
    }

    /**
     * Unlike search, the text is not trimmed here and nothing is written to history; the page's
     * onSearchClick does the trimming.
     */
    public void refreshCurrentFragment() {
        ((SearchBaseFragment) pagerAdapter.instantiateItem(viewPager, currentPosition)).onSearchClick(searchView.getSearchContent());
        keyword = searchView.getSearchContent();
        searchView.hideInputMethod();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 如果点击范围不是输入框，就将键盘和焦点同时去掉
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // A down touch outside the focused EditText's visible rectangle clears its focus and
            // hides the keyboard.
            View view = getCurrentFocus();

            if (view instanceof EditText) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);

                if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    view.clearFocus();
                    searchView.hideInputMethod();
                }
            }
        }

        // The event is always passed on, so the touch still reaches the view it was aimed at.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        if (historyReceiver != null) {
            unregisterReceiver(historyReceiver);
        }
        // Sends the time on the screen, from startTime to now, as a tracking event.
        EventTracker.FeedListEvents.trackBrowseSearchPage(getApplicationContext(), startTime, System.currentTimeMillis());
        SkinManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * 保存历史记录
     *
     * @param searchKeyword 搜索关键词
     */
    public void saveSearchHistory(String searchKeyword) {
        // Moves the keyword to the front of the stored list. An existing b in [a,b,c] gives
        // [b,a,c]. A new g with six entries [a..f] stored drops f at index 5 and gives
        // [g,a,b,c,d,e].
        if (!TextUtils.isEmpty(searchKeyword)) {
            List<String> historyList = SearchHistoryStore.loadSearchHistory();
            if (historyList != null) {
                int num = historyList.indexOf(searchKeyword);
                if (num != -1) {
                    historyList.remove(num);
                    historyList.add(0, searchKeyword);
                } else if (historyList.size() < 6) {
                    historyList.add(0, searchKeyword);
                } else {
                    historyList.remove(5);
                    historyList.add(0, searchKeyword);
                }
            } else {
                // With no stored list yet, a new one is started with this keyword alone.
                historyList = new ArrayList<String>();
                historyList.add(searchKeyword);
            }
            // Written back on every non-empty call, even when the order is unchanged.
            SearchHistoryStore.saveSearchHistory(historyList);
        }
    }

    /**
     * Handles the history-item broadcast by putting the keyword in the box and then searching it;
     * a missing keyword extra is null, and search ignores it.
     */
    private class HistoryClickReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_search_history_item_click".equals(intent.getAction())) {
                String searchText = intent.getStringExtra("keyword");
                setSearchText(searchText);
                search(searchText);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ((SearchBaseFragment) pagerAdapter.instantiateItem(viewPager, currentPosition)).onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // For this request code with RESULT_OK, the result is also passed to LoginManager
                // and, when one exists, to the SSO handler held by WeiboAuthManager.
                case 32973:
                    LoginManager.getInstance().onActivityResult(requestCode,resultCode, data);
                    if (WeiboAuthManager.getInstance() != null && WeiboAuthManager.getInstance().getSsoHandler() != null) {
                        WeiboAuthManager.getInstance().getSsoHandler().authorizeCallBack(requestCode, resultCode, data);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Five pages in fixed order: user, label, feed, circle, topic. Pages are built on demand
     * through getItem, and the offscreen limit set in initViews keeps all of them attached once
     * created.
     */
    private class SearchPagerAdapter extends FragmentStatePagerAdapter {

        private SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            return createFragment(index);
        }

        public SearchBaseFragment createFragment(int index) {
            SearchBaseFragment fragment = null;
            AppLog.logInfoTag("SearchActivity", "SearchPagerAdapter getItem index:" + index);
            switch (index) {
                case 0:
                    fragment = SearchUserFragment.newInstance();
                    AppLog.logInfoTag("SearchActivity", "getItem SearchUser");
                    break;
                case 1:
                    fragment = SearchLabelFragment.newInstance();
                    AppLog.logInfoTag("SearchActivity", "getItem SearchLabel");
                    break;
                case 2:
                    fragment = SearchFeedFragment.newInstance();
                    AppLog.logInfoTag("SearchActivity", "getItem SearchFeed");
                    break;
                case 3:
                    fragment = SearchCircleFragment.newInstance();
                    AppLog.logInfoTag("SearchActivity", "getItem SearchCircle");
                    break;
                case 4:
                    fragment = SearchTopicFragment.newInstance();
                    AppLog.logInfoTag("SearchActivity", "getItem SearchTopic");
                    break;
                default:
                    // Only reached for an index outside 0 to 4, which getCount keeps the ViewPager
                    // from requesting.
                    throw new UnsupportedOperationException();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are taken from a string array by index, so the array needs at least five
            // entries.
            return getResources().getStringArray(R.array.search_tab_texts)[position];
        }
    }

    @Override
    public void finish() {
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
