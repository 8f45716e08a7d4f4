/*
 * Shows one circle topic, whose id arrives in the launching intent, with a collapsing header, a
 * tabbed pager of posts and a floating share button, and lets members with suitable roles edit,
 * stick, delete or re-cover it. Network replies reach the activity through ServiceCallback objects
 * that turn each request code into a message id, and two Handlers apply those messages to the
 * views on the main thread. A successful topic load stores the item, builds the header and pager
 * in fillViewContents and reinstalls the scroll listener with measured heights; that listener
 * drives the title bar fade and the share button slide. A cover change runs as a chain: image
 * choice, crop, upload, cover update request, then a reload. Leaving the screen reports to the
 * caller whether the stick state or the membership changed during the visit.
 */
package cn.dradaria.neoshare.circle;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.PrefsUtil;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.edit.CircleTopicEditActivity;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailHeadView;
import cn.dradaria.neoshare.config.StoragePaths;
import cn.dradaria.neoshare.discovery.contest.AutoScrollListBaseFragment;
import cn.dradaria.neoshare.discovery.view.TopicDetailTabLayout;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.listener.ContestServiceListener;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.response.SubjectInfoResponse;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.stat.StatEvents;
import cn.dradaria.neoshare.upload.UploadListener;
import cn.dradaria.neoshare.upload.UploadManager;
import cn.dradaria.neoshare.upload.UploadRequestFactory;
import cn.dradaria.neoshare.upload.UploadTask;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.CropIntents;
import cn.dradaria.neoshare.utils.DebugLog;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.FileUtils;
import cn.dradaria.neoshare.utils.MessageSender;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.ShareHelper;
import cn.dradaria.neoshare.video.VideoPlayer;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayout;

import java.io.File;

/**
 * Besides handling its own clicks, the activity receives scroll direction from the visible list
 * fragment and progress events from the upload manager for the cover upload it starts.
 */
public class CircleTopicDetailActivity extends AbstractActivity implements View.OnClickListener,
        AutoScrollListBaseFragment.ScrollListener, UploadListener {

    private static final String TAG = CircleTopicDetailActivity.class.getSimpleName();

    /**
     * Message ids handled by uiHandler, produced by mgetCircleTopicInfoCallback or
     * sendUpdateFailed; only the handler's switch gives them meaning, so the values just need to
     * stay distinct within that handler.
     */
    private static final int MSG_LOAD_FAILED = 2;
    private static final int MSG_LOAD_SUCCESS = 1;
    private static final int MSG_UPDATE_SUCCESS = 3;
    private static final int MSG_UPDATE_FAILED = 4;
    private static final int MSG_JOIN_SUCCESS = 17;
    private static final int MSG_JOIN_FAILED = 18;
    private static final int MSG_SUBJECT_HAS_BEEN_DELETED = 19;

    /**
     * Ids 49 to 51 and 53 to 55 are sent to deleteHandler by deleteCallback, while the two stick
     * ids below go to uiHandler.
     */
    private static final int MSG_DELETE_SUCCESS = 49;
    private static final int MSG_DELETE_FAILED = 50;
    private static final int MSG_IN_BANNER = 53;
    private static final int MSG_IN_SPLASH = 54;
    private static final int MSG_IN_ALBUM = 55;
    private static final int MSG_STICK_FAILED = 36;
    private static final int MSG_DEFAULT_SUBJECT_CAN_NOT_DELETE = 51;
    private static final int MSG_SUCCESS_STICK = 35;
    /**
     * The header height scales the device width by baseHeightDp / designWidth, so a
     * 1080-pixel-wide screen gets a 600-pixel header before any status bar height is added.
     */
    private final int designWidth = 1080;
    private final int baseHeightDp = 600;
    private String topicId = "";
    /**
     * Set from the first load that returns an item and replaced by later ones; the more button and
     * share button get their click listeners in fillViewContents, which runs only once this is
     * non-null.
     */
    CircleTopicItem topicItem;
    /**
     * Token of the cover upload this activity started; upload callbacks compare against it so
     * events for other uploads are ignored.
     */
    private String uploadToken;
    /**
     * Set when joining succeeds; on leaving, it makes the result carry the member's role.
     */
    private boolean topChanged = false;
    /**
     * True while the share button is mid-slide; show and hide requests arriving then are dropped
     * rather than queued.
     */
    private boolean animating;
    /**
     * Last selected pager tab; fillViewContents restores it after each reload so a refresh does
     * not jump back to the first tab.
     */
    int currentPage;

    /**
     * Stick state seen on the first successful load, with -1 meaning none yet; leaving compares
     * the current state against it.
     */
    private int initialTopState = -1;
    /**
     * When true, leaving starts the main tabs screen or the login screen, depending on login
     * state, instead of setting a result.
     */
    private boolean fromSplash = false;
    private boolean fromNotification = false;//from systemNotification
    private View guideRoot;
    private FrameLayout shareButton;
    PullRefreshLayout refreshLayout;
    private View joinDisableView;
    private LoadingView loadingView;
    private TextView editTopicView;
    private Dialog loadingDialog;
    private View morePopupView;
    private View popupMask;
    private PopupWindow popupWindow;
    private ImageView moreButton;
    private ImageView backButton;
    /**
     * Output file of the pending crop; empty when no crop was launched, in which case a crop
     * result starts no upload.
     */
    private String pendingCoverPath;
    private View topFloatBar;
    private TextView topicNameView;
    private CircleTopicDetailHeadView headerView;
    /**
     * Zero until fillViewContents sets it, together with titleBarHeight and headerHeight;
     * setupScrollListener reads all three at the moment it is installed.
     */
    private int statusBarOffset;
    private TopicDetailTabLayout tabLayout;
    private View emptyTipView;
    private int headerHeight;
    private int titleBarHeight;
    private ViewPager viewPager;
    CircleTopicPagerAdapter pagerAdapter;
    /**
     * Previous scroll offset, kept at zero or above, used to tell scroll direction for the share
     * button.
     */
    private int lastScrollY;
    private BroadcastReceiver photoChangeReceiver;
    private TextView stickTopicView;
    private TextView deleteTopicView;
    private TextView cancelView;
    /**
     * Set in onDestroy and cleared in onResume; uiHandler drops messages while it is true so late
     * network replies do not touch torn-down views.
     */
    private boolean destroyed = false;
    ScrollableLayout scrollLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        // If the base class has already finished the activity during creation, nothing is inflated
        // or registered.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.circle_subject_detail_activity);
        guideRoot = findViewById(R.id.rl_guide_root);
        loadingView = (LoadingView) findViewById(R.id.full_loading_view);
        loadingView.setOnRetryListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retry from the error screen reloads with the full-screen loader shown again.
                loadTopicData(true);
            }
        });
        scrollLayout = (ScrollableLayout) findViewById(R.id.scrolllayout);
        refreshLayout = (PullRefreshLayout) findViewById(R.id.scroll_view);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads without the full-screen loader; the spinner is stopped
                // by whichever uiHandler message the reply produces.
                refreshLayout.startRefreshing();
                loadTopicData(false);
            }
        });

        topFloatBar = findViewById(R.id.top_float_bar);
        // The title bar starts fully transparent; the scroll listener makes it opaque white once
        // the header has scrolled far enough.
        topFloatBar.setBackgroundColor(Color.argb(0, 255, 255, 255));

        shareButton = (FrameLayout) findViewById(R.id.iv_share);
        moreButton = (ImageView) findViewById(R.id.more);
        backButton = (ImageView) findViewById(R.id.back);
        topicNameView = (TextView) findViewById(R.id.circletopic_name);
        // The title text starts hidden and fades in with the scroll fraction.
        topicNameView.setAlpha(0);
        headerView = (CircleTopicDetailHeadView) findViewById(R.id.head_view);
        tabLayout = (TopicDetailTabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.vp_viewPager);
        emptyTipView = findViewById(R.id.empty_post_tip);
        joinDisableView = findViewById(R.id.layout_join_disable);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Releasing the shared video player stops playback that belonged to the tab being
                // left.
                VideoPlayer.INSTANCE.release();
                refreshPages();
                // Rebinds the activity as scroll listener of the newly current page so share
                // button motion follows the visible list.
                notifyPagerSelected();

                // Remembered so a later reload reopens this tab.
                currentPage = position;

                switch (position) {
                case 0:
                    StatEvents.topicDetail.onFirstTabSelected();
                    break;
                case 1:
                    StatEvents.topicDetail.onSecondTabSelected();
                    break;
                default:
                    break;
                }

                // Nested scrolling must follow the visible page, so the scroll layout is pointed
                // at the new page's scrollable container.
                scrollLayout.getScrollHelper().setCurrentScrollableContainer(pagerAdapter.getScrollableContainer(position));
            }
        });
        // The three heights are still zero here, so this first listener has a zero fade range and
        // any positive scroll gives fraction 1; fillViewContents installs a new listener after
        // measuring.
        setupScrollListener();
        addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setStatusBarColor(Color.TRANSPARENT);

        Intent intent = getIntent();
        if (intent != null) {
            topicId = intent.getStringExtra("subject");
            fromSplash = intent.getBooleanExtra("from_splash", false);
            fromNotification = intent.getBooleanExtra("from_sys_notification", false);
        }
        // finish() does not return, so the receiver is still registered and loadTopicData still
        // runs; getCircleTopicInfo then sends no request because the id is empty.
        if (TextUtils.isEmpty(topicId)) {
            finish();
        }
        if (photoChangeReceiver == null) {
            photoChangeReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("PHOTO_CHANGE")) {
                        String type = intent.getStringExtra("type");
                        // For a deleted or removed feed, topic info is fetched again so counts
                        // update, while the feed is dropped from the local lists at once instead
                        // of waiting for that reply.
                        if ("photo_delete".equals(type) || "remove_feed_from_circle".equals(type)) {
                            String feedId = intent.getStringExtra("feed_id");
                            getCircleTopicInfo();
                            // pagerAdapter stays null until the first successful load, so the
                            // local list update is skipped before then.
                            if (pagerAdapter != null) {
                                pagerAdapter.removeFeed(feedId);
                            }
                            refreshPages();
                        }
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("PHOTO_CHANGE");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(photoChangeReceiver, filter);
        loadTopicData(true);
    }

    /**
     * Makes this activity the ScrollListener of the current page so onScrolledUp and
     * onScrolledDown come from the visible list; does nothing before the adapter exists.
     */
    final void notifyPagerSelected() {
        if (pagerAdapter != null) {
            pagerAdapter.bindScrollListener(viewPager.getCurrentItem(), this);
        }

    }

    private void setupScrollListener() {
        // a is the scroll distance until the header meets the title bar and hah is half of it, so
        // the title fades in over the second half. Example: header 800, status bar 60, title bar
        // 132 gives a = 608, hah = 304; at currentY 456 the fraction is (152 * 1000 / 304) / 1000
        // = 0.5, and from 608 on it is 1.
        final int a = headerHeight - statusBarOffset - titleBarHeight;
        final int hah = a / 2;
        // The layout's top offset is the full bar height, status bar included.
        scrollLayout.setTopOffset(statusBarOffset + titleBarHeight);
        scrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {

            @Override
            public void onScroll(int currentY, int maxY) {
                float fraction = 0;
                DebugLog.log(TAG, "onScroll# y: " + currentY + " maxY: " + maxY);
                tabLayout.onScroll(currentY, maxY);
                // fade the title bar in over the second half of the header
                if (currentY - (a - hah) > 0) {
                    if (a - currentY > 0) {
                        // Integer division happens before the float cast, so the fraction keeps
                        // three decimals; with an odd a, a - hah is the larger half, e.g. a = 601
                        // starts the fade after 301.
                        fraction = (float) ((currentY - (a - hah)) * 1000 / (hah)) / 1000;
                    } else {
                        fraction = 1;
                    }
                } else {
                    fraction = 0;
                }
                // Icons switch to their dark versions once fraction exceeds 0.3, while the bar
                // background flips from transparent to opaque white only at exactly 1, not
                // gradually.
                if (fraction > 0.3F) {
                    backButton.setImageResource(R.drawable.ic_action_back_dark);
                    moreButton.setImageResource(R.drawable.ic_action_circle_setting_dark);
                } else {
                    backButton.setImageResource(R.drawable.white_back);
                    moreButton.setImageResource(R.drawable.banner_more);
                }
                if (fraction == 1) {
                    topFloatBar.setBackgroundColor(Color.argb(255, 255, 255, 255));
                } else {
                    topFloatBar.setBackgroundColor(Color.argb(0, 255, 255, 255));
                }
                topicNameView.setAlpha(fraction);
                headerView.onScroll(currentY, fraction);

                // A scroll back to the very top is passed on to the adapter.
                if (currentY == 0 && pagerAdapter != null) {
                    pagerAdapter.onScrollTop();
                }
                // Scrolling down hides the share button and scrolling up shows it; an unchanged
                // offset leaves it as it is.
                if (currentY > lastScrollY) {
                    hideShareButton();
                }
                if (currentY < lastScrollY) {
                    showShareButton();
                }
                // Clamping keeps overscroll from counting as motion: after currentY -20 the stored
                // value is 0, so the bounce back to 0 does not look like a downward scroll and
                // hide the button.
                lastScrollY = currentY < 0 ? 0 : currentY;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset so messages are handled again after the activity returns to the foreground.
        destroyed = false;
    }

    @Override
    protected void onDestroy() {
        if (photoChangeReceiver != null) {
            unregisterReceiver(photoChangeReceiver);
        }
        destroyed = true;
        // Drops queued messages so nothing runs against views after teardown; the destroyed flag
        // covers messages that arrive later.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * firstTime shows the full-screen loader. When login is required, the fetch waits for
     * CircleService to report through the listener, and a failure there shows the error screen;
     * otherwise the fetch starts at once.
     */
    final void loadTopicData(boolean firstTime) {
        AppLog.debug(TAG, "------------>refresh");
        if (firstTime) {
            loadingView.showLoading();
        }
        if (LoginHelper.isLoginRequired(XApplication.getContext())) {
            ContestServiceListener serviceListener = new ContestServiceListener() {

                @Override
                public void onSuccess() {
                    getCircleTopicInfo();
                }

                @Override
                public void onError() {
                    refreshLayout.setRefreshing(false);
                    loadingView.showError(R.string.detail_network_error);
                }
            };
            CircleService.INSTANCE.addServiceListener(serviceListener);
        } else {
            getCircleTopicInfo();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug(TAG, "---->onActivityResult,resultCode=" + resultCode + ";requestCode=" + requestCode);
        // Only RESULT_OK results are handled; other result codes fall to the default branch and do
        // nothing.
        switch (resultCode) {
        case RESULT_OK:
            switch (requestCode) {
            case 52:
                // 52 is the request code of the edit screen launched from the popup, so a saved
                // edit reloads the topic.
                loadTopicData(false);
                break;
            case 32973:
                // Delegated to the login manager and, when present, the share helper's auth
                // handler.
                LoginManager.getInstance().handleActivityResult(requestCode, resultCode, data);
                if (ShareHelper.getInstance() != null && ShareHelper.getInstance().getAuthHandler() != null) {
                    (ShareHelper.getInstance().getAuthHandler()).authorizeCallBack(requestCode, resultCode, data);
                }
                break;
            case 65:
                // The chosen image is prepared and sent to the cropper; pendingCoverPath records
                // the crop output file, or stays empty if external storage is unavailable.
                String path = data.getStringExtra("selected_backgroud_path");
                if (!TextUtils.isEmpty(path)) {
                    CropIntents.prepareImage(this, path);
                    pendingCoverPath = prepareCropPath(path);
                }
                break;
            case 64:
                // Here the header's current image path is the crop source.
                String coverPath = headerView.getImagePath();
                if (!TextUtils.isEmpty(coverPath)) {
                    // launch cropper
                    CropIntents.prepareImage(this, coverPath);
                    pendingCoverPath = prepareCropPath(coverPath);
                }
                break;
            case 66:
                // 66 is the crop request launched by prepareCropPath. The upload starts only when
                // a crop file was set up; the token is stored before the task is queued so
                // listener events can be matched, and the dialog stays up until the update
                // succeeds or fails.
                if (data != null && !TextUtils.isEmpty(pendingCoverPath)) {
                    loadingDialog = CommonUtils.showLoadingDialog(this, XApplication.getXResource().getString(R.string.cover_upload));
                    UploadRequestFactory.UploadRequest request = new UploadRequestFactory.UploadRequest();
                    request.path = pendingCoverPath;
                    request.type = UploadTask.UploadType.SUBJECT_COVER_PHOTO;
                    UploadTask uploadTask = UploadRequestFactory.createTask(request);
                    uploadToken = uploadTask.getToken();
                    UploadManager.getInstance().addListener(this);
                    UploadManager.getInstance().addTask(uploadTask);
                }
                break;
            default:
                break;
            }
        default:
            break;
        }
    }

    /**
     * The reply is handled by mgetCircleTopicInfoCallback, which turns it into a uiHandler
     * message.
     */
    final void getCircleTopicInfo() {
        AppLog.debug(TAG, "---->getCircleTopicInfo id:" + topicId);
        if (!TextUtils.isEmpty(topicId)) {
            CircleService.INSTANCE.getSubjectInfo(topicId, mgetCircleTopicInfoCallback);
        }

    }

    /**
     * Asks every page to reload its content; no-op before the first successful load.
     */
    final void refreshPages() {
        if (pagerAdapter != null) {
            pagerAdapter.refresh();
        }
    }

    /**
     * Passes the topic label as the circle_topic extra; it dereferences topicItem, which the share
     * button's listener checks first.
     */
    protected final void openImageSelection() {
        UmengEventTracker.TopicDetailEvents.joinTopic();
        Intent intent = new Intent();
        intent.setClass(XApplication.getContext(), ImageSelectionActivity.class);
        intent.putExtra("circle_topic", topicItem.getTopicLabel());
        startActivity(intent);
    }

    /**
     * Returns true and shows the login prompt when the user must log in; callers go on only when
     * it returns false.
     */
    final boolean checkLoginRequired() {
        boolean required = LoginHelper.isLoginRequired(XApplication.getContext());
        if (required) {
            CommonUtils.showLoginPrompt(this);
        }
        return required;
    }

    public final void setEmptyTipVisible(boolean visible) {
        if (visible) {
            emptyTipView.setVisibility(View.VISIBLE);
        } else {
            emptyTipView.setVisibility(View.GONE);
        }
    }

    private void hideShareButton() {
        // Starts only from rest (translation 0) and when no slide is running; the button moves 54
        // dp down in 150 ms linearly, and the listener clears animating at the end.
        if (!animating && shareButton.getTranslationY() == 0) {
            animating = true;
            shareButton.animate().translationY(CommonUtils.dpToPx(getContext(), 54)).setDuration(150)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            animating = false;
                        }
                    }).setInterpolator(new LinearInterpolator());
        }
    }

    private void showShareButton() {
        // Mirror of hideShareButton: only acts when the button is displaced and idle, sliding it
        // back to 0 over 150 ms.
        if (!animating && shareButton.getTranslationY() != 0) {
            animating = true;
            shareButton.animate().translationY(0).setDuration(150).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animating = false;
                }
            }).setInterpolator(new LinearInterpolator());
        }
    }

    private void updateActionViews() {

        // With an item, sharing is enabled and the join-disabled overlay is hidden; without one,
        // the reverse.
        if (topicItem != null) {
            shareButton.setClickable(true);
            joinDisableView.setVisibility(View.GONE);

        } else {

            shareButton.setClickable(false);
            joinDisableView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The header is bound to the stored topicItem field, and the tab title shows its post count
     * with negative counts shown as 0.
     */
    private void updateTopicViews(CircleTopicItem item) {
        if (item != null) {
            updateActionViews();
            headerView.bindTopicItem(topicItem);
        }
        tabLayout.setTabTitle(XApplication.getXResource().getString(R.string.profile_post,
                CommonUtils.formatCount(Math.max(topicItem.getPostCount(), 0))));
    }

    private void fillViewContents() {
        // computeHeaderHeight also resizes the immersive status bar view as a side effect.
        float coverHeight = computeHeaderHeight();
        // A blank description gets the smaller extra height on top of the cover height.
        float headerMaxHeight = (TextUtils.isEmpty(topicItem.getDescription().trim())
                ? XApplication.getXResource().getDimension(R.dimen.dimen_240)
                : XApplication.getXResource().getDimension(R.dimen.dimen_540)) + coverHeight;
        headerView.setup(this, topicItem, coverHeight, headerMaxHeight);
        headerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false consumes nothing, so the header's normal touch handling and
                // scrolling continue.
                return false;
            }
        });
        topicNameView.setText("#" + topicItem.getName() + "#");
        // In immersive mode the bar grows by the status bar height and pads its content below it.
        if (CommonUtils.isImmersiveSupported()) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) topFloatBar.getLayoutParams();
            layoutParams.height = CommonUtils.dpToPx(getContext(), 44.0F) + XApplication.getStatusBarHeight();
            topFloatBar.setLayoutParams(layoutParams);
            topFloatBar.setPadding(0, XApplication.getStatusBarHeight(), 0, 0);
        }
        moreButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        int role = topicItem.getMemberInfo().getRole();
        // The more menu is offered only to roles 1 and 2.
        if (role != 1 && role != 2) {
            moreButton.setVisibility(View.GONE);
        } else {
            moreButton.setVisibility(View.VISIBLE);
        }
        updateActionViews();
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // checkLoginRequired shows the prompt itself when login is needed, so the picker
                // opens only for a logged-in user with a loaded topic.
                if (!checkLoginRequired() && topicItem != null) {
                    if (!LoginHelper.isLoginRequired(XApplication.getContext())) {
                        openImageSelection();
                    } else {
                        CommonUtils.showLoginPrompt(CircleTopicDetailActivity.this);
                    }
                }
            }
        });
        // Heights are measured here and the scroll listener is reinstalled so its fade range uses
        // them instead of zeros.
        statusBarOffset = CommonUtils.isImmersiveSupported() ? XApplication.getStatusBarHeight() : 0;
        titleBarHeight = CommonUtils.dpToPx(getContext(), 44.0F);
        headerHeight = computeHeaderHeight();
        setupScrollListener();
        // The adapter is built once with the topic id and the first item; later loads reset it
        // instead.
        if (pagerAdapter == null) {
            pagerAdapter = new CircleTopicPagerAdapter(getSupportFragmentManager(), topicId, topicItem);
        } else {
            pagerAdapter.reset();
        }
        // The adapter must be attached before setCurrentItem and the container lookup, otherwise
        // the page index refers to nothing.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);
        refreshPages();
        tabLayout.setupWithViewPager(viewPager);
        scrollLayout.getScrollHelper().setCurrentScrollableContainer(pagerAdapter.getScrollableContainer(currentPage));
        notifyPagerSelected();
    }

    /**
     * Nulling the reference makes a second call a no-op.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public final void showGuideIfNeeded() {
        Context context = XApplication.getContext();
        // The preference defaults to true, so the guide appears until it is dismissed once;
        // sharing is disabled while it is visible.
        boolean firstTime = PrefsUtil.getBoolean(context, "GUIDE_FIRST_TIME_NO_FEED", true);
        if (firstTime) {
            guideRoot.setVisibility(View.VISIBLE);
            guideRoot.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissGuide();
                }
            });
            if (shareButton != null) {
                shareButton.setClickable(false);
            }
        }
    }

    private void dismissGuide() {
        // Storing false keeps the guide from appearing again.
        PrefsUtil.putBoolean(XApplication.getContext(), "GUIDE_FIRST_TIME_NO_FEED", false);
        guideRoot.setVisibility(View.GONE);
        if (shareButton != null) {
            shareButton.setClickable(true);
        }
    }

    private int computeHeaderHeight() {
        // Integer math: a 1440-pixel-wide device gets 1440 * 600 / 1080 = 800; in immersive mode
        // the status bar height is added, e.g. 800 + 60 = 860, and the status bar view is sized to
        // dimen_370.
        int height = (XApplication.getDeviceWidth() * baseHeightDp) / designWidth;
        if (CommonUtils.isImmersiveSupported()) {
            View statusBar = findViewById(R.id.immersive_status_bar);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) statusBar.getLayoutParams();
            params.height = XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_370);
            statusBar.setLayoutParams(params);
            return height + XApplication.getStatusBarHeight();
        } else {
            return height;
        }
    }

    /**
     * Created during construction on the main thread, so messages sent from service callbacks are
     * handled there; each case updates views for one reply type.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (destroyed) {
                return;
            }
            switch (msg.what) {
            case MSG_UPDATE_FAILED:
                dismissLoadingDialog();
                Object errorCode = msg.obj;
                // A specific message code from the update response selects the default-topic
                // toast; any other failure, including upload errors that carry no object, shows
                // the generic cover failure toast.
                if (errorCode != null && "900018".equals(errorCode)) {
                    ToastUtil.show(R.string.default_topic_cannot_edit);
                } else {
                    ToastUtil.show(XApplication.getXResource().getString(R.string.update_cover_fail));
                }
                break;
            case MSG_UPDATE_SUCCESS:
                dismissLoadingDialog();
                // Refetching after a cover update shows the new cover.
                getCircleTopicInfo();
                break;
            case MSG_LOAD_FAILED:
                // The error screen appears only during a first load; a failed pull-to-refresh just
                // stops the spinner and keeps the content.
                if (loadingView.isShown()) {
                    if (!NetworkUtils.isNetworkAvailable()) {
                        loadingView.showError(R.string.network_error);
                    } else {
                        loadingView.showError(R.string.detail_network_error);
                    }
                }
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                break;
            case MSG_LOAD_SUCCESS: {
                if (loadingView.isShown()) {
                    loadingView.hideLoading();
                }
                CircleTopicItem topicItem = (CircleTopicItem) msg.obj;
                if (topicItem != null) {
                    // Only the first loaded state is kept, so leaving can tell whether sticking
                    // changed during the visit.
                    if (initialTopState == -1) {
                        initialTopState = topicItem.getTopState();
                    }
                    CircleTopicDetailActivity.this.topicItem = topicItem;
                    if (fromNotification && topicItem.getName() != null) {
                        StatEvents.notification.onTopicOpened(topicItem.getName());
                    }
                }
                // fillViewContents reads the topicItem field, so nothing is filled until a load
                // has supplied an item.
                if (CircleTopicDetailActivity.this.topicItem == null) {
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                    updateActionViews();
                    break;
                }
                fillViewContents();
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                // With no new item, updateTopicViews(null) only rewrites the tab title from the
                // stored item.
                if (topicItem == null) {
                    updateTopicViews(null);
                    return;
                } else {
                    updateTopicViews(topicItem);
                }
                break;
            }
            case MSG_JOIN_FAILED:
                ToastUtil.show(R.string.join_circle_fail);
                break;
            case MSG_SUBJECT_HAS_BEEN_DELETED:
                // The deleted notice replaces the loader only during a first load, but the toast
                // is shown on every such reply.
                if (loadingView.isShown()) {
                    loadingView.showError(R.string.circle_topic_has_been_deleted);
                }
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                ToastUtil.show(R.string.circle_topic_has_been_deleted);
                break;
            case MSG_JOIN_SUCCESS:
                // Joining marks membership changed and sets role 3 locally without a reload.
                topChanged = true;
                topicItem.getMemberInfo().setRole(3);
                updateActionViews();
                break;
            case MSG_SUCCESS_STICK:
                if (topicItem != null) {
                    // The toast is picked from the state before the flip; the state then flips 0
                    // to 1 and any other value to 0, and the header is rebound without a refetch.
                    ToastUtil.show(topicItem.getTopState() == 0 ? R.string.stick_topic_success : R.string.cancel_stick_topic_success);
                    topicItem.setTopState(topicItem.getTopState() == 0 ? 1 : 0);
                    headerView.bindTopicItem(topicItem);
                    tabLayout.setTabTitle(XApplication.getXResource().getString(R.string.profile_post,
                            CommonUtils.formatCount(Math.max(topicItem.getPostCount(), 0))));
                }
                break;
            case MSG_STICK_FAILED:
                if (topicItem != null) {
                    // The state was not changed, so the toast matches the action that was
                    // attempted.
                    ToastUtil.show(topicItem.getTopState() == 0 ? R.string.stick_topic_fail : R.string.cancel_stick_topic_fail);
                }
                break;
            default:
                break;

            }
        }
    };

    /**
     * Shared by the subject info, join, cover update and stick requests; requestCode selects the
     * parser and message id, and an unknown code leaves what at -1, which uiHandler's default case
     * ignores.
     */
    private ServiceCallback mgetCircleTopicInfoCallback = new ServiceCallback() {
        @Override
        public void onSuccess(String data, String requestCode) {
            AppLog.log(TAG, "------->onComplete data: " + data + "requestCode:" + requestCode);
            int what = -1;
            Object obj = null;
            if ("get_subject_info".equals(requestCode)) {
                SubjectInfoResponse response = new SubjectInfoResponse();
                response.parse(data);
                // Subject info uses result code 1 for success; one specific message string marks a
                // deleted topic, and everything else is a load failure.
                if (response.getResultCode() == 1) {
                    what = MSG_LOAD_SUCCESS;
                    obj = response.getTopicItem();
                } else {
                    if ("1110".equals(response.getMessage())) {
                        what = MSG_SUBJECT_HAS_BEEN_DELETED;
                    } else {
                        what = MSG_LOAD_FAILED;
                    }
                }
            } else if ("join_circle".equals(requestCode)) {
                JsonBaseParser response = new JsonBaseParser();
                response.onRawResponse(data);
                // The other replies use error code 1 from JsonBaseParser as success.
                if (response.getErrorCode() == 1) {
                    what = MSG_JOIN_SUCCESS;
                } else {
                    what = MSG_JOIN_FAILED;
                }
            } else if ("update_circle_subject".equals(requestCode)) {
                JsonBaseParser response = new JsonBaseParser();
                response.onRawResponse(data);
                if (response.getErrorCode() == 1) {
                    what = MSG_UPDATE_SUCCESS;
                } else {
                    what = MSG_UPDATE_FAILED;
                    // The failure carries the response message so uiHandler can choose the toast.
                    obj = response.getMessage();
                }
            } else if ("request_set_top_topic".equals(requestCode)) {
                JsonBaseParser response = new JsonBaseParser();
                response.onRawResponse(data);
                if (response.getErrorCode() == 1) {
                    what = MSG_SUCCESS_STICK;
                } else {
                    what = MSG_STICK_FAILED;
                }
            }

            // obj is non-null only for a loaded item or an update failure message.
            if (obj != null) {
                MessageSender.sendMessage(uiHandler, what, obj);
            } else {
                MessageSender.sendMessage(uiHandler, what, null);
            }
        }

        @Override
        public void onError(ServiceError e, String requestCode) {
            AppLog.debug("circle", "---------->onError requestCode: " + requestCode);
            // Each request code maps to its failure message, so the loader, spinner or toast for
            // that action is reset.
            int what = -1;
            if ("get_subject_info".equals(requestCode)) {
                what = MSG_LOAD_FAILED;
            } else if ("join_circle".equals(requestCode)) {
                what = MSG_JOIN_FAILED;
            } else if ("update_circle_subject".equals(requestCode)) {
                what = MSG_UPDATE_FAILED;
            } else if ("request_set_top_topic".equals(requestCode)) {
                what = MSG_STICK_FAILED;
            }
            MessageSender.sendMessage(uiHandler, what, null);
        }
    };

    private String prepareCropPath(String dest) {
        String path = "";
        // Without mounted external storage, no crop is launched and the empty path is returned.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File f = new File(StoragePaths.CROP_DIR);
            if (!f.exists()) {
                f.mkdirs();
            }
            // A fresh file name from FileUtils keeps successive crops from overwriting each other.
            path = StoragePaths.CROP_DIR + FileUtils.createImageName();
            View coverImg = headerView.getCoverImg();
            // Passes 1080 and 744 along with the cover view's current width and height to the crop
            // intent; the result comes back under request code 66.
            Intent intent = CropIntents.createCropIntent(new File(dest), new File(path), 1080, 744,
                    coverImg.getWidth(), coverImg.getHeight());
            startActivityForResult(intent, 66);
        }
        return path;
    }

    private void sendUpdateFailed() {
        // A null object makes uiHandler show the generic cover failure toast.
        MessageSender.sendMessage(uiHandler, MSG_UPDATE_FAILED, null);
    }

    @Override
    public void onBackPressed() {
        // A visible guide is dismissed first, and the screen stays open.
        if (guideRoot != null && guideRoot.getVisibility() == View.VISIBLE) {
            dismissGuide();
            return;
        } else {
            // Coming from the splash screen, leaving opens the main tabs or the login screen
            // depending on login state.
            if (fromSplash) {
                if (LoginHelper.isLoggedIn(this)) {
                    startActivity(new Intent(this, FragmentTabsActivity.class));
                } else {
                    startActivity(new Intent(this, NubiaLoginActivity.class));
                }

            } else {
                // This local shadows the field: it reports only a stick state change, while the
                // field adds circle_role for a join; a result is set only when either changed.
                boolean topChanged = false;
                if (topicItem != null && initialTopState != topicItem.getTopState()) {
                    topChanged = true;
                }
                if (topChanged || CircleTopicDetailActivity.this.topChanged) {
                    Intent intent = new Intent();
                    intent.putExtra("isTopChanged", topChanged);
                    if (CircleTopicDetailActivity.this.topChanged) {
                        intent.putExtra("circle_role", topicItem.getMemberInfo().getRole());
                    }
                    setResult(RESULT_OK, intent);
                }
            }
            // super.onBackPressed closes the activity in every branch except the guide one.
            super.onBackPressed();
        }
    }

    /**
     * Reverses the enter animation: the content plays its exit animation and the mask fades from
     * 0.5 to 0 over 200 ms.
     */
    private void dismissMorePopup() {
        View content = morePopupView.findViewById(R.id.content);
        Animation theAnimation = AnimationUtils.loadAnimation(mContext, R.anim.feedlist_more_dialog_exit_animation);
        theAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        theAnimation.setFillAfter(true);
        content.startAnimation(theAnimation);
        AlphaAnimation animation = new AlphaAnimation(0.5f, 0.0f);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        popupMask.setBackgroundColor(mContext.getResources().getColor(R.color.aa000000));
        popupMask.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The popup is dismissed only when the mask fade ends, so the exit animation stays
                // visible.
                popupWindow.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Used by the back branch in the same way as the local in onBackPressed.
        boolean topChanged = false;
        switch (v.getId()) {
        case R.id.back:
            if (guideRoot != null && guideRoot.getVisibility() == View.VISIBLE) {
                dismissGuide();
                return;
            } else {
                if (fromSplash) {
                    if (LoginHelper.isLoggedIn(this)) {
                        startActivity(new Intent(this, FragmentTabsActivity.class));
                    } else {
                        startActivity(new Intent(this, NubiaLoginActivity.class));
                    }
                } else {
                    topChanged = false;
                    if (topicItem != null && initialTopState != topicItem.getTopState()) {
                        topChanged = true;
                    }
                    if (topChanged || CircleTopicDetailActivity.this.topChanged) {
                        Intent intent = new Intent();
                        intent.putExtra("isTopChanged", topChanged);
                        if (CircleTopicDetailActivity.this.topChanged) {
                            intent.putExtra("circle_role", topicItem.getMemberInfo().getRole());
                        }
                        setResult(RESULT_OK, intent);
                    }
                }
                finish();
            }
            break;
        case R.id.more:
            // Built once; every item routes its clicks back into this onClick.
            if (popupWindow == null) {
                popupWindow = new PopupWindow(this);
                morePopupView = LayoutInflater.from(mContext).inflate(R.layout.circle_topic_more, null);
                popupMask = morePopupView.findViewById(R.id.alpha);
                popupMask.setOnClickListener(this);
                editTopicView = (TextView) morePopupView.findViewById(R.id.edit_topic);
                editTopicView.setOnClickListener(this);
                stickTopicView = (TextView) morePopupView.findViewById(R.id.stick_topic);
                stickTopicView.setOnClickListener(this);
                deleteTopicView = (TextView) morePopupView.findViewById(R.id.delete_topic);
                deleteTopicView.setOnClickListener(this);
                cancelView = (TextView) morePopupView.findViewById(R.id.cancel);
                cancelView.setOnClickListener(this);
                popupWindow.setContentView(morePopupView);
                popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new ColorDrawable());
            }
            // The stick label is refreshed on every open from the current state.
            if (topicItem.getTopState() == 0) {
                stickTopicView.setText(R.string.stick_topic);
            } else {
                stickTopicView.setText(R.string.cancel_stick_topic);
            }
            // A second tap on the more button closes the popup without animation.
            if (!popupWindow.isShowing()) {
                // Shown full screen anchored to the cover view; the content slides in and the mask
                // fades to half opacity over 300 ms.
                popupWindow.showAtLocation(headerView.getCoverImg(), Gravity.LEFT, 0, 0);
                View content = morePopupView.findViewById(R.id.content);
                Animation theAnimation = AnimationUtils.loadAnimation(mContext, R.anim.feedlist_more_dialog_enter_animation);
                theAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                theAnimation.setFillAfter(true);
                content.startAnimation(theAnimation);
                AlphaAnimation animation = new AlphaAnimation(0.0f, 0.5f);
                animation.setDuration(300);
                animation.setFillAfter(true);
                popupMask.setBackgroundColor(mContext.getResources().getColor(R.color.aa000000));
                popupMask.startAnimation(animation);
            } else {
                popupWindow.dismiss();
            }

            break;
        case R.id.edit_topic:
            // Default topics are refused before the popup closes.
            if (topicItem.isDefaultTopic()) {
                ToastUtil.show(R.string.default_topic_cannot_edit);
                return;
            }
            dismissMorePopup();
            Intent intent = new Intent(CircleTopicDetailActivity.this, CircleTopicEditActivity.class);
            UmengEventTracker.CircleManageEvents.editTopic();
            intent.putExtra("circle_id", topicItem.getCircleId());
            intent.putExtra("subject", topicItem.getSubjectId());
            intent.putExtra("circle_topic_cover", topicItem.getCover());
            intent.putExtra("topic_name", topicItem.getName());
            intent.putExtra("topic_desc", topicItem.getDescription());
            // A successful edit returns RESULT_OK under 52, which reloads the topic.
            startActivityForResult(intent, 52);
            break;
        case R.id.cancel:
        case R.id.alpha:
            dismissMorePopup();
            break;
        case R.id.stick_topic:
            if (!checkLoginRequired()) {
                dismissMorePopup();
                String subject = topicItem.getSubjectId();
                // The request asks for the opposite of the current state: 1 when it is 0,
                // otherwise 0.
                int stick = 1;
                if (topicItem.getTopState() == 0) {
                    stick = 1;
                } else {
                    UmengEventTracker.CircleManageEvents.setTopTopic();
                    stick = 0;
                }
                CircleService.INSTANCE.setTopTopic(subject, stick, "request_set_top_topic", mgetCircleTopicInfoCallback);
            }
            break;
        case R.id.delete_topic:
            if (!checkLoginRequired()) {
                if (topicItem != null) {
                    dismissMorePopup();
                    // Confirming deletes through topicItem.deleteTopic with deleteCallback; the
                    // negative button does nothing.
                    DialogUtils.showConfirmDialog(CircleTopicDetailActivity.this, R.string.confirm_delete_topic, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            UmengEventTracker.CircleManageEvents.deleteTopic();
                            topicItem.deleteTopic(deleteCallback);
                        }
                    }, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                        }
                    });
                } else {
                    // Without a loaded topic, deletion is refused with a toast.
                    ToastUtil.show(R.string.delete_topic_condition);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Handles only delete_circle_topic replies: error code 1 is success, specific message codes
     * map to specific refusals, and anything else is a generic failure.
     */
    ServiceCallback deleteCallback = new ServiceCallback() {

        @Override
        public void onSuccess(String data, String requestCode) {
            if ("delete_circle_topic".equals(requestCode)) {
                int msgId = MSG_DELETE_FAILED;
                JsonBaseParser response = new JsonBaseParser();
                response.onRawResponse(data);
                if (response.getErrorCode() == 1) {
                    msgId = MSG_DELETE_SUCCESS;
                } else if ("900008".equals(response.getMessage())) {
                    msgId = MSG_DEFAULT_SUBJECT_CAN_NOT_DELETE;
                } else if ("900022".equals(response.getMessage())) {
                    msgId = MSG_IN_BANNER;
                } else if ("900023".equals(response.getMessage())) {
                    msgId = MSG_IN_SPLASH;
                } else if ("900024".equals(response.getMessage())) {
                    msgId = MSG_IN_ALBUM;
                }
                MessageSender.sendMessage(deleteHandler, msgId, null);
            }
        }

        @Override
        public void onError(ServiceError e, String requestCode) {
            if ("delete_circle_topic".equals(requestCode)) {
                MessageSender.sendMessage(deleteHandler, MSG_DELETE_FAILED, null);
            }
        }
    };

    private Handler deleteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_DELETE_SUCCESS:
                // On success the topic is removed locally, a broadcast carries its subject id so
                // other screens can react, and the screen closes.
                CommonUtils.removeTopicLocal(topicItem.getTopicLabel());
                Intent intent = new Intent("delete_circle_topic");
                intent.putExtra("subject", topicItem.getSubjectId());
                sendBroadcast(intent);
                finish();
                break;
            case MSG_DELETE_FAILED:
                ToastUtil.show(R.string.delete_circle_topic_fail);
                break;
            case MSG_IN_BANNER:
                ToastUtil.show(R.string.circle_topic_in_banner);
                break;
            case MSG_IN_SPLASH:
                ToastUtil.show(R.string.circle_topic_in_splash);
                break;
            case MSG_IN_ALBUM:
                ToastUtil.show(R.string.circle_topic_in_album);
                break;
            case MSG_DEFAULT_SUBJECT_CAN_NOT_DELETE:
                ToastUtil.show(R.string.default_subject_can_not_delete);
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onAuthError(String token, String errorInfo) {
        AppLog.debug(TAG, "------>onAuthError");
        if (token.equals(uploadToken)) {
            UploadManager.getInstance().stopUpload();
            UploadManager.getInstance().removeListener(this);
            sendUpdateFailed();
        }
    }

    @Override
    public void onUploadError(String token, String errorInfo) {
        AppLog.debug(TAG, "------>onUploadError");
        if (token.equals(uploadToken)) {
            UploadManager.getInstance().stopUpload();
            UploadManager.getInstance().removeListener(this);
            sendUpdateFailed();
        }
    }

    @Override
    public void onUploadStart(String token) {

    }

    @Override
    public void onUploadProgress(String token, Object progress) {

    }

    @Override
    public void onUploadSuccess(String token, Object result) {
        AppLog.debug(TAG, "------>onUploadSucc");
        if (token.equals(uploadToken)) {
            UploadManager.getInstance().stopUpload();
            UploadManager.getInstance().removeListener(this);
            CircleService.INSTANCE.updateCover(topicId, (String) result, uploadToken, mgetCircleTopicInfoCallback);
        }
    }

    @Override
    public void onScrolledUp() {
        showShareButton();
    }

    @Override
    public void onScrolledDown() {
        hideShareButton();
    }

}
