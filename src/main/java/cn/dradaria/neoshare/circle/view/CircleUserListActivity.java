/*
 * Shows the members of one circle in a pull-to-refresh list with keyword search, loading 20 users
 * per request. initViews reads the circle id, role and name from the launching intent. It builds a
 * CircleUser for the current account, which decides the invite button and is passed to the
 * adapter, then starts a refresh. loadData sends the request, and its callbacks post the parsed
 * list to the handler. The handler runs bindListData, which merges the page into the shared users
 * list that the adapter shows. onDestroy clears and nulls the handler, so responses that arrive
 * later are dropped.
 */
package cn.dradaria.neoshare.circle.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.adpater.CircleUserAdapter;
import cn.dradaria.neoshare.circle.model.CircleUser;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.circle.CircleMessageListRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.parser.CircleUserListParser;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.view.CustomSearchView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * ClassName : CircleUserListActivity
 * <p>
 * Description : 圈子成员列表activity, 如果是圈子成员就显示邀请按钮
 */
@Instrumented
public class CircleUserListActivity extends AbstractActivity implements CustomSearchView
        .OnSearchTextChangedListener {

    private PullToRefreshListView listView;
    private CircleUserAdapter adapter;
    private LoadingView loadingView;
    /**
     * The list given to the adapter; it is changed in place with clear and addAll, followed by
     * notifyDataSetChanged, and never replaced.
     */
    private List<CircleUser> users = new ArrayList<>();
    private String circleId;
    /**
     * Role passed by the caller, or -1 when the intent does not carry one.
     */
    private int circleRole;
    private String circleName;
    private CustomSearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The trace markers wrap the whole creation, including layout inflation and initViews.
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        super.showBackView();
        super.setTitleText(R.string.circle_user_member);
        setContentView(R.layout.circle_user_list);
        initViews();
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void initViews() {
        searchView = (CustomSearchView) findViewById(R.id.search);
        searchView.setOnSearchListener(this);
        loadingView = (LoadingView) findViewById(R.id.loading);
        listView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_scrollview);
        // Pull-down refresh only at first; bindListData switches to BOTH once a full page of 20
        // arrives.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(refreshListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CrashTrail.getInstance().onItemClickEnter(view, position,
                        CircleUserListActivity.class);
                // Opens the member's profile with identity type 0 and, as a string, the row id the
                // adapter reports for the clicked item.
                Intent intent = new Intent();
                intent.putExtra("profile_identity_type", 0);
                intent.putExtra("profile_identity_value", String.valueOf(id));
                intent.setClass(CircleUserListActivity.this, ProfileInfoFragmentActivity.class);
                startActivity(intent);
            }
        });
        Intent intent = getIntent();
        circleId = intent.getStringExtra("circle_id");
        circleRole = intent.getIntExtra("circle_role", -1);
        circleName = intent.getStringExtra("circle_name");
        LogUtil2.logInfoTag("zpy", "role=" + circleRole);
        // A CircleUser for the signed-in account that carries the role from the intent; its
        // isMember() decides whether the invite button shows, and the adapter receives it too.
        CircleUser myCircleUser = new CircleUser();
        String uId = AccountPrefs.getAppUid(this);
        myCircleUser.setUserId(uId);
        myCircleUser.setRole(circleRole);
        myCircleUser.setCircleId(circleId);
        if (myCircleUser.isMember()) {
            super.showInviteView();
        }
        adapter = new CircleUserAdapter(users, myCircleUser, this, circleName);
        listView.setAdapter(adapter);
        // Nothing else loads the first page, so the initial load relies on this refreshing state
        // reaching refreshListener.
        listView.setRefreshing();
    }

    /**
     * Requests up to 20 members filtered by the trimmed search text: "refresh" starts from cursor
     * -1 and "loadmore" continues from lastUserId(); any other type does nothing. Results reach
     * the views only through handler messages.
     */
    private void loadData(String type) {
        // The full-screen loading view appears only when no rows are shown yet; when rows exist,
        // the pull indicator is the only sign of loading.
        if (users == null || users.size() == 0) {
            loadingView.showLoading();
        }
        String keyword = searchView.getSearchContent().trim();
        if (type.equals("refresh")) {
            new CircleMessageListRequest(circleId, 20, -1, keyword,
                    new ResultCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            handleResult((CircleUserListParser) result);
                        }

                        public void handleResult(CircleUserListParser result) {
                            // handler is null after onDestroy, so a response that arrives after
                            // that is dropped.
                            if (handler != null) {
                                // Error code 1 is the only success case, and the parsed list
                                // travels as the message object; any other code is handled like a
                                // network failure.
                                if (result.getErrorCode() == 1) {
                                    handler.obtainMessage(UPDATE_MESSAGE, result
                                            .getParsedResult()).sendToTarget();
                                } else {
                                    handler.sendEmptyMessage(SHOW_NETWORK_ERROR);
                                }
                            }
                        }

                        @Override
                        public void onFail(NetworkException e) {
                            if (handler != null) {
                                handler.sendEmptyMessage(SHOW_NETWORK_ERROR);
                            }
                        }
                    }).execute();
        } else if (type.equals("loadmore")) {
            new CircleMessageListRequest(circleId, 20, lastUserId(), keyword, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    handleResult((CircleUserListParser) result);
                }

                public void handleResult(CircleUserListParser result) {
                    if (handler != null) {
                        if (result.getErrorCode() == 1) {
                            handler.obtainMessage(MESSAGE_LOAD_MORE, result.getParsedResult())
                                    .sendToTarget();
                        } else {
                            handler.sendEmptyMessage(SHOW_NETWORK_ERROR);
                        }
                    }
                }

                @Override
                public void onFail(NetworkException e) {
                    if (handler != null) {
                        handler.sendEmptyMessage(SHOW_NETWORK_ERROR);
                    }
                }
            }).execute();
        }
    }

    /**
     * Paging cursor: the join time of the last loaded member, or -1 when the list is empty, which
     * is also the value a refresh sends. For example, if the last user's join time is 1700, the
     * next load-more request passes 1700.
     */
    private long lastUserId() {
        long userId = -1;
        if (users != null && users.size() != 0) {
            userId = users.get(users.size() - 1).getJoinTime();
        }
        return userId;
    }

    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView
            .RefreshListener() {
        @Override
        public void onRefresh() {
            loadData("refresh");
        }

        @Override
        public void onLoadMore() {
            loadData("loadmore");
        }
    };

    /**
     * Message codes. handleMessage switches on the same literal values 10000 to 10002, so any
     * change here must be made there too.
     */
    private static int UPDATE_MESSAGE = 10000;
    private static int SHOW_NETWORK_ERROR = 10001;
    private static int MESSAGE_LOAD_MORE = 10002;

    /**
     * Created as a field on the thread that builds the activity, so bindListData and the view
     * updates run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10000:
                    bindListData((List<CircleUser>) msg.obj, "refresh");
                    break;
                case 10001:
                    // Every failure stops the pull indicator. An empty list gets the full failure
                    // view; a list that already has rows keeps them and only shows a toast.
                    listView.postRefreshComplete();
                    if (users == null || users.size() == 0) {
                        loadingView.showFailed();
                    } else {
                        ToastUtil.showToast(R.string.detail_network_error);
                    }
                    break;
                case 10002:
                    bindListData((List<CircleUser>) msg.obj, "loadmore");
                    break;
            }
        }
    };

    @Override
    protected void onNextClick() {
        // The invite screen opens only when checkLoginAndNotify returns false.
        if (!AccountPrefs.checkLoginAndNotify(this)) {
            Intent intent = new Intent(CircleUserListActivity.this, InviteCircleuserActivity
                    .class);
            intent.putExtra("circle_id", circleId);
            startActivity(intent);
        }
    }

    /**
     * A new search drops the current rows and the adapter keyword, resets to pull-only mode and
     * reloads from the start.
     */
    @Override
    public void onSearch(String keyword) {
        users.clear();
        adapter.setKeyword("");
        adapter.notifyDataSetChanged();
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        loadData("refresh");
    }

    /**
     * A refresh replaces the list and a load-more appends to it. The mode afterwards depends on
     * the sizes: no users at all disables pulling and shows the empty-search text. A page under 20
     * (for example 7) keeps pull-down only and posts no-more-data. Exactly 20 enables BOTH so that
     * scrolling can load more.
     */
    private void bindListData(List<CircleUser> results, String type) {
        listView.postRefreshComplete();
        loadingView.hideLoading();
        if (type.equals("refresh")) {
            users.clear();
        }
        LogUtil2.logInfoTag("zpy", "bindListData=" + results.size());
        users.addAll(results);
        String searchKeyword = searchView.getSearchContent();
        // The highlight keyword is set only when the search text is non-empty; clearing it depends
        // on onSearch having reset it to "".
        if (!TextUtils.isEmpty(searchKeyword)) {
            adapter.setKeyword(searchKeyword);
        }
        adapter.notifyDataSetChanged();
        // This checks the merged list, so a load-more that returns 0 while rows exist goes to the
        // second branch, not to the empty state.
        if (users.size() <= 0) {
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
            loadingView.showFailedTextRes(R.string.search_empty);
        } else if (results.size() < 20) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            listView.postNoMoreData();
        } else {
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages are removed and the handler is nulled, so callbacks still in flight
        // post nothing to a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        trackBrowseMemberPage();
    }

    private void trackBrowseMemberPage() {
        long endTime = System.currentTimeMillis();
        // The member count is sent as an empty string; startTime is an inherited field.
        String amountOfMember = "";
        EventTracker.CircleOwnerEvents.trackBrowseMemberPage(getApplicationContext(), startTime,
                endTime, amountOfMember);
    }

    public CircleUserAdapter getAdapter() {
        return adapter;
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
