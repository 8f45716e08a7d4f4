/*
 * Shows one label's detail screen: a header with cover, name, description and subscribe control
 * above a two-page pager of post lists, all inside a pull-to-refresh scrollable layout. onCreate
 * builds the views, works out the header collapse geometry, reads the label from the intent,
 * creates the presenter and asks it to load. Results come back through the LabelContract
 * callbacks: showLabels fills the header and rebuilds the pages, and setRefreshing and
 * setLoadingVisible apply subscribe outcomes and set an activity result for the caller. Scroll
 * callbacks drive a parallax cover and a cross-fade between the header text and the action bar
 * title. Back handling sends splash or notification launches on to the main tabs or the login
 * screen.
 */
package cn.dradaria.neoshare.discovery.label;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.contest.ContestVisibilityListener;
import cn.dradaria.neoshare.discovery.model.LabelDetail;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.discovery.view.ContestSharePopWindow;
import cn.dradaria.neoshare.discovery.view.LabelGuideView;
import cn.dradaria.neoshare.listener.Refreshable;
import cn.dradaria.neoshare.listener.SkinManager;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.sharesdk.neoshare.NeoShareToMsg;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.JoinTopicBottomView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.pulltorefresh.JoinBottomHelper;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayout;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayoutHelper;
import cn.dradaria.neoshare.view.tabs.PagerSlidingTabStrip;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.Serializable;

/**
 * Acts as the view side of LabelContract and also listens for clicks, skin changes,
 * pull-to-refresh, the join bar and scroll direction reported by the current page fragment.
 */
@Instrumented
public class LabelDetailActivity extends AbstractActivity implements View.OnClickListener, Refreshable,
        ContestVisibilityListener, LabelContract.View2, JoinTopicBottomView.JoinListener, PullRefreshLayout.OnRefreshListener {
    private View actionBar;
    private ImageView backButton;
    private ImageView shareButton;
    private TextView actionBarTitle;
    private PullRefreshLayout refreshLayout;
    private ScrollableLayout scrollLayout;

    private ImageView coverView;
    private ImageView headerCover;
    private TextView tagTitle;
    private TextView tagDesc;

    private ImageView subscribeButton;
    private ImageView subscribeStatus;

    private PagerSlidingTabStrip tabStrip;

    private ViewPager viewPager;
    private LabelDetailPagerAdapter pagerAdapter;

    private LabelContract.Presenter labelPresenter;

    /**
     * Last vertical offset reported by scrollLayout; refresh reads it to pick the action bar
     * colour after a skin change.
     */
    private int scrollY;
    /**
     * Starts as whatever readIntentExtras found, which can be null, and is replaced by the server
     * copy on each successful showLabels.
     */
    private NeoLabel label;
    private LoadingView loadingView;

    private View emptyPostTip;

    private JoinTopicBottomView joinBottomView;

    private RelativeLayout guideRoot;

    /**
     * True while a guide overlay is on screen; both back paths dismiss the guide instead of
     * leaving while it is set.
     */
    private boolean guideShowing = false;

    private boolean fromSplash = false;

    private JoinBottomHelper joinBottomHelper;

    /**
     * Set by onRefresh and cleared by populateLabel, which then restores selectedPage and
     * refreshes the child lists.
     */
    private boolean pendingRefresh = false;

    /**
     * Last page the user selected, recorded in onPageSelected so a pull-to-refresh rebuild can
     * return to it.
     */
    private int selectedPage;

    private View subscribeLayout;

    private boolean fromSysNotification = false;

    /**
     * Status bar height in pixels when the action bar is extended under the status bar, otherwise
     * 0; initScrollLayout subtracts it from the header height.
     */
    private int statusBarHeight;

    /**
     * Scroll offset at which the header counts as fully collapsed, computed in initScrollLayout.
     */
    private int collapseHeight = 0;

    /**
     * Scroll span over which the header cross-fades, half of collapseHeight.
     */
    private int fadeDistance = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.activity_label);
        initViews();
        // initViews runs initStatusBar, which sets statusBarHeight, so it must come before
        // initScrollLayout, whose geometry subtracts that height.
        initScrollLayout();
        readIntentExtras();

        // The new presenter is not stored here; labelPresenter is assigned only in setPresenter,
        // so the loadLabels call below relies on that callback having run while the presenter was
        // constructed. The label passed can be null when the intent carried neither extra.
        new LabelPresenter(this, getApplicationContext(), label);

        labelPresenter.loadLabels();

        // Skin changes arrive through refresh; onDestroy removes this registration.
        SkinManager.getInstance().addListener(this);

        ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override
    protected void onDestroy() {
        // Reports the view of this label as the screen is torn down, with the id turned into a
        // string.
        ReYunTracker.trackLabelDetailView(XApplication.getContext(), label.getId() + "", label.getName());
        SkinManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    private void initViews() {

        loadingView = (LoadingView) this.findViewById(R.id.full_loading_view);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.showLoading();
        // The failed state offers a retry that shows the spinner again and repeats the full label
        // request.
        loadingView.setFailedClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, LabelDetailActivity.class);
                loadingView.showLoading();
                labelPresenter.loadLabels();
            }
        });

        actionBar = this.findViewById(R.id.actionbar);
        backButton = (ImageView) this.findViewById(R.id.iv_action_back);
        backButton.setOnClickListener(this);
        shareButton = (ImageView) this.findViewById(R.id.iv_action_share);
        shareButton.setOnClickListener(this);
        actionBarTitle = (TextView) this.findViewById(R.id.tv_actionbar_name);

        refreshLayout = (PullRefreshLayout) this.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        scrollLayout = (ScrollableLayout) this.findViewById(R.id.scrolllayout);

        coverView = (ImageView) this.findViewById(R.id.cover_view);
        headerCover = (ImageView) this.findViewById(R.id.header_anim_cover);

        tagTitle = (TextView) this.findViewById(R.id.tv_tag_title);
        tagDesc = (TextView) this.findViewById(R.id.tv_tag_desc);

        subscribeLayout = findViewById(R.id.rl_subscribe_layout);
        subscribeButton = (ImageView) this.findViewById(R.id.tv_subscribe_or_cancel);
        subscribeButton.setOnClickListener(this);
        subscribeStatus = (ImageView) this.findViewById(R.id.iv_subscribe_status);
        tabStrip = (PagerSlidingTabStrip) this.findViewById(R.id.tab_layout);
        viewPager = (ViewPager) this.findViewById(R.id.view_pager);

        emptyPostTip = this.findViewById(R.id.empty_post_tip);

        joinBottomView = (JoinTopicBottomView) this.findViewById(R.id.join_activity_bottom);
        joinBottomView.setJoinListener(this);
        joinBottomHelper = new JoinBottomHelper(joinBottomView);
        initStatusBar();

        // The adapter starts empty; pages are added only in populateLabel once label data has
        // arrived.
        pagerAdapter = new LabelDetailPagerAdapter(getContext(), getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Points the scrollable layout at the newly selected page's list so the header
                // collapse follows that list, then gives the page this activity as its
                // scroll-direction listener.
                syncScrollHelper(position);
                bindCurrentFragment();

                selectedPage = position;

                // Page 0 holds the hottest list and page 1 the newest, matching the order
                // populateLabel adds them in.
                if (position == 0) {
                    EventTracker.LabelEvents.trackBrowseHottestLabel(XApplication.getContext());
                } else if (position == 1) {
                    EventTracker.LabelEvents.trackBrowseNewestLabel(XApplication.getContext());
                }
            }
        });
        tabStrip.setUnderlineHeight(0);
        tabStrip.setTabBackground(0);
        tabStrip.setDividerColorResource(R.color.transparent);
        tabStrip.setAutoExpand(true);
        tabStrip.setViewPager(viewPager);
    }

    /**
     * The adapter skips the call when the current page's view has not been created yet, so this is
     * repeated after each rebuild and each page change.
     */
    private void bindCurrentFragment() {
        int currentTabIndex = viewPager.getCurrentItem();
        pagerAdapter.setFragmentCallback(currentTabIndex, this);
    }

    /**
     * Makes the status bar translucent so the header cover can draw beneath it.
     */
    private void initStatusBar() {
        addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // When CommonUtils.isPostKitkatLoggedIn holds, the action bar grows by the status bar
        // height and is padded by the same amount so its icons sit below the status bar;
        // statusBarHeight keeps that offset for the scroll geometry.
        if (CommonUtils.isPostKitkatLoggedIn()) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) actionBar.getLayoutParams();
            params.height += XApplication.getStatusBarHeight();
            actionBar.setLayoutParams(params);
            actionBar.setPadding(0, XApplication.getStatusBarHeight(), 0, 0);

            statusBarHeight = XApplication.getStatusBarHeight();
        } else {
            statusBarHeight = 0;
        }
    }

    private void initScrollLayout() {

        // The sticky area is the 44dp action bar plus statusBarHeight, and collapseHeight is what
        // remains of the 230dp header. At density 1 with statusBarHeight 0, collapseHeight is 230
        // - 0 - 44 = 186 and fadeDistance is 93.
        int actionBarHeight = CommonUtils.dipToPx(getContext(), 44);
        int stickyHeight = actionBarHeight + statusBarHeight;
        collapseHeight = CommonUtils.dipToPx(getContext(), 230) - statusBarHeight - actionBarHeight;

        int tabTriggerHeight = collapseHeight + CommonUtils.dipToPx(getContext(), 54);

        fadeDistance = collapseHeight / 2;
        // Passes stickyHeight as the header margin, the space kept for the action bar and status
        // bar.
        scrollLayout.setHeaderMargin(stickyHeight);

        scrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int currentY, int maxY) {
                scrollY = currentY;
                // The cover moves down by half the scroll offset so it lags behind the content; at
                // 100px of scroll it shifts 50px.
                if (scrollY <= 0) {
                    coverView.setTranslationY(0);
                } else if (scrollY > 0) {
                    float translation = scrollY / 2.0f;
                    coverView.setTranslationY(translation);
                }

                // Reaching the very top also sends every loaded page list back to its top.
                if (scrollY == 0) {
                    pagerAdapter.scrollChildrenToTop();
                }

                // Fading starts at startFade = collapseHeight - fadeDistance, and the factor is
                // scaled by 1000 in integer arithmetic, which truncates it to three decimals. With
                // collapseHeight 186 and fadeDistance 93, scrollY 140 gives 47 * 1000 / 93 = 505,
                // so factor 0.505; at 93 or less it stays 0, and from 186 up it is 1.
                int startFade = collapseHeight - fadeDistance;
                float factor = 0;
                if (scrollY - startFade > 0) {
                    if (collapseHeight - scrollY > 0) {
                        // fade factor grows from 0 to 1 over the second half of the header
                        factor = (scrollY - startFade) * 1000 / fadeDistance / 1000.0f;
                    } else {
                        factor = 1;
                    }
                }

                // The overlay and the action bar title take the current skin colours on every
                // scroll, and their alpha rises as the header text alpha falls by the same factor.
                headerCover.setBackgroundColor(SkinManager.getInstance().getStatusBarColor());
                headerCover.setAlpha(factor);

                actionBarTitle.setTextColor(SkinManager.getInstance().getTitleTextColor());
                actionBarTitle.setAlpha(factor);

                tagDesc.setAlpha(1 - factor);
                subscribeLayout.setAlpha(1 - factor);
                tagTitle.setAlpha(1 - factor);

                // Past collapseHeight the description and subscribe controls become INVISIBLE, so
                // beyond their zero alpha they also stop taking touches.
                if (scrollY > collapseHeight) {
                    tagDesc.setVisibility(View.INVISIBLE);
                    subscribeLayout.setVisibility(View.INVISIBLE);
                } else {
                    tagDesc.setVisibility(View.VISIBLE);
                    subscribeLayout.setVisibility(View.VISIBLE);
                }

                // From collapseHeight on, the name shows in the action bar instead of in the
                // header.
                if (scrollY >= collapseHeight) {
                    actionBarTitle.setVisibility(View.VISIBLE);
                    tagTitle.setVisibility(View.INVISIBLE);
                } else {
                    actionBarTitle.setVisibility(View.INVISIBLE);
                    tagTitle.setVisibility(View.VISIBLE);
                }

                // The action bar is filled with the status bar colour only once the header is
                // collapsed and is fully transparent before that.
                if (scrollY >= collapseHeight) {
                    actionBar.setBackgroundColor(SkinManager.getInstance().getStatusBarColor());
                } else {
                    actionBar.setBackgroundColor(0x00000000);
                }

            }
        });
    }

    /**
     * The Serializable "data" extra wins, and the "datajson" string is parsed only when it is
     * absent; with neither, label stays null. from_splash and from_sys_notification default to
     * false.
     */
    private void readIntentExtras() {
        Serializable serializable = getIntent().getSerializableExtra("data");
        fromSplash = getIntent().getBooleanExtra("from_splash", false);
        fromSysNotification = getIntent().getBooleanExtra("from_sys_notification", false);

        if (serializable != null) {
            label = (NeoLabel) serializable;
        } else {
            String json = getIntent().getStringExtra("datajson");
            if (!TextUtils.isEmpty(json)) {
                label = new NeoLabel();
                label.parse(json);
            }
        }
    }

    /**
     * Runs after each successful load: fills the header, shows the guide on a first visit and
     * rebuilds both pages. Setting the adapter again, together with getItemPosition returning
     * POSITION_NONE, makes the pager drop its old page instances and create new ones.
     */
    private void populateLabel() {
        actionBar.setVisibility(View.VISIBLE);
        showGuideIfFirst();

        Context context = this;
        // An empty cover URL leaves coverView showing whatever it already had.
        if (!TextUtils.isEmpty(label.getCover())) {
            ImageLoader.INSTANCE.displayImage(context, coverView, label.getCover(), ImageOptions.configOptions(null), null);
        }
        actionBarTitle.setText(label.getName());
        tagTitle.setText(label.getName());

        tagDesc.setText(mContext.getString(R.string.tag_name_tips, label.getName()));

        // Shows the stored subscription state rather than the sending animation.
        updateSubscribeView(label.canSubscribe(), label.getUserIsSubscribe(), false);


        pagerAdapter.clearFragments();

        pagerAdapter.addFragment(LabelHotsFragment.newInstance(label.getId()));
        pagerAdapter.addFragment(LabelNewListFragment.newInstance(label.getId()));
        viewPager.setAdapter(pagerAdapter);
        tabStrip.notifyDataSetChanged();

        bindCurrentFragment();

        // pendingRefresh is set by onRefresh. Only a reload that it triggered restores the
        // selected tab and refreshes the child lists.
        if (pendingRefresh) {
            pendingRefresh = false;
            // Rebuilding through setAdapter can leave the pager on a page other than selectedPage,
            // so it jumps back only when the two differ.
            if (viewPager.getCurrentItem() != selectedPage) {
                viewPager.setCurrentItem(selectedPage);
            }

            pagerAdapter.refreshChildren();
        }
        // Reattaches the scroll layout to whichever page is current now; it receives null if that
        // page's view does not exist yet.
        syncScrollHelper(viewPager.getCurrentItem());
    }

    private void syncScrollHelper(int position) {
        // getScrollHelperAt returns null for a page without a view, and that null is passed on to
        // the helper unchanged.
        ScrollableLayoutHelper.ScrollableChild child = pagerAdapter.getScrollHelperAt(position);
        scrollLayout.getHelper().setScrollableChild(child);
    }

    @Override
    public void onJoin() {
        UmengEventTracker.LabelEvents.joinLabel();
        // Joining continues only when checkLoginAndNotify returns false and a label is loaded.
        if (!AccountPrefs.checkLoginAndNotify(this)) {
            if (label != null) {
                openImageSelection();
            }
        }
    }

    @Override
    public void onShow() {
        // These are called with the list's scroll direction; joinBottomHelper shows the join bar
        // again or hides it.
        if (joinBottomHelper != null) {
            joinBottomHelper.showIfHidden();
        }
    }

    @Override
    public void onHide() {
        if (joinBottomHelper != null) {
            joinBottomHelper.hide();
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh repeats the full label load, and pendingRefresh tells populateLabel that
        // this reload came from the gesture.
        labelPresenter.loadLabels();
        pendingRefresh = true;
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.iv_action_back:
                finish();
                break;
            case R.id.iv_action_share:
                // Share and subscribe both go ahead only when checkLoginAndNotify returns false.
                if (!AccountPrefs.checkLoginAndNotify(this)) {
                    shareLabel();
                }
                break;
            case R.id.tv_subscribe_or_cancel:
                if (!AccountPrefs.checkLoginAndNotify(this)) {
                    // action is 1 when the label is not subscribed yet, which calls refreshLabels,
                    // and 0 when it is subscribed, which calls loadMoreLabels. The control
                    // switches to the sending animation first and stays in it until
                    // updateSubscribeView runs with isSending false, as setRefreshing,
                    // setLoadingVisible and populateLabel do.
                    int action = label.getUserIsSubscribe() ? 0 : 1;
                    updateSubscribeView(label.canSubscribe(), label.getUserIsSubscribe(), true);
                    if (action == 1) {
                        labelPresenter.refreshLabels();
                    } else {
                        labelPresenter.loadMoreLabels();
                    }
                }


            default:
                break;
        }
    }

    /**
     * Builds two payloads from the same label: ForwardInfo with title, description, cover and home
     * link, and NeoShareToMsg with type 6, the id as a string, the title and the cover. The pop-up
     * takes both and anchors to the action bar; nothing happens when no label is loaded.
     */
    private void shareLabel() {
        if (label == null) {
            return;
        }

        ForwardInfo forwardInfo = new ForwardInfo();
        forwardInfo.setTitle(getString(R.string.label_share_title, label.getName()));
        forwardInfo.setDescription(getString(R.string.label_share_des, label.getName()));
        forwardInfo.setImageUrl(label.getCover());
        forwardInfo.setTargetUrl(label.getHomeLink());

        NeoShareToMsg neoShareToMsg = new NeoShareToMsg();
        neoShareToMsg.type = 6;
        neoShareToMsg.id = String.valueOf(label.getId());
        neoShareToMsg.title = getString(R.string.label_share_title, label.getName());
        neoShareToMsg.imgUrl = label.getCover();

        ContestSharePopWindow sharePopWindow = new ContestSharePopWindow(this, forwardInfo, neoShareToMsg, 8);
        sharePopWindow.show(actionBar);
    }

    /**
     * Opens the image picker to post a photo under this label.
     */
    protected void openImageSelection() {
        // Passes the label's id as a string together with its name and type, plus flags marking
        // the request as coming from a label.
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ImageSelectionActivity.class);
        intent.putExtra("extra_need_history_feed", true);
        intent.putExtra("extra_from_label", true);
        intent.putExtra("label_id", label.getId() + "");
        intent.putExtra("label_name", label.getName());
        intent.putExtra("label_type", label.getType());
        startActivity(intent);

        EventTracker.ShareEvents.trackBrowseSelectImage(XApplication.getContext(), "label_detail");
    }

    /**
     * Three states: a label that cannot be subscribed hides the whole control; isSending hides the
     * button and spins subscribeStatus; otherwise the spinner is stopped and removed and the
     * button shows the subscribed or unsubscribed image. isSubscribed is ignored while sending.
     */
    private void updateSubscribeView(boolean canSubscribe, boolean isSubscribed, boolean isSending) {
        if (canSubscribe) {
            subscribeLayout.setVisibility(View.VISIBLE);
            if (isSending) {
                subscribeButton.setVisibility(View.INVISIBLE);
                subscribeStatus.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.comment_sending);
                subscribeStatus.startAnimation(animation);
            } else {
                subscribeStatus.clearAnimation();
                subscribeButton.setVisibility(View.VISIBLE);
                subscribeStatus.setVisibility(View.GONE);
                if (isSubscribed) {
                    subscribeButton.setImageResource(R.drawable.has_subscribe);
                } else {
                    subscribeButton.setImageResource(R.drawable.un_subscribe);
                }
            }
        } else {
            subscribeButton.setVisibility(View.INVISIBLE);
            subscribeLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open guide. Otherwise a screen opened from the splash starts the
        // main tabs when logged in or the login screen when not, and one opened from a system
        // notification starts the main tabs, before the activity itself goes back.
        if (guideShowing) {
            dismissGuide();
            guideShowing = false;
        } else {
            if (fromSplash) {
                if (AccountPrefs.isLoggedIn(this)) {
                    startActivity(new Intent(this, FragmentTabsActivity.class));
                } else {
                    startActivity(new Intent(this, NubiaLoginActivity.class));
                }
            } else {
                boolean isFromPush = getIntent().getBooleanExtra("from_sys_notification", false);
                if (isFromPush) {
                    startActivity(new Intent(this, FragmentTabsActivity.class));
                }
            }
            super.onBackPressed();
        }
    }

    private void showGuideIfFirst() {
        // The stored flag defaults to true, so the guide keeps appearing until dismissGuide writes
        // false. It is shown only when the label can be subscribed or its status is "enable", and
        // those two flags tell the guide what to point at, placed against the subscribe layout and
        // the join bar.
        boolean isFirst = SecurePrefs.getBoolean2(XApplication.getContext(), "GUIDE_FIRST_LABEL_DETAIL", true);
        if (isFirst) {
            boolean canSubscribe = label.canSubscribe();
            boolean canShare = "enable".equals(label.getStatus());
            if (canSubscribe || canShare) {
                LabelGuideView guideView = new LabelGuideView(XApplication.getContext(), canSubscribe, canShare);
                addGuideView(guideView);
                guideView.updateGuidePosition(subscribeLayout, joinBottomView).show();
            }
        }
    }

    /**
     * Replaces any guide already in guideRoot, sets guideShowing, and makes the join bar
     * unclickable until dismissGuide restores it. A tap anywhere on the guide dismisses it.
     */
    public void addGuideView(View view) {
        if (guideRoot == null) {
            guideRoot = (RelativeLayout) this.findViewById(R.id.rl_guide_root);
        }

        guideShowing = true;

        guideRoot.removeAllViews();
        guideRoot.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, LabelDetailActivity.class);
                dismissGuide();
                guideShowing = false;
            }
        });

        if (joinBottomView != null) {
            joinBottomView.setClickable(false);
        }
    }

    /**
     * Hides guideRoot, records that the guide has been seen and re-enables the join bar; callers
     * clear guideShowing themselves.
     */
    private void dismissGuide() {
        if (guideRoot != null) {
            guideRoot.setVisibility(View.GONE);

            if (!TextUtils.isEmpty("GUIDE_FIRST_LABEL_DETAIL"))
                SecurePrefs.putBoolean(XApplication.getContext(), "GUIDE_FIRST_LABEL_DETAIL", false);
            if (joinBottomView != null) {
                joinBottomView.setClickable(true);
            }
        }
    }

    @Override
    public void showLabels(LabelDetail labelDetail) {
        if (!isFinishing()) {
            refreshLayout.setRefreshing(false);

            int errcode = labelDetail.getErrorCode();

            if (errcode == 1) {
                label = labelDetail.label;
                populateLabel();

                if (loadingView.getVisibility() == View.VISIBLE) {
                    loadingView.hideLoading();
                }

                if (fromSysNotification) {
                    UmengEventTracker.SystemMessageEvents.contestClick(label.getName());
                }

            } else if ("1001".equals(labelDetail.getMessage())) {
                CommonUtils.sendTokenErrorBroadcast(getContext(), "request_active");
            } else {
                ToastUtil.showToast(R.string.network_error);
                if (loadingView.getVisibility() == View.VISIBLE) {
                    loadingView.showFailedMessageRes(R.string.network_error);
                }
            }
        }
    }

    @Override
    public void showEmptyState() {
        // Stops the refresh spinner, and only while the full-screen loader is shown picks its
        // failure text by whether a network is available.
        refreshLayout.setRefreshing(false);
        if (loadingView.isShown()) {
            if (!NetworkUtils.isNetworkAvailable()) {
                loadingView.showFailedMessageRes(R.string.network_error);
            } else {
                loadingView.showFailedMessageRes(R.string.detail_network_error);
            }
        }
    }

    @Override
    public void setLoadingVisible(boolean isSuccess) {
        if (isSuccess) {
            Intent intent = new Intent();
            intent.putExtra("label_id", label.getId());

            label.setUserIsSubscribe(false);
            updateSubscribeView(label.canSubscribe(), false, false);

            intent.putExtra("action", 66);
            intent.putExtra("totalSubscribe", label.getTotalSubscribe() - 1);
            EventTracker.LabelEvents.trackUnsubscribeLabel(XApplication.getContext());
            setResult(Activity.RESULT_OK, intent);
        } else {
            updateSubscribeView(label.canSubscribe(), label.getUserIsSubscribe(), false);
            ToastUtil.showToast(R.string.network_error);
        }

    }

    @Override
    public void setRefreshing(boolean isSuccess) {
        if (isSuccess) {
            Intent intent = new Intent();
            intent.putExtra("label_id", label.getId());

            EventTracker.LabelEvents.trackSubscribeLabel(XApplication.getContext());

            label.setUserIsSubscribe(true);
            updateSubscribeView(label.canSubscribe(), true, false);

            intent.putExtra("action", 65);
            intent.putExtra("totalSubscribe", label.getTotalSubscribe() + 1);
            setResult(Activity.RESULT_OK, intent);
        } else {
            updateSubscribeView(label.canSubscribe(), label.getUserIsSubscribe(), false);
            ToastUtil.showToast(R.string.network_error);
        }
    }


    @Override
    public boolean isAttached() {
        return isCommittable();
    }

    @Override
    public void setPresenter(LabelContract.Presenter presenter) {
        labelPresenter = presenter;
    }


    public void setEmptyTipVisible(boolean visible) {
        if (visible) {
            emptyPostTip.setVisibility(View.VISIBLE);
        } else {
            emptyPostTip.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onBackClick() {
        if (guideShowing) {
            dismissGuide();
            guideShowing = false;
        } else {
            if (fromSplash) {
                if (AccountPrefs.isLoggedIn(this)) {
                    startActivity(new Intent(this, FragmentTabsActivity.class));
                } else {
                    startActivity(new Intent(this, NubiaLoginActivity.class));
                }
            } else {
                boolean isFromPush = getIntent().getBooleanExtra("from_sys_notification", false);
                if (isFromPush) {
                    startActivity(new Intent(this, FragmentTabsActivity.class));
                }
            }
            super.onBackClick();
        }

    }

    @Override
    public void refresh() {
        headerCover.setBackgroundColor(SkinManager.getInstance().getStatusBarColor());
        actionBarTitle.setTextColor(SkinManager.getInstance().getTitleTextColor());
        if (scrollY >= collapseHeight) {
            actionBar.setBackgroundColor(SkinManager.getInstance().getStatusBarColor());
        } else {
            actionBar.setBackgroundColor(0x00000000);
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
        ActivityInfo.resumeActivity(getClass().getName(),getClass().getName());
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
