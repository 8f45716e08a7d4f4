/*
 * Shows one label's detail page: a header with the label's info, two swipeable feed lists (newest
 * at page 0, hottest at page 1), a join button and a one-time guide overlay. onCreate reads the
 * label from the launching intent, builds the adapters and views, registers a photo-change
 * receiver and then calls loadData, which requests the label info and the first newest page, after
 * a guest login when the user is a guest. Every network callback only posts a message to the
 * handler, and the handler updates the lists, loading views, header and join button. The item
 * lists, the hottest page counter and the tagInfoLoaded flag are shared between the request
 * methods and the handler.
 */
package cn.dradaria.neoshare.discovery.label;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.PrefUtils;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.NeoViewPager;
import cn.dradaria.neoshare.discovery.model.ContestInfo;
import cn.dradaria.neoshare.discovery.model.ContestListResponse;
import cn.dradaria.neoshare.discovery.model.ContestPost;
import cn.dradaria.neoshare.discovery.model.LabelInfoResponse;
import cn.dradaria.neoshare.discovery.view.LabelGuideView;
import cn.dradaria.neoshare.discovery.view.NeoLabelDetailHeadView;
import cn.dradaria.neoshare.stats.StatsReporter;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.login.rebuild.LoginUtils;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.profile.ProfileDetailFloatBar;
import cn.dradaria.neoshare.service.ServiceManager;
import cn.dradaria.neoshare.service.http.LoginCallback;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.http.ResponseWrapper;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.utils.AppUtils;
import cn.dradaria.neoshare.utils.WeiboAuthManager;
import cn.dradaria.neoshare.video.VideoPlayer;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.adapter.FeedAdapter;
import cn.dradaria.neoshare.view.pulltorefresh.JoinButtonBar;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshForVPListView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 标签广场详情页（完全新的UI）
 */
public class NeoLabelDetailNewActivity extends AbstractActivity {

    // tag info record
    private int tagId;
    /**
     * Set by showGuide and cleared when the guide is clicked or back is pressed; while true, back
     * only closes the guide.
     */
    boolean guideShowing = false;
    private String labelType;

    /**
     * Passed to newestAdapter's constructor; the photo-delete receiver and the size checks in
     * showNewestPosts, showEmptyTip and the handler read this list rather than the adapter.
     */
    ArrayList<ContestPost> newestItems = new ArrayList<ContestPost>();
    private ArrayList<ContestPost> hottestItems = new ArrayList<ContestPost>();
    FeedAdapter newestAdapter;
    private FeedAdapter hottestAdapter;
    /**
     * Index order is page order: newestList at 0 and hottestList at 1, so every getCurrentItem()
     * check of 0 or 1 relies on this order, and the pager adapter serves pages from this list.
     */
    private ArrayList<PullToRefreshForVPListView> listViews = new ArrayList<PullToRefreshForVPListView>();

    /**
     * Lets only the first successful label-info response set the join button; later refreshes
     * update the header but leave the button as it is.
     */
    private boolean tagInfoLoaded = false;
    /**
     * Page number sent with hottest requests; loadPosts resets it to 1 on refresh and
     * showHottestPosts advances it after a full batch.
     */
    private int hottestPage = 1;

    // views
    private NeoViewPager viewPager;
    private PullToRefreshForVPListView newestList;
    private PullToRefreshForVPListView hottestList;

    private NeoLabelDetailHeadView headView;

    /**
     * Covers the list area: spinner while the current tab is empty, network error or the no-feed
     * tip.
     */
    private LoadingView activeLoading;
    /**
     * Covers the whole page during loadData; it shows a retry state when the label info or the
     * guest login fails.
     */
    private LoadingView fullLoading;

    private View joinLayout; // Join button layout
    private JoinButtonBar joinBar;

    private RelativeLayout guideRoot;

    /**
     * First built from the intent, then replaced by the server's label each time a label-info
     * response arrives.
     */
    private ContestInfo labelInfo;

    private BroadcastReceiver photoChangeReceiver;

    /**
     * When true, leaving by back first opens the main tabs or the login screen, so the user does
     * not drop out of the app.
     */
    private boolean fromSplash = false;

    /**
     * Order matters here: the intent must yield a label before anything reads tagId, the adapters
     * must exist before initViews attaches them to the lists, and initViews must run before
     * loadData, which uses fullLoading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        // The base onCreate may already have finished the activity; returning avoids building
        // views and sending requests for a closing screen.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.neo_label_detail_new_activity);
        setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        this.setStatusBarColor(Color.TRANSPARENT);
        // Bundle
        Intent intent = getIntent();
        // A serialized ContestInfo under "data" takes priority; only without it is the JSON string
        // under "datajson" parsed.
        Serializable serializable = intent.getSerializableExtra("data");
        fromSplash = intent.getBooleanExtra("from_splash", false);
        if (serializable != null) {
            labelInfo = (ContestInfo) serializable;
        } else {
            String contestInfo = intent.getStringExtra("datajson");
            if(!TextUtils.isEmpty(contestInfo)){
                labelInfo = new ContestInfo();
                labelInfo.parseJson(contestInfo);
            }
        }

        // With neither extra there is no label id to request, so the screen refuses to start.
        if (labelInfo == null) {
            throw new IllegalArgumentException("neoLabel must be not null!!!");
        }

        tagId = labelInfo.getId();
        labelType = labelInfo.getType();

        DebugLog.log("ct-->mTagId = " + tagId + " mType = " + labelType);

        newestAdapter = new FeedAdapter<ContestPost>(XApplication.getContext(),
                newestItems);
        hottestAdapter = new FeedAdapter<ContestPost>(
                XApplication.getContext(), hottestItems);

        // Banner height keeps a 600:1080 ratio to the screen width, e.g. a 1080 px wide screen
        // gives 600 px and a 720 px screen gives 400 px.
        int height = getApplicationContext().getResources()
                .getDisplayMetrics().widthPixels * 600 / 1080;
        // In immersive mode the content draws under the status bar, so the placeholder view is
        // resized and the status bar height is added, e.g. 600 + 72 = 672 px for a 72 px bar.
        if(AppUtils.isImmersiveEnabled()){
            View view = findViewById(R.id.immersive_status_bar);
            FrameLayout.LayoutParams largs = (FrameLayout.LayoutParams)view.getLayoutParams();
            largs.height =  XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_370);
            view.setLayoutParams(largs);
            height = XApplication.getStatusBarHeight() + height;
        }
        // Full header height is the banner plus dimen_600; the alpha height sits dimen_96 above
        // it. headView gets both values, and initViews uses the full height for the lists' header
        // space.
        float headHight = height
                + this.getResources().getDimension(R.dimen.dimen_600);
        float headAlphaHight = headHight
                - this.getResources().getDimension(R.dimen.dimen_96);

        headView = (NeoLabelDetailHeadView) findViewById(R.id.label_head_view);
        headView.setup(this,labelInfo,headAlphaHight,headHight,floatBarListener);

        // Returning false leaves touches on the header unconsumed, so they still reach the views
        // under it.
        headView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

     // init the views
     initViews(headHight);

        // Null is not "enable", so the join bar starts hidden until the first label-info response
        // sets its real state.
        updateJoinButton(null);//加退按钮 初始化为隐藏 , 根据接口返回结果进行加/退操作

        // implemnetation photo change receiver
        if (photoChangeReceiver == null) {
            // Built only once, then kept in the field so onDestroy can unregister the same
            // instance.
            photoChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // The filter registers only this action, so this check passes for every
                    // broadcast that reaches the receiver.
                    if (action.equals("PHOTO_CHANGE")) {
                        // delete photo cmd came
                        if ("photo_delete".equals(intent.getStringExtra("type"))) {
                            // feed_id must be a decimal integer string, or Integer.valueOf throws;
                            // the removal matches only if ContestPost equality compares the id
                            // given to this constructor.
                            String feedId = intent.getStringExtra("feed_id");
                            if (null != newestItems) {
                                newestItems
                                        .remove(new ContestPost(Integer.valueOf(feedId)));
                                newestAdapter.notifyDataSetChanged();
                            }
                            // After a deletion the newest tab may be empty, so the no-feed tip is
                            // shown if the current tab has no items.
                            showEmptyTip();
                        }
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("PHOTO_CHANGE");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(photoChangeReceiver, filter);

        // load data
        loadData();
    }

    /**
     * Creates the two list pages in code, gives both the same header height, header loading view,
     * refresh listener, join bar and header scroll target, then connects them to the pager.
     */
    private void initViews(float headHight) {
        // 1. Loading Views
        activeLoading = (LoadingView) findViewById(R.id.active_loading);
        activeLoading.setLoadingDrawable(R.drawable.nubia_res_spinner_48_inner_holo);
        activeLoading.setFailedDrawable(R.drawable.failed);

        fullLoading = (LoadingView) findViewById(R.id.full_loading_view);
        fullLoading.setFailedDrawable(R.drawable.failed);

        // Retry reruns the whole first load, including the guest login when the user is still a
        // guest.
        fullLoading.setOnRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });

        // 2. List Views
        newestList = new PullToRefreshForVPListView(XApplication.getContext(), pullListener);
        // Both lists share pullListener, so a scroll in either list drives the same header.
        hottestList = new PullToRefreshForVPListView(XApplication.getContext(), pullListener);
        newestList.setAdapter(newestAdapter);
        hottestList.setAdapter(hottestAdapter);

        listViews.add(newestList);
        listViews.add(hottestList);

        // 3. Join Button
        joinLayout = findViewById(R.id.layout_join);
        // A click is always counted in the stats; a guest is sent to login, and any other user
        // goes on to pick images for this label.
        joinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsReporter.onJoinClick();
                if (!checkLogin()) {
                    openImageSelection();
                }
            }
        });

        joinBar = new JoinButtonBar(joinLayout);

        // 4. Config List Views
        View headLoadingView = findViewById(R.id.head_loading_view);
        // Each list reserves the header's full height plus dimen_30 at its top, so the first item
        // starts below the floating header.
        int footBarHeight = getResources().getDimensionPixelSize(
                R.dimen.dimen_30);
        for (PullToRefreshForVPListView view : listViews) {
            view.setHeaderHeight((int) headHight + footBarHeight);
            view.setHeadLoadingView(headLoadingView);
            view.setRefreshListener(refreshListener);
            view.setJoinButtonBar(joinBar);
            // The cast requires NeoLabelDetailHeadView to implement OnVPViewTouchListener, or a
            // ClassCastException is thrown here.
            view.setScrollHeader((PullToRefreshForVPListView.OnVPViewTouchListener) headView);
        }

        // 5. init view pager
        viewPager = (NeoViewPager) findViewById(R.id.vp_viewPager);

        HeadPagerAdapter pagerAdapter = new HeadPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * A pull-down always reloads the label info as well as the first page of the visible tab;
     * load-more fetches only the visible tab's next batch.
     */
    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {

        @Override
        public void onRefresh() {
            requestTagInfo();
            if(viewPager.getCurrentItem() == 0){
                requestNewestList( "newest_refresh");
            }else if(viewPager.getCurrentItem() == 1){
                loadPosts("hottest_refresh");
            }
        }

        @Override
        public void onLoadMore() {
            if(viewPager.getCurrentItem() == 0){
                requestNewestList("newest_load_more");
            }else if(viewPager.getCurrentItem() == 1){
                loadPosts("hottest_load_more");
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back closes the guide first; only a second back leaves the screen.
        if (guideShowing) {
            hideGuide();
            guideShowing = false;
        } else {
            // Opened from the splash screen this activity may be the only one in the task, so the
            // next screen is started before finishing.
            if(fromSplash){
                if(LoginUtils.isLoggedIn(this)){
                    startActivity(new Intent(this,FragmentTabsActivity.class));
                }else{
                    startActivity(new Intent(this,NubiaLoginActivity.class));
                }
            }
            super.onBackPressed();
        }
    }

    // view pager change listener
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int arg0) {
            DebugLog.debug("NeoLabelDetailNewActivity", "onPageScrollStateChanged arg0:" + arg0);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        // Releases the shared video player before switching pages. A tab's first request is sent
        // only when it has no data yet, so the hottest list is not loaded until its tab is first
        // shown; with data present the spinner is just hidden.
        @Override
        public void onPageSelected(int arg0) {
            VideoPlayer.INSTANCE.release();
            headView.selectTab(arg0);
            if (arg0 == 0) {
                StatsReporter.onNewestTabSelected();
                if (newestAdapter.getDataCount() == 0) {
                    requestNewestList("newest_refresh");
                } else {
                    activeLoading.hideLoading();
                }
            } else if (arg0 == 1) {
                StatsReporter.onHottestTabSelected();
                if (hottestAdapter.getCount() == 0) {
                    loadPosts("hottest_refresh");
                } else {
                    activeLoading.hideLoading();
                }
            }
        }
    };

    /**
     * Created with no Looper argument on the thread that builds the activity, so the network
     * callbacks hand their results to the UI thread here. The request methods send: 3 and 6 for
     * newest success and failure, 96 and 97 for hottest success and failure, 9 and 10 for label
     * info success and failure, and 7 for the "1001" error code from any request.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            Bundle msgData = msg.getData();
            switch (msg.what) {
                case 6:
                    // The error replaces the list only when the newest tab is visible and has no
                    // items; otherwise the existing items stay and only the refresh indicator is
                    // stopped.
                    if (viewPager.getCurrentItem() == 0) {
                        newestList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        if (newestItems.size() == 0) {
                            activeLoading.showError(getString(R.string.detail_network_error));
                        }
                    }
                    newestList.onRefreshComplete();
                    break;
                case 3:
                    DebugLog.debug("ct", "ct-->HANDLE_NEWEST_POSTS_SUCCESS");
                    newestList.onRefreshComplete();
                    activeLoading.hideLoading();
                    // The request code in the message data tells showNewestPosts whether to
                    // replace or append.
                    showNewestPosts((List) msg.obj, msgData.getString("requestCode"));
                    break;

                case 96:
                    DebugLog.debug("ct", "ct-->HANDLE_HOTTEST_POSTS_SUCCESS");
                    hottestList.onRefreshComplete();
                    activeLoading.hideLoading();
                    showHottestPosts((List) msg.obj, msgData.getString("requestCode"));
                    break;

                case 97:
                    if (viewPager.getCurrentItem() == 1) {
                        hottestList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        if (hottestItems.size() == 0) {
                            activeLoading.showError(
                                    getString(R.string.detail_network_error));
                        }
                    }
                    hottestList.onRefreshComplete();
                    break;

                case 7:
                    // Both lists stop refreshing and lose load-more, since either request can end
                    // here, and the "1001" case is passed to AppUtils.handleAuthError.
                    newestList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    newestList.onRefreshComplete();
                    hottestList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    hottestList.onRefreshComplete();
                    AppUtils.handleAuthError((Context) NeoLabelDetailNewActivity.this, "request_active");
                    break;

                case 9:
                    DebugLog.debug("ct", "ct-->TAG_INFO_REFRESH");
                    if(fullLoading.isShown()) {
                        fullLoading.hideLoading();
                    }
                    // msg.obj is the response's getData() value, which this code casts to a
                    // ResponseWrapper holding a LabelInfoResponse.
                    LabelInfoResponse tagInfoResponse = (LabelInfoResponse)((ResponseWrapper)msg.obj).getResponse();
                    labelInfo = tagInfoResponse.label;
                    if (!tagInfoLoaded) {
                        tagInfoLoaded = true;
                        updateJoinButton(labelInfo.getJoinState());
                    }

                    headView.setLabelInfo(labelInfo);

                    // Called on every label-info response; the preference check inside showGuide
                    // keeps it to the first visit.
                    showGuide();

                    break;

                case 10:
                    // The failed state with its retry button appears only while the full-page
                    // loader is still on screen; a failed refresh later leaves the page as it is.
                    if(fullLoading.isShown()){
                        fullLoading.showFailed();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Shows the no-feed tip and turns off load-more only for the visible tab and only when that
     * tab has no items.
     */
    final void showEmptyTip() {
        if (viewPager.getCurrentItem() == 0) {
            if (newestItems != null && newestItems.size() == 0) {
                activeLoading.showTip(R.string.label_no_feed_tip);
                newestList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        } else if (viewPager.getCurrentItem() == 1) {
            if (hottestAdapter == null || hottestAdapter.getCount() == 0) {
                activeLoading.showTip(R.string.label_no_feed_tip);
                hottestList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        }
    }

    /**
     * 18 is treated as a full batch. A batch of 18 or more enables load-more; fewer marks the end.
     * An empty reply marks the end when the list holds fewer than 18 items or a multiple of 18,
     * e.g. 0 or 36 but not 40. A refresh replaces the items and a load-more appends them.
     */
    private void showNewestPosts(List<ContestPost> data, String requestCode) {
        if (data == null || (data != null && data.size() == 0)) {
            if (newestItems.size() < 18 || newestItems.size() % 18 == 0) {
                newestList.setNoMoreData();
            }
            showEmptyTip();
        } else {
            DebugLog.debug("ct", "ct-->showFallPostsPhotos requestCode:" + requestCode
                    + "     data.size() = " + data.size());
            if (data.size() < 18) {
                newestList.setNoMoreData();
            } else {
                newestList.setMode(PullToRefreshBase.Mode.BOTH);
            }
            if (requestCode
                    .equals("newest_refresh")) {
                newestAdapter.setData(data);
            } else if (requestCode
                    .equals("newest_load_more")) {
                newestAdapter.addData(data);
            }
            newestAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same rules as showNewestPosts, but only a full batch advances the page counter: a refresh
     * asks for page 1, a full reply of 18 sets it to 2, so the next load-more asks for page 2; a
     * short reply leaves it unchanged.
     */
    private void showHottestPosts(List<ContestPost> data, String requestCode) {
        if (data == null || (data != null && data.size() == 0)) {
            if (hottestItems.size() < 18 || hottestItems.size() % 18 == 0) {
                hottestList.setNoMoreData();
            }
            showEmptyTip();
        } else {
            DebugLog.debug("ct", "ct-->showFallPostsPhotos requestCode:" + requestCode
                    + "     data.size() = " + data.size());
            if (data.size() < 18) {
                hottestList.setNoMoreData();
            } else {
                hottestList.setMode(PullToRefreshBase.Mode.BOTH);
                hottestPage++;
            }
            if (requestCode.equals("hottest_refresh")) {
                hottestAdapter.setData(data);
            } else if (requestCode
                    .equals("hottest_load_more")) {
                hottestAdapter.addData(data);
            }
            hottestAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only the exact value "enable" shows the bar; null and every other state hide it.
     */
    private void updateJoinButton(String canJoin) {
        DebugLog.log("ct-->setJoinButtonBar canJoin = " + canJoin);
        if ("enable".equals(canJoin)) {
            joinBar.show();
        } else {
            "expire".equals(canJoin);
            joinBar.hide();
        }
    }

    /**
     * Sends only the label-info and newest-list requests; the hottest list waits until its tab is
     * selected. A guest is logged in as a guest first, and a failed login shows the retry state.
     */
    private void loadData() {
        fullLoading.showLoading();
        // 获取标签详情扩展页信息 & 检查用户未登陆情况
        if (LoginUtils.isGuest(this)) {
            LoginCallback loginCallback = new LoginCallback() {
                @Override
                public void onSuccess() {
                    requestTagInfo();
                    requestNewestList( "newest_refresh");
                }

                @Override
                public void onFailure() {
                    fullLoading.showFailed();
                }
            };
            ServiceManager.INSTANCE.guestLogin(loginCallback);

        } else {
            requestTagInfo();
            requestNewestList( "newest_refresh");
        }
    }

    private void requestTagInfo() {
        ServiceManager.INSTANCE.requestTagInfo(tagId,"request_tag_info",tagInfoCallback);
    }

    /**
     * Only responses for "request_tag_info" are handled. Code 1 posts message 9 with the data;
     * otherwise error code "1001" posts 7, and any other failure or an exception posts 10.
     */
    RequestCallback tagInfoCallback = new RequestCallback() {
        @Override
        public void onStart(String requestCode) {

        }

        @Override
        public void onComplete(String result, String requestCode) {
            if("request_tag_info".equals(requestCode)) {
                LabelInfoResponse labelInfoResponse = new LabelInfoResponse();
                DebugLog.debug("ct", "ct-->getTagInfoData :" + result);
                labelInfoResponse.parse(result);
                if (labelInfoResponse.getCode() == 1) {
                    Message temp = handler.obtainMessage(9, labelInfoResponse.getData());
                    handler.sendMessage(temp);
                    return;
                }

                if("1001".equals(labelInfoResponse.getErrorCode())){
                    handler.sendEmptyMessage(7);
                    return;
                }

                handler.sendEmptyMessage(10);

            }
        }

        @Override
        public void onError(RequestException exception, String requestCode) {
            DebugLog.debug("ct", "ct--> onError code:" + exception.getCode());
            if("request_tag_info".equals(requestCode)) {
                DebugLog.debug("ct", "ct-->getTagInfoData onError code:" + exception.getCode());
                handler.sendEmptyMessage(10);
            }
        }
    };

    /**
     * Uses a cursor rather than a page number: -1 on refresh, or the id of the last loaded post
     * for load-more. The spinner appears only while the list is empty, so a refresh keeps the
     * existing items visible. Success posts message 3 with the request code attached, "1001" posts
     * 7, and any other failure posts 6.
     */
    private void requestNewestList( String requestCode) {
        if (newestAdapter.getDataCount() == 0) {
            activeLoading.showLoading();
        }
        int postId = -1;
        if ("newest_load_more".equals(requestCode)) {
            postId = newestAdapter.getLastId();
        }
        ServiceManager.INSTANCE.requestNewestPosts(tagId, postId, -1, requestCode, new RequestCallback() {

            @Override
            public void onStart(String requestCode) {

            }

            @Override
            public void onComplete(String result, String requestCode) {
                DebugLog.debug("ct", "ct-->getNewestListData :" + result);
                ContestListResponse postPhotoResponse = new ContestListResponse();
                postPhotoResponse.parse(result);
                if (postPhotoResponse.getCode() == 1) {
                    Message temp = handler.obtainMessage(
                            3, postPhotoResponse.getData());
                    Bundle bundle = new Bundle();
                    bundle.putString("requestCode", requestCode);
                    temp.setData(bundle);
                    handler.sendMessage(temp);
                    return;
                }

                if("1001".equals(postPhotoResponse.getErrorCode())){
                    handler.sendEmptyMessage(7);
                    return;
                }

                handler.sendEmptyMessage(6);

            }

            @Override
            public void onError(RequestException exception, String requestCode) {
                DebugLog.debug("ct", "ct-->getNewestListData onError code:" + exception.getCode());
                handler.sendEmptyMessage(6);
            }
        });
    }

    /**
     * Uses the page counter rather than a cursor and resets it to 1 on refresh. Success posts
     * message 96 with the request code, "1001" posts 7, and any other failure posts 97.
     */
    private void loadPosts(String requestCode) {
        if (hottestAdapter.getDataCount() == 0) {
            activeLoading.showLoading();
        }

        if ("hottest_refresh".equals(requestCode)) {
            hottestPage = 1;
        }

        ServiceManager.INSTANCE.requestHottestPosts(tagId, hottestPage, requestCode,new RequestCallback() {
            @Override
            public void onStart(String requestCode) {

            }

            @Override
            public void onComplete(String result, String requestCode) {
                DebugLog.debug("ct", "ct-->getHottestListData :" + result);
                ContestListResponse postPhotoResponse = new ContestListResponse();
                postPhotoResponse.parse(result);
                if (postPhotoResponse.getCode() == 1) {
                    Message temp = handler.obtainMessage(96, postPhotoResponse.getData());
                    Bundle bundle = new Bundle();
                    bundle.putString("requestCode", requestCode);
                    temp.setData(bundle);
                    handler.sendMessage(temp);
                    return;
                }

                if("1001".equals(postPhotoResponse.getErrorCode())){
                    handler.sendEmptyMessage(7);
                    return;
                }

                handler.sendEmptyMessage(97);

            }

            @Override
            public void onError(RequestException exception, String requestCode) {
                DebugLog.debug("ct", "ct-->getHottestListData onError code:" + exception.getCode());
                handler.sendEmptyMessage(97);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate; the null check covers an onCreate that
        // returned before creating it.
        if (null != photoChangeReceiver) {
            unregisterReceiver(photoChangeReceiver);
        }
        super.onDestroy();
    }

    //show the guide layout
    private void showGuide() {
        // The preference defaults to true, so the guide shows until hideGuide stores false, and it
        // shows only to the label's owner or when joining is "enable". Setting guideShowing makes
        // back close the guide. The join layout stops taking clicks while the guide points at it.
        if (PrefUtils.getBoolean(XApplication.getContext(),
                "GUIDE_FIRST_LABEL_DETAIL", true)) {
             boolean isLabelOwner = labelInfo.isOwner();
             boolean canJoin = "enable".equals(labelInfo.getJoinState());
            // if user can add photo, show guide view
             if (isLabelOwner || canJoin) {
                LabelGuideView guideView = new LabelGuideView(
                        XApplication.getContext(), isLabelOwner, canJoin);
                if (null == guideRoot) {
                    guideRoot = (RelativeLayout) findViewById(R.id.rl_guide_root);
                }
                guideShowing = true;
                guideRoot.removeAllViews();
                guideRoot.addView(guideView, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                guideView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideGuide();
                        guideShowing = false;
                    }
                });

                if (joinLayout != null) { // can not point the click layout
                    joinLayout.setClickable(false);
                }
                guideView.attachTargets(headView.getAnchorView(), joinLayout).show();
            }
        }
    }

    /**
     * Storing false stops the guide from showing on later visits. Does nothing if the guide root
     * was never looked up, that is, if the guide was never shown.
     */
    final void hideGuide() {
        if (guideRoot != null) {
            guideRoot.setVisibility(View.GONE);
            if (!TextUtils.isEmpty("GUIDE_FIRST_LABEL_DETAIL")) {
                PrefUtils.putBoolean(XApplication.getContext(),
                        "GUIDE_FIRST_LABEL_DETAIL", false);
            }

            if (joinLayout != null) {
                joinLayout.setClickable(true);
            }
        }
    }
    /**
     * check login
     *
     * @return true if the user has to log in first, else false
     */
    private boolean checkLogin() {
        // Returns true after starting login for a guest, so callers stop their action; a logged-in
        // user gets false and carries on.
        boolean toLogin = LoginUtils.isGuest(XApplication.getContext());
        if (toLogin) {
            AppUtils.gotoLogin(this);
            return true;
        }
        return false;
    }


    protected final void openImageSelection() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ImageSelectionActivity.class);
        // The label id is sent as a string, e.g. 42 becomes "42".
        intent.putExtra("label_id", "" + labelInfo.getId());
        intent.putExtra("label_name", labelInfo.getName());
        intent.putExtra("label_type", labelInfo.getType());
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results with request code 32973 are used: they go to LoginManager and,
        // when WeiboAuthManager has an SSO handler, to that handler as well.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 32973:
                    LoginManager.getInstance().handleActivityResult(requestCode, resultCode, data);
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
     * Each page is the matching list view from listViews, added to the container on request; the
     * view itself is the page key, so isViewFromObject compares by identity.
     */
    private final class HeadPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return listViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PullToRefreshForVPListView listView = listViews.get(position);
            container.addView(listView);
            return listView;
        }

    }

    // 悬浮的 Tab 栏监听器
    ProfileDetailFloatBar.OnTabSelectedListener floatBarListener = new ProfileDetailFloatBar.OnTabSelectedListener() {

        // A tab click on the header moves the pager, which then runs onPageSelected to release
        // video and load that tab if it is empty.
        @Override
        public void onTabSelected(int position) {
            headView.selectTab(position);
            viewPager.setCurrentItem(position);
            if (position == 0) {
                DebugLog.log("ct-->float bar  ONE clicked !");// 最新
            } else if (position == 1) {
                DebugLog.log("ct-->float bar  TWO clicked !");// 最热
            }
        }
    };

    // pull to refresh listener

    PullToRefreshForVPListView.ViewPagerCallback pullListener = new PullToRefreshForVPListView.ViewPagerCallback() {
        // Lets the lists move the shared header while scrolling and read its height and offset, so
        // both pages keep the header in the same place.
        public void onHeaderScroll(int distance) {
            headView.updateScroll(distance);
        }

        public void setHeaderOffset(int offset) {
            headView.updateOffset(offset);
        }

        @Override
        public ArrayList<PullToRefreshForVPListView> getPagerViews() {
            return listViews;
        }

        @Override
        public ViewPager getViewPager() {
            return viewPager;
        }

        @Override
        public int getMaxHeaderOffset() {
            return headView.getHeaderHeight();
        }

        @Override
        public int getHeaderY() {
            return headView.getHeaderOffset();
        }
    };
}
