/*
 * Shows one topic. The topic ID comes from the launching intent. A pull-down refresh fetches the
 * topic's details, and on success a header with the cover, rule and prize links is added and the
 * first page of collected photos is requested. Network callbacks do not touch views; they post
 * messages to MessageHandler, which updates the list, the loading views and the list's pull mode
 * on the thread that created it in onCreate. The fields page, requestType, feeds and action are
 * shared by the refresh listener, the photo callback and the handler. Joining, from the footer or
 * the title bar action, needs a logged-in user and a loaded topic.
 */
package cn.dradaria.neoshare.discovery;

import cn.dradaria.neoshare.service.callback.ServiceError;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.Action;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.NetworkService;
import cn.dradaria.neoshare.service.parser.ResultParser;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.service.request.RequestResult;
import cn.dradaria.neoshare.service.result.ActiveResult;
import cn.dradaria.neoshare.share.ImageGridActivity;
import cn.dradaria.neoshare.stats.Analytics;
import cn.dradaria.neoshare.util.AnalyticsHelper;
import cn.dradaria.neoshare.view.JoinTopicBottomView;
import cn.dradaria.neoshare.view.JoinTopicBottomView.OnJoinListener;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase.Mode;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class RobotTopicActivity extends AbstractActivity implements View.OnClickListener{

	/**
	 * Assigned in onCreate before any request is sent; both request callbacks report every outcome
	 * through it rather than updating views themselves.
	 */
	MessageHandler handler;

    /**
     * 当前专题的ID
     */
    String actionId;

    /**
     * 当前专题信息
     */
    Action action;

    /**
     * 专题列表页头的专题图片
     */
    private ImageView topicPicture;

    /**
     * 专题图片的加载状态
     */
    LoadingView loadingView;

    /**
     * 首次加载专题相关信息的进度对话框
     */
    private LoadingView activeLoading;

    /**
     * 图片加载器
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * 专题下采集到的图片集数据
     */
    private List<Feed> feeds;

    /**
     * 瀑布流的适配器
     */
    private PhotoListAdapter adapter;

    /**
     * 可上下刷新的瀑布流
     */
    private PullToRefreshListView listView;

    /**
     * 当前请求专题下采集图片列表的页码
     */
    private int page = 1;

    /**
     * 每次请求专题下图片的数量
     */
    private int pageSize = 18;

    /**
     * 瀑布流出刷新还是上拉加载
     */
    private String requestType = "refresh";

    /**
     * 专题列表页头（包含专题图片、活动规则、活动奖品）
     */
    private View headView;

    /** 可上下刷新的控件添加上下拉的处理监听 */
    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {
        @Override
        public void onPullDownToRefresh() {
            // These values are used later by REQUEST_ACTIVE_SUCCESS, which calls
            // requestPhotos(page). The topic's photos are then fetched from page 1 as a "refresh",
            // so showPhotos replaces the old list instead of appending to it.
            page = 1;
            requestType = "refresh";
            if (actionId == null) {
                return;
            }
            NetworkService.getInstance().getActiveInfo(RobotTopicActivity.this, actionId, "request_active",
                    new RequestCallback() {
                        @Override
                        public void onStart(String requestId) {
                            DebugLog.log("rivera", "getActiveInfo onStart");
                        }
                        @Override
                        public void onProgress(float progress, String requestId) {}
                        @Override
                        public void onError(ServiceError error, String requestId) {
                            DebugLog.log("rivera", "getActiveInfo onError");
                            handler.sendEmptyMessage(MessageHandler.MSG_ACTIVE_FAILED);
                        }
                        @Override
                        public void onSuccess(String data, String requestId) {
                            DebugLog.log("osei", "getActiveInfo:" + data);
                            // Status 1 posts the parsed Action for the handler to show; error code
                            // "1001" posts a rejection; any other status, like a network error,
                            // posts a failure.
                            ActiveResult activeResult = new ActiveResult();
                            activeResult.parse(data);
                            if (activeResult.getStatus() == 1) {
                                Message message = handler.obtainMessage(MessageHandler.REQUEST_ACTIVE_SUCCESS,
                                        activeResult.getAction());
                                handler.sendMessage(message);
                            } else if ("1001".equals(activeResult.getErrorCode())) {
                                handler.sendEmptyMessage(MessageHandler.MSG_REQUEST_REJECTED);
                            } else {
                                handler.sendEmptyMessage(MessageHandler.MSG_ACTIVE_FAILED);
                            }
                        }
                    });
        }

        @Override
        public void onPullUpToRefresh() {
            // Without a loaded topic there is nothing to page through, so the pull-up indicator is
            // only closed.
            if (action == null) {
                listView.onRefreshComplete();
                return;
            }
            requestType = "load_more";
            // The next page is derived from how many photos are held, not from the last page
            // number. The double cast keeps the division fractional: with 20 photos, 20.0 / 18 is
            // about 1.11, ceil gives 2 and page becomes 3, while integer division would give 1 and
            // fetch page 2 again. With exactly 18 photos the result is 2.
            page = (int) Math.ceil((double) feeds.size() / pageSize) + 1;
            requestPhotos(page);
        }
    };

    /** 专题列表页底下参加此专题选定的按钮 */
    private JoinTopicBottomView joinView;

    /**
     * 获取专题下采集图片数据结果的回调
     */
    private RequestCallback requestCallback = new RequestCallback() {
            @Override
            public void onStart(String requestId) {
            }
            @Override
            public void onProgress(float progress, String requestID) {}
            @Override
            public void onSuccess(String data, String requestId) {
                Message message = handler.obtainMessage();
                DebugLog.log("kato", "-------------->onComplete data: " + data);
                ResultParser parser = new ResultParser();
                parser.parse(data);
                RequestResult result = parser.getResult();
                // Code "10004" is mapped to MSG_REQUEST_REJECTED, and the parsed result is not
                // attached.
                if ("10004".equals(result.getCode())) {
                    message.what = MessageHandler.MSG_REQUEST_REJECTED;
                } else {
                    // Routing assumes requestId is the requestType string that requestPhotos sent.
                    // The literals 3 and 4 must stay equal to MSG_PHOTO_REFRESH and
                    // MSG_PHOTO_LOAD_MORE. Any other requestId leaves what at 0, which the handler
                    // ignores.
                    if (requestId.equals("refresh")) {
                        message.what = 3;
                    } else if (requestId.equals("load_more")) {
                        message.what = 4;
                    }
                    message.obj = result;
                }
                handler.sendMessage(message);
            }
            @Override
            public void onError(ServiceError error, String requestId) {
                // On a network error obj stays null; the handler reads a null obj as a failed load
                // and only adjusts the pull mode and the empty view.
                Message message = handler.obtainMessage();
                if (requestId.equals("refresh")) {
                    message.what = 3;
                } else if (requestId.equals("load_more")) {
                    message.what = 4;
                }
                handler.sendMessage(message);
            }
        };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.neo_label_detail_activity);
        handler = new MessageHandler();
        Bundle bundle = getIntent().getExtras();
        // Every later request depends on this ID. When it is absent, no loading is shown and
        // onPullDownToRefresh returns early, so no topic is ever loaded.
        actionId = bundle.getString("action_id");

        feeds = new ArrayList<Feed>();
        listView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
        // Pulling starts disabled. The handler cases later switch it to PULL_FROM_START, and
        // showPhotos switches it to BOTH once a full page has arrived.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        adapter = new PhotoListAdapter(this, feeds);
        listView.setAdapter(adapter);
        initTitleBar();

        listView.setOnRefreshListener(refreshListener);

        activeLoading = (LoadingView) findViewById(R.id.active_loading);
        if (actionId != null) {
            activeLoading.showLoading();
            // No request is sent directly here; the topic details are fetched only in
            // onPullDownToRefresh.
            listView.showRefreshing();
        }
        joinView = (JoinTopicBottomView) findViewById(R.id.join_activity_bottom);
        // Added as a footer, the join button sits after the last photo in the list.
        listView.addFooterView(joinView);
        joinView.setOnJoinListener(new OnJoinListener() {
            @Override
            public void onJoin() {
                // A logged-out user is sent to login. Otherwise ImageGridActivity opens with the
                // topic name and ID, but only once the topic has loaded; before that the tap does
                // nothing.
                if (LoginHelper.needLogin(RobotTopicActivity.this)) {
                    AnalyticsHelper.gotoLogin(RobotTopicActivity.this);
                } else {
                    if (action != null) {
                        reportAction();
                        Intent intent = new Intent(RobotTopicActivity.this,
                                ImageGridActivity.class);
                        intent.putExtra("action_name", action.getName());
                        intent.putExtra("action_id",actionId);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Fetches one page of the topic's photos for the current user. requestType travels with the
     * request so requestCallback can tell a refresh from a load-more.
     */
    private void requestPhotos(int page) {
        DebugLog.log("kato","---------------->getActionPhoto mActionId:" + actionId);
        String userId = LoginHelper.getUserId(this);
        NetworkService.getInstance().getActionPhotos(userId, actionId, page,
                requestType, requestCallback);
    }

    /**
     * 显示专题下照片的请求结果，type 为 refresh 时先清空原有数据
     */
    @SuppressWarnings("unchecked")
    private void showPhotos(RequestResult requestResult, String type) {
        // Old photos are dropped on a refresh only when the new page has data, so an empty refresh
        // keeps what is shown. A page shorter than pageSize marks the end of the list, and a full
        // one enables pulling both ways: 18 photos enable load-more, while 5 set no more data.
        if (requestResult != null) {
            List<Feed> list = (List<Feed>) requestResult.getData();
            DebugLog.log("berg", "----------->" + type);
            if (list != null && list.size() > 0) {
                if (type.equals("refresh")) {
                    feeds.clear();
                }
                feeds.addAll(list);
                if (list.size() < pageSize) {
                    listView.setNoMoreData();
                } else {
                    listView.setMode(Mode.BOTH);
                }
            }
            adapter.notifyDataSetChanged();
        } else {
            if (feeds.size() < pageSize) {
                listView.setMode(Mode.PULL_FROM_START);
            } else {
                listView.setLoadMoreFailed();
            }
        }
    }

    /**
     * 处理各种消息 MSG_PHOTO_REFRESH / MSG_PHOTO_LOAD_MORE：专题下照片刷新或加载更多的结果；
     * REQUEST_ACTIVE_SUCCESS：根据专题ID请求活动信息成功后显示图片和专题名称等；
     * MSG_ACTIVE_FAILED：根据专题ID请求活动信息失败；
     * MSG_REQUEST_REJECTED：服务器返回错误码，请求被拒绝
     */
    final class MessageHandler extends Handler {
        /**
         * The request callbacks post 3 and 4 as literals, so these two values cannot change on
         * their own.
         */
        static final int MSG_ACTIVE_FAILED = 6;
        static final int REQUEST_ACTIVE_SUCCESS = 5;
        static final int MSG_PHOTO_LOAD_MORE = 4;
        static final int MSG_PHOTO_REFRESH = 3;
        static final int MSG_REQUEST_REJECTED = 7;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // A failed topic request still enables pull-down so the refresh can be repeated. The
            // empty view appears only when no photos are on screen.
            case MSG_ACTIVE_FAILED:
                listView.setMode(Mode.PULL_FROM_START);
                listView.onRefreshComplete();
                if (feeds.size() == 0) {
                    activeLoading.showEmpty();
                }
                break;

            // Recovers like a failure but never shows the empty view; the rejection is logged as
            // the "request_active" event.
            case MSG_REQUEST_REJECTED:
                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                listView.onRefreshComplete();
                AnalyticsHelper.logEvent(RobotTopicActivity.this, "request_active");
                break;
            case REQUEST_ACTIVE_SUCCESS:
                DebugLog.log("RobotTopicActivity REQUEST_ACTIVE_SUCCESS");
                listView.setMode(Mode.PULL_FROM_START);
                listView.onRefreshComplete();
                action = (Action) msg.obj;
                // The header is inflated and added only once. Later refreshes reuse it and only
                // update the cover and the title; adding it again would put a second header into
                // the list.
                if (headView == null) {
                    headView = LayoutInflater.from(XApplication.getContext()).inflate(R.layout.robot_topic_layout_head, null);
                    topicPicture = (ImageView) headView.findViewById(R.id.topic_picture);
                    int discovery_margin = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.margin_6);
                    int discovery_width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
                    int discovery_width_new = discovery_width - discovery_margin * 2;
                    // The height keeps a 600:1080 ratio to the width between the two margins.
                    // Multiplying first keeps precision: on a 1080 px screen with a 12 px margin,
                    // 1056 * 600 / 1080 gives 586, while 600 / 1080 alone would be 0 in integer
                    // math.
                    int discovery_height_new = (discovery_width_new * 600 / 1080);
                    ViewGroup.LayoutParams layoutParams = topicPicture.getLayoutParams();
                    layoutParams.height = discovery_height_new;
                    topicPicture.setLayoutParams(layoutParams);
                    ruleView = (TextView) headView.findViewById(R.id.activity_rule);
                    // The rule and prize listeners are registered only here, after action has been
                    // assigned, so onClick always finds action set.
                    ruleView.setOnClickListener(RobotTopicActivity.this);
                    prizeView = (TextView) headView.findViewById(R.id.prize_photo);
                    prizeView.setOnClickListener(RobotTopicActivity.this);
                    loadingView = (LoadingView) headView.findViewById(R.id.process_loading);
                    loadingView.start();
                    loadingView.reset();
                    listView.addHeaderView(headView);
                }
                activeLoading.hideLoading();
                listView.setVisibility(View.VISIBLE);
                int width = RobotTopicActivity.this.getResources().getDisplayMetrics().widthPixels;
                topicPicture.setMinimumWidth(width - 10);
                topicPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The cover's loading state shows in the header's own loadingView, apart from
                // activeLoading, which covered the whole screen during the first load.
                imageLoader.displayImage(action.getCover(), topicPicture, AnalyticsHelper.getDisplayOptions(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        loadingView.showLoading();
                    }
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        loadingView.showError(getString(R.string.load_image_failed));
                    }
                    @Override
                    public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                        loadingView.hideLoading();
                    }
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
                setTitleText(action.getName());
                // page and requestType still hold the values set by onPullDownToRefresh, so this
                // normally fetches page 1 as a refresh that replaces feeds.
                requestPhotos(page);
                break;

            case MSG_PHOTO_LOAD_MORE:
                listView.onRefreshComplete();
                // A null obj comes from requestCallback.onError. With less than one page of photos
                // held, pull-up is switched off; otherwise the list is told that loading more
                // failed.
                if (msg.obj != null) {
                    showPhotos((RequestResult) msg.obj, "load_more");
                } else {
                    if (feeds.size() == 0) {
                        activeLoading.showEmpty();
                    }
                    if (feeds.size() < pageSize) {
                        listView.setMode(Mode.PULL_FROM_START);
                    } else {
                        listView.setLoadMoreFailed();
                    }
                }
                break;

            case MSG_PHOTO_REFRESH:
                listView.onRefreshComplete();
                if (msg.obj != null) {
                    showPhotos((RequestResult) msg.obj, "refresh");
                } else {
                    // A failed refresh keeps any photos already shown. It falls back to pull-down
                    // only when less than one page is held, and shows the empty view only when
                    // nothing is held.
                    if (feeds.size() < pageSize) {
                        listView.setMode(Mode.PULL_FROM_START);
                    }
                    if (feeds.size() == 0) {
                        activeLoading.showEmpty();
                    }
                }
                break;

            default:
                break;
            }
        }
    };

    @Override
    protected final void onTitleBarAction() {
        // Follows the same steps as the footer's onJoin: login first, then ImageGridActivity with
        // the topic name and ID once the topic is loaded. The two paths should be changed
        // together.
        if (LoginHelper.needLogin(this)) {
            AnalyticsHelper.gotoLogin(RobotTopicActivity.this);
        } else {
            if (action != null) {
                reportAction();
                Intent intent = new Intent(this, ImageGridActivity.class);
                intent.putExtra("action_name", action.getName());
                intent.putExtra("action_id",actionId);
                startActivity(intent);
            }
        }
    }

    final void reportAction() {
        // Reads action without a null check; both callers only reach this after checking that
        // action is set.
        Analytics.record(12, action.getName());
    }

    /** 活动奖品 */
    private TextView prizeView;

    /** 活动规则 */
    private TextView ruleView;

    @Override
    public void onClick(View v) {
        Intent intent = null;
        int id = v.getId();
        if (id == R.id.activity_rule) {
            // The rule page opens in WebviewActivity only when the topic has a rule URL; otherwise
            // the tap does nothing. The prize page is passed only the topic ID.
            if (!TextUtils.isEmpty(action.getRuleUrl())) {
                intent = new Intent();
                intent.putExtra("url", action.getRuleUrl());
                intent.setClass(this, WebviewActivity.class);
                Analytics.record(11, Analytics.ruleKeys[0]);
                startActivity(intent);
            }
        } else if (id == R.id.prize_photo) {
            intent = new Intent();
            intent.putExtra("action_id",actionId);
            intent.setClass(this, PrizeActivity.class);
            Analytics.record(13, Analytics.prizeKeys[0]);
            startActivity(intent);
        }
    }
}
