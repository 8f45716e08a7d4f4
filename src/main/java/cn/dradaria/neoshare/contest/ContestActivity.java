/*
 * Shows the detail screen for one contest and lets the user join it. parseIntent resolves the
 * contest id, either directly or from a label passed in the intent, and that id goes to the
 * presenter. The presenter answers through showDetail, showError, showQualification and
 * showQualificationError. On a successful load, renderContest fills the header, builds the tab
 * list with one fragment per tab, and sets the state of the bottom join bar. A scroll listener
 * drives the cover parallax, the fade of the header and action bar, and the hiding or showing of
 * the join bar. Back navigation depends on flags read from the launching intent.
 */
package cn.dradaria.neoshare.contest;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.contest.presenter.ContestDetailContract;
import cn.dradaria.neoshare.contest.presenter.ContestDetailPresenterImpl;
import cn.dradaria.neoshare.contest.adapter.ContestPagerAdapter;
import cn.dradaria.neoshare.contest.model.InnerGroup;
import cn.dradaria.neoshare.discovery.model.Contest;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.discovery.model.PreviewedAward;
import cn.dradaria.neoshare.discovery.view.ContestSharePopWindow;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.listener.Refreshable;
import cn.dradaria.neoshare.listener.SkinManager;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.service.parser.QualifyParser;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.sharesdk.neoshare.NeoShareToMsg;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.BreathingIconUtils;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.WeiboAuthManager;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.video.VideoPlayer;
import cn.dradaria.neoshare.view.ChoosePopupBuilder;
import cn.dradaria.neoshare.view.JoinTopicBottomView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ShapeImageView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.JoinBottomHelper;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayout;
import cn.dradaria.neoshare.view.tabs.PagerSlidingTabStrip;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Third Contest Activity
 */
@Instrumented
public class ContestActivity extends AbstractActivity implements View.OnClickListener, Refreshable,
        ContestVisibilityListener, ContestDetailContract.ContestDetailView, JoinTopicBottomView.JoinListener
        , PullRefreshLayout.OnRefreshListener {

    private static final String TAG = ContestActivity.class.getSimpleName();
    private LoadingView loadingView;
    /** Actionbar view */
    private View actionBar;
    private ImageView backButton;
    private ImageView shareButton;
    private TextView actionBarName;
    private PullRefreshLayout refreshLayout;
    private ScrollableLayout scrollLayout;
    private ShapeImageView coverView;
    private ImageView headerAnimCover;
    private TextView statusView;
    private TextView countView;
    private View historyMedalLayout;
    private TextView contestName;
    private TextView descView;
    private TextView awardsView;
    private TextView ruleView;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private JoinTopicBottomView joinBottomView;
    private View joinDisableLayout;
    private TextView joinText;
    public View emptyPostTip;
    private JoinBottomHelper pullRefreshHelper;

    /**
     * Contest id sent to the presenter. It is -1 when the intent gives no "action_id" and no label
     * could be parsed from the extras.
     */
    private int actionId;
    private String source;

    /**
     * Loaded contest. It can be pre-filled from an intent label in parseIntent and is replaced by
     * every successful showDetail before renderContest reads it.
     */
    private Contest contest;
    private ContestPagerAdapter pagerAdapter;
    /**
     * Set by onRefresh and cleared by the next renderContest. While set, renderContest goes back
     * to currentPage instead of keeping the default tab it computed.
     */
    private boolean pendingSelectFirst = false;
    /**
     * Last position reported by onPageSelected. renderContest reads it only when
     * pendingSelectFirst is set.
     */
    private int currentPage;

    private ContestSharePopWindow shareDialog;
    private ChoosePopupBuilder groupDialog;

    /**
     * Set from the "from_splash" extra. exitPage reads it to open the home tabs or the login
     * screen before finishing.
     */
    private boolean fromSplash = false;
    private boolean fromSysNotification = false;
    /**
     * When true, onBackPressed opens the home tabs before the default back handling. It is set for
     * system-notification launches and for the "force_touch_widget" source.
     */
    private boolean returnToHome = false;

    /**
     * maxScrollY is the header scroll distance at which the title fades in fully. halfScrollY is
     * half of it, using integer division. scrollY and scrollPercent keep the latest scroll state
     * so refresh() can repaint skin colours without waiting for a scroll event.
     */
    private int maxScrollY = 0;
    private int halfScrollY = 0;
    private int scrollY = 0;
    private float scrollPercent = 0;

    /**
     * Status bar height in pixels when the action bar was extended under the status bar, otherwise
     * 0. setupScrollListener subtracts it from the scroll range.
     */
    private int statusBarHeight;
    /**
     * Previous scroll offset, never below 0. Comparing against it gives the scroll direction that
     * hides or shows the join bar.
     */
    private int lastScrollY = 0;
    /**
     * Assigned only through setPresenter. onCreate calls presenter.onReset right after building
     * ContestDetailPresenterImpl, so setPresenter must have been called back by then.
     */
    private ContestDetailContract.ContestDetailPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every exit path of onCreate closes the activity trace, including the early return below.
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.activity_third_contest);
        // If the base setup left the activity finishing, no views are bound and no presenter is
        // created. The trace is still ended before returning.
        if (isFinishing()) {
            ActivityInfo.endTraceActivity(getClass().getName());
            return;
        }
        // The order matters. setupStatusBar needs actionBar from findViews. setupScrollListener
        // needs the statusBarHeight set by setupStatusBar. parseIntent must run before the
        // presenter is built, because the presenter takes actionId.
        findViews();
        setupStatusBar();
        setupScrollListener();
        parseIntent();
        loadingView.showLoading();
        new ContestDetailPresenterImpl(this, this, actionId);
        presenter.onReset();
        // Registers for skin changes, which arrive in refresh(). onDestroy removes the
        // registration.
        SkinManager.getInstance().addListener(this);
        ActivityInfo.endTraceActivity(getClass().getName());
    }


    /**
     * Reads launch flags and the contest id. An explicit "action_id" wins. Otherwise a serialized
     * NeoLabel under "data" is used, then a JSON label under "datajson". Either label is converted
     * into contest so its id can be reused. If all three are absent, actionId stays -1.
     */
    private void parseIntent(){
        Intent sourceIntent = getIntent();
        actionId = sourceIntent.getIntExtra("action_id", -1);
        fromSplash = sourceIntent.getBooleanExtra("from_splash", false);
        fromSysNotification = sourceIntent.getBooleanExtra("from_sys_notification", false);
        // A system-notification launch always sends back navigation to the home tabs.
        if (fromSysNotification) {
            returnToHome = true;
        }
        source = sourceIntent.getStringExtra("source");
        if (actionId == -1) {
            Serializable serial = getIntent().getSerializableExtra("data");
            if (serial != null) {
                NeoLabel label = (NeoLabel) serial;
                contest = Contest.convertNeoLabelToContest(label);
                actionId = contest.getId();
            } else {
                String jsonData = sourceIntent.getStringExtra("datajson");
                if (!TextUtils.isEmpty(jsonData)) {
                    NeoLabel label = new NeoLabel();
                    label.parse(jsonData);
                    contest = Contest.convertNeoLabelToContest(label);
                    actionId = contest.getId();
                }
            }
        }
        // Source-specific side effects. "notification" clears the stored system message count and
        // cancels the posted notification with id 121. "force_touch_widget" hides the breathing
        // icon and also routes back navigation to the home tabs.
        if ("notification".equals(source)) {
            // to clear system message count when user clicks the notification
            MessageManager.INSTANCE.clearMessageCount("key_system_message_count");
            MessageManager.INSTANCE.cancelNotify(121);
        } else if ("force_touch_widget".equals(source)) {
            BreathingIconUtils.hideBreathIcon(ContestActivity.this);
            returnToHome = true;
        }
    }

    /**
     * Fills the screen from contest and rebuilds the tabs. Each tab is an InnerGroup with an id.
     * Negative ids mark tabs built here: -4 vote, -3 awards, -1 selected works, -2 all works. Any
     * other id is a group that came from the contest. selectedItem ends as the first tab that
     * qualifies for default focus, in that order: awards when state is 3, then a vote that is
     * still open, then selected works, then the first contest group. Example: state 3, a vote with
     * a passed end time, 5 selected posts and groups [A, B] give tabs [Award, Vote, Selected, A,
     * B] with item 0 selected.
     */
    private void renderContest() {
        NeoLog.debug(TAG, contest != null ? contest.toString() : "mContest == null");

        // The cover is requested only for a non-empty URL, so coverView keeps its current drawable
        // otherwise.
        if (!TextUtils.isEmpty(contest.getCover())) {
            ImageLoader.INSTANCE.displayImage(this,
                    coverView, contest.getCover(), ImageOptions.configOptions(null), null);
        }
        // The rule link stays hidden unless the contest has a detail link. onClick reads the same
        // link when it is tapped.
        if (!TextUtils.isEmpty(contest.getDetailLink())) {
            ruleView.setVisibility(View.VISIBLE);
        }
        actionBar.setVisibility(View.VISIBLE);
        actionBarName.setText(contest.getName());
        countView.setVisibility(View.VISIBLE);
        countView.setText(getString(R.string.circletopic_feed_count,
                String.valueOf(contest.getTotalPostCount())));
        // buildStatusText returns an empty string once the end time has passed for states other
        // than 2 and 3. The ended text is shown in that case.
        CharSequence statusText = buildStatusText(contest);
        if (!TextUtils.isEmpty(statusText)) {
            statusView.setText(statusText);
        } else {
            statusView.setText(getString(R.string.has_ended));
        }
        contestName.setText(contest.getName());
        descView.setText(contest.getDescription());
        awardsView.setText(contest.getAwardDesc());

        // The shared previewedAwards list feeds AwardAdapter. When the list is non-empty, the
        // plain-text award description and its label are hidden and the recycler is refreshed.
        // When it is empty or null, the text version is shown instead.
        previewedAwards = contest.getPreviewedAwards();
        if (previewedAwards == null || previewedAwards.isEmpty()) {
            awardsView.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_award).setVisibility(View.VISIBLE);
        } else {
            awardsView.setVisibility(View.GONE);
            findViewById(R.id.tv_award).setVisibility(View.GONE);
            awardAdapter.notifyDataSetChanged();
        }

        // Contests that need a qualification show a settings icon. Tapping it opens the
        // qualification link in a web view, but only when checkLoginAndNotify returns false.
        if (contest.isNeedQualification()) {
            ImageView qualificationSetting = (ImageView)findViewById(R.id.tv_modify_qualification);
            qualificationSetting.setVisibility(View.VISIBLE);
            qualificationSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, ContestActivity.class);
                    if (!AccountPrefs.checkLoginAndNotify(ContestActivity.this)) {
                        Intent intent = new Intent(mContext, WebviewActivity.class);
                        intent.setAction("cn.dradaria.neoshare.start_FROM_THIRD");
                        intent.putExtra("finish_current_web", true);
                        intent.putExtra("url", contest.getQualificationLink());
                        startActivity(intent);
                    }
                }
            });
        }

        NeoLabel neoLabel = new NeoLabel();
        ArrayList<InnerGroup> innerGroups = new ArrayList<InnerGroup>();

        int selectedItem = -1;

        // Every state except 1 gets an award tab in front. Only state 3 makes it the default tab.
        if (contest.getState() != 1) {
            // Fragment : AwardTab
            InnerGroup groupInfo = new InnerGroup();
            groupInfo.setName(getString(R.string.award_tab_name));
            groupInfo.setId(-3);
            innerGroups.add(groupInfo);
            if (contest.getState() == 3){
                selectedItem = 0;
            }
        }

        // The vote tab uses the name from the vote info, or a default label when that name is
        // null. It becomes the default only if the vote end time is still in the future and no
        // earlier tab was chosen.
        if (contest.canVote() && contest.getVoteInfo() != null) {
            InnerGroup groupInfo = new InnerGroup();
            if (contest.getVoteInfo().getName() != null) {
                groupInfo.setName(contest.getVoteInfo().getName());
            } else {
                groupInfo.setName(mContext.getString(R.string.contest_vote_tab));
            }

            groupInfo.setId(-4);
            innerGroups.add(groupInfo);
            if (contest.getVoteInfo().getEndTime() > System.currentTimeMillis()) {
                if (selectedItem < 0) {
                    selectedItem = innerGroups.size() - 1;
                }
            }
        }

        // Fragment : SelectedFragment
        if (contest.getSelectedPostCount() > 0) {
            InnerGroup groupInfo = new InnerGroup();
            groupInfo.setName(getString(R.string.selected_works));
            groupInfo.setId(-1);
            groupInfo.setCount(contest.getSelectedPostCount());
            innerGroups.add(groupInfo);
            if (selectedItem < 0) {
                selectedItem = innerGroups.size() - 1;
            }
        }

        // Fragment : AllFragment
        if (contest.getInnerGroups() != null) {
            if (selectedItem < 0) {
                selectedItem = innerGroups.size();
            }
            innerGroups.addAll(contest.getInnerGroups());
        } else {
            InnerGroup innerGroup = new InnerGroup();
            innerGroup.setName(getString(R.string.all_works));
            innerGroup.setId(-2);
            innerGroups.add(innerGroup);

        }

        neoLabel.setInnerGroups(innerGroups);
        // The adapter receives the new label and drops its old fragments before the loop below
        // adds one fragment per tab, in tab order.
        pagerAdapter.setLabel(neoLabel);
        pagerAdapter.clearFragments();
        if (innerGroups != null && innerGroups.size() > 0) {
            // build fragment list
            for (int i = 0; i < innerGroups.size(); i++) {
                final InnerGroup group = innerGroups.get(i);
                ContestBaseFragment fragment;
                if (group.getId() == -4) {
                    fragment = ContestVoteFragment.newInstance(contest);
                } else if (group.getId() == -3){
                    fragment = ContestAwardsFragment.newInstance(contest.getId(), contest.getName(), contest.getState());
                } else {
                    // Every non-special id gets a waterfall fragment, including -1 and -2. It
                    // receives the tab position, and a flag that is true only for the
                    // selected-works tab.
                    fragment = ContestWaterfallFragment.newInstance(contest.getId(), group.getId(),
                            i, group.getId() == -1);
                }
                pagerAdapter.addFragment(fragment);
            }
            // State 1 keeps the join bar active with the post text. Any other state replaces the
            // join listener with one that shows only the ended toast. It also greys the text,
            // shows the disabled overlay, and sets the text to the review label for state 2 or the
            // finished label otherwise.
            if (contest.getState() == 1) {
                pullRefreshHelper.showIfHidden();
                joinText.setText(R.string.profile_achieve_post);
            } else {
                joinBottomView.setJoinListener(new JoinTopicBottomView.JoinListener() {
                    @Override
                    public void onJoin() {
                        if (!AccountPrefs.checkLoginAndNotify(ContestActivity.this)) {
                            ToastUtil.showToast(R.string.contest_has_ended);
                        }
                    }
                });
                joinText.setTextColor(getResources().getColor(R.color.b0b0b0));
                joinDisableLayout.setVisibility(View.VISIBLE);
                pullRefreshHelper.showIfHidden();
                if (contest.getState() == 2) {
                    joinText.setText(R.string.active_topic_review);
                } else {
                    joinText.setText(R.string.active_topic_finish);
                }
            }
        } else {
            pullRefreshHelper.hide();
        }
        // The adapter is set again so the ViewPager picks up the rebuilt fragment list.
        viewPager.setAdapter(pagerAdapter);
        // The default tab is applied only when there is more than one page and the index is inside
        // the page count. With a single page, the pager stays on item 0.
        if (pagerAdapter.getCount() > 1
                && selectedItem < pagerAdapter.getCount()) {
            viewPager.setCurrentItem(selectedItem);
        }
        tabStrip.notifyDataSetChanged();
        // The tab now showing gets this activity as its user. Scrolling the header and refresh
        // calls depend on this link.
        updateCurrentFragment();
        // After onRefresh the tab the user was on is restored instead of the computed default.
        // currentPage is the last position seen by onPageSelected.
        if (pendingSelectFirst) {
            pendingSelectFirst = false;
            if (viewPager.getCurrentItem() != currentPage) {
                viewPager.setCurrentItem(currentPage);
            }
        }
        // The scroll layout has to track the scrollable view of the page actually shown. That page
        // may have just changed through the default tab or the restored page.
        scrollLayout.getHelper().setCurrentScrollableContainer(
                pagerAdapter.getScrollableContainer(viewPager.getCurrentItem()));
    }

    /**
     * Builds the header status text. State 2 gives the selecting label and state 3 the ended
     * label. Any other state counts down to the end time, rounded up. Example: 36 hours left gives
     * dayGap = 36/24 + 1 = 2, so the day text shows 2. With 20 hours left, dayGap = 0 + 1 = 1,
     * which is below 2, so the hour text is used with 20 + 1 = 21. A zero or negative interval
     * gives an empty string.
     */
    private CharSequence buildStatusText(Contest contest) {
        String statusText;
        if (contest.getState() == 2) {
            statusText = getString(R.string.selecting);
        } else if (contest.getState() == 3) {
            statusText = getString(R.string.has_ended);
        } else {
            long currentTime = System.currentTimeMillis();
            long interval = contest.getEndTime() - currentTime;
            if (interval > 0) {
                long dayGap = (interval / (24 * 60 * 60 * 1000) + 1);
                statusText = getString(R.string.contest_expire_time2, dayGap);
                if (dayGap < 2) {
                    long hourGap = (contest.getEndTime() - currentTime)
                            / (60 * 60 * 1000) + 1;
                    statusText = getString(
                            R.string.contest_expire_time_hour, hourGap);
                }
            } else {
                statusText = "";
            }
        }
        return statusText;
    }

    /**
     * Binds every view and wires listeners, the award recycler, the pager and the tab strip. It
     * runs once from onCreate before any data is loaded.
     */
    @SuppressWarnings("deprecation")
    private void findViews() {
        loadingView = (LoadingView) findViewById(R.id.full_loading_view);
        actionBar = findViewById(R.id.actionbar);
        backButton = (ImageView) findViewById(R.id.iv_action_back);
        shareButton = (ImageView) findViewById(R.id.iv_action_share);
        actionBarName = (TextView) findViewById(R.id.tv_actionbar_name);
        refreshLayout = (PullRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        scrollLayout = (ScrollableLayout) findViewById(R.id.scrolllayout);
        coverView = (ShapeImageView) findViewById(R.id.cover_view);
        headerAnimCover = (ImageView) findViewById(R.id.header_anim_cover);
        statusView = (TextView) findViewById(R.id.contest_status);
        countView = (TextView) findViewById(R.id.contest_count);
        historyMedalLayout = findViewById(R.id.history_medal_layout);
        contestName = (TextView) findViewById(R.id.contest_name);
        descView = (TextView) findViewById(R.id.tv_desc_content);
        awardsView = (TextView) findViewById(R.id.tv_awards_content);
        ruleView = (TextView) findViewById(R.id.tv_activity_rule);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        joinBottomView = (JoinTopicBottomView) findViewById(R.id.join_activity_bottom);
        joinDisableLayout = findViewById(R.id.layout_join_disable);
        // The award preview list scrolls horizontally. Its adapter reads previewedAwards, which
        // stays null until renderContest runs, so the list starts with zero items.
        awardRecycler = (RecyclerView) findViewById(R.id.preview_award_recycler);
        awardAdapter = new AwardAdapter();
        awardRecycler.setAdapter(awardAdapter);
        awardRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        joinText = (TextView) findViewById(R.id.join_text);
        emptyPostTip = findViewById(R.id.empty_post_tip);

        // The join bar starts hidden. The helper below shows it once renderContest has built the
        // tabs.
        joinBottomView.setVisibility(View.GONE);
        // Tapping the failure view shows the spinner again and asks the presenter for the detail
        // once more. The answer comes back through showDetail or showError.
        loadingView.setFailedClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, ContestActivity.class);
                loadingView.showLoading();
                presenter.loadDetail();
            }
        });

        refreshLayout.setOnRefreshListener(this);

        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        ruleView.setOnClickListener(this);
        joinBottomView.setJoinListener(this);
        // The join bar's show and hide animations go through this helper. onShow, onHide and
        // renderContest all use it.
        pullRefreshHelper = new JoinBottomHelper(joinBottomView);

        pagerAdapter = new ContestPagerAdapter(getSupportFragmentManager());
        /** setup page change listener */
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                scrollLayout.getHelper().setCurrentScrollableContainer(
                        pagerAdapter.getScrollableContainer(position));
                updateCurrentFragment();
                notifyPageSelected();
                currentPage = position;
            }
        });

        /** connect viewpager to pager tabs */
        viewPager.setOffscreenPageLimit(Integer.MAX_VALUE);
        viewPager.setAdapter(pagerAdapter);

        tabStrip.setUnderlineHeight(0);
        tabStrip.setTabBackground(0);
        tabStrip.setDividerColorResource(R.color.transparent);
        tabStrip.setAutoExpand(true);
        tabStrip.setViewPager(viewPager);
        tabStrip.setSelectedTextColorResource(R.color.c362828);
        tabStrip.setTextColorResource(R.color.b0b0b0);

        // The title starts fully transparent (alpha 0). The scroll listener fades it in as the
        // header collapses.
        actionBarName.setTextColor(Color.argb(0, 26, 9, 9));
    }

    /**
     * Only the page at the pager's current item is given this activity as its user. Each page
     * change calls this again.
     */
    private void updateCurrentFragment(){
        pagerAdapter.setFragmentUser(viewPager.getCurrentItem(), this);
    }

    /**
     * Makes the status bar translucent. When CommonUtils.isPostKitkatLoggedIn() is true, the
     * action bar grows by the status bar height and is padded by the same amount, so its content
     * sits below the status bar while its background extends under it.
     */
    @SuppressWarnings("deprecation")
    private void setupStatusBar() {
        addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (CommonUtils.isPostKitkatLoggedIn()) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) actionBar
                    .getLayoutParams();
            layoutParams.height += XApplication.getStatusBarHeight();
            actionBar.setLayoutParams(layoutParams);
            actionBar
                    .setPadding(0, XApplication.getStatusBarHeight(), 0, 0);
            statusBarHeight = XApplication.getStatusBarHeight();
        } else {
            statusBarHeight = 0;
        }
    }

    /**
     * Sets up the collapsing header. maxScrollY is 200dp minus the status bar and the 44dp action
     * bar. The title and overlay fade over the second half of that range. The history and medal
     * layout fades out over the first half.
     */
    private void setupScrollListener() {
        int actionBarHeight = CommonUtils.dipToPx(getContext(), 44.0f);
        int headerBottom = actionBarHeight + statusBarHeight;
        maxScrollY = CommonUtils.dipToPx(getContext(), 200.0f) - statusBarHeight
                - actionBarHeight;
        halfScrollY = maxScrollY / 2;
        // This is the start of the fade range. It is maxScrollY minus halfScrollY and not
        // halfScrollY again, so an odd range is covered. Example: maxScrollY 301 gives half 150
        // and a start of 151.
        int minusMaxScrollY = maxScrollY - halfScrollY;
        scrollLayout.setHeaderMargin(headerBottom);
        scrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(final int currentY, int maxY) {
                scrollY = currentY;
                if (scrollY <= 0) {
                    coverView.setTranslationY(0);
                } else if (scrollY > 0) {
                    // Moving the cover down by half the scroll distance gives the parallax effect.
                    // At or above the top it is reset to 0.
                    float transY = scrollY / 2.0f;
                    coverView.setTranslationY(transY);
                }
                int y = scrollY - minusMaxScrollY;
                if (y > 0) {
                    if (maxScrollY - scrollY > 0) {
                        // Multiplying by 1000 before the integer division keeps three decimals.
                        // Example: maxScrollY 300 makes halfScrollY and minusMaxScrollY both 150.
                        // scrollY 225 gives y = 75, 75*1000/150 = 500, so the percent is 0.5. From
                        // scrollY 300 upward the percent is 1.0.
                        scrollPercent = (float) (y * 1000 / halfScrollY) / 1000.0f;
                    } else {
                        scrollPercent = 1.0f;
                    }
                } else {
                    scrollPercent = 0.0f;
                }
                NeoLog.debug(TAG, "> percent: " + scrollPercent);
                float historyAndMedalAlpha;
                if (scrollY >= minusMaxScrollY) {
                    historyAndMedalAlpha = 1.0f;
                } else {
                    // Same example range: scrollY 75 gives 75/150 = 0.5, so the history and medal
                    // layout is drawn at alpha 0.5. It is fully hidden from 150 onward.
                    historyAndMedalAlpha = (float) scrollY / minusMaxScrollY;
                }
                NeoLog.debug(TAG, "historyAndMedalAlpha: " + historyAndMedalAlpha);
                historyMedalLayout.setAlpha(1.0f - historyAndMedalAlpha);
                // Colours are read from SkinManager on every scroll event, so a skin change shows
                // up during the next scroll. refresh() handles the case where no scroll happens.
                headerAnimCover.setBackgroundColor(SkinManager.getInstance().getStatusBarColor());
                headerAnimCover.setAlpha(scrollPercent);
                actionBarName.setTextColor(SkinManager.getInstance().getTitleTextColor());
                actionBarName.setAlpha(scrollPercent);
                // The solid background appears only more than 5 pixels past maxScrollY. Below that
                // the bar stays transparent over the cover.
                if (scrollY > maxScrollY + 5) {
                    actionBar.setBackgroundColor(SkinManager.getInstance().getStatusBarColor());
                } else {
                    actionBar.setBackgroundColor(Color.TRANSPARENT);
                }
                // Reaching the very top refreshes all fragments in the adapter.
                if (scrollY == 0){
                    pagerAdapter.refreshFragments();
                }
                // Scrolling down hides the join bar and scrolling up shows it. An unchanged offset
                // does neither. Negative offsets are stored as 0 for the next comparison.
                if (scrollY > lastScrollY) {
                    onHide();
                }
                if (scrollY < lastScrollY) {
                    onShow();
                }
                lastScrollY = scrollY >= 0 ? scrollY : 0;
            }
        });
    }

    /**
     * A pull to refresh reloads the detail. The flag makes the following renderContest keep the
     * user's tab.
     */
    @Override
    public void onRefresh() {
        presenter.loadDetail();
        // Restore the current page once the detail is reloaded
        pendingSelectFirst = true;
    }

    /**
     * Handles back, share and rule clicks. Share and rule do nothing until contest has loaded.
     */
    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.iv_action_back:
                onBackPressed();
                break;
            case R.id.iv_action_share:
                // Sharing proceeds only when checkLoginAndNotify returns false. It builds both a
                // forward payload and an in-app message payload. The popup is created on the first
                // share and reused afterwards.
                if (contest != null && !AccountPrefs.checkLoginAndNotify(this)) {
                    UmengEventTracker.ForwardEvents.contestForward();
                    ForwardInfo forwardInfo = new ForwardInfo();
                    forwardInfo.setTitle(getResources().getString(R.string.contest_share_title, contest.getName()));
                    forwardInfo.setImageUrl(contest.getCover());
                    forwardInfo.setTargetUrl(contest.getWapLink());
                    forwardInfo.setDescription(contest.getDescription());

                    NeoShareToMsg neoShareToMsg = new NeoShareToMsg();
                    neoShareToMsg.type = 3;
                    neoShareToMsg.title = getContestName();
                    neoShareToMsg.id = getContestId();
                    neoShareToMsg.imgUrl = contest.getCover();

                    if (shareDialog == null) {
                        shareDialog = new ContestSharePopWindow(this, forwardInfo, neoShareToMsg, 4);
                    }
                    shareDialog.show(v);
                }
                break;
            case R.id.tv_activity_rule:
                if (null != contest) {
                    String link = contest.getDetailLink();
                    if (!TextUtils.isEmpty(link)) {
                        // A detail link whose path yields a positive id opens as a feed detail.
                        // Any other link opens in the web view.
                        int feedId = CommonUtils.getIdFromPath(link);
                        Intent i = new Intent();
                        if (feedId > 0) {
                            i.putExtra("feed_id", "" + feedId);
                            i.putExtra("source", "contest_detail");
                            i.setClass(mContext, FeedDetailActivity.class);
                        } else {
                            i.putExtra("url", link);
                            i.setClass(mContext, WebviewActivity.class);
                        }
                        UmengEventTracker.PhotographyEvents.seeRule();
                        EventTracker.ContestEvents.trackParticipate(getApplicationContext());
                        startActivity(i);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Join button handler. After the tracking calls, the qualification check runs only when
     * checkLoginAndNotify returns false. The presenter answers in showQualification or
     * showQualificationError.
     */
    @Override
    public void onJoin() {
        // join the contest.
        UmengEventTracker.PhotographyEvents.joinContest();
        EventTracker.ContestEvents.trackContestRule(getApplicationContext());
        if (!AccountPrefs.checkLoginAndNotify(this)) {
            presenter.checkQualification();
            // The contest field is dereferenced here, so the join bar must not be reachable before
            // showDetail has set it. findViews keeps the bar hidden until then.
            ReYunTracker.trackJoinContest(XApplication.getContext(), contest.getName(), "" + contest.getId());
        }
    }

    /**
     * Shows the "no qualification" message under the tag "dialog". Any earlier fragment with that
     * tag is detached first, and the transaction is added to the back stack.
     */
    private void showQualificationDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        ft.addToBackStack(null);
        MyDialogFragment.newInstance(R.string.no_contest_qualification, R.string.iknow
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, ContestActivity.class);
                }
        }).show(ft, "dialog");
    }

    /**
     * Lists every contest group in a popup. Positions whose id is not in qualifiedIds are
     * disabled, so null or empty ids disable every entry. Picking a qualified group opens the web
     * form when isNeedFillInfo is true, or image selection otherwise. Picking any other group
     * shows the qualification dialog.
     */
    private void showGroupSelectDialog(final String qualifiedIds, final boolean isNeedFillInfo, final String url) {
        if (contest != null) {
            ArrayList<String> groupNames = new ArrayList<String>();
            final ArrayList<Integer> groupPositions = new ArrayList<Integer>();
            final List<InnerGroup> groups = contest.getInnerGroups();
            for (int i = 0; i < groups.size(); i++) {
                InnerGroup group = groups.get(i);
                groupNames.add(group.getName());
                if (!isQualifiedGroup(qualifiedIds, group.getId())) {
                    groupPositions.add(i);
                }
            }
            if (null == groupDialog) {
                groupDialog = new ChoosePopupBuilder(this)
                        .setTitle(getResources().getString(R.string.dialog_title_select_group))
                        .setItems(groupNames.toArray(new String[groupNames.size()]))
                        .setDisabledItems(groupPositions.toArray(new Integer[groupPositions.size()]))
                        .setOnItemClickListener(new ChoosePopupBuilder.OnItemClickListener() {

                            @Override
                            public void onItemClick(LinearLayout parent, View v, int position) {
                                if (!AccountPrefs.checkLoginAndNotify(ContestActivity.this)) {
                                    InnerGroup group = groups.get(position);
                                    if (isQualifiedGroup(qualifiedIds, group.getId())) {
                                        if (isNeedFillInfo){
                                            openFillInformation(url, group.getId());
                                        }else{
                                            openImageSelection(group.getId());
                                        }
                                    } else {
                                        // no contest qualification
                                        showQualificationDialog();
                                    }
                                }
                            }
                        })
                        .build();
            }
            // The popup is anchored to the join bar.
            groupDialog.show(joinBottomView);
        }
    }

    /**
     * Checks the comma-separated id list by exact string comparison against the decimal group id.
     * Example: "12,15" with groupId 15 returns true. " 15" with a leading space does not match.
     * Null or empty input always returns false.
     */
    private boolean isQualifiedGroup(String qualifiedIds, int groupId) {
        if (!TextUtils.isEmpty(qualifiedIds)) {
            String[] qualifiedGroupIds = qualifiedIds
                    .split(",");
            NeoLog.debug(TAG, "qualifiedGroupIds:" + qualifiedIds + ";size=" + qualifiedGroupIds.length);
            for (String qualifiedId : qualifiedGroupIds) {
                NeoLog.debug(TAG, "qualifiedId=" + qualifiedId + ";groupId=" + groupId);
                if (qualifiedId.equals(String.valueOf(groupId))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the information form in a web view. It needs a non-empty url and an id of 0 or more,
     * and silently does nothing otherwise. The group id extra is added for any id other than -1,
     * so 0 is passed as "0".
     */
    private void openFillInformation(String url, int innerGroupId) {
        NeoLog.debug(TAG, "startFillOutInformationActivity url: " + url
                + " innerGroupId: " + innerGroupId);
        if (!TextUtils.isEmpty(url) && innerGroupId >= 0) {
            Intent i = new Intent(this, WebviewActivity.class);
            i.setAction("cn.dradaria.neoshare.start_FROM_THIRD");
            i.putExtra("url", url);
            i.putExtra("type", -1);
            // The photo cap is the contest limit clamped to 9. A zero or negative limit falls back
            // to 9. Example: a limit of 12 gives 9, and a limit of 4 gives 4.
            int maxSelectedPhotos = 9;
            if (contest.getPhotoLimitedCount() > 0) {
                maxSelectedPhotos = contest.getPhotoLimitedCount() > 9 ? 9 : contest.getPhotoLimitedCount();
            }
            i.putExtra("max_selected_photo_num", maxSelectedPhotos);
            i.putExtra("label_id", String.valueOf(actionId));
            i.putExtra("label_name", contest.getName());
            i.putExtra("label_type", "external_activity");
            if (innerGroupId != -1) {
                i.putExtra("contest_innergroup_id", String.valueOf(innerGroupId));
            }
            startActivity(i);
        }
    }

    /**
     * Opens image selection for this contest with the same photo cap and label extras as the web
     * form. It also flags that history feeds are wanted and that the caller is a contest. An id of
     * -1 means no group, and then the group extra is left out.
     */
    private void openImageSelection(int innerGroupId) {
        Intent intent = new Intent();
        NeoLog.debug(TAG, "startImageGridActivity," + "+post limit="
                + contest.getPhotoLimitedCount() + ";label innergroupid="
                + innerGroupId);
        int maxSelectedPhotos = 9;
        if (contest.getPhotoLimitedCount() > 0) {
            maxSelectedPhotos = contest.getPhotoLimitedCount() > 9 ? 9 : contest.getPhotoLimitedCount();
        }
        intent.putExtra("max_selected_photo_num", maxSelectedPhotos);
        intent.putExtra("label_id", String.valueOf(actionId));
        intent.putExtra("label_name", contest.getName());
        intent.putExtra("label_type", "external_activity");
        intent.putExtra("type", -1);
        if (innerGroupId != -1) {
            intent.putExtra(
                    "contest_innergroup_id",
                    String.valueOf(innerGroupId));
        }
        intent.putExtra(
                "extra_need_history_feed",
                true);
        intent.putExtra(
                "extra_from_contest",
                true);
        intent.setClass(getContext(), ImageSelectionActivity.class);
        startActivity(intent);
        EventTracker.ShareEvents.trackBrowseSelectImage(XApplication.getContext(), "contest_detail");
    }


    /**
     * Called from the scroll listener when the user scrolls up, to bring the join bar back.
     */
    @Override
    public void onShow() {
        NeoLog.debug(TAG, "OnScrollDirectionListener up");
        if (pullRefreshHelper != null) {
            pullRefreshHelper.showIfHidden();
        }
    }

    @Override
    public void onHide() {
        NeoLog.debug(TAG, "OnScrollDirectionListener down");
        if (pullRefreshHelper != null) {
            pullRefreshHelper.hide();
        }
    }

    /**
     * Refreshes only the fragment at the pager's current item.
     */
    private void notifyPageSelected() {
        int current = viewPager.getCurrentItem();
        pagerAdapter.refreshFragment(current);
    }

    public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }

    /**
     * With returnToHome set, the home tabs are started before the default back handling. Otherwise
     * exitPage may start another screen and calls finish, and then the default back handling runs
     * as well.
     */
    @Override
    public void onBackPressed() {
        if (returnToHome) {
            startActivity(new Intent(this, FragmentTabsActivity.class));
        } else {
            exitPage();
        }
        super.onBackPressed();
    }

    @Override
    protected void onBackClick() {
        onBackPressed();
    }

    /**
     * A splash launch leads to the home tabs when logged in, or to the login screen when not. Any
     * other launch just finishes.
     */
    private void exitPage() {
        if (fromSplash) {
            if (AccountPrefs.isLoggedIn(this)) {
                startActivity(new Intent(this, FragmentTabsActivity.class));
            } else {
                startActivity(new Intent(this, NubiaLoginActivity.class));
            }
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 32973:
                    LoginManager.getInstance().onActivityResult(requestCode, resultCode, intent);

                    if (WeiboAuthManager.getInstance() != null
                            && WeiboAuthManager.getInstance().getSsoHandler() != null) {
                        WeiboAuthManager.getInstance().getSsoHandler().authorizeCallBack(requestCode, resultCode, intent);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reports the viewed contest if one was loaded and notifies the presenter. Both popups are
     * dismissed and released, and the skin registration from onCreate is removed.
     */
    @Override
    protected void onDestroy() {
        if (contest != null) {
            ReYunTracker.trackContestDetailView(XApplication.getContext()
                    , contest.getName(), "" + contest.getId());
        }
        if (presenter != null) {
            presenter.onUpdate();
        }
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog = null;
        }
        if (groupDialog != null) {
            groupDialog.dismiss();
            groupDialog = null;
        }
        SkinManager.getInstance().removeListener(this);

        super.onDestroy();
    }

    /**
     * Presenter callback after a detail load, ignored once the activity is finishing. Code 1
     * stores and renders the contest and hides the spinner. Message "1001" sends a token-error
     * broadcast. Any other failure shows a toast, and the failure view too if the first load was
     * still showing the spinner.
     */
    @Override
    public void showDetail(ApiResponse<Contest> response) {
        if (isFinishing()) {
            return;
        }
        // The pull-to-refresh spinner is stopped whatever the result, so a failed refresh does not
        // leave it spinning.
        refreshLayout.setRefreshing(false);
        if (response.getCode() == 1) {
            contest = response.getData();
            renderContest();
            if (loadingView.getVisibility() == View.VISIBLE) {
                loadingView.hideLoading();
            }
            if (fromSysNotification) {
                UmengEventTracker.SystemMessageEvents.contestClick(contest.getName());
            }
        } else {
            if ("1001".equals(response.getMessage())) {
                CommonUtils.sendTokenErrorBroadcast(getContext(), "request_active");
            } else {
                ToastUtil.showToast(R.string.network_error);
                if (loadingView.getVisibility() == View.VISIBLE) {
                    loadingView.showFailedMessageRes(R.string.network_error);
                }
            }
        }
    }

    /**
     * Presenter callback for a failed request. The failure view is used only while the initial
     * spinner is visible, so a failed pull-to-refresh shows just the toast. The message depends on
     * whether the network is available.
     */
    @Override
    public void showError(String message) {
        if (isFinishing()) {
            return;
        }
        refreshLayout.setRefreshing(false);
        ToastUtil.showToast(R.string.network_error);
        if (loadingView.getVisibility() == View.VISIBLE) {
            if (!NetworkUtils.isNetworkAvailable()) {
                loadingView.showFailedMessageRes(R.string.network_error);
            } else {
                loadingView.showFailedMessageRes(R.string.detail_network_error);
            }
        }
    }

    /**
     * Routes the qualification answer. Error code 1 checks qualifiedIds against group 0 when there
     * are no groups, against the only group when there is one, or shows the group popup for
     * several. Message "8001" takes the same route but opens the web form at the returned url.
     * Message "8002" shows the qualification dialog when there are no groups, or the popup with
     * every entry disabled.
     */
    @Override
    public void showQualification(QualifyParser result) {
        if (isFinishing()) {
            return;
        }
        if (result.getErrorCode() == 1) {
            String qualifiedIds = result.getQualify();
            final List<InnerGroup> contestInnerGroups = contest.getInnerGroups();
            if (contestInnerGroups == null || contestInnerGroups.size() == 0) {
                if (isQualifiedGroup(qualifiedIds, 0)) {
                    openImageSelection(-1);
                } else {
                    // When the user is not qualified, the join bar is switched to a disabled look.
                    // Its listener only repeats the group-full toast from then on, until
                    // renderContest sets it again.
                    joinDisableLayout.setVisibility(View.VISIBLE);
                    joinBottomView.setJoinListener(new JoinTopicBottomView.JoinListener() {
                        @Override
                        public void onJoin() {
                            if (!AccountPrefs.checkLoginAndNotify(ContestActivity.this)) {
                                ToastUtil.showToast(R.string.contest_group_feed_full);
                            }
                        }
                    });
                    pullRefreshHelper.showIfHidden();
                    ToastUtil.showToast(R.string.contest_group_feed_full);
                }
            } else if (contestInnerGroups.size() == 1) {
                int innerGroupId = contestInnerGroups.get(0).getId();

                if (isQualifiedGroup(qualifiedIds, innerGroupId)) {
                    // user qualification is valid
                    openImageSelection(innerGroupId);
                } else {
                    joinDisableLayout.setVisibility(View.VISIBLE);
                    joinBottomView.setJoinListener(new JoinTopicBottomView.JoinListener() {
                        @Override
                        public void onJoin() {
                            if (!AccountPrefs.checkLoginAndNotify(ContestActivity.this)) {
                                ToastUtil.showToast(R.string.contest_group_feed_full);
                            }
                        }
                    });
                    pullRefreshHelper.showIfHidden();
                    ToastUtil.showToast(R.string.contest_group_feed_full);
                }
            } else {
                showGroupSelectDialog(qualifiedIds, false, null);
            }
        } else {
            final String errCode = result.getMessage();
            final String url;
            final String qualifiedIds;
            NeoLog.debug(TAG, "CHECK_CONTEST_QUALIFICATION_FAILED, errorCode=" + errCode);
            List<InnerGroup> innerGroups = contest.getInnerGroups();

            if ("8001".equals(errCode)) {
                url = result.getUrl();
                qualifiedIds = result.getQualify();
                if (innerGroups == null || innerGroups.size() == 0) {
                    // With no groups, the form is opened with group id 0, which passes the id
                    // check in openFillInformation.
                    openFillInformation(url, 0);
                } else if (innerGroups.size() == 1) {
                    int innerGroupId = innerGroups.get(0).getId();
                    if (isQualifiedGroup(qualifiedIds, innerGroupId)) {
                        // user qualification is valid
                        openFillInformation(url, innerGroupId);
                    } else {
                        joinDisableLayout.setVisibility(View.VISIBLE);
                        joinBottomView.setJoinListener(new JoinTopicBottomView.JoinListener() {
                            @Override
                            public void onJoin() {
                                if (!AccountPrefs.checkLoginAndNotify(ContestActivity.this)) {
                                    ToastUtil.showToast(R.string.contest_group_feed_full);
                                }
                            }
                        });
                        pullRefreshHelper.showIfHidden();
                        ToastUtil.showToast(R.string.contest_group_feed_full);
                    }
                } else {
                    showGroupSelectDialog(qualifiedIds, true, url);
                }
            } else if ("8002".equals(errCode)){
                if (innerGroups == null || innerGroups.size() == 0) {
                    showQualificationDialog();
                } else {
                    showGroupSelectDialog(null, false, null);
                }
            }
        }
    }

    /**
     * The qualification request failed before any answer. Only a toast is shown and the join bar
     * keeps its state.
     */
    @Override
    public void showQualificationError(String message) {
        if (isFinishing()) {
            return;
        }
        ToastUtil.showToast(R.string.detail_network_error);
    }

    /**
     * The presenter uses this to check that it is still allowed to update this view.
     */
    @Override
    public boolean isAttached() {
        return isCommittable();
    }

    @Override
    public void setPresenter(ContestDetailContract.ContestDetailPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * These return an empty string until a contest has loaded. The share message payload is filled
     * from them.
     */
    public String getContestName() {
        return contest == null ? "" : contest.getName();
    }

    public String getContestId() {
        return contest == null ? "" : String.valueOf(contest.getId());
    }

    private List<PreviewedAward> previewedAwards;
    private RecyclerView awardRecycler;
    private AwardAdapter awardAdapter;

    /**
     * Binds award previews from the activity's previewedAwards list. The item count follows that
     * list, and a null list gives zero items.
     */
    private class AwardAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindAwardHolder((AwardViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createAwardHolder(parent, viewType);
        }

        public AwardViewHolder createAwardHolder(ViewGroup parent, int viewType) {
            // A null parent means the item layout's own root layout params are not applied on
            // inflate.
            View view = LayoutInflater.from(ContestActivity.this).inflate(R.layout.preview_award_view, null);
            return new AwardViewHolder(view);
        }

        public void bindAwardHolder(AwardViewHolder holder, int position) {
            PreviewedAward award = previewedAwards.get(position);
            ImageLoader.INSTANCE.displayImage(mContext, holder.picView, award.getUrl(), null, null);
            holder.descView.setText(award.getDesc());
        }

        @Override
        public int getItemCount() {
            return previewedAwards == null ? 0 : previewedAwards.size();
        }
    }

    private static class AwardViewHolder extends RecyclerView.ViewHolder {

        private ImageView picView;
        private TextView descView;

        public AwardViewHolder(View itemView) {
            super(itemView);
            picView = (ImageView) itemView.findViewById(R.id.award_pic);
            descView = (TextView) itemView.findViewById(R.id.award_desc);
        }
    }

    /**
     * Skin-change callback from SkinManager. It repaints the overlay, title and action bar using
     * the last stored scrollPercent and scrollY, so colours match the current scroll without a new
     * scroll event. The null check covers calls made before the views are bound.
     */
    @Override
    public void refresh() {
        if (headerAnimCover != null) {
            headerAnimCover.setBackgroundColor(SkinManager.getInstance().getStatusBarColor());
            headerAnimCover.setAlpha(scrollPercent);
            actionBarName.setTextColor(SkinManager.getInstance().getTitleTextColor());
            actionBarName.setAlpha(scrollPercent);
            if (scrollY > maxScrollY + 5) {
                actionBar.setBackgroundColor(SkinManager.getInstance().getStatusBarColor());
            } else {
                actionBar.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Leaving the screen releases the shared video player, so any playback started from a tab
     * stops.
     */
    @Override
    protected void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
        VideoPlayer.INSTANCE.release();
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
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
