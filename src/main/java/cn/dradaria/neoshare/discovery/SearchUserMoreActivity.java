/*
 * Lists users matching a search keyword passed in the launching intent, in pages of 16, with
 * pull-down to reload and pull-up to append. loadUsers picks the page and issues the request.
 * searchCallback turns the response into a message code, and the main-thread handler updates the
 * list, the paging mode and the loading view. The loadingMore flag, set by the refresh listener
 * before each request, decides both the page number and whether results replace or extend the
 * list. onActivityResult updates one user's relation in the adapter after returning from request
 * code 1.
 */
package cn.dradaria.neoshare.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.friend.FriendUser;
import cn.dradaria.neoshare.friend.UserListAdapter;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.RequestService;
import cn.dradaria.neoshare.service.parser.UserSearchResponse;
import cn.dradaria.neoshare.service.request.ErrorInfo;
import cn.dradaria.neoshare.service.request.ResponseCallback;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class SearchUserMoreActivity extends AbstractActivity {

    private PullToRefreshListView listView;
    private UserListAdapter adapter;
    private LoadingView loadingView;
    private List<FriendUser> userList;
    private String searchKeyword;
    private boolean loadingMore = false;
    PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {
        // pull down: reload the first page
        @Override
        public void onRefresh() {
            loadingMore = false;
            loadUsers();
        }

        // pull up: load the next page
        @Override
        public void onLoadMore() {
            loadingMore = true;
            loadUsers();
        }
    };
    /**
     * Responses are accepted only when the task name equals "search_user" plus the current
     * keyword, which is the same name loadUsers sends. Result 1 posts code 0 with the users, error
     * code "10004" posts code 1, and any other result or a transport error posts code 2.
     */
    private ResponseCallback searchCallback = new ResponseCallback() {
        @Override
        public void onResponse(String response, String taskName) {
            Logger.info("llxie", "data = " + response);
            Message message = handler.obtainMessage();
            if (("search_user" + searchKeyword).equals(taskName)) {
                UserSearchResponse searchResponse = new UserSearchResponse();
                searchResponse.parse(response);
                if (searchResponse.getResult() == 1) {
                    message.what = 0;
                    message.obj = searchResponse.getUsers();
                    handler.sendMessage(message);
                } else if ("10004".equals(searchResponse.getErrorCode())) {
                    message.what = 1;
                    handler.sendMessage(message);
                } else {
                    message.what = 2;
                    handler.sendMessage(message);
                }
            }

        }

        @Override
        public void onError(ErrorInfo error, String taskName) {
            Message message = handler.obtainMessage();
            message.what = 2;
            handler.sendMessage(message);
        }
    };

    private Handler handler = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 0: a null page, or one shorter than 16, ends paging and leaves only
                // pull-down enabled; a full page of 16 enables both directions so the next page
                // can be loaded.
                case 0:
                    loadingView.hideLoading();
                    listView.onRefreshComplete();
                    ArrayList<FriendUser> users = (ArrayList<FriendUser>) msg.obj;
                    // A reload replaces the list, while a load-more appends to it.
                    if (!loadingMore) {
                        userList.clear();
                    }
                    if (users == null) {
                        listView.setNoMoreData();
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        // a short page means there is nothing more to load
                        if (users.size() < 16) {
                            listView.setNoMoreData();
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            listView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                        userList.addAll(users);
                    }
                    adapter.notifyDataSetChanged();
                    break;
                case 1:
                    // Code 1 is handed to CommonUtils.handleRequestError, and the list and loading
                    // view are left as they are.
                    CommonUtils.handleRequestError(XApplication.getContext(), "search_user_more");
                    break;
                case 2:
                    listView.onRefreshComplete();
                    // The error view appears only when nothing is listed, so a failed next page
                    // keeps the results already shown.
                    if (userList.size() == 0) {
                        loadingView.showError();
                    }
                    break;
                default:
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_user_more_layout);
        searchKeyword = getIntent().getStringExtra("search_str");
        userList = new ArrayList<FriendUser>();
        showBackView();
        setTitleText(R.string.search_user_result);
        listView = (PullToRefreshListView) findViewById(R.id.more_user_lv);
        adapter = new UserListAdapter(userList, this);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(refreshListener);
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        loadingView = (LoadingView) findViewById(R.id.loading_view);
        loadingView.showLoading();
        loadUsers();
    }

    /**
     * Page 1 for a fresh load; for load-more, the page is derived by CommonUtils from the number
     * of users already held and the page size of 16.
     */
    private void loadUsers() {
        int pageNumber = 1;
        if (loadingMore) {
            pageNumber = CommonUtils.getNextPage(userList.size(), 16);
        }
        RequestService.INSTANCE.searchUsers(LoginHelper.getToken(XApplication.getContext()), searchKeyword, pageNumber, "search_user"
                + searchKeyword, searchCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // After returning from request code 1, the relation for the returned user id is
                // read from the local UserDao. The adapter is updated only when both the id and
                // the stored relation are non-empty.
                case 1:
                    String userId = data.getStringExtra("userId");
                    if (!TextUtils.isEmpty(userId)) {
                        User user = UserDao.queryUserById(XApplication.getContext(), userId);
                        if (user != null && !TextUtils.isEmpty(user.getRelation()) && adapter != null) {
                            adapter.updateRelation(userId, user.getRelation());
                        }
                    }
                    break;
                default:
            }
        }
    }

}
