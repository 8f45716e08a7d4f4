/*
 * Shows the members of one circle in a pull-to-refresh list with a search box. Refresh and
 * load-more both go through loadUsers to CircleService. requestCallback turns each response into a
 * handler message: 10000 for a refreshed page, 10002 for a next page and 10001 for a failure.
 * resultHandler then updates the shared users list, the adapter filter and the list mode on the
 * main thread. The role passed in the intent decides whether the invite view appears, and
 * onNextClick opens the invite screen for this circle.
 */
package cn.dradaria.neoshare.circle;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.response.CircleUserListResponse;
import cn.dradaria.neoshare.view.CustomSearchView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity for displaying circle user list.
 */
public class CircleUserListActivity extends AbstractActivity implements CustomSearchView.SearchListener {

    private CustomSearchView searchView;

    private LoadingView loadingView;

    private PullToRefreshListView listView;

    /**
     * The adapter holds this same list. It is cleared and refilled in place, so the adapter sees
     * changes once notifyDataSetChanged is called.
     */
    private List<CircleUser> users = new ArrayList<CircleUser>();

    private CircleUserAdapter adapter;

    private String circleId;

    private int role;

    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {

        @Override
        public void onRefresh() {
            loadUsers("refresh");
        }

        @Override
        public void onLoadMore() {
            loadUsers("loadmore");
        }

    };

    /**
     * Parses and posts only, leaving UI work to resultHandler. The null check drops results that
     * arrive after onDestroy cleared the handler. A status other than 1 becomes 10001 for either
     * action.
     */
    private ServiceCallback requestCallback = new ServiceCallback() {
        @Override
        public void onSuccess(String text, String action) {
            if (resultHandler != null) {
                // An action other than refresh or loadmore posts what -1, which the handler's
                // default branch ignores.
                int what = -1;
                if (action.equals("refresh")) {
                    what = 10000;
                } else if (action.equals("loadmore")) {
                    what = 10002;
                }

                CircleUserListResponse users = new CircleUserListResponse();
                users.parse(text);
                if (users.getStatus() == 1) {
                    resultHandler.obtainMessage(what, users.getUsers()).sendToTarget();
                } else {
                    resultHandler.sendEmptyMessage(10001);
                }
            }
        }

        @Override
        public void onError(ServiceError error, String action) {
            if (resultHandler != null) {
                if (action.equals("refresh")) {
                    resultHandler.sendEmptyMessage(10001);
                } else if (action.equals("loadmore")) {
                    resultHandler.sendEmptyMessage(10001);
                }
            }
        }

    };

    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10000:
                    List<CircleUser> friends = (List<CircleUser>) msg.obj;
                    listView.onRefreshComplete();
                    loadingView.hide();
                    // A refresh replaces the whole list, while 10002 appends to it.
                    users.clear();
                    AppLog.info("zpy", "bindListData=" + friends.size());
                    users.addAll(friends);

                    // Reapplies the search box text as a local filter on the new rows. An empty
                    // box leaves the adapter's current filter unchanged.
                    String text = searchView.getText();
                    if (!TextUtils.isEmpty(text)) {
                        adapter.setFilterText(text);
                    }
                    adapter.notifyDataSetChanged();
                    if (users.size() <= 0) {
                        listView.setMode(PullToRefreshBase.Mode.DISABLED);
                        loadingView.showEmpty(R.string.search_empty);
                    } else {
                        // Pages hold up to 20 users. A page of 19 means nothing more to fetch, so
                        // load-more is switched off; a full page of 20 keeps both pull directions
                        // on.
                        if (friends.size() < 20) {
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            listView.setNoMoreData();
                        } else {
                            listView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    }
                    break;
                case 10002:
                    List<CircleUser> moreUsers = (List<CircleUser>) msg.obj;
                    listView.onRefreshComplete();
                    loadingView.hide();
                    AppLog.info("zpy", "bindListData=" + moreUsers.size());
                    CircleUserListActivity.this.users.addAll(moreUsers);

                    String filterStr = searchView.getText();
                    if (!TextUtils.isEmpty(filterStr)) {
                        adapter.setFilterText(filterStr);
                    }
                    adapter.notifyDataSetChanged();
                    if (CircleUserListActivity.this.users.size() <= 0) {
                        listView.setMode(PullToRefreshBase.Mode.DISABLED);
                        loadingView.showEmpty(R.string.search_empty);
                    } else {
                        if (moreUsers.size() < 20) {
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            listView.setNoMoreData();
                        } else {
                            listView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    }
                    break;
                case 10001:
                    // 错误之后，设置已更新
                    listView.onRefreshComplete();
                    // With no rows on screen the error view replaces the list. With rows already
                    // shown, only a toast appears and the rows stay.
                    if (users == null || users.size() == 0) {
                        loadingView.showError();
                    } else {
                        ToastUtil.show(R.string.detail_network_error);
                    }
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * A refresh sends mark -1. Load-more sends the joinTime of the last user held as a paging
     * cursor, or -1 if the list is empty. The loading view is shown only when nothing is displayed
     * yet.
     */
    private void loadUsers(String action) {
        long mark = -1;
        if (users == null || users.size() == 0) {
            loadingView.show();
        }
        String searchKey = searchView.getText().trim();
        if (action.equals("refresh")) {
            CircleService.INSTANCE.loadCircleUsers(circleId, -1l, searchKey, requestCallback, "refresh");
        } else if (action.equals("loadmore")) {
            if (users != null && users.size() != 0) {
                mark = users.get(users.size() - 1).getJoinTime();
            }
            CircleService.INSTANCE.loadCircleUsers(circleId, mark, searchKey, requestCallback, "loadmore");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.showBackView();
        super.setTitleText(R.string.circle_user_member);
        setContentView(R.layout.circle_user_list);

        searchView = (CustomSearchView) findViewById(R.id.search);
        searchView.setSearchListener(this);

        loadingView = (LoadingView) findViewById(R.id.loading);
        listView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_scrollview);
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(refreshListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("profile_identity_type", 0);
                intent.putExtra("profile_identity_value", String.valueOf(id));
                intent.setClass(CircleUserListActivity.this, ProfileInfoFragmentActivity.class);
                startActivity(intent);
            }
        });

        Intent intent = getIntent();
        circleId = intent.getStringExtra("circle_id");
        role = intent.getIntExtra("circle_role", -1);
        AppLog.info("zpy", "role=" + role);

        // Represents the signed-in user viewing the list, carrying the role from the intent, and
        // is handed to the adapter. A missing circle_role extra gives -1, which isJoined treats as
        // not joined, so the invite view stays hidden.
        CircleUser owner = new CircleUser();
        owner.setUserId(LoginHelper.getUserId(this));
        owner.setRole(role);
        owner.setCircleId(circleId);

        if (owner.isJoined()) {
            super.showInviteView();
        }

        adapter = new CircleUserAdapter(users, owner, this);
        listView.setAdapter(adapter);
        listView.refresh();
    }

    @Override
    protected void onNextClick() {
        Intent intent = new Intent(this, InviteCircleuserActivity.class);
        intent.putExtra("circle_id", circleId);
        startActivity(intent);
    }

    @Override
    public void onSearchTextChanged(String text) {
        // Empties the list and resets the local filter before reloading, so old rows and the old
        // filter are not shown against the new search. The new text goes to the server as the
        // search key.
        users.clear();
        adapter.setFilterText("");
        adapter.notifyDataSetChanged();
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        loadUsers("refresh");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages and nulls the field. Late service callbacks then see null and
        // post nothing.
        resultHandler.removeCallbacksAndMessages(null);
        resultHandler = null;
    }

    public CircleUserAdapter getAdapter() {
        return adapter;
    }

}
