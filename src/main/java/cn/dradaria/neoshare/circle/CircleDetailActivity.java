/*
 * Shows one circle's detail screen: a collapsing header, a tab strip over a two-page pager of
 * fragments, a floating top bar and a bottom action bar. onCreate reads the circle id from the
 * intent and finishes when it is empty. Otherwise it builds the views and calls loadCircle.
 * CircleDetailLoader reports back through the Callback methods, which store circleItem and call
 * updateViews to redraw the header and pick the bottom bar's action. Settings, joining, topic
 * creation and cover changes start activities or loader calls, and their results return through
 * onActivityResult, the upload listener methods or the shared handler. The receiver registered in
 * onCreate passes photo and topic changes to the pager adapter until onDestroy unregisters it.
 */
package cn.dradaria.neoshare.circle;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.app.Activity;
import android.app.Dialog;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.config.StoragePaths;
import cn.dradaria.neoshare.circle.loader.CircleDetailLoader;
import cn.dradaria.neoshare.circle.view.CircleDetailHeadView;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.stats.Statistics;
import cn.dradaria.neoshare.upload.UploadListener;
import cn.dradaria.neoshare.upload.UploadManager;
import cn.dradaria.neoshare.upload.UploadRequestFactory;
import cn.dradaria.neoshare.upload.UploadTask;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.listener.ContestServiceListener;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.CropIntents;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.FileUtils;
import cn.dradaria.neoshare.utils.MessageSender;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.TimeFormatter;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshHelper;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableChildren;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayout;
import cn.dradaria.neoshare.view.tabs.PagerSlidingTabStrip;

import java.io.File;
import java.util.List;

/**
 * Acts as the loader's callback and as an upload listener; the listener role only lasts from
 * submitting a cover upload until that upload's result arrives.
 */
public class CircleDetailActivity extends AbstractActivity implements
        CircleDetailLoader.Callback, UploadListener {

    protected ScrollableLayout scrollableLayout;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    /**
     * Holds the two page fragments; the scroll listener, the page listener and the receiver all
     * act through it.
     */
    protected CircleDetailViewPagerAdapter pagerAdapter;
    private PullRefreshLayout refreshLayout;
    /**
     * Drives the bottom bar in createTopicParent. updateViews shows it and sets it as the refresh
     * layout's pull listener for non-members and for owners or admins, and hides it for other
     * members.
     */
    private PullToRefreshHelper pullToRefreshHelper;
    private FrameLayout createTopicParent;
    private TextView createTopicView;
    CircleDetailHeadView headView;

    /*悬浮导航栏*/
    View topFloatBar;
    ImageView settingButton;
    ImageView backButton;
    TextView nameView;

    private LoadingView loadingView;
    private Dialog uploadDialog;

    /**
     * Required intent extra; an empty value finishes the activity before the receiver or loader
     * callbacks are set up.
     */
    String circleId;
    /**
     * Null until the loader's first onLoadSuccess or onCircleUpdated call; updateViews does
     * nothing while it is null.
     */
    CircleItem circleItem;
    CircleDetailLoader presenter;
    /**
     * Created and registered once in onCreate; stays null when onCreate returns early, which is
     * why onDestroy checks it before unregistering.
     */
    private BroadcastReceiver receiver;
    /**
     * Crop output file chosen by startCoverCrop; the request-66 branch uploads it, and an empty
     * value there skips the upload.
     */
    private String coverPath;
    /**
     * Id of the cover upload in flight; the upload callbacks ignore results for any other id.
     */
    private String uploadTaskId;
    /**
     * Zero when immersive mode is unsupported, so the sticky offset and the scroll range then
     * ignore the status bar.
     */
    private int statusBarHeight;
    private int headHeight;

    /**
     * Handler message codes; codes 3 and 4 for upload results are used as literals.
     */
    private final int messageJoinSuccess = 5;
    private final int messageJoinFailed = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        if (!isFinishing()) {
            setContentView(R.layout.circle_detail_activity);
            showBackView();
            addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            setStatusBarColor(Color.TRANSPARENT);
            circleId = getIntent().getStringExtra("circle_id");
            fromSysNotification = getIntent().getBooleanExtra("from_sys_notification", false);
            AppLog.log("ct-->mCircleId = " + circleId);
            if (TextUtils.isEmpty(circleId)) {
                finish();
                return;
            }
            presenter = new CircleDetailLoader(circleId, this);
            statusBarHeight = CommonUtils.isImmersiveSupported() ? XApplication.getStatusBarHeight() : 0;
            // The header keeps a 600:1080 ratio to the screen width in integer math: a 1080 px
            // wide device gives 600, a 720 px one gives 400. Immersive mode then adds the status
            // bar height below.
            headHeight = XApplication.getDeviceWidth() * 600/ 1080;
            if (CommonUtils.isImmersiveSupported()) {
                View statusView = findViewById(R.id.immersive_status_bar);
                FrameLayout.LayoutParams statusParams = (FrameLayout.LayoutParams) statusView.getLayoutParams();
                statusParams.height = XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_370);
                statusView.setLayoutParams(statusParams);
                headHeight += XApplication.getStatusBarHeight();
            }
            /* 初始化视图 */
            headView = (CircleDetailHeadView) findViewById(R.id.circle_head_view);
            // circleItem is still null at this point; the header gets its data later through
            // setData in updateViews.
            int minHeight = headHeight + XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_564);
            headView.init(this,  circleItem, headHeight, minHeight);
            headView.setOnTouchListener(new View.OnTouchListener() {//头部区域不消费事件
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
            loadingView = (LoadingView) findViewById(R.id.full_loading_view);
            loadingView.setOnRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   // Retry runs the same login-aware load as the first attempt.
                   loadCircle();
                }
            });
            createTopicParent = (FrameLayout) findViewById(R.id.create_topic_parent);
            createTopicView = (TextView) findViewById(R.id.create_topic);
            pullToRefreshHelper = new PullToRefreshHelper(createTopicParent);
            /* 悬浮导航栏 */
            topFloatBar = findViewById(R.id.top_float_bar);
            // The bar background and the title start fully transparent, and the scroll listener
            // raises their alpha as the header collapses.
            topFloatBar.setBackgroundColor(Color.argb(0, 255, 255, 255));
            settingButton = (ImageView) findViewById(R.id.circle_setting);
            backButton = (ImageView) findViewById(R.id.circle_back);
            nameView = (TextView) findViewById(R.id.circle_name);
            nameView.setTextColor(Color.argb(0, 26, 9, 9));
            // In immersive mode the bar grows by the status bar height and pads its content down
            // by the same amount, so the buttons sit below the status bar.
            if (CommonUtils.isImmersiveSupported()) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) topFloatBar.getLayoutParams();
                layoutParams.height += XApplication.getStatusBarHeight();
                topFloatBar.setLayoutParams(layoutParams);
                topFloatBar.setPadding(0, XApplication.getStatusBarHeight(), 0, 0);
            }
            settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only one branch runs. Logged-out users go to login. Logged-in users open
                    // settings once circleItem has loaded, and that result returns as request code
                    // 1.
                    boolean isNeedLogin = LoginHelper.needsLogin(XApplication.getContext());
                    if (isNeedLogin) {
                        CommonUtils.startLogin(CircleDetailActivity.this);
                    }
                    if (!isNeedLogin && circleItem != null) {
                        UmengEventTracker.CirclePageEvents.setting();
                        Intent intent = new Intent(mContext, CircleSettingActivity.class);
                        intent.putExtra("circle_id", circleItem.getCircle().getId());
                        startActivityForResult(intent, 1);
                    }
                }
            });
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            refreshLayout = (PullRefreshLayout) findViewById(R.id.pull_refresh_layout);
            refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh reloads through the loader, whose callbacks stop the
                    // spinner.
                    if (presenter != null) {
                        presenter.load();
                    }
                }
            });

            scrollableLayout = (ScrollableLayout) findViewById(R.id.scrollable_layout);
            tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab_layout);
            viewPager = (ViewPager) findViewById(R.id.view_pager);
            pagerAdapter = new CircleDetailViewPagerAdapter(getContext(), getSupportFragmentManager());
            pagerAdapter.addFragment(CircleDetailTopicListFragment.newInstance(circleId));
            pagerAdapter.addFragment(CircleDetailPhotoListFragment.newInstance(circleId));
            viewPager.setAdapter(pagerAdapter);
            // Removing first keeps the listener from being added twice.
            viewPager.removeOnPageChangeListener(pageChangeListener);
            viewPager.addOnPageChangeListener(pageChangeListener);

            tabStrip.setupIndicator();
            tabStrip.setupUnderline();
            tabStrip.setupDivider();
            tabStrip.setupTabText();
            tabStrip.setViewPager(viewPager);

            // The tab strip is 44 dp tall. For example, a 75 px status bar and a 132 px tab give a
            // sticky offset of 207, and with headHeight 675 a scrollRange of 468.
            final int tabHeight = CommonUtils.dipToPx(getContext(), 44.0F);
            int minRetain = statusBarHeight + tabHeight;
            final int scrollRange = headHeight - statusBarHeight - tabHeight;
            scrollableLayout.setStickyOffset(minRetain);
            // fades in the floating bar once the header has scrolled past half of its range
            scrollableLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
                @Override
                public void onScroll(int y, int maxY) {
                    // Scrolling back to the very top also scrolls the pager's pages to their top.
                    if (y == 0) {
                        pagerAdapter.scrollToTop();
                    }
                    // percent stays 0 through the first half of scrollRange, then rises linearly,
                    // cut to three decimals by integer math, and is 1 from scrollRange on. With
                    // scrollRange 468: half is 234, y 351 gives offset 117 and percent
                    // 117*1000/234/1000 = 0.5, and y 468 or more gives 1.
                    int half = scrollRange / 2;
                    int offset = y - (scrollRange - half);
                    float percent = 0;
                    if (offset > 0) {
                        if (scrollRange - y > 0) {
                            percent = (float)(offset * 1000/ half) / 1000;
                        } else {
                            percent = 1;
                        }
                    } else {
                        percent = 0;
                    }
                    // Icons switch to dark variants once percent exceeds 0.3. The bar background
                    // is opaque only when percent is exactly 1, while the title alpha follows
                    // percent directly (0.5 gives 127).
                    if (percent > 0.3f) {
                        backButton.setImageResource(R.drawable.ic_action_back_dark);
                        settingButton.setImageResource(R.drawable.ic_action_circle_setting_dark);
                    } else {
                        backButton.setImageResource(R.drawable.white_back);
                        settingButton.setImageResource(R.drawable.circle_setting);
                    }
                    if (percent == 1) {
                        topFloatBar.setBackgroundColor(Color.argb((int)(255), 255, 255, 255));
                    } else {
                        topFloatBar.setBackgroundColor(Color.argb(0, 255, 255, 255));
                    }
                    nameView.setTextColor(Color.argb((int)(255 * percent), 26, 9, 9));
                    headView.onScrollChanged(y, percent);
                }
            });
            // The layout starts out tracking page 0; pageChangeListener swaps this on every page
            // change.
            scrollableLayout.getScrollHelper().setCurrentScrollable(pagerAdapter.getFragment(0));

            loadCircle();

            if (receiver == null) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        final String action = intent.getAction();
                        // A photo change reaches the adapter as a Feed built only from the feed_id
                        // extra.
                        if ("PHOTO_CHANGE".equals(action)) {
                            final String feedId = intent.getStringExtra("feed_id");
                            if (pagerAdapter != null) {
                                Feed feed = new Feed(feedId);
                                pagerAdapter.updateData(feed);
                            }

                        }  else if ("delete_circle_topic".equals(action)) {
                            // A topic deletion reaches the adapter as a CircleTopic built from the
                            // subject extra.
                            final String subject = intent.getStringExtra("subject");
                            if (pagerAdapter != null) {
                                CircleTopic circleTopic = new CircleTopic(subject);
                                pagerAdapter.updateData(circleTopic);
                            }
                        }
                    }
                };
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction("PHOTO_CHANGE");
            filter.addAction("delete_circle_topic");
            // This runs only after circleId has passed the check; onDestroy unregisters the
            // receiver.
            registerReceiver(receiver, filter); // 注冊监听动态更新的广播
        }
    }

    public final CircleItem getCircleItem() {
        return circleItem;
    }

    /**
     * Redraws the title and header from circleItem, then picks the bottom bar by membership.
     * Non-members get a join action, owners and admins a create-topic action, and other members no
     * bar and no pull listener. A null circle user leaves the bar as it was.
     */
    private void updateViews() {
        if (circleItem != null) {
            nameView.setText(circleItem.getCircle().getName());
            headView.setData(circleItem, circleItem.getCircle().getMembers());
            final CircleUser user = circleItem.getCircleUser();
            if (user != null) {
                if (!user.isJoined()) {
                    // non-members get an "apply to join" bar
                    createTopicView.setText(R.string.apply_to_join);
                    createTopicParent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Joining is tried only when logged in and still not a member at click
                            // time. The result callback only posts messages, and handleMessage
                            // does the UI work.
                            boolean isNeedLogin = LoginHelper.needsLogin(XApplication.getContext());
                            if (isNeedLogin) {
                                CommonUtils.startLogin(CircleDetailActivity.this);
                            }
                            if (!isNeedLogin) {
                                UmengEventTracker.CirclePageEvents.joinCircle();
                                AppLog.debug("ct", "ct-->click mJoinCircleTv isMember()=" + circleItem.getCircleUser().isJoined());
                                boolean isMember = circleItem.getCircleUser().isJoined();
                                final String name = circleItem.getName();
                                if (!isMember) {
                                    presenter.join(new CircleItem.ResultCallback() {
                                        @Override
                                        public void onResult(String errorCode, Object... t) {
                                            if (!TextUtils.isEmpty(errorCode)) {
                                                // Code 1001 starts relogin instead of showing an
                                                // error. Every other code ends in messageJoinFailed,
                                                // and only code 900006 can carry text.
                                                if ("1001".equals(errorCode)) {
                                                    CommonUtils.relogin((Context) CircleDetailActivity.this.getApplicationContext(), "addCurrentUserToCircle");
                                                } else {
                                                    String message = "";
                                                    if ("900006".equals(errorCode)) {
                                                        // For 900006, a Long in t[0] is split into days and
                                                        // hours, and each non-zero part is appended. For
                                                        // example, [2, 5] yields the day text then the hour
                                                        // text, wrapped in the forbidden template. Without
                                                        // that Long the message stays empty, and
                                                        // handleMessage shows a plain toast.
                                                        if (t.length > 0 && (t[0] instanceof Long)) {
                                                            int[] date = TimeFormatter.toDaysAndHours((Long)t[0]);
                                                            message = "";
                                                            if (date[0] > 0) {
                                                                message += getResources().getString(R.string.join_circle_forbidden_day, date[0]);
                                                            }
                                                            if (date[1] > 0) {
                                                                message += getResources().getString(R.string.join_circle_forbidden_hour, date[1]);
                                                            }
                                                            message = getResources().getString(R.string.join_circle_forbidden, message);
                                                        }
                                                    }
                                                    MessageSender.send(handler, messageJoinFailed, message);
                                                }
                                            } else {
                                                // On success the circle name read before the call is
                                                // passed on.
                                                MessageSender.send(handler, messageJoinSuccess, name);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                    pullToRefreshHelper.show();
                    refreshLayout.setOnPullListener(pullToRefreshHelper);
                } else {
                    if (user.isOwner() || user.isAdmin()) {
                        createTopicView.setText(R.string.create_topic);
                        createTopicParent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean isNeedLogin = LoginHelper.needsLogin(XApplication.getContext());
                                if (isNeedLogin) {
                                    CommonUtils.startLogin(CircleDetailActivity.this);
                                }
                                if (!isNeedLogin) {
                                    UmengEventTracker.CirclePageEvents.buildTopic();
                                    Intent intent = new Intent();
                                    intent.putExtra("circle_id", circleId);
                                    intent.setClass(CircleDetailActivity.this, CreateTopicActivity.class);
                                    // The result for request 35 triggers a full reload.
                                    startActivityForResult(intent, 35);
                                }
                            }
                        });
                        pullToRefreshHelper.show();
                        refreshLayout.setOnPullListener(pullToRefreshHelper);
                    } else {
                        // Plain members lose both the bar and the pull listener.
                        pullToRefreshHelper.hide();
                        refreshLayout.setOnPullListener((PullRefreshLayout.OnPullListener) null);
                    }
                }
            }
        }
    }

    /**
     * Dispatches on request code and acts only on RESULT_OK. Code 1 comes from settings, 35 from
     * topic creation and 66 from the crop started in startCoverCrop. Codes 64 and 65 supply a
     * photo to crop, and 34 and 36 carry role updates.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.info("zpy", "onActivityResult->" + requestCode);
        if ((1 == requestCode) && (Activity.RESULT_OK == resultCode)) {
            // A positive role replaces the user's role. If that turns a member into a non-member,
            // the member count drops by one and the current user's first entry is removed from the
            // members list.
            int role = data.getIntExtra("circle_role", 0);
            if (role > 0) {
                boolean isMember = circleItem.getCircleUser().isJoined();
                circleItem.getCircleUser().setRole(role);
                boolean isMemberModify = circleItem.getCircleUser().isJoined();
                if (isMember && !isMemberModify) {
                    circleItem.getCircle().setMemberCount(
                            circleItem.getCircle().getMemberCount() - 1);
                    List<CircleUser> users = circleItem.getCircle().getMembers();
                    if (users != null) {
                        for (int i = 0; i < users.size(); i++) {
                            if (users.get(i).getUserId()
                                    .equals(LoginHelper.getUserId(XApplication.getContext()))) {
                                users.remove(i);
                                break;
                            }
                        }
                    }
                }

            }
            // A null description keeps the old one; updateViews redraws either way.
            String desc = data.getStringExtra("circle_desc");
            if (desc != null)
                circleItem.getCircle().setDescription(desc);

            updateViews();
        } else if (Activity.RESULT_OK==resultCode && 65==requestCode) {
            String path = data.getStringExtra("selected_backgroud_path");
            // Both photo branches pass the file to CropIntents.scanFile and then start the crop.
            // coverPath gets the crop target, or an empty string when storage is not mounted.
            if (!TextUtils.isEmpty(path)) {
                //修改圈子背景 start crop
                CropIntents.scanFile(CircleDetailActivity.this, path);
                coverPath = startCoverCrop(path);

            }
        } else if (Activity.RESULT_OK==resultCode && 64==requestCode) {
            String path = headView.getPhotoPath();
            if (!TextUtils.isEmpty(path)) {
                // start crop
                CropIntents.scanFile(CircleDetailActivity.this, path);
                coverPath = startCoverCrop(path);
            }
        } else if (Activity.RESULT_OK==resultCode && 66==requestCode) {
            // Uploads only when a crop target was recorded. The progress dialog stays open until
            // dismissUploadDialog runs after the upload's result.
            if (data != null && !TextUtils.isEmpty(coverPath)) {
                uploadDialog = CommonUtils.showProgressDialog(CircleDetailActivity.this, XApplication.getXResource()
                        .getString(R.string.cover_upload));
                UploadRequestFactory.UploadRequest uploadRequest = new UploadRequestFactory.UploadRequest();
                uploadRequest.path = coverPath;
                uploadRequest.type = UploadTask.UploadType.CIRCLE_COVER_PHOTO;
                UploadTask uploadTask = UploadRequestFactory.create(uploadRequest);
                // The id is stored before submitting so that this task's callbacks can be matched.
                uploadTaskId = uploadTask.getId();
                UploadManager.getInstance().addListener(this);
                UploadManager.getInstance().submit(uploadTask);
            }
        } else if ((34 == requestCode) && (Activity.RESULT_OK == resultCode)) {
            // A positive role updates the user and the views; isTopChanged refreshes only the
            // visible page.
            int role = data.getIntExtra("circle_role", 0);
            if (role > 0) {
                circleItem.getCircleUser().setRole(role);
                updateViews();
            }
            boolean isTopChanged = data.getBooleanExtra("isTopChanged", false);
            if (isTopChanged && pagerAdapter != null && viewPager != null) {
                pagerAdapter.refreshFragment(viewPager.getCurrentItem());
            }
        } else if (Activity.RESULT_OK == resultCode && 35 == requestCode) {
            if (presenter != null) {
                presenter.load();
            }
        } else if (Activity.RESULT_OK == resultCode && 36 == requestCode) {
            if (data == null) {
                return;
            }
            // Applied only when the result names this circle and its current user and the role has
            // actually changed. A missing role extra defaults to the current role, so nothing
            // changes.
            String userId = data.getStringExtra("userId");
            String circleId = data.getStringExtra("circle_id");
            int newRole = data.getIntExtra("circle_role",
                    circleItem.getCircleUser().getRole());
            if (circleItem.getCircleId().equals(circleId)
                    && circleItem.getCircleUser().getUserId().equals(userId)) {
                if (circleItem.getCircleUser().getRole() != newRole) {
                    AppLog.info("zpyzpy", "CircleDetailActivity newRole = " + newRole);
                    circleItem.getCircleUser().setRole(newRole);
                    updateViews();
                }
            }
        }
    }

    /**
     * Starts a crop of path into a new file under StoragePaths.CROP_DIR, creating the folder if
     * needed, with request 66. It passes 1080 and 744 plus the cover view's current width and
     * height to the crop intent. Returns the target path, or an empty string when external storage
     * is not mounted and no crop is started.
     */
    private String startCoverCrop(String path) {
        String cropPath = "";
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File folder = new File(StoragePaths.CROP_DIR);
            if(!folder.exists()) {
                folder.mkdirs();
            }

            String picPath = FileUtils.newFileName();
            cropPath = StoragePaths.CROP_DIR + picPath;
            File fileCrop = new File(cropPath);
            File fileOrigin = new File(path);

            View header = headView.getCoverView();
            int width = header.getWidth();
            int height = header.getHeight();
            Intent intent = CropIntents.buildCropIntent(fileOrigin, fileCrop, 1080, 744, width, height);
            startActivityForResult(intent, 66);
        }
        return cropPath;
    }

    @Override
    public final void onLoadSuccess(CircleItem circleItem) {
        refreshLayout.setRefreshing(false);
        if (this.loadingView.isShown()) {
            this.loadingView.dismiss();
        }
        this.circleItem = circleItem;
        updateViews();
        pagerAdapter.refreshFragment(viewPager.getCurrentItem());
        if (fromSysNotification && this.circleItem != null && this.circleItem.getName() != null) {
            Statistics.Push.onCircleOpened(this.circleItem.getName());
        }
    }

    @Override
    public final void onLoadFailed() {
        refreshLayout.setRefreshing(false);
        if (loadingView.isShown()) {
            if (!NetworkUtils.isConnected()) {
                loadingView.showError(R.string.network_error);
            } else {
                loadingView.showError(R.string.detail_network_error);
            }
        }
    }

    @Override
    public final void onCircleUpdated(CircleItem circleItem) {
        if (loadingView.isShown()) {
            loadingView.dismiss();
        }
        this.circleItem = circleItem;
        updateViews();
    }

    /**
     * Keeps the adapter and the ScrollableLayout pointed at the selected page, so the layout
     * scrolls the content of the visible page.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public final void onPageSelected(int position) {
            super.onPageSelected(position);
            pagerAdapter.onPageSelected(position);
            ScrollableChildren.ScrollableChild scrollable = pagerAdapter.getScrollableAt(position);
            scrollableLayout.getScrollHelper().setCurrentScrollable(scrollable);
        }
    };

    /**
     * Shows the loader, then loads at once if logged in. Otherwise it waits for CircleService to
     * report success, and an error there shows the loader's error state. Each call while logged
     * out adds another listener.
     */
    final void loadCircle() {
        loadingView.showLoading();
        if (LoginHelper.needsLogin(XApplication.getContext())) {
            ContestServiceListener listener = new ContestServiceListener() {
                @Override
                public void onSuccess() {
                    presenter.load();
                }

                @Override
                public void onError() {
                    loadingView.showError();
                }
            };
            CircleService.INSTANCE.addServiceListener(listener);
        } else {
            presenter.load();
        }
    }

    /**
     * Upload start and progress have no effect here; only the end results are handled.
     */
    @Override
    public final void onUploadStart(String circleId) {

    }

    @Override
    public final void onUploadSuccess(String uploadId, Object uploadResult) {
        // Only this activity's task is handled. The manager is reset, this listener removed, and
        // the result, cast to String, goes to the loader, which answers through onCoverUpdated.
        AppLog.debug("circle", "------>onUploadSucc");
        if (uploadId.equals(uploadTaskId)) {
            UploadManager.getInstance().reset();
            UploadManager.getInstance().removeListener(this);
            presenter.updateCover((String)uploadResult, uploadTaskId);
        }
    }

    @Override
    public final void onUploadFailed(String taskId, String errMsg) {
        // Failure and error end the same way: reset, unregister, then message 4, which closes the
        // dialog and shows the failure toast.
        if (taskId.equals(uploadTaskId)) {
            UploadManager.getInstance().reset();
            UploadManager.getInstance().removeListener(this);
            notifyUploadFailed();
        }
    }

    @Override
    public final void onUploadProgress(String uploadId, Object progress) {
    }


    @Override
    public final void onUploadError(String uploadId, String errMsg) {
        // Matches by the stored task id, as in onUploadFailed.
        if (uploadId.equals(uploadTaskId)) {
            UploadManager.getInstance().reset();
            UploadManager.getInstance().removeListener(this);
            notifyUploadFailed();
        }
    }

    private void notifyUploadFailed() {
        MessageSender.send(handler, 4, null);
    }

    /**
     * Does nothing when no dialog is open, and clears the field after dismissing.
     */
    private void dismissUploadDialog() {
        if (uploadDialog != null) {
            uploadDialog.dismiss();
            uploadDialog = null;
        }
    }

    /**
     * Read from the intent in onCreate; used only to record the push statistic in onLoadSuccess.
     */
    private boolean fromSysNotification = false;

    /**
     * Created without a looper argument, so it is bound to the thread that builds the activity;
     * every join and upload message is handled there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case messageJoinFailed:
                    String errorMessage = (String)msg.obj;
                    // An empty text, from any code but 900006, gives a toast and shows the join
                    // bar again. A non-empty text opens a dialog whose button listener is empty.
                    if (TextUtils.isEmpty(errorMessage)) {
                        ToastUtil.show(R.string.join_failed);
                        pullToRefreshHelper.show();
                    } else {
                        DialogUtils.showMessageDialog(CircleDetailActivity.this, errorMessage, getResources().getString(R.string.i_know), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                    }
                    break;
                case messageJoinSuccess:
                    String name = (String) msg.obj;
                    ToastUtil.show(XApplication.getContext().getString(R.string.join_circle_toast, name));
                    /* 通知广场页更新数据 */
                    Intent circleRenewIntent = new Intent("notify_circle_change");
                    // Other screens receive the circle id with role 3.
                    circleRenewIntent.putExtra("circle_role", 3);
                    circleRenewIntent.putExtra("circle_id", circleItem.getCircle().getId());
                    sendBroadcast(circleRenewIntent);
                    break;
                // Code 3 only closes the upload dialog; code 4 also shows the cover failure toast.
                case 3:
                    dismissUploadDialog();
                    break;
                case 4:
                    dismissUploadDialog();
                    ToastUtil.show(XApplication.getXResource().getString(R.string.update_cover_fail));
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // receiver is null when onCreate returned before registering it.
        if (receiver != null)
            unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public final void onCoverUpdated(String path) {
        dismissUploadDialog();
        if (!TextUtils.isEmpty(path)) {
            headView.loadCover(path);
        }
    }

    @Override
    public final void onCircleNotExist() {
        refreshLayout.setRefreshing(false);
        if (loadingView.isShown()) {
            loadingView.showError(R.string.circle_not_exist);
        }
    }
}
