/*
 * Shows one contest or label: a collapsing head view above a pull-to-refresh list of its posts
 * inside a ViewPager, plus a join bar. The label comes from the launch intent. loadData, after an
 * auto-login when one is needed, requests the tag info and the first page of posts through
 * ServiceManager. The callbacks post numbered messages to the handler: 3 and 6 for the post list,
 * 9 and 10 for tag info, and 7 from either request. The handler then updates the adapter, the
 * loading views, the head height and the join bar. A PHOTO_CHANGE receiver drops deleted posts
 * from items, and vpCallback ties list scrolling to the head view's offset.
 */
package cn.dradaria.neoshare.discovery.label;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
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
import android.widget.AbsListView;
import android.widget.FrameLayout;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.NeoViewPager;
import cn.dradaria.neoshare.discovery.model.ContestInfo;
import cn.dradaria.neoshare.discovery.model.ContestListResponse;
import cn.dradaria.neoshare.discovery.model.ContestPost;
import cn.dradaria.neoshare.discovery.model.ContestTypes;
import cn.dradaria.neoshare.discovery.model.LabelInfoResponse;
import cn.dradaria.neoshare.discovery.view.NeoOfficialContestHeadView;
import cn.dradaria.neoshare.stats.StatsReporter;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.login.rebuild.LoginUtils;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.profile.ProfileDetailFloatBar;
import cn.dradaria.neoshare.service.ServiceManager;
import cn.dradaria.neoshare.service.request.LoginCallback;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.request.ResponseWrapper;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.utils.AppUtils;
import cn.dradaria.neoshare.utils.WeiboAuthManager;
import cn.dradaria.neoshare.video.VideoPlayer;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.adapter.FeedAdapter;
import cn.dradaria.neoshare.view.pulltorefresh.JoinButtonBar;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshForVPListView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class NeoOfficialContestActivity extends AbstractActivity {

    private static final String TAG = NeoOfficialContestActivity.class
            .getSimpleName();

    private NeoOfficialContestHeadView headView;// 头部view
    private PullToRefreshForVPListView listView;
    private JoinButtonBar joinBar;

    private View joinLayout;

    private NeoViewPager viewPager;

    /**
     * Loading view over the post list: a spinner while the list is empty, otherwise a network
     * error or the empty hint.
     */
    private LoadingView activeLoading;
    /**
     * Full-screen loader for the first load: loadData shows it, a tag info success hides it, and
     * its retry button calls loadData again.
     */
    private LoadingView fullLoading;

    /**
     * Constructed with items; the handler and the delete receiver read and change items, while
     * paging cursors come from the adapter.
     */
    FeedAdapter gridAdapter;

    /**
     * 标签Id
     */
    private int tagId;
    private String labelType;
    private BroadcastReceiver photoReceiver;

    /**
     * 标签数据的对象
     */
    private ContestInfo label;

    /**
     * 一页条目
     */
    private static final int GRID_PAGE_COUNT = 18;

    /**
     * Set by the first successful tag info, so only that response sets the join button and later
     * refreshes leave it as it is.
     */
    private boolean labelLoaded = false;

    /**
     * Post list handed to gridAdapter; its size drives the empty hint and the no-more-data test in
     * the handler.
     */
    List<ContestPost> items = new ArrayList<ContestPost>();

    /**
     * Pages of the ViewPager; initViews adds one list, so page index 0 is the post list.
     */
    private ArrayList<PullToRefreshForVPListView> pullListViews = new ArrayList<PullToRefreshForVPListView>();
    
    private int page = 1;
    /**
     * From the "from_splash" extra; makes onBackPressed open the next screen before finishing.
     */
    private boolean fromSplash = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If the activity is already finishing, nothing below runs, photoReceiver stays null, and
        // onDestroy's null check skips unregistering.
        super.onCreate(savedInstanceState, false);
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.neo_label_contest_activity);

        setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setStatusBarColor(Color.TRANSPARENT);
        // A Serializable ContestInfo in "data" is used first; otherwise a JSON string in
        // "datajson" is parsed into a new one; with neither, onCreate throws.
        Serializable data = getIntent().getSerializableExtra("data");
        fromSplash = getIntent().getBooleanExtra("from_splash", false);
        if (data != null) {
            label = (ContestInfo) data;
        } else {
            String dataJson = getIntent().getStringExtra("datajson");
            if (!TextUtils.isEmpty(dataJson)) {
                label = new ContestInfo();
                label.parse(dataJson);
            }
        }
        if (label == null) {
            throw new IllegalArgumentException("neoLabel must be not null!!!");
        }

        tagId = label.getId();
        labelType = label.getType();
        DebugLog.log("ct-->mTagId = " + tagId + " mType = " + labelType);

        // The adapter must exist before initViews, which attaches it to the list.
        gridAdapter = new FeedAdapter(XApplication.getContext(), items);

        // A visit is recorded only for the CONTEST kind.
        if (label.getKind() == ContestTypes.Kind.CONTEST) {
			StatsReporter.onContestVisit();
        }

        // The collapsible range is the head height plus dimen_600; if both are 600 px, totalDis is
        // 1200 and the head view gets 1199 and 1200.
        float headH = computeHeadHeight();
        float totalDis = getResources().getDimension(R.dimen.dimen_600);
        totalDis = headH + totalDis;
        headView = (NeoOfficialContestHeadView) findViewById(R.id.label_head_view);

        headView.init(NeoOfficialContestActivity.this, label, totalDis - 1,
                totalDis);

        // Returns false, so touches on the head are not consumed here and go on to the next
        // handler.
        headView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        initViews(totalDis);

        // Null hides the join bar until the first tag info response gives the real state.
        setJoinButtonState(null);

        // 監聽圖片刪除，更新數據
        if (photoReceiver == null) {
            // Created only when missing, but registered every time onCreate gets this far.
            photoReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (action.equals("PHOTO_CHANGE")) {
                        String photoAction = intent
                                .getStringExtra("type");
                        // Only deletions are handled; other PHOTO_CHANGE types are ignored.
                        if ("photo_delete".equals(photoAction)) {

                            String fid = intent
                                    .getStringExtra("feed_id");
                            if (items != null) {
                                // List.remove drops the first element that ContestPost.equals
                                // matches with this post; Integer.valueOf throws
                                // NumberFormatException if feed_id is missing or not a number.
                                ContestPost post = new ContestPost(
                                        Integer.valueOf(fid));
                                items.remove(post);
                                gridAdapter.notifyDataSetChanged();
                            }
                            // Runs even when nothing was removed, so deleting the last post
                            // switches the list to the empty hint.
                            showEmptyHint();
                        }

                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("PHOTO_CHANGE");
        registerReceiver(photoReceiver, filter);

        // The views and receiver must be set up first, because the load results write into them.
        loadData();
    }

    /**
     * 初始化view
     * 
     * @param totalDis
     */
    private void initViews(float totalDis) {

        activeLoading = (LoadingView) findViewById(R.id.active_loading);
        activeLoading.setLoadingDrawable(R.drawable.nubia_res_spinner_48_inner_holo);
        activeLoading.setFailedDrawable(R.drawable.failed);
        fullLoading = (LoadingView) findViewById(R.id.full_loading_view);

        fullLoading.setFailedDrawable(R.drawable.failed);
        // Retry repeats the whole first load, including auto-login when needed.
        fullLoading.setOnRetryClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                loadData();
            }
        });

        // The only list page; vpCallback lets it read and move the shared head view.
        listView = new PullToRefreshForVPListView(XApplication.getContext(),
                vpCallback);
        listView.setAdapter(gridAdapter);
        pullListViews.add(listView);

        joinLayout = findViewById(R.id.layout_join);
        joinLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (label.getKind() == ContestTypes.Kind.CONTEST) {
					UmengEventTracker.PhotographyEvents.joinContest();
                }

                // A user who needs to log in is sent to login instead; image selection opens only
                // for a user who is already logged in.
                boolean needLogin = LoginUtils
                        .needsLogin(XApplication.getContext());
                if (needLogin) {
                    AppUtils.startLogin(NeoOfficialContestActivity.this);
                }
                if (!needLogin) {
                    NeoOfficialContestActivity.this.openImageSelection();
                }
            }
        });
        joinBar = new JoinButtonBar(joinLayout);

        View headLoadingView = findViewById(R.id.head_loading_view);

        // The list header spans the head range plus a dimen_30 zone, so the first row starts below
        // the fully expanded head; handler case 9 sizes footers the same way when the head
        // changes.
        int bottomLoadingZone = getResources().getDimensionPixelSize(
                R.dimen.dimen_30);
        // Wires each page to the shared head loading view, refresh listener and join bar; the cast
        // requires the head view to implement OnVPViewTouchListener.
        for (PullToRefreshForVPListView pullListView : pullListViews) {
            pullListView.setHeaderHeight((int) totalDis + bottomLoadingZone);
            pullListView.setHeadLoadingView(headLoadingView);
            pullListView.setOnRefreshListener(refreshListener);
            pullListView.setJoinButtonBar(joinBar);
            pullListView.setHeadOffsetListener((PullToRefreshForVPListView.OnVPViewTouchListener) headView);
        }

        viewPager = (NeoViewPager) findViewById(R.id.vp_viewPager);
        LabelPagerAdapter adapter = new LabelPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(pageChangeListener);

    }

    /**
     * 设置参与按钮的显示
     * 
     * @param canJoin
     *            可不可见
     */
    private void setJoinButtonState(String canJoin) {

        // "enable" shows the bar; "expire" shows it with the disabled overlay for contests and
        // hides it for other kinds; null or any other value hides it.
        DebugLog.log("ct-->setJoinButtonBar canJoin = " + canJoin);
        if ("enable".equals(canJoin)) {
            joinBar.show();
        } else if ("expire".equals(canJoin)) {
            if (label.getKind() == ContestTypes.Kind.CONTEST) {
                joinLayout.findViewById(R.id.layout_join_disable).setVisibility(
                        View.VISIBLE);
                // Replaces the join listener from initViews: logged-in users get a fixed toast
                // instead of image selection, and others are still sent to login.
                joinLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        boolean needLogin = LoginUtils
                                .needsLogin(XApplication
                                        .getContext());
                        if (needLogin) {
                            AppUtils.startLogin(NeoOfficialContestActivity.this);
                        }
                        if (!needLogin) {
                            ToastUtil.show
                            ("\u5927\u8d5b\u5df2\u7ed3\u675f");
                        }
                    }
                });
                joinBar.show();

            } else {
                joinBar.hide();
            }
        } else {
            joinBar.hide();
        }
    }

    private int computeHeadHeight() {
        int screenWidth = getApplicationContext().getResources()
                .getDisplayMetrics().widthPixels;
        // Scales a 600-high head designed for a 1080-wide screen by integer division: 1080 px
        // gives 600, 720 px gives 400, 1440 px gives 800.
        int headHeight = screenWidth * 600 / 1080;

        int statusBarHeoght = 0;
        // In immersive mode, each call also resizes the immersive status bar view to dimen_370 and
        // adds the status bar height to the result.
        if (AppUtils.isImmersiveStatusBar()) {
            View mTitleBarView = (View) findViewById(R.id.immersive_status_bar);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mTitleBarView
                    .getLayoutParams();
            layoutParams.height = XApplication.getXResource()
                    .getDimensionPixelSize(
                            R.dimen.dimen_370);
            mTitleBarView.setLayoutParams(layoutParams);
            statusBarHeoght = XApplication.getStatusBarHeight();
            headHeight += statusBarHeoght;
        }
        return headHeight;

    }

    /**
     * A pull-down always reloads tag info and reloads posts only while page 0 is showing; a
     * pull-up appends from the last cursor.
     */
    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {

        @Override
        public void onRefresh() {
            loadTagInfo();
            if (viewPager.getCurrentItem() == 0) {
                page = 1;
                loadGridData("grid_refresh");
            }
        }

        @Override
        public void onLoadMore() {
            if (viewPager.getCurrentItem() == 0) {

                page = AppUtils.computePage(gridAdapter.getDataCount(),
                        GRID_PAGE_COUNT);
                loadGridData("grid_load_more");
            }
        }
    };

    /**
     * 监听ViewPager的页面切换
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // Switching pages stops any video and resets the head; page 0 fetches posts only when the
        // adapter is still empty, otherwise it hides its loading view.
        @Override
        public void onPageSelected(int arg0) {
            VideoPlayer.INSTANCE.release();
            NeoOfficialContestHeadView.reset();
            if (arg0 == 0) {

                if (gridAdapter.getCount() == 0) {
                    loadGridData("grid_refresh");
                } else {
                    activeLoading.hide();
                }
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
            DebugLog.info(TAG, "onPageScrollStateChanged arg0:" + arg0);
        }
    };

    /**
     * Dispatches request results by msg.what: 3 posts loaded, 6 posts failed, 7 error code 1001, 9
     * tag info loaded, 10 tag info failed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String requestCode = bundle.getString("action");
            switch (msg.what) {
                case 3: // grid list loaded
                    DebugLog.info("ct", "ct-->GRID_LIST_REFRESH");
                    listView.onRefreshComplete();
                    activeLoading.hide();

                    // The key the post request was sent with; it decides between replacing and
                    // appending.
                    requestCode = msg.getData().getString("requestCode");
                    @SuppressWarnings("unchecked")
                    List<ContestPost> temData = (List<ContestPost>) msg.obj;
                    if (temData == null || temData.size() == 0) {
                        // An empty page ends paging when fewer than 18 posts are loaded or the
                        // count is an exact multiple of 18: with 0, 5 or 36 posts it stops, with
                        // 20 it doesn't.
                        if (items.size() < GRID_PAGE_COUNT
                                || items.size() % GRID_PAGE_COUNT == 0) {
                            listView.setNoMoreData();
                        }
                        showEmptyHint();
                    } else {
                        DebugLog.info("ct", "ct-->showFallPostsPhotos requestCode:"
                                + requestCode);
                        // A refresh replaces the list and a load-more appends; any other key
                        // leaves the data unchanged.
                        if (requestCode.equals("grid_refresh")) {
                            gridAdapter.setData(temData);
                        } else if (requestCode.equals("grid_load_more")) {
                            gridAdapter.addData(temData);
                        }

                        // A page shorter than 18 is the last one; a full page enables pulling from
                        // both ends so that load-more can fire.
                        if (temData.size() < NeoOfficialContestActivity.GRID_PAGE_COUNT) {
                            listView.setNoMoreData();
                        } else {
                            listView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                        gridAdapter.notifyDataSetChanged();
                    }
                    break;
                case 6: // grid list request failed
                    // Pull-up is turned off on failure, and the error message replaces the list
                    // only when nothing has loaded yet.
                    if (viewPager.getCurrentItem() == 0) {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        if (items.size() == 0) {
                            activeLoading.showMessage(getString(R.string.detail_network_error));
                        }
                    }
                    listView.onRefreshComplete();
                    break;

                // Either request ends here on error code 1001; paging stops and
                // AppUtils.handleInvalidRecord deals with it.
                case 7: // record invalid
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

                    listView.onRefreshComplete();
                    AppUtils.handleInvalidRecord(NeoOfficialContestActivity.this,
                            "request_active");
                    break;
                case 9:
                    // 更新头部信息
                    DebugLog.info("ct", "ct-->TAG_INFO_REFRESH");

                    if (fullLoading.isShown()) {
                        fullLoading.hide();
                    }
                    // msg.obj is the ResponseWrapper sent by requestCallback, and its data holds
                    // the LabelInfoResponse.
                    ResponseWrapper rsp = (ResponseWrapper) msg.obj;
                    LabelInfoResponse labelInfo = (LabelInfoResponse) rsp.getData();

                    // The fetched info replaces the label from the intent, so openImageSelection
                    // and the join state use it from now on.
                    label = labelInfo.info;

                    if (!labelLoaded) {
                        labelLoaded = true;
                        setJoinButtonState(label.getCanJoin());
                    }
                    headView.setLabel(label);

                    // With neither description nor detail, the head is compact and its height adds
                    // action_menu_radius instead of dimen_600; both branches resize each footer to
                    // the new height plus dimen_30.
                    if (TextUtils.isEmpty(label.getDescription()) && TextUtils.isEmpty(label.getDetail())) {

                        headView.setCompact(true);

                        int mTotalDis = (int) (computeHeadHeight() + getResources().getDimension(
                                R.dimen.action_menu_radius));
                        headView.updateHeight(mTotalDis, mTotalDis - 1);

                        for (PullToRefreshForVPListView pullListView : pullListViews) {
                            int bottomLoadingZone = getResources()
                                    .getDimensionPixelSize(R.dimen.dimen_30);
                            int bottomMargin = mTotalDis + bottomLoadingZone;
                            View activeBottom = pullListView.getFooterView();
                            if (activeBottom != null) {
                                activeBottom.setLayoutParams(new AbsListView.LayoutParams(
                                        AbsListView.LayoutParams.MATCH_PARENT, bottomMargin));
                            }
                        }
                    } else {

                        headView.setCompact(false);
                        int mTotalDis = (int) (computeHeadHeight() + getResources().getDimension(
                                R.dimen.dimen_600));
                        headView.updateHeight(mTotalDis, mTotalDis - 1);

                        for (PullToRefreshForVPListView pullListView : pullListViews) {
                            int bottomLoadingZone = getResources()
                                    .getDimensionPixelSize(R.dimen.dimen_30);
                            int bottomMargin = mTotalDis + bottomLoadingZone;
                            View activeBottom = pullListView.getFooterView();
                            if (activeBottom != null) {
                                activeBottom.setLayoutParams(new AbsListView.LayoutParams(
                                        AbsListView.LayoutParams.MATCH_PARENT, bottomMargin));
                            }
                        }
                    }
                    break;
                case 10: // tag info request failed

                    // Failure shows only while the full-screen loader is still visible, so after a
                    // first success a failed refresh changes nothing on screen.
                    if (fullLoading.isShown()) {
                        fullLoading.showFailed();
                    }
                    break;
            }
        }
    };

    /**
     * Shared callback for tag info requests; it acts only on the "request_tag_info" key.
     */
    RequestCallback requestCallback = new RequestCallback() {
        @Override
        public void onStart(String requestId) {
        }

        @Override
        public void onError(RequestException exception, String key) {
            DebugLog.info("ct", "ct--> onError code:" + exception.getCode());

            if ("request_tag_info".equals(key)) {
                DebugLog.info("ct",
                        "ct-->getTagInfoData onError code:" + exception.getCode());

                handler.sendEmptyMessage(10);
            }
        }

        @Override
        public void onSuccess(String response, String key) {
            if ("request_tag_info".equals(key)) {

                LabelInfoResponse labelInfo = new LabelInfoResponse();
                DebugLog.info("ct", "ct-->getTagInfoData :" + response);
                labelInfo.parse(response);
                // Status 1 is success; otherwise error code "1001" goes to message 7 and anything
                // else to message 10.
                if (labelInfo.getStatus() == 1) {

                    Message msg = handler.obtainMessage(
                            9, labelInfo.getResult());
                    handler.sendMessage(msg);

                } else {
                    if ("1001".equals(labelInfo.getErrorCode())) {
                        handler.sendEmptyMessage(7);
                    } else {
                        handler.sendEmptyMessage(10);
                    }
                }

            }
        }
    };

    /**
     * 数据刷新
     */
    private void loadData() {
        // When login is needed, both requests wait for autoLogin, and a failed login leaves the
        // loader in its retry state.
        fullLoading.showLoading();
        if (LoginUtils
                .needsLogin(NeoOfficialContestActivity.this)) {
            LoginCallback callback = new LoginCallback() {

                @Override
                public void onSuccess() {
                    loadTagInfo();
                    loadGridData("grid_refresh");
                }

                @Override
                public void onFailure() {
                    fullLoading.showFailed();
                }
            };
            ServiceManager.INSTANCE.autoLogin(callback);

        } else {
            loadTagInfo();
            loadGridData("grid_refresh");
        }
    }

    private void loadTagInfo() {
        ServiceManager.INSTANCE.requestTagInfo(tagId,
                "request_tag_info", requestCallback);
    }

    private void loadGridData(final String requestCode) {
        // The list spinner shows only for an empty list, so refreshes keep existing posts visible.
        if (gridAdapter.getCount() == 0) {

            activeLoading.showLoading();

        } 
        // A refresh asks with cursor -1 and a load-more continues from the adapter's last cursor;
        // the request key comes back in onSuccess as the bundle's "requestCode".
        int coursor = -1;
        if ("grid_load_more".equals(requestCode)) {
            coursor = gridAdapter.getLastCursor();
        }
        ServiceManager.INSTANCE.requestTagFeeds(tagId, coursor, -1, requestCode, 
                new RequestCallback() {
                    @Override
                    public void onStart(String requestId) {
                    }

                    @Override
                    public void onError(RequestException exception, String key) {
                        DebugLog.info("ct",
                                "ct-->getNewestListData onError code:"
                                        + exception.getCode());
                        handler.sendEmptyMessage(6);
                    }

                    @Override
                    public void onSuccess(String response, String key) {
                        DebugLog.info("ct",
                                "ct-->getNewestListData :" + response);
                        ContestListResponse labelInfo = new ContestListResponse();
                        labelInfo.parse(response);
                        // Same status rules as the tag info callback, but other failures go to
                        // message 6.
                        if (labelInfo.getStatus() == 1) {

                            Message msg = handler.obtainMessage(3,
                                    labelInfo.getResult());
                            Bundle bundle = new Bundle();
                            bundle.putString("requestCode", key);
                            msg.setData(bundle);
                            handler.sendMessage(msg);

                        } else {
                            if ("1001".equals(labelInfo.getErrorCode())) {
                                handler.sendEmptyMessage(7);
                            } else {
                                handler.sendEmptyMessage(6);
                            }
                        }

                    }
                });
    }

    /**
     * Applies only on page 0 with no posts, and turns pull-up off so an empty list can't request
     * more.
     */
    final void showEmptyHint() {
        if (viewPager.getCurrentItem() == 0) {
            if (items != null && items.size() == 0) {

                activeLoading.showEmpty(R.string.hint_contest_empty);
                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

            }
        }
    }

    /**
     * Reports the head's current and maximum offset to each list, sets or shifts it as the list
     * scrolls, and exposes the pages and the pager.
     */
    PullToRefreshForVPListView.ViewPagerCallback vpCallback = new PullToRefreshForVPListView.ViewPagerCallback() {

        @Override
        public int getHeaderY() {
            return headView.getOffset();
        }

        @Override
        public int getMaxHeaderOffset() {
            return headView.getMaxOffset();
        }

        @Override
        public ArrayList<PullToRefreshForVPListView> getPagerViews() {
            return pullListViews;
        }

        @Override
        public void setHeaderOffset(int index) {
            headView.setOffset(index);
        }

        @Override
        public void onHeaderScroll(int index) {
            headView.moveBy(index);
        }

        @Override
        public ViewPager getViewPager() {
            return viewPager;
        }

    };

    /**
     * Resets the head before moving the pager; tabs 0 and 1 differ only in the log line.
     */
    ProfileDetailFloatBar.OnTabSelectedListener tabClickListener = new ProfileDetailFloatBar.OnTabSelectedListener() {

        @Override
        public void onTabSelected(int tab) {
            NeoOfficialContestHeadView.reset();
            viewPager.setCurrentItem(tab);
            if (tab == 0) {
                DebugLog.log("ct-->float bar  ONE clicked !");
            } else if (tab == 1) {
                DebugLog.log("ct-->float bar  TWO clicked !");
            }
        }
    };

    @Override
    protected void onDestroy() {

        // Null when onCreate returned early and nothing was registered.
        if (photoReceiver != null) {
            unregisterReceiver(photoReceiver);
        }
        super.onDestroy();
    }

    /**
     * The label id is sent as a string; the name and type come from the current label, which tag
     * info may have replaced.
     */
    protected final void openImageSelection() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ImageSelectionActivity.class);
        intent.putExtra("label_id", "" + label.getId());
        intent.putExtra("label_name", label.getName());
        intent.putExtra("label_type", label.getType());
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results with request code 32973 are forwarded, first to LoginManager and
        // then to WeiboAuthManager's SSO handler when there is one.
        if (resultCode == RESULT_OK) {
            if (requestCode == 32973) {
                LoginManager loginManager = LoginManager.getInstance();
                loginManager.onActivityResult(requestCode, resultCode, data);

                if (WeiboAuthManager.getInstance() != null) {

                    if (WeiboAuthManager.getInstance().getSsoHandler() != null) {
                        WeiboAuthManager.getInstance().getSsoHandler()
                                .authorizeCallBack(
                                        requestCode, resultCode,
                                        data);
                    }
                }
            }
        }
    }

    /**
     * Pages are the prebuilt views in pullListViews; instantiateItem adds the view and returns it
     * as the key, and isViewFromObject matches by identity.
     */
    private final class LabelPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pullListViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PullToRefreshForVPListView listView = pullListViews.get(position);
            container.addView(listView);
            return listView;
        }

    }

    @Override
    public void onBackPressed() {
        // When opened from the splash screen, going back first starts the main tabs if logged in
        // or the login screen otherwise, then finishes as usual.
        if(fromSplash){
            if(LoginUtils.isLoggedIn(this)){
                Intent intent = new Intent(this, FragmentTabsActivity.class);
                startActivity(intent);

            }else{
                Intent intent = new Intent(this, NubiaLoginActivity.class);
                startActivity(intent);
            }
        }
        super.onBackPressed();
    }
}
