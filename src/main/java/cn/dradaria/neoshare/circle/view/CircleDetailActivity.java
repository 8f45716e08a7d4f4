/*
 * Shows the detail screen for one circle: a parallax cover header, a tab strip over a topic-list
 * and a photo-list pager fragment, and a bottom button that either creates a topic or applies to
 * join. onCreate reads the circle id from the intent and builds the views, then loadCircleData
 * creates a CircleInfoPresenter. The presenter's callbacks store circleItem and redraw the title,
 * header and button. A cover change runs pick or capture, then crop, then an upload through
 * OtherPhotoUploadManager that is matched by uploadId before the presenter updates the circle.
 * Join results and upload errors are routed through the handler by message code, and a broadcast
 * receiver forwards photo and topic changes to the pager fragments.
 */
package cn.dradaria.neoshare.circle.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.adpater.CircleDetailViewPagerAdapter;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.circle.model.CircleUser;
import cn.dradaria.neoshare.circle.presenter.CircleInfoPresenter;
import cn.dradaria.neoshare.circle.widget.CircleDetailHeadView;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.discovery.view.ContestSharePopWindow;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.listener.Refreshable;
import cn.dradaria.neoshare.listener.SkinManager;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.presentation.widget.Dialog;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.ConnectionListener;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.sharesdk.neoshare.NeoShareToMsg;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.upload.OtherPhotoSenderInfo;
import cn.dradaria.neoshare.upload.OtherPhotoUploadManager;
import cn.dradaria.neoshare.upload.SenderInfoFactory;
import cn.dradaria.neoshare.upload.UploadListener;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.HandlerUtil;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshHelper;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayout;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayoutHelper.ScrollableChild;
import cn.dradaria.neoshare.view.tabs.PagerSlidingTabStrip;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.util.List;

@Instrumented
public class CircleDetailActivity extends AbstractActivity implements Refreshable,
        CircleInfoPresenter.CircleInfoListener, UploadListener {

    /**
     * Replaced on every loadCircleData call, so a new intent or a retry after failure gets a fresh
     * presenter bound to the current circleId.
     */
    private CircleInfoPresenter presenter;

    /**
     * Full header cover height in pixels, including the status bar on post-KitKat logged-in
     * setups; it sets the scroll range that drives the title fade.
     */
    private int coverHeight;
    private int statusBarHeight;
    /**
     * Title opacity from 0 to 1, recomputed on every scroll event and also passed to the head view
     * for its parallax.
     */
    private float headerAlpha;

    private FrameLayout createTopicParent;
    private PullToRefreshHelper pullToRefreshHelper;
    private View topFloatBar;
    private ImageView backButton, shareButton;
    private TextView nameView;
    private LoadingView loadingView;
    private CircleDetailHeadView headView;
    private PullRefreshLayout refreshLayout;
    protected ScrollableLayout scrollableLayout;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private android.app.Dialog progressDialog;

    protected CircleDetailViewPagerAdapter pagerAdapter;

    private String circleId;
    /**
     * Target file of the pending crop; it is empty when external storage was not mounted, and the
     * crop result (request 66) is then ignored.
     */
    private String coverPath;
    private CircleItem circleItem;
    private Dialog noticeDialog;

    /**
     * Handler message codes; codes 3 and 4 are used as literals for the upload progress and upload
     * failure cases.
     */
    private final int joinSuccessWhat = 5;
    private final int joinFailWhat = 6;
    private BroadcastReceiver photoReceiver;

    /**
     * Id of this screen's own cover upload; upload callbacks for any other id are ignored.
     */
    private String uploadId;
    private OtherPhotoSenderInfo photoSenderInfo;
    private TextView createTopicView;
    private String source;
    private boolean fromSysNotification = false;

    /**
     * Role captured from the first load only (-1 means not loaded yet); onBackPressed compares it
     * with the current role to decide whether to report RESULT_OK.
     */
    private int originalRole = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The trace is ended on both exits, so the early return below must keep its own
        // endTraceActivity call.
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState, false);

        // The base class may already have finished the activity during its onCreate; in that case
        // no views are built.
        if (this.isFinishing()) {
            ActivityInfo.endTraceActivity(this.getClass().getName());
            return;
        }

        setContentView(R.layout.circle_detail_activity);

        addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        
        // initIntent must run first, because initViews passes circleId to the pager fragments and
        // loadCircleData passes it to the presenter.
        initIntent();
        // Views must exist before loadCircleData, which calls loadingView.showLoading straight
        // away.
        initViews();
        loadCircleData();
        registerPhotoReceiver();
        SkinManager.getInstance().addListener(this);

        NeoLog.debug("CircleDetailActivity", "CircleDetailActivity onCreate");
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    /**
     * 初始化引用Activity的intent
     * @return void
     */
    private void initIntent() {
        // Reads the launch extras into fields. It is called again from onNewIntent, so every field
        // it sets is overwritten by the newest intent.
        NeoLog.debug("CircleDetailActivity", "CircleDetailActivity initIntent");
        circleId = getIntent().getStringExtra("circle_id");
        fromSysNotification = getIntent().getBooleanExtra("from_sys_notification", false);
        source = getIntent().getStringExtra("source");
        // Opening from a notification clears the stored system message count and cancels that
        // notification before anything else loads.
        if ("notification".equals(source)) {
            MessageManager.INSTANCE.clearMessageCount("key_system_message_count");
            MessageManager.INSTANCE.cancelNotify(121);
        }
        LogUtil2.logDebug("ct-->mCircleId = " + circleId);
        // finish() only schedules the close; the caller's remaining steps still run, so later code
        // can see an empty circleId.
        if (TextUtils.isEmpty(circleId)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, including initIntent and onBackPressed, read the
        // new extras instead of the launch intent.
        setIntent(intent);
        initIntent();
        // Builds a new presenter and reloads; the pager fragments created in bindViews are not
        // recreated here.
        loadCircleData();
        NeoLog.debug("CircleDetailActivity", "onNewIntent");
    }

    /**
     * 初始化头布局样式
     * @return void
     */
    private void initSizes() {
        // The status bar is counted only when CommonUtils.isPostKitkatLoggedIn is true; otherwise
        // it is 0, so the header offsets match the layout.
        statusBarHeight = CommonUtils.isPostKitkatLoggedIn() ? XApplication.getStatusBarHeight() : 0;
        coverHeight = calcCoverHeight();
    }

    /**
     * 初始化并且绑定view
     * @return void
     */
    private void initViews() {
        // Sizes are computed first because initHeadView passes coverHeight to the head view and
        // initScrollListener derives its ranges from it.
        initSizes();
        initHeadView();
        // Binds the remaining views and their listeners, builds the two-page pager, and wires the
        // tab strip and scroll listener; it needs initSizes to have run.
        bindViews();
    }

    /**
     * 绑定view
     * @return void
     */
    private void bindViews() {
        loadingView = (LoadingView) findViewById(R.id.full_loading_view);
        // Tapping the failed state retries the whole load, including the anonymous-key step when
        // the user has no account.
        loadingView.setFailedClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CircleDetailActivity.class);
                loadCircleData();
            }
        });

        createTopicParent = (FrameLayout) findViewById(R.id.create_topic_parent);
        createTopicView = (TextView) findViewById(R.id.create_topic);
        pullToRefreshHelper = new PullToRefreshHelper(createTopicParent);

        topFloatBar = findViewById(R.id.top_float_bar);
        // The floating bar and the title start fully transparent; the scroll listener fades the
        // title in as the cover scrolls away.
        topFloatBar.setBackgroundColor(Color.argb(0, 255, 255, 255));

        backButton = (ImageView) findViewById(R.id.circle_back);
        shareButton = (ImageView) findViewById(R.id.circle_share);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CircleDetailActivity.class);
                shareCircle();

            }
        });
        nameView = (TextView) findViewById(R.id.circle_name);
        nameView.setTextColor(Color.argb(0, 26, 9, 9));

        // With a translucent status bar, the bar is made taller by the status bar height and
        // padded by the same amount, so its buttons sit below the status bar. Example: a 44dp bar
        // with a 24px status bar grows by 24px, and its content starts 24px down.
        if (CommonUtils.isPostKitkatLoggedIn()) {
            ViewGroup.MarginLayoutParams topBarParams = (ViewGroup.MarginLayoutParams) topFloatBar.getLayoutParams();
            topBarParams.height = topBarParams.height + XApplication.getStatusBarHeight();
            topFloatBar.setLayoutParams(topBarParams);
            topFloatBar.setPadding(0, XApplication.getStatusBarHeight(), 0, 0);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CircleDetailActivity.class);
                onBackPressed();
            }
        });

        refreshLayout = (PullRefreshLayout) findViewById(R.id.pull_refresh_layout);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh can fire before the presenter exists, hence the null check.
                if (presenter != null) {
                    presenter.refresh();
                }
            }
        });

        scrollableLayout = (ScrollableLayout) findViewById(R.id.scrollable_layout);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab_layout);

        viewPager = (ViewPager) findViewById(R.id.view_pager);

        pagerAdapter = new CircleDetailViewPagerAdapter(getContext(), getSupportFragmentManager());

        // Page order matters: index 0 is the topic list and index 1 is the photo list, and the
        // scrollable child set at the end of this method assumes page 0.
        pagerAdapter.addFragment(CircleDetailTopicListFragment.newInstance(circleId));

        pagerAdapter.addFragment(CircleDetailPhotoListFragment.newInstance(circleId));

        viewPager.setAdapter(pagerAdapter);

        // Removing before adding keeps the same listener from being registered twice if this setup
        // runs again.
        viewPager.removeOnPageChangeListener(pageChangeListener);
        viewPager.addOnPageChangeListener(pageChangeListener);

        tabStrip.setUnderlineHeight(0);
        tabStrip.setTabBackground(0);
        tabStrip.setDividerColorResource(R.color.transparent);
        tabStrip.setAutoExpand(true);
        tabStrip.setViewPager(viewPager);
        tabStrip.setSelectedTextColorResource(R.color.c362828);
        tabStrip.setUnselectedTextColorResource(R.color.b0b0b0);
        initScrollListener();

        // The scrollable layout needs to know which page's list scrolls with the header; page 0 is
        // shown first.
        scrollableLayout.getHelper().setCurrentChild(pagerAdapter.getFragment(0));
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            pagerAdapter.onPageShown(position);

            scrollToPage(position);
        }
    };

    private void scrollToPage(int position) {
        // Looks up the fragment at position as a ScrollableChild and hands it to the scrollable
        // layout's helper.
        ScrollableChild child = pagerAdapter.getScrollableFragment((position));
        scrollableLayout.getHelper().setCurrentChild(child);
    }

    /**
     * The header may collapse until only the status bar plus the 44dp top bar stays visible, so
     * the fade range is the cover height minus both.
     */
    private void initScrollListener() {
        int topbarHeight = CommonUtils.dipToPx(getContext(), 44);
        int statusBarMargin = statusBarHeight;

        int headerMargin = statusBarMargin + topbarHeight;

        // Example: coverHeight 700, status bar 60 and top bar 132 give scrollRange 508.
        final int scrollRange = coverHeight - statusBarMargin - topbarHeight;
        scrollableLayout.setHeaderMargin(headerMargin);

        scrollableLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {

            @Override
            public void onScroll(int y, int maxY) {
                // Scrolling fully back to the top asks the adapter to refresh its fragments.
                if (y == 0) {
                    pagerAdapter.refreshFragments();
                }

                // 滚过下半段范围时标题逐渐显示
                int topRange = scrollRange / 2;
                // The fade starts halfway through the range. Example with scrollRange 300:
                // topRange 150, so currentY 150. At y 225 the alpha is (75*1000/150)/1000 = 0.5.
                // At y 100 it is 0. At y 300 or more the inner check fails and the alpha is 1.
                int currentY = scrollRange - topRange;
                if (y - currentY > 0) {
                    if (scrollRange - y > 0) {
                        // Integer math scaled by 1000 keeps three decimal places before dividing
                        // as a float.
                        headerAlpha = (((y - currentY) * 1000) / topRange) / 1000f;
                    } else {
                        headerAlpha = 1f;
                    }
                } else {
                    headerAlpha = 0f;
                }

                // The title color is reapplied on every scroll so that skin changes hold, and the
                // alpha then controls visibility.
                nameView.setTextColor(SkinManager.getInstance().getTitleTextColor());
                nameView.setAlpha(headerAlpha);
                headView.updateCoverParallax(y, headerAlpha);
            }
        });
    }

    public CircleItem getCircleItem() {
        return circleItem;
    }

    /**
     * 更新加入圈子按钮 && 点击监听事件
     * @return void
     */
    private void updateJoinButton() {
        // Without user info the button keeps its previous label and click handler.
        CircleUser currentUser = circleItem.getUser();
        if (currentUser == null) {
            return;
        }

        // 已经加入
        if (currentUser.isMember()) {
            // owner | admin
            if (currentUser.isOwner() || currentUser.isAdmin()) {
                createTopicView.setText(R.string.create_topic);
                createTopicParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, CircleDetailActivity.class);
                        // Proceeds only when checkLoginAndNotify returns false. Request code 35
                        // lets onActivityResult refresh the circle after a topic is created.
                        if (!AccountPrefs.checkLoginAndNotify(CircleDetailActivity.this)) {
                            UmengEventTracker.CirclePageEvents.buildTopic();
                            EventTracker.CircleActions.trackCreateCircle(getApplicationContext());
                            Intent intent = new Intent();
                            intent.putExtra("circle_id", circleId);
                            intent.setClass(CircleDetailActivity.this, CreateTopicActivity.class);
                            startActivityForResult(intent, 35);
                        }
                    }
                });
                pullToRefreshHelper.enable();
                refreshLayout.setOnViewTouchListener(pullToRefreshHelper);
            } else {
                pullToRefreshHelper.disable();
                refreshLayout.setOnViewTouchListener(null);
            }
        } else {
            // 没有加入
            createTopicView.setText(R.string.apply_to_join);
            createTopicParent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, CircleDetailActivity.class);
                    if (!AccountPrefs.checkLoginAndNotify(CircleDetailActivity.this)) {
                        EventTracker.CircleActions.trackApplyJoin(getApplicationContext());
                        joinCircle();
                    }
                }
            });
            pullToRefreshHelper.enable();
            refreshLayout.setOnViewTouchListener(pullToRefreshHelper);
        }
    }

    /**
     * 未加入时申请加入圈子
     * @return void
     */
    private void joinCircle() {
        // The membership recheck guards against a stale button whose handler was set before the
        // user joined.
        UmengEventTracker.CirclePageEvents.joinCircle();
        LogUtil2.logErrorTag("ct", "ct-->click mJoinCircleTv isMember()=" + circleItem.getUser().isMember());
        if (circleItem.getUser().isMember()) {
            return;
        }

        final String circleName = circleItem.getCircleName();
        // The callback reports success with an empty code. Code 1001 sends a token-error
        // broadcast. Any other code posts a failure whose reason is non-empty only for 900006
        // carrying a Long time.
        presenter.observeCircle(new CircleItem.Callback() {

            @Override
            public void onResult(String code, Object... obj) {
                if (!TextUtils.isEmpty(code)) {
                    // A token error only broadcasts and posts nothing, so no toast is shown for
                    // it.
                    if ("1001".equals(code)) {
                        CommonUtils.sendTokenErrorBroadcast(getApplicationContext(), "addCurrentUserToCircle");
                    } else {
                        String reason = "";
                        // The Long in obj[0] is formatted into the forbidden message. Any other
                        // failure code keeps the reason empty, and the handler then shows the
                        // generic join-failed toast.
                        if ("900006".equals(code) && obj.length > 0 && obj[0] instanceof Long) {
                            long time = (Long) obj[0];
                            String timeStr = CommonUtils.formatForbiddenTime(time);
                            reason = getResources().getString(R.string.join_circle_forbidden, timeStr);
                        }
                        // Results go through the handler so the toast, dialog and broadcast run in
                        // handleMessage instead of inside the callback.
                        HandlerUtil.postObjectMessage(handler, joinFailWhat, reason);
                    }
                } else {
                    HandlerUtil.postObjectMessage(handler, joinSuccessWhat, circleName);
                }
            }
        });
    }

    /**
     * 将circleitem信息显示在头布局
     * @return void
     */
    private void refreshCircleInfo() {
        // Skipped until the first load, because the title, header and button all read circleItem.
        if (circleItem != null) {
            nameView.setText(circleItem.getCircle().getName());
            headView.updateCircle(circleItem, circleItem.getCircle().getUsers());
            updateJoinButton();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil2.logInfoTag("zpy", "onActivityResult->" + requestCode);
        // Request 1 carries a new role and an optional description. Only a positive role is
        // applied; a missing extra defaults to 0 and is ignored.
        if (1 == requestCode && RESULT_OK == resultCode) {
            int newRole = data.getIntExtra("circle_role", 0);
            if (newRole > 0) {
                boolean isOldMember = circleItem.getUser().isMember();
                circleItem.getUser().setRole(newRole);
                boolean isCurrentMember = circleItem.getUser().isMember();
                // Leaving the circle (member before, not after) lowers the total count by one and
                // removes the current user from the shown member list. Only the first entry whose
                // id matches the app uid is removed.
                if (isOldMember && !isCurrentMember) {
                    circleItem.getCircle().setTotalUserCount(circleItem.getCircle().getTotalUserCount() - 1);
                    List<CircleUser> users = circleItem.getCircle().getUsers();

                    if (users != null) {
                        for (int i = 0; i < users.size(); i++) {
                            if (users.get(i).getUserId()
                                    .equals(AccountPrefs.getAppUid(XApplication.getContext()))) {
                                users.remove(i);
                                break;
                            }
                        }
                    }
                }

            }

            String description = data.getStringExtra("circle_desc");
            if (description != null) {
                circleItem.getCircle().setDescription(description);
            }

            // A single redraw covers both the role change and the description change.
            refreshCircleInfo();
        } else if (resultCode == RESULT_OK && 65 == requestCode) {
            // The gallery path is scanned into the media store, then sent to cropping; the crop
            // result returns as request 66.
            String path = data.getStringExtra("selected_backgroud_path");
            if (!TextUtils.isEmpty(path)) {
                FileUtil.scanFile(this, path);
                coverPath = prepareCoverCrop(path);
            }

        } else if (resultCode == RESULT_OK && 64 == requestCode) {
            // A camera result carries no path in the intent, so the head view supplies the capture
            // path it keeps.
            String path = headView.getCamerCapturePath();
            if (!TextUtils.isEmpty(path)) {
                FileUtil.scanFile(this, path);
                coverPath = prepareCoverCrop(path);
            }

        } else if (resultCode == RESULT_OK && 66 == requestCode) {
            if (data != null) {
                // An empty coverPath means no crop file was prepared, so no upload starts.
                if (TextUtils.isEmpty(coverPath)) {
                    return;
                }
                // The dialog stays up until dismissProgress runs, either from an upload error
                // (handler code 4) or from onCircleIdReady after the update.
                progressDialog = CommonUtils.showLoadingDialog(this, XApplication.getXResource().getString(R.string.cover_upload));
                uploadCover(coverPath);
            }

        } else if (resultCode == RESULT_OK && 34 == requestCode) {
            // Request 34 may bring a new role. If isTopChanged is set, the current page's fragment
            // is also passed to pauseFragment.
            int newRole = data.getIntExtra("circle_role", 0);
            if (newRole > 0) {
                circleItem.getUser().setRole(newRole);
                refreshCircleInfo();
            }
            if (data.getBooleanExtra("isTopChanged", false) && pagerAdapter != null && viewPager != null) {
                pagerAdapter.pauseFragment(viewPager.getCurrentItem());
            }
        } else if (resultCode == RESULT_OK && 35 == requestCode) {
            if (presenter != null) {
                presenter.refresh();
            }
        } else if (resultCode == RESULT_OK && 36 == requestCode) {
            // The role is applied only if the result names this circle and the current user, and
            // differs from the stored role. The default equals the current role, so a missing
            // extra changes nothing.
            if (null != data) {
                String targetUserId = data.getStringExtra("userId");
                String circleId = data.getStringExtra("circle_id");
                int newRole = data.getIntExtra("circle_role", circleItem.getUser().getRole());
                if (circleItem.getCircleId().equals(circleId) && circleItem.getUser().getUserId().equals(targetUserId)
                        && circleItem.getUser().getRole() != newRole) {
                    LogUtil2.logInfoTag("zpyzpy", "CircleDetailActivity newRole = " + newRole);
                    circleItem.getUser().setRole(newRole);
                    refreshCircleInfo();
                }
            }

        }
    }

    /**
     * 上传化封面
     * @return void
     */
    private void uploadCover(String path) {
        // The upload id is stored before the listener is added and the job submitted, so any
        // callback for this job can already be matched against uploadId.
        photoSenderInfo = SenderInfoFactory
                .createSenderInfo(new SenderInfoFactory.SenderInfoBuilder().setPath(path)
                        .setType(OtherPhotoSenderInfo.PhotoSenderInfoType.CIRCLE_COVER_PHOTO));

        uploadId = photoSenderInfo.getUuid();
        OtherPhotoUploadManager.getInstance().addListener(this);
        OtherPhotoUploadManager.getInstance().submit(photoSenderInfo);
    }

    /**
     * 图像选取之后进行裁剪
     * @return void
     */
    private String prepareCoverCrop(String file) {
        // Returns the crop target path, or an empty string when external storage is not mounted;
        // in that case no crop screen is started.
        String coverPath = "";
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            File photoPath = new File(Constant.headerPath);
            if (!(photoPath.exists())) {
                photoPath.mkdirs();
            }

            // A fresh file name under Constant.headerPath per crop keeps earlier covers from being
            // overwritten.
            coverPath = Constant.headerPath + BitmapUtil.generateFileName();

            View coverView = headView.getCircleTopicCoverIv();
            // The crop is asked for a 1080 by 744 output, together with the cover view's current
            // on-screen size.
            Intent intent = FileUtil.buildCropIntent(new File(file), new File(coverPath), 1080, 744, coverView.getWidth(),
                    coverView.getHeight());
            startActivityForResult(intent, 66);
        }

        return coverPath;
    }

    @Override
    public void onCircleLoaded(CircleItem circle) {
        // Ends both the pull spinner and the first-load overlay, whichever started this load.
        refreshLayout.setRefreshing(false);
        if (loadingView.isShown()) {
            loadingView.hideLoading();
        }

        circleItem = circle;
        // Only the first loaded role is kept, so later refreshes do not move the baseline that
        // onBackPressed compares against.
        if (originalRole == -1) {
            originalRole = circleItem.getUser().getRole();
        }
        refreshCircleInfo();
        // After each full load, the current page's fragment is passed to pauseFragment.
        pagerAdapter.pauseFragment(viewPager.getCurrentItem());

        if (fromSysNotification) {
            if (circleItem != null && circleItem.getCircleName() != null) {
                UmengEventTracker.SystemMessageEvents.circleClick(circleItem.getCircleName());
            }
        }

        // Runs on every full load, so a new notice is shown the first time a member opens the
        // circle after it was posted.
        showCircleNotice();
    }

    private void showCircleNotice() {
        // Any dialog from a previous load is closed first, so repeated loads never stack notices.
        if (noticeDialog != null) {
            noticeDialog.dismiss();
        }

        String readId = Settings.INSTANCE.getReadCircleNoticeId(circleItem.getCircleId());

        // Only members see notices, and a notice is skipped when there is no attachment or its id
        // equals the last id stored as read for this circle.
        if (!circleItem.getUser().isMember()) { return; }

        if (circleItem.getAttachment() == null || readId.equals(circleItem.getAttachment().getNoticeId())) { return; }

        TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.tv_circle_notice_dialog, null);
        textView.setText(circleItem.getAttachment().getNoticeContent());
        noticeDialog = new Dialog.DialogBuilder(this).setButtonRes(2, R.string.i_know, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CircleDetailActivity.class);
            }
        }).setButtonRes(1, R.string.tip_see_more, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CircleDetailActivity.class);
                openCircleNotice();
            }
        }).setContentView(textView)
                .setTitleRes(R.string.circle_new_notice).build();

        noticeDialog.showWithDefaultTag(getSupportFragmentManager());
        // The notice is marked read as soon as it is shown, whatever button is pressed; the same
        // circle and notice ids are then passed to presenter.setCircleName.
        Settings.INSTANCE.setCircleNoticeRead(circleItem.getCircleId(), circleItem.getAttachment().getNoticeId());

        presenter.setCircleName(circleItem.getCircleId(), circleItem.getAttachment().getNoticeId());

    }

    private void openCircleNotice() {
        // Opens the notice screen for this circle; circle_role is sent as the boolean true.
        Intent intent = new Intent(mContext, CircleNoticeActivity.class);
        intent.putExtra("circle_id", circleItem.getCircle().getCircleId());
        intent.putExtra("circle_role", true);
        startActivity(intent);
    }

    @Override
    public void onLoadFailed() {
        // Pull-to-refresh failures only stop the spinner. The failure message appears only while
        // the first-load overlay is still visible, chosen by whether the network is available.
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
    public void onCircleUpdated(CircleItem circle) {
        if (loadingView.isShown()) {
            loadingView.hideLoading();
        }

        circleItem = circle;
        refreshCircleInfo();
    }

    /**
     * 初始化头布局
     * @return void
     */
    private void initHeadView() {
        headView = (CircleDetailHeadView) findViewById(R.id.circle_head_view);

        // circleItem is still null at this point; the head view is populated later through
        // refreshCircleInfo.
        headView.setup(this, circleItem, coverHeight);

        headView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves touches unconsumed, so they pass on to the scrollable and
                // refresh layouts.
                return false;
            }
        });
    }

    private int calcCoverHeight() {
        // The cover keeps a 1080:600 ratio of the device width. Example: a 720px-wide screen gives
        // 720*600/1080 = 400, plus the status bar height when isPostKitkatLoggedIn is true.
        int height = XApplication.getDeviceWidth() * 600 / 1080;
        return CommonUtils.isPostKitkatLoggedIn() ? height + XApplication.getStatusBarHeight() : height;
    }

    private void loadCircleData() {
        // The join setting is requested on every load, alongside the circle fetch.
        presenter = new CircleInfoPresenter(circleId, this);
        presenter.fetchJoinSetting();
        loadingView.showLoading();
        // Users without an account first need an anonymous key. The circle is fetched once the keys
        // are saved (onStart), and the loading view shows failure when the key request fails.
        if(AccountPrefs.isAppUidDefault(XApplication.getContext())){
            ConnectionListener listener = new ConnectionListener() {
                @Override
                public void onStart() {
                    presenter.refresh();
                }

                @Override
                public void onFinish() {
                    loadingView.showFailed();
                }
            };
            RequestManager.INSTANCE.getAnonymousKey(listener);
        }else{
            presenter.refresh();
        }
    }

    private void registerPhotoReceiver() {
        // The receiver is built once and registered under two actions. Each matching broadcast is
        // forwarded to the pager adapter as a Feed or CircleTopic that carries only the id.
        if (photoReceiver == null) {
            photoReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ("PHOTO_CHANGE".equals(action)) {
                        String feedId = intent.getStringExtra("feed_id");
                        if (pagerAdapter != null) {
                            Feed feed = new Feed(feedId);
                            pagerAdapter.dispatchData(feed);
                        }
                    } else if ("delete_circle_topic".equals(action)) {
                        // The deleted topic's id arrives in the "subject" extra.
                        String topicId = intent.getStringExtra("subject");
                        if (pagerAdapter != null) {
                            CircleTopic topic = new CircleTopic(topicId);
                            pagerAdapter.dispatchData(topic);
                        }
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("PHOTO_CHANGE");
        filter.addAction("delete_circle_topic");
        registerReceiver(photoReceiver, filter);
    }

    @Override
    public void onAuthFailed(String id, String error) {
        // Auth and upload failures share one path; confirm callbacks are ignored on this screen.
        showUploadError(id, error);
    }

    @Override
    public void onUploadFailed(String id, String error) {
        showUploadError(id, error);
    }

    @Override
    public void onConfirmFailed(String id, String error) {
    }

    @Override
    public void onConfirmSuccess(String id, Object result) {
    }

    @Override
    public void onUploadSuccess(String id, Object result) {
        LogUtil2.logErrorTag("circle", "------>onUploadSucc");
        // Uploads started elsewhere reach this listener too, so only this screen's uploadId is
        // acted on. The result is passed as a String to presenter.updateCircleInfo, which later
        // reports through onCircleIdReady.
        if (id.equals(uploadId)) {
        	 OtherPhotoUploadManager.getInstance().resetAuthRequestCount();
            presenter.updateCircleInfo(null, (String) result, uploadId);
        }
    }

    private void showUploadError(String id, String error) {
        // TextUtils.equals also covers a null uploadId, in which case an error with a non-null id
        // never matches.
        if (TextUtils.equals(id, uploadId)) {
            HandlerUtil.postObjectMessage(handler, 4, error);
        }
    }

    /**
     * Created on the main thread as a field, so handleMessage runs on the UI thread whatever
     * thread posts to it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 3:
                    dismissProgress();
                    break;
                // Code 4 dismisses the upload dialog and shows the base failure text with any
                // error string appended.
                case 4: {
                    dismissProgress();
                    String reason = XApplication.getXResource().getString(R.string.update_cover_fail);
                    if (msg.obj != null) {
                        reason += ((String) msg.obj);
                    }
                    ToastUtil.showToast(reason);
                    break;
                }
                // A successful join toasts with the circle name and broadcasts
                // notify_circle_change with role 3 and this circle's id.
                case joinSuccessWhat: {
                    String circleName = (String) msg.obj;
                    ToastUtil.showToast(XApplication.getContext().getString(R.string.join_circle_toast, circleName));
                    Intent intent = new Intent("notify_circle_change");
                    intent.putExtra("circle_role", 3);
                    intent.putExtra("circle_id", circleItem.getCircle().getCircleId());
                    sendBroadcast(intent);
                    break;
                }
                // An empty reason gives a generic toast and turns the pull helper back on. A
                // forbidden reason is shown in a single-button dialog instead.
                case joinFailWhat: {
                    String reason = (String) msg.obj;
                    if (TextUtils.isEmpty(reason)) {
                        ToastUtil.showToast(R.string.join_failed);
                        pullToRefreshHelper.enable();
                    } else {
                        DialogUtils.newSingleButtonDialog(CircleDetailActivity.this, reason, getResources()
                                .getString(R.string.i_know), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CrashTrail.getInstance().onClickEventEnter(v, CircleDetailActivity.class);

                            }
                        });
                    }
                    break;
                }
            }
        }
    };

    private void dismissProgress() {
        // The field is cleared so that a repeated call, for example an error followed by
        // onCircleIdReady, does nothing the second time.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The view tracking event is sent on destroy only if a circle was loaded.
        if (photoReceiver != null) {
            unregisterReceiver(photoReceiver);
        }
        if (circleItem != null) {
            ReYunTracker.trackCircleDetailView(XApplication.getContext(), circleItem.getCircleName(), circleItem.getCircleId());
        }

        // The upload listener is removed and any pending cover upload is cancelled, so late
        // results cannot reach this finished screen.
        OtherPhotoUploadManager.getInstance().removeListener(this);
        if (photoSenderInfo != null) { photoSenderInfo.cancel(); }
        SkinManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onCircleIdReady(String circleId) {
        // Called after the cover update. It ends the upload dialog and reloads the cover only when
        // a non-empty id comes back.
        dismissProgress();

        if (!TextUtils.isEmpty(circleId)) {
            headView.loadCover(circleId);
        }
    }

    @Override
    public void onNetworkError() {
        // A network error here shows a not-exist message, again only while the first-load overlay
        // is visible.
        refreshLayout.setRefreshing(false);
        if (loadingView.isShown()) {
            loadingView.showFailedMessageRes(R.string.circle_not_exist);
        }
    }

    @Override
    public void onBackPressed() {

        // Opened from a system notification, back opens the main tabs screen. In that case no
        // result is set, even if the role changed.
        if (getIntent().getBooleanExtra("from_sys_notification", false)) {
            Intent intent = new Intent(this, FragmentTabsActivity.class);
            startActivity(intent);
        } else if (circleItem != null && originalRole != circleItem.getUser().getRole()) {
            setResult(RESULT_OK, new Intent());
        }

        super.onBackPressed();
    }

    @Override
    public void refresh() {

        backButton.setImageResource(SkinManager.getInstance().getBackIcon());
        nameView.setTextColor(SkinManager.getInstance().getTitleTextColor());

    }

    private void shareCircle() {

        // Sharing does nothing until the circle is loaded.
        if (circleItem == null || circleItem.getCircle() == null) { return; }

        ForwardInfo info = new ForwardInfo();

        String title = getString(R.string.circle_share_title, circleItem.getCircleName());
        info.setTitle(title);
        String description = circleItem.getCircleDescription();
        // The description is cut to its first 50 characters; for example, an 80-character
        // description keeps only characters 0 to 49.
        if (!TextUtils.isEmpty(description) && description.length() > 50) {
            description = description.substring(0, 50);
        }
        info.setDescription(description);
        info.setImageUrl(circleItem.getCircleCover());
        info.setTargetUrl(circleItem.getCircleIcon());

        // A second payload for in-app message sharing, with the same title and cover image; the
        // popup is anchored on the header view.
        NeoShareToMsg share = new NeoShareToMsg();
        share.type = 5;
        share.id = String.valueOf(circleItem.getCircleId());
        share.title = title;
        share.imgUrl = circleItem.getCircleCover();
        ContestSharePopWindow popWindow = new ContestSharePopWindow(this, info, share, 9);
        popWindow.show(headView);

    }
    
    @Override
    public void finish() {
    	// Tracing runs after super.finish so that the finish is recorded once the base class has
    	// handled it.
    	super.finish();
    	ActivityInfo.finishActivity(this.getClass().getName());
    }
    
    @Override
    public void onPause() {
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
    	// Start and resume are traced around the super calls, while pause and stop are traced on
    	// one side only.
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
