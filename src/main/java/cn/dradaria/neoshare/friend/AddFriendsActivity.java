/*
 * Screen for finding people to follow, in one of two modes picked by the ADD_FRIENDS_TYPE extra.
 * Type 0 puts invite and import buttons above the recommended-user list and adds a search box with
 * its own result list; type 1 shows only the recommended list with a full-screen loading view.
 * Recommendation callbacks post messages to the handler, which updates the list, while search
 * callbacks call onSearchResult or onSearchError themselves. One refresh listener serves both
 * pull-to-refresh lists, and search requests are registered so onDestroy can cancel them.
 */
package cn.dradaria.neoshare.friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.feed.GetNotificationsRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.DataRepository2;
import cn.dradaria.neoshare.service.parser.FriendListParser;
import cn.dradaria.neoshare.settings.ContactsActivity;
import cn.dradaria.neoshare.settings.UserFollowAdapter;
import cn.dradaria.neoshare.settings.WeiboFriendsListActivity;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.sharesdk.ShareActivity;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ScrollTitleBinder;
import cn.dradaria.neoshare.utils.WeiboAuthManager;
import cn.dradaria.neoshare.utils.WeiboCallbacks;
import cn.dradaria.neoshare.view.CustomSearchView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加好友的Activity
 *
 */
@Instrumented 
public class AddFriendsActivity extends AbstractActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    // 是否是推荐好友模式
    private boolean suggestMode = false;

    // 添加好友的类型
    private int addType = 0;

    // 搜索结果
    private List<User> searchResults = new ArrayList<User>();

    // 推荐好友列表的顶部显示
    private LinearLayout recommendTitle;

    // 网络访问的请求
    private CancelableRegistry requestTracker = new CancelableRegistry();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The trace start is matched by an end on both the early-return path and the normal path.
    	ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        // Activity 已在结束时不再初始化界面
        if(isFinishing()){
    		ActivityInfo.endTraceActivity(getClass().getName());
        	return;
        }
        showBackView();
        // Must run before initViews, which reads addType and suggestMode to choose the header, the
        // title, the search views and the first load.
        readIntentType();
        setContentView(R.layout.add_friends);
        initViews();
        // 下拉刷新推荐好友列表
        if (!suggestMode) {
            // Type 0 starts its first load 500 ms later through MSG_REFRESH, which only sets the
            // list refreshing. Type 1 already called loadRecommend inside initViews.
            handler.sendEmptyMessageDelayed(MSG_REFRESH, 500);
        }
		ActivityInfo.endTraceActivity(getClass().getName());
    }

    /**
     * 获取传递过来的意图
     */
    private void readIntentType() {
        // Any other value keeps suggestMode false and matches neither case in initViews, so no
        // scroll title or search views are set up for it.
        addType = getIntent().getIntExtra("ADD_FRIENDS_TYPE", 0);
        switch (addType) {
            case 0:
                suggestMode = false;
                break;
            case 1:
                suggestMode = true;
                break;
        }
    }

    // 消息处理
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created as a field while the activity is being built, so these
            // branches run on the main thread and can touch views whatever thread posted the
            // message.
            switch (msg.what) {
                case MSG_REFRESH_RECOMMEND_SUCCESS:
                    // Every branch closes the pull-to-refresh header first, whatever the outcome.
                    listView.postRefreshComplete();
                    //2. 更新推荐用户列表
                    if (msg.obj == null) {
                        // A null list still goes to updateRecommendList, which shows the failed
                        // view in type 1 when no rows are on screen.
                        updateRecommendList((ArrayList<FriendItem>) null);
                    } else {
                        // A payload that is not a list is ignored and leaves the current rows
                        // unchanged.
                        if (msg.obj instanceof ArrayList<?>) {
                            updateRecommendList((ArrayList<FriendItem>) msg.obj);
                        }
                    }
                    break;
                case MSG_REFRESH_RECOMMEND_FAIL:
                    listView.postRefreshComplete();
                    // 3. 异常的处理，只有在推荐好友模式时才特殊处理
                    if (recommendUsers.size() > 0) {
                        ToastUtil.showToast(R.string.detail_network_error);
                    } else {
                        if (suggestMode) {
                            recommendLoading.setFailedImage(R.drawable.net_error);
                            recommendLoading.showFailed();
                        }
                    }
                    break;
                case MSG_TOKEN_ERROR:
                    listView.postRefreshComplete();
                    // The token error (message 10004) leaves the list as it is and only sends a
                    // broadcast carrying the request's tag string.
                    CommonUtils.sendTokenErrorBroadcast(XApplication.getContext(),
                            "request_refresh_recommend_users");
                    break;
                // Sent after Weibo authorisation succeeds, so the friend list screen is started
                // from the main thread.
                case MSG_SHOW_WEIBO_DIALOG: {
                    Intent intent = new Intent(AddFriendsActivity.this,
                            WeiboFriendsListActivity.class);
                    startActivity(intent);
                    break;
                }
                case MSG_REFRESH: {
                    listView.setRefreshing();
                    break;
                }
                case MSG_SEARCH_SUCCESS:
                    //4. 更新搜索结果的界面
                    searchListView.postRefreshComplete();
                    searchLoading.hideLoading();
                    if (msg.obj != null) {
                        List<User> userList = (List<User>) msg.obj;
                        searchResults.clear();
                        // The old results are dropped only when obj is non-null. A null obj keeps
                        // them, and the empty text appears only if there were none.
                        if (userList != null && userList.size() > 0) {
                            searchResults.addAll(userList);
                            // Fewer than 15 rows, the search page size, marks the last page. For
                            // example, 12 rows ends the list and leaves only pull-from-start, so
                            // load-more cannot fire.
                            if (userList.size() < 15) {
                                searchListView.postNoMoreData();
                                searchListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            } else {
                                searchListView.setMode(PullToRefreshBase.Mode.BOTH);
                            }
                        }
                    }
                    if (searchResults.size() == 0) {
                        searchLoading.showFailedTextRes(R.string.no_user);
                    }
                    searchAdapter.setKeyword(searchView.getSearchContent());
                    searchAdapter.notifyDataSetChanged();
                    break;
                case MSG_SEARCH_FAIL:
                    // 6. 搜索失败
                    searchListView.postRefreshComplete();
                    ToastUtil.showToast(R.string.detail_network_error);
                    if (searchResults.size() == 0) {
                        searchLoading.setFailedImage(R.drawable.net_error);
                        searchLoading.showFailed();
                    }
                    searchListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    break;
                case MSG_LOADMORE_SUCCESS:
                    searchListView.postRefreshComplete();
                    //5. 搜索更多
                    if (msg.obj != null) {
                        List<User> userList1 = (List<User>) msg.obj;
                        if (userList1 != null) {
                            searchResults.addAll(userList1);
                            // A short page appended by load-more also marks the end. For example,
                            // 15 held plus 6 new gives 21 rows and no further pages.
                            if (userList1.size() < 15) {
                                searchListView.postNoMoreData();
                            }
                        }
                    } else {
                        searchListView.postNoMoreData();
                    }
                    // Even after a full page, a total under 15 keeps load-more turned off.
                    if (searchResults.size() < 15) {
                        searchListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }

                    searchAdapter.setKeyword(searchView.getSearchContent());
                    searchAdapter.notifyDataSetChanged();
                    break;
                case MSG_LOADMORE_FAIL:
                    searchListView.postRefreshComplete();
                    ToastUtil.showToast(R.string.detail_network_error);
                    // 7. 搜索更多失败
                    ToastUtil.showToast(R.string.detail_network_error);
                    // With under 15 rows, load-more is turned off. Otherwise the mode stays and
                    // only the footer switches to its no-more state.
                    if (searchResults.size() < 15) {
                        searchListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        searchListView.postFooterNoMoreState();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 请求网络访问，获取推荐用户列表
     * @param pageNum 页码，每页显示30个
     */
    private void requestRecommendUsers(int pageNum) {
        // 获取登录用户的 token
        String appToken = AccountPrefs.getAppTokenId(XApplication.getContext());
        // Page size is fixed at 30. loadRecommend always asks for page 1, so every refresh
        // replaces the list rather than extending it.
        GetNotificationsRequest request =
                new GetNotificationsRequest(appToken, pageNum, 30, new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        // The payload is cast straight to FriendListParser, so a payload of any
                        // other type would throw here.
                        FriendListParser parser = (FriendListParser) data;
                        handleResult(parser);
                    }

                    public void handleResult(FriendListParser parser) {
                        Message msg = handler.obtainMessage();
                        // Result code 1 means success. Error code 10004 is handled as a token
                        // error; any other failure is reported as a failed refresh.
                        if (parser.getErrorCode() == 1) {
                            // 获取推荐用户成功
                            msg.what = MSG_REFRESH_RECOMMEND_SUCCESS;
                            // The friends list travels in msg.obj and may be null, which the
                            // handler treats as no data.
                            msg.obj = parser.getFriends();
                        } else if ("10004".equals(parser.getMessage())) {
                            msg.what = MSG_TOKEN_ERROR;
                        } else {
                            msg.what = MSG_REFRESH_RECOMMEND_FAIL;
                        }
                        // sendToTarget delivers the message to handler, which moves the result
                        // onto the main thread.
                        msg.sendToTarget();
                    }

                    @Override
                    public void onFail(NetworkException exception) {
                        Message msg = handler.obtainMessage();
                        // A transport failure gets the same message as a server-side failure code.
                        msg.what = MSG_REFRESH_RECOMMEND_FAIL;
                        msg.sendToTarget();
                    }
                });

        request.execute();
    }

    /**
     * Handler message codes. They only need to be distinct from one another.
     */
    private static final int MSG_REFRESH_RECOMMEND_SUCCESS = 0x01;

    private static final int MSG_REFRESH_RECOMMEND_FAIL = 0x02;

    private static final int MSG_TOKEN_ERROR = 0x05;

    private static final int MSG_SHOW_WEIBO_DIALOG = 7;

    private static final int MSG_REFRESH = 8;

    private static final int MSG_SEARCH_SUCCESS = 9;

    private static final int MSG_SEARCH_FAIL = 16;

    private static final int MSG_LOADMORE_SUCCESS = 17;

    private static final int MSG_LOADMORE_FAIL = 18;

    // 微博图标
    private FrameLayout weiboLayout;
    // 微博标题
    private TextView weiboText;

    // QQ图标
    private FrameLayout qqLayout;
    // QQ标题
    private TextView qqText;

    // 微信图标
    private FrameLayout weixinLayout;
    // 微信标题
    private TextView weixinText;

    // 通讯录图标
    private FrameLayout phoneLayout;
    // 通讯录标题
    private TextView contactText;

    // 推荐好友列表
    private PullToRefreshListView listView;
    // 好友列表数据
    private List<FriendItem> recommendUsers;
    // 好友列表适配器
    private FollowListAdapter recommendAdapter;
    // 加载界面
    private LoadingView recommendLoading;

    // 搜索输入框
    private CustomSearchView searchView;
    // 搜索结果列表
    private PullToRefreshListView searchListView;
    // 搜索结果列表Adapter
    private UserFollowAdapter searchAdapter;
    // 搜索时的加载界面
    private LoadingView searchLoading;

    /**
     * 初始化界面元素
     */
    private void initViews() {
        recommendLoading = (LoadingView) findViewById(R.id.recommend_users_load);
        listView = (PullToRefreshListView) findViewById(R.id.add_friends_list_view);

        // 如果不是推荐好友TAB，则列表的顶部需要显示一些按钮
        if (!suggestMode) {
            // The header holds the invite buttons and recommendTitle, so in type 1 recommendTitle
            // stays null. updateRecommendList only touches it when suggestMode is false.
            LayoutInflater inflater = LayoutInflater
                    .from(XApplication.getContext());
            View v = inflater
                    .inflate(R.layout.add_friends_head, null);
            bindHeadViews(v);
            listView.addHeaderView(v);
        }
        // The recommendation list never leaves pull-from-start. Only the search list ever loads
        // more pages.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(refreshListener);

        // From here on recommendUsers is only changed in place, each time followed by
        // notifyDataSetChanged on this adapter.
        recommendUsers = new ArrayList<FriendItem>();
        recommendAdapter = new FollowListAdapter(recommendUsers,
                R.layout.recommend_user_list_item, this);
        recommendAdapter.setTabType(addType);

        // Binds the list adapter.
        listView.setAdapter(recommendAdapter);

        // 滚动头部显示
        switch (addType) {
            case 0:
                ScrollTitleBinder.setupScrollTitle(this, R.string.add_buddy, listView);
                // 关注标签显示搜索输入框
                showScanIcon();
                // Search views exist only in type 0. searchView, searchListView and searchAdapter
                // stay null otherwise, which is why refreshListener checks addType before reading
                // searchView.
                initSearchViews();
                break;
            case 1:
                ScrollTitleBinder.setupScrollTitle(this, R.string.suggest_friends, listView);
                break;
        }

        // 如果是推荐好友Tab，直接加载推荐用户
        if (suggestMode) {
            // suggestMode is true here, so loadRecommend shows the full-screen loading view before
            // the first request.
            loadRecommend();
        }
    }

    /**
     * 初始化搜索相关界面
     */
    private void initSearchViews() {
        searchView = (CustomSearchView) findViewById(R.id.search_user);
        searchView.setVisibility(View.VISIBLE);
        searchLoading = (LoadingView) findViewById(R.id.search_users_load);
        // The listener uses searchListView and searchAdapter, which are assigned further down.
        // That works because it only fires after initSearchViews has returned.
        searchView.setOnSearchListener(new CustomSearchView.OnSearchTextChangedListener() {
            @Override
            public void onSearch(String keyword) {
                // A non-empty keyword swaps the recommendation list for the search list, drops old
                // results and highlighting, and starts page 1. An empty keyword swaps back and
                // hides the keyboard.
                if (!TextUtils.isEmpty(keyword)) {
                    listView.setVisibility(View.GONE);
                    recommendLoading.setVisibility(View.GONE);
                    searchListView.setVisibility(View.VISIBLE);
                    // 先清除搜索结果列表
                    searchResults.clear();
                    searchAdapter.setKeyword("");
                    searchAdapter.notifyDataSetChanged();
                    // Load-more stays off until onSearchResult sees a full page of 15.
                    searchListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    refreshSearch();
                } else {
                    Log.e("dbg", "------------->doSearch");
                    listView.setVisibility(View.VISIBLE);
                    searchListView.setVisibility(View.GONE);
                    searchLoading.setVisibility(View.GONE);
                    searchView.hideInputMethod();
                }
            }
        });

        // 搜索结果列表
        searchListView = (PullToRefreshListView) findViewById(
                R.id.search_user_lv);
        searchListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        searchListView.setOnRefreshListener(refreshListener);
        LayoutInflater mInflater = LayoutInflater
                .from(XApplication.getContext());
        // The adapter is given searchResults, which this class changes only in place through clear
        // and addAll.
        searchAdapter = new UserFollowAdapter(mInflater, searchResults,
                R.layout.list_item, this);

        searchListView.setAdapter(searchAdapter);
        searchListView.setOnItemClickListener(this);
    }

    /**
     * 绑定推荐好友列表以上的区域
     * @param v 根视图
     */
    private void bindHeadViews(View v) {
        // 1.微博好友
        weiboLayout = (FrameLayout) v.findViewById(R.id.fl_add_friends_head_wb);
        weiboLayout.setOnClickListener(this);
        weiboText = (TextView) v.findViewById(R.id.add_weibo_friends);
        weiboText.setOnClickListener(this);

        // 2.通讯录好友
        phoneLayout = (FrameLayout) v
                .findViewById(R.id.fl_add_friends_head_phone);
        phoneLayout.setOnClickListener(this);
        contactText = (TextView) v
                .findViewById(R.id.add_contact_friends);
        contactText.setOnClickListener(this);

        // 3.QQ好友
        qqLayout = (FrameLayout) v
                .findViewById(R.id.fl_add_friends_head_qq);
        qqLayout.setOnClickListener(this);
        qqText = (TextView) v
                .findViewById(R.id.add_qq_friends);
        qqText.setOnClickListener(this);

        // 4.微信好友
        weixinLayout = (FrameLayout) v
                .findViewById(R.id.fl_add_friends_head_wx);
        weixinLayout.setOnClickListener(this);
        weixinText = (TextView) v
                .findViewById(R.id.add_weixin_friends);
        weixinText.setOnClickListener(this);

        recommendTitle = (LinearLayout) v
                .findViewById(R.id.recommend_user_title);
    }

    /**
     * Shared by both lists. In type 0 with text in the search box a pull refreshes the search;
     * otherwise it reloads recommendations. addType is tested first because searchView is null
     * outside type 0.
     */
    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            if (addType == 0 && !TextUtils
                    .isEmpty(searchView.getSearchContent())) {
                refreshSearch();
            } else {
                loadRecommend();
            }
        }

        @Override
        public void onLoadMore() {
            // Only the search list is ever switched to a mode that allows load-more, so this
            // always means the next search page.
            loadMoreSearch();
        }
    };

    /**
     * 刷新推荐用户列表界面
     * @param users 推荐用户列表
     */
    private void updateRecommendList(ArrayList<FriendItem> users) {
        // Null payload with nothing shown is the failure case. A null payload while rows are shown
        // changes nothing. An empty list clears the rows and, in type 1, shows the
        // no-recommendation text.
        if (users == null && recommendUsers.size() == 0) {
            // 异常以及没有推荐用户的时候的界面
            if (suggestMode) {
                recommendLoading.setFailedImage(R.drawable.net_error);
                recommendLoading.showFailed();
            }
        } else {
            // 获取到推荐用户列表时，更新界面
            if (users != null) {
                if (users.size() > 0) {
                    recommendUsers.clear();

                    for (FriendItem item : users) {
                        // The signed-in user's own id is filtered out. For example, 5 returned
                        // users with one matching the account leave 4 rows.
                        if (!AccountPrefs.getAppUid(XApplication.getContext()).equals(item.getUserId())) {
                            recommendUsers.add(item);
                        }
                    }

                    if (suggestMode) {
                        recommendLoading.hideLoading();
                    }
                    recommendAdapter.notifyDataSetChanged();
                } else {
                    // 请求推荐好友，服务器没有返回任何好友，显示对应的文字提示
                    recommendUsers.clear();
                    if (suggestMode) {
                        recommendLoading.showFailedTextRes(R.string.no_recommend_user);
                    }
                    recommendAdapter.notifyDataSetChanged();
                }
            }
        }

        // 关注标签时，根据推荐用户数显示或隐藏推荐标题
        if (!suggestMode) {
            // INVISIBLE rather than GONE, so the title keeps its space in the header.
            if (recommendUsers.size() == 0) {
                recommendTitle.setVisibility(View.INVISIBLE);
            } else {
                recommendTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 加载推荐用户列表
     */
    private void loadRecommend() {
        // The full-screen loading view appears only in type 1 with no rows. Otherwise the
        // pull-to-refresh header is the only indicator.
        if (recommendUsers.size() == 0 && suggestMode) {
            // “推荐好友” 只需要显示加载中的图
            recommendLoading.showLoading();
        }
        // 2. 加载推荐用户
        requestRecommendUsers(1);
    }

    /**
     * 刷新搜索列表
     */
    private void refreshSearch() {
        // A user pull already shows the refreshing header, so it is set here only when the list is
        // empty.
        if (searchResults.size() == 0) {
            searchListView.setRefreshing();
        }
        searchUsers(1, 15, "request_refresh_search_users");
    }

    /**
     * 搜索更多
     */
    private void loadMoreSearch() {
        // CommonUtils.calcPageCount derives the page to request from the rows already held and the
        // 15-row page size.
        int pageNum = CommonUtils.calcPageCount(searchResults.size(), 15);
        // 3. 开始加载更多
        searchUsers(pageNum, 15, "request_loadmore_search_users");
    }

    /**
     * 搜索用户
     * @param pageNum 页码
     * @param pageSize 每页显示数目
     * @param tag 网络访问的标记
     */
    private void searchUsers(int pageNum, int pageSize, final String tag) {
        // 1. 搜索不能使用未登录的帐号
        if (AccountPrefs.isAppUidDefault(XApplication.getContext())) {
            searchListView.postRefreshComplete();
            return;
        }
        // 2.开始搜索
        final CancelableRequest request = DataRepository2.getInstance()
                .getUsersPaged(searchView.getSearchContent(),
                        pageNum,
                        pageSize, new DataCallback() {

                            @Override
                            public void onSuccess3(Object data) {
                                handleUsers((List<User>)data);
                            }

                            public void handleUsers(List<User> result) {
                                // The tag string tells a refresh, which replaces results, from a
                                // load-more, which appends. It is compared by value, so the
                                // refresh caller must pass exactly this string.
                                boolean isSearchRefresh = "request_refresh_search_users"
                                        .equals(tag);
                                // A null result is handled as an error, not as zero matches.
                                if (result != null) {
                                    onSearchResult(result, isSearchRefresh);
                                } else {
                                    onSearchError(isSearchRefresh);
                                }
                            }

                            @Override
                            public void onFailure(Exception e) {
                                boolean isSearchRefresh = "request_refresh_search_users"
                                        .equals(tag);
                                onSearchError(isSearchRefresh);
                            }
                        });

        // Registered so onDestroy can cancel it together with any other search still running.
        requestTracker.register(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestTracker.cancelAll();
    }

    /**
     * 处理搜索结果
     * @param users 搜索的结果
     * @param isSearchRefresh 是否是刷新搜索结果
     */
    private void onSearchResult(List<User> users, boolean isSearchRefresh) {
        // Closes the header before any list change. A refresh also removes the loading view and
        // drops old rows before appending.
        searchListView.postRefreshComplete();
        // 4. 搜索结果返回
        if (isSearchRefresh) {
            searchResults.clear();
            searchLoading.hideLoading();
        }
        searchResults.addAll(users);
        // A full page of 15 allows pulls from both ends, while fewer rows marks the end. The next
        // check then forces pull-from-start while the total is under 15, so a first page of 8
        // never offers load-more.
        if (users.size() < 15) {
            searchListView.postNoMoreData();
        } else {
            searchListView.setMode(PullToRefreshBase.Mode.BOTH);
        }
        if (searchResults.size() < 15) {
            searchListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
        if (searchResults.isEmpty()) {
            searchLoading.showFailedTextRes(R.string.no_user);
        }
        searchAdapter.setKeyword(searchView.getSearchContent());
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * 处理搜索异常
     * @param isSearchRefresh 正在刷新
     */
    private void onSearchError(boolean isSearchRefresh) {
        // The loading view is hidden first, so only the failed state shows if the list is still
        // empty.
        searchLoading.hideLoading();
        searchListView.postRefreshComplete();
        ToastUtil.showToast(R.string.detail_network_error);
        // 5. 搜索出现了异常
        if (searchResults.isEmpty()) {
            searchLoading.setFailedImage(R.drawable.net_error);
            searchLoading.showFailed();
        }
        // A failed refresh turns load-more off. A failed load-more turns it off only when under 15
        // rows are held; otherwise it keeps the mode and shows the footer's no-more state.
        if (isSearchRefresh) {
            searchListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            if (searchResults.size() < 15) {
                searchListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            } else {
                searchListView.postFooterNoMoreState();
            }
        }
    }

    @Override
    public void onClick(View v) {
    	CrashTrail.getInstance().onClickEventEnter(v, this);
        // Each header entry's frame and its text share a case, so both targets behave the same.
        switch (v.getId()) {
            case R.id.add_weibo_friends:
            case R.id.fl_add_friends_head_wb: {
                // 绑定微博好友
                if (AccountPrefs.isTokenExpiring()) {
                    authorizeWeibo();
                } else {
                    Intent intent = new Intent(AddFriendsActivity.this,
                            WeiboFriendsListActivity.class);
                    startActivity(intent);
                }
                break;
            }
            case R.id.add_contact_friends:
            case R.id.fl_add_friends_head_phone:
                // 绑定手机通讯录
                Intent intentPhone = new Intent(AddFriendsActivity.this,
                        ContactsActivity.class);
                startActivity(intentPhone);
                break;
            case R.id.add_qq_friends:
            case R.id.fl_add_friends_head_qq: {
                // 通过分享邀请QQ好友
                ForwardInfo forwardInfo = new ForwardInfo();
                Context context = XApplication.getContext();
                forwardInfo.setTitle(context.getString(R.string
                        .recommend_you_app));
                String urlContentFormat = context
                        .getString(R.string.send_sms_message);
                String downloadUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=cn.dradaria.neoshare";
                String nickname = AccountPrefs.getNickName(context);
                String desc = String.format(urlContentFormat,
                        downloadUrl, nickname);

                String iconUrl = "http://cdn.example/upload/assets/ic_launcher.png";
                forwardInfo.setImageUrl(iconUrl);
                forwardInfo.setTargetUrl(downloadUrl);
                forwardInfo.setDescription(desc);

                ShareActivity.startWithDefaultTargets(forwardInfo);
                break;
            }
        }
    }

    /**
     * 进行微博认证
     */
    private void authorizeWeibo() {
        // Only success does anything. Error and cancel leave the screen unchanged.
        WeiboAuthManager mAuthManager = WeiboAuthManager.getInstance();
        mAuthManager
                .authorize(this, new WeiboCallbacks.AuthCallback() {
                    @Override
                    public void onSuccess(
                            Oauth2AccessToken newToken) {
                        handler.sendEmptyMessage(MSG_SHOW_WEIBO_DIALOG);
                    }

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 微博认证
        super.onActivityResult(requestCode, resultCode, data);
        // Results with this request code are handed to the Weibo SSO handler when one exists. The
        // null checks skip the call when none does.
        if (requestCode == 32973) {
            if (WeiboAuthManager.getInstance() != null
                    && WeiboAuthManager.getInstance().getSsoHandler() != null) {
                WeiboAuthManager.getInstance().getSsoHandler()
                        .authorizeCallBack(requestCode, resultCode, data);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request code 1 is the profile screen opened in onItemClick. Its result carries
                // userId and followed, which update the matching rows.
                case 1:
                    if (data != null) {
                        String userId = data.getStringExtra("userId");
                        boolean followed = data.getBooleanExtra("followed", false);
                        if (!TextUtils.isEmpty(userId)) {
                            updateFollowState(userId, followed);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * 响应头像点击后的关注和取消关注的点击
     * @param id 被点击的用户id
     * @param followed 是否关注
     */
    private void updateFollowState(String id, boolean followed) {
        // Every row with a matching id is updated, not just the first. followed is stored as the
        // flag "1" or "0".
        int count = recommendUsers.size();
        for (int i = 0; i < count; i++) {
            FriendItem item = recommendUsers.get(i);
            if (item.getUserId().equals(id)) {
                item.setFollowedFlag(followed ? "1" : "0");
                recommendUsers.set(i, item);
            }
        }
        if (recommendAdapter != null) {
            recommendAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onTitleDoubleClick(){
        // A double tap on the title sets the recommendation list refreshing, not the search list.
        listView.setRefreshing();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CrashTrail.getInstance().onItemClickEnter(view, position, this);
        // The row's adapter id becomes the profile identity value. The profile's result returns to
        // onActivityResult with request code 1.
        if (position >= 0) {
            Intent intent = new Intent();
            intent.putExtra("profile_identity_type", 0);
            intent.putExtra("profile_identity_value", String.valueOf(id));
            intent.setClass(this, ProfileInfoFragmentActivity.class);
            startActivityForResult(intent, 1);
        }
    }
    
    /**
     * These lifecycle overrides only add tracing calls around the super calls.
     */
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
