/*
 * Shows camera skills as swipeable pages under a matching row of tabs, fetched from
 * ContestService. loadSkills shows the loading view and requests the list; requestCallback parses
 * the reply off the UI path and posts a message to SkillHandler, which fills the shared skills
 * list and skillCount, rebuilds the pager adapter and tab config, or shows the empty state. The
 * adapter reads that same list and count, so both must be updated before a new adapter is set. The
 * page and tab listeners keep the pager and tabs in step in both directions.
 */
package cn.dradaria.neoshare.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.util.AppUtils;
import cn.dradaria.neoshare.feed.FeedCallbackAdapter;
import cn.dradaria.neoshare.message.MessagePrefs;
import cn.dradaria.neoshare.service.ContestService;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.parser.SkillListResponse;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.TabView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshScrollView;

import com.dradaria.photoview.AdvancedViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * onCreate must run before any request, since the callback, handler and listeners all use fields
 * that are assigned there.
 */
public class NewCameraSkillActivity extends AbstractActivity {

    /**
     * The view pager adapter.
     *
     */
    private final class SkillPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        /**
         * Instantiates a new skill pager adapter.
         *
         * @param fragmentManager
         *            the fragment manager
         */
        public SkillPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(final int position) {
            // Positions must fall in [0, skillCount); skillCount is refreshed from the skills list
            // just before each new adapter is set, so the two agree.
            if (position < 0 || position >= skillCount) {
                throw new UnsupportedOperationException();
            }
            // Each page is a SkillFragment built from the ID of the skill at the same index as its
            // tab title.
            return SkillFragment.newInstance(skills.get(position).getId());
        }

        @Override
        public int getCount() {
            return skillCount;
        }

    }

    /**
     * The skill handler.
     *
     */
    private final class SkillHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            // The handler is created in onCreate, so it binds to the main looper and these view
            // updates run on the UI thread, whatever thread the service callback used.
            switch (msg.what) {
            case HANDLER_WHAT_REFRESH:
                loadingView.hide();
                refreshView.onRefreshComplete();
                // Carries the list from onSuccess; it may be null when the response had none.
                final List<SkillItem> skills = (List<SkillItem>) msg.obj;
                if (skills != null && skills.size() > 0) {
                    loadingView.hide();
                    // Clearing then copying replaces the shared list in place, so the old adapter
                    // does not keep a separate copy of the skills.
                    NewCameraSkillActivity.this.skills.clear();
                    NewCameraSkillActivity.this.skills.addAll(skills);
                    // Must be set before the adapter is built, because getCount and getItem's
                    // range check read this field.
                    skillCount = NewCameraSkillActivity.this.skills.size();
                    AppLog.log("jhf", "------------->size: " + skills.size());
                    // Titles follow response order, so tab i names the page built from
                    // skills.get(i); with three skills the array has slots 0 to 2.
                    String[] titles = new String[skillCount];
                    int i = 0;
                    for (SkillItem skill : skills) {
                        titles[i ++] = skill.getName();
                    }
                    // A fresh adapter is set on every refresh so the pager picks up the new count.
                    pagerAdapter = new SkillPagerAdapter(getSupportFragmentManager());
                    // Keeps every other page alive beside the current one: with 4 skills the limit
                    // is 3. With a single skill this passes 0, which ViewPager raises to its
                    // default of 1.
                    viewPager.setOffscreenPageLimit(skillCount - 1);
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.setOnPageChangeListener(pageListener);

                    TabView.TabConfig config = new TabView.TabConfig(NewCameraSkillActivity.this);
                    config.count = skillCount;
                    // The tabs start on index 0, which is the pager's first page after a new
                    // adapter is set.
                    config.selectedIndex = 0;
                    config.textColorRes = R.drawable.tab_text_color1;
                    config.textSize = getResources().getDimensionPixelSize(R.dimen.medium_text_size);
                    config.titles = titles;
                    tabView.setConfig(config);
                    tabView.setOnTabSelectedListener(tabListener);

                    // The pull-to-refresh view is hidden once pages exist, so the pages take its
                    // place; it is shown again below so an empty result can be pulled to retry.
                    refreshView.setVisibility(View.GONE);
                } else {
                    loadingView.showEmpty();
                    refreshView.setVisibility(View.VISIBLE);
                }
                break;

            case HANDLER_WHAT_NO_DATA:
                loadingView.showEmpty();
                refreshView.onRefreshComplete();
                // A 1001 reply also clears the cached response stored under the request tag, so an
                // empty answer is not served from cache next time.
                AppUtils.clearCache(XApplication.getContext(), "CAMERA_SKILL_TYPE_REQUEST");
                break;

            case HANDLER_WHAT_SERVICE_ERROR:
                // With no skills loaded yet the empty state shows; otherwise the pages already on
                // screen stay and only the spinner goes.
                if (skillCount == 0) {
                    loadingView.showEmpty();
                } else {
                    loadingView.hide();
                }
                refreshView.onRefreshComplete();
                break;

            default:
                break;
            }
        }
    }

    /** Message type: refresh skill list. */
    private static final int HANDLER_WHAT_REFRESH = 1;

    /** Message type: no skill data. */
    private static final int HANDLER_WHAT_NO_DATA = 3;

    /** Message type: the request failed. */
    private static final int HANDLER_WHAT_SERVICE_ERROR = 4;

    /** The skill handler. */
    private NewCameraSkillActivity.SkillHandler handler;

    /** The skill service. */
    private ContestService skillService;

    /** The view pager. */
    private AdvancedViewPager viewPager;

    /** The pager adapter. */
    private SkillPagerAdapter pagerAdapter;

    /** The skill count, update when skill list returned. */
    private int skillCount = 0;

    /** The pull to refresh listener. */
    private PullToRefreshBase.OnRefreshListener<ScrollView> refreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {
        @Override
        public void onRefresh() {
            // A pull starts the same request as the first load, with the same tag and callback.
            loadSkills();
        }
    };

    /** The callback. */
    private RequestCallback requestCallback = new FeedCallbackAdapter() {

        // Left empty, so the start of a request sends no message; loadSkills has already shown the
        // loading view.
        @Override
        public void onStart(final String tag) {
        }

        @Override
        public void onError(final ServiceError error, final String tag) {
            handler.obtainMessage(HANDLER_WHAT_SERVICE_ERROR).sendToTarget();
        }

        @Override
        public void onSuccess(final String response, final String tag) {
            SkillListResponse skillResponse = new SkillListResponse();
            skillResponse.parse(response);

            // Code 1001 from the parsed reply is treated as "no data"; every other code is treated
            // as success and passes the parsed list on, even when it is empty or null.
            if ("1001".equals(skillResponse.getCode())) {
                handler.obtainMessage(HANDLER_WHAT_NO_DATA).sendToTarget();
            } else {
                List<SkillItem> skills = skillResponse.getSkills();
                handler.obtainMessage(HANDLER_WHAT_REFRESH, skills).sendToTarget();
            }

        }
    };

    /** The page listener. */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(final int position) {
            // Syncs the selected tab when the user swipes to a page.
            tabView.selectTab(position);
        }

        @Override
        public void onPageScrollStateChanged(final int position) {

        }

        @Override
        public void onPageScrolled(final int position, final float offset, final int positionOffsetPixels) {
            // The indicator follows the finger: position is the left page and offset runs from 0
            // to 1 toward the next.
            tabView.updateIndicator(position, offset);
        }
    };

    /** The tab listener. */
    private TabView.OnTabSelectedListener tabListener = new TabView.OnTabSelectedListener() {
        @Override
        public void onTabSelected(final int index) {
            // A tap on a tab moves the pager; that fires onPageSelected, which selects the same
            // tab again.
            viewPager.setCurrentItem(index);
        }
    };

    /** The skills. */
    private List<SkillItem> skills;

    /** The pull to refresh scroll view. */
    private PullToRefreshScrollView refreshView;

    /** The loading view. */
    private LoadingView loadingView;

    /** The tab view. */
    private TabView tabView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the superclass has already finished the activity, layout setup and the request are
        // skipped.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.new_camera_skill_layout);
        initTitleBar();
        setActionBarTitle(R.string.camera_skill);

        handler = new NewCameraSkillActivity.SkillHandler();
        skills = new ArrayList<SkillItem>();
        skillService = ContestService.INSTANCE;
        viewPager = (AdvancedViewPager) findViewById(R.id.camera_skill_viewpager);
        refreshView = (PullToRefreshScrollView) findViewById(R.id.pull_to_refresh_scrollview);
        refreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshView.setOnRefreshListener(refreshListener);
        // A blank TextView about one screen tall (screen height in pixels minus 10) fills the
        // scroll content, so there is room to pull down even before any skills exist.
        LinearLayout content = (LinearLayout) refreshView.findViewById(R.id.content);
        TextView emptyView = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources()
                .getDisplayMetrics().heightPixels - 10);
        emptyView.setLayoutParams(params);
        content.addView(emptyView);
        loadingView = (LoadingView) findViewById(R.id.camera_skill_loading);
        tabView = (TabView) findViewById(R.id.camera_skill_tabview);

        // Records a true value under this key on every open; the same is done when a new-skills
        // intent arrives.
        MessagePrefs.INSTANCE.putBoolean("pre_key_has_new_camera_skill", true);

        loadSkills();
    }

    @Override
    protected void onNewIntent(final Intent intent) {

        super.onNewIntent(intent);
        // Replaces the stored intent so a later getIntent call returns this one rather than the
        // intent that started the activity.
        this.setIntent(intent);

        String action = intent.getAction();
        // Only this action reloads; other intents that reach the running activity just replace the
        // stored intent.
        if ("NEW_CAMERA_SKILLS".equals(action)) {
            MessagePrefs.INSTANCE.putBoolean("pre_key_has_new_camera_skill", true);
            loadSkills();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Load skills from service.
     **/
    private void loadSkills() {
        // The loading view stays up until a handler message hides it or swaps it for the empty
        // state.
        loadingView.show();
        skillService.requestSkillList("YOUR_ACCESS_TOKEN",
                "CAMERA_SKILL_TYPE_REQUEST", requestCallback);
    }

    /**
     * Hide loading view.
     **/
    public final void hideLoading() {
        // loadingView is only assigned in onCreate, so a call made before then, or after an early
        // return there, does nothing.
        if(loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }
}
