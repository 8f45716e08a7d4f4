/*
 * Loads a user's fans from the server page by page into a pull-to-refresh list, with a search box
 * that is shown only on the signed-in user's own profile. A pull-down or the
 * "refresh_follow_fans0" broadcast leads to loadLatest, which asks for page 1, and the load-more
 * gesture leads to loadMore, which derives the next page from how many users are already held.
 * Both go through requestUserList, which cancels any request still running and sends the callback
 * to the refresh or load-more success and failure handlers. Those handlers fill the users list,
 * which is shared with the adapter, and switch the list mode to turn load-more on or off. Tapping
 * a row opens that profile for a result, and the returned relation updates the matching row.
 */
package cn.dradaria.neoshare.profile.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.feed.SearchUsersRequest;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.settings.UserFollowAdapter;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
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

@Instrumented
public class FansFragment extends Fragment implements AdapterView.OnItemClickListener,CustomSearchView.OnSearchTextChangedListener {
    private static final String TAG = FansFragment.class.getSimpleName();
    private String userId;
    private PullToRefreshListView listView;
    private UserFollowAdapter adapter;
    private LayoutInflater inflater;
    /**
     * This is the same list instance handed to the adapter in createView, so changing it and then
     * calling notifyDataSetChanged updates the rows; it stays null until the view is first built.
     */
    private List<User> users;
    //分页大小
    private int pageSize = 15;

    private boolean isSelfProfile;
    //刷新广播
    private BroadcastReceiver refreshReceiver;

    private LoadingView loadingView;

    /**
     * Kept across onCreateView calls, so the list and its loaded users survive when the view is
     * rebuilt.
     */
    private View rootView;

    //搜索框
    private CustomSearchView searchView;

    /**
     * Holds the latest request, so a new one can cancel it and only one is ever outstanding.
     */
    private SearchUsersRequest request;
    /**
     * The id travels in the arguments; a null or empty id is replaced by the signed-in uid in
     * onCreate.
     */
    public static FansFragment newInstance(String mId){
        FansFragment fragment=new FansFragment();
        Bundle bundle=new Bundle();
        bundle.putString("userId", mId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startCreateFragment(this.getClass().getName());
        super.onCreate(savedInstanceState);
        userId = getArguments().getString("userId");
        if (TextUtils.isEmpty(userId)) {
            userId = AccountPrefs.getAppUid(getActivity());
        }
        // Decides in createView whether the search box is visible.
        isSelfProfile = AccountPrefs.getAppUid(getActivity()).equals(userId);
        registerRefreshReceiver();
        ActivityInfo.endCreateFragment(this.getClass().getName());
    }

    @Override
    public void onResume() {
       ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        super.onResume();
        // Opening the fans list clears the stored new-fans flag.
        MessageManager.INSTANCE.saveStatus("pre_key_has_new_fans", false);
       ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
       ActivityInfo.startTraceFragment(this.getClass().getName());
        // A view can have only one parent, and returning a still-attached view would make the
        // container's addView throw, so the cached view is detached first.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = createView(inflater, container);
        }
       ActivityInfo.endTraceFragment(this.getClass().getName());
        return rootView;
    }

    private void registerRefreshReceiver() {
        if (refreshReceiver == null) {
            refreshReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("refresh_follow_fans0".equals(intent.getAction())) {
                        listView.setRefreshing();
                    }
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refresh_follow_fans0");
        // Registered on the activity, so onDestroy has to unregister it through the same activity.
        getActivity().registerReceiver(refreshReceiver, intentFilter);
    }

    private View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fan_and_follow_list, container, false);
        searchView=(CustomSearchView)view.findViewById(R.id.search);
        searchView.setOnSearchListener(this);
        if(isSelfProfile){
            searchView.setVisibility(View.VISIBLE);
        }else{
            searchView.setVisibility(View.GONE);
        }
        loadingView = (LoadingView) view.findViewById(R.id.loading);
        listView = (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh_scrollview);
        // Starts with pull-down only; load-more (Mode.BOTH) is turned on only after a refresh
        // returns a full page.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        listView.setOnRefreshListener(refreshListener);

        users = new ArrayList<>();
        this.inflater = LayoutInflater.from(XApplication.getContext());
        adapter = new UserFollowAdapter(this.inflater, users, R.layout.list_item, getActivity());
        adapter.setMode(0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Puts the list into its refreshing state for the first load, the same call the refresh
        // receiver uses to reload.
        listView.setRefreshing();
        return view;
    }

    @Override
    public void onDestroy() {
        if (refreshReceiver != null) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
        super.onDestroy();
    }

    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            loadLatest();
        }

        @Override
        public void onLoadMore() {
            loadMore();
        }
    };

    private void loadLatest() {
        // Nothing is requested while the app uid is still the default value.
        if (!AccountPrefs.isAppUidDefault(XApplication.getContext())) {
            // The full-page loading view is shown only when the list is empty; otherwise the pull
            // indicator is enough.
            if (users.size() == 0) {
                loadingView.showLoading();
            }
            listView.removeEmptyFooter();
            requestUserList(true, userId, 1, pageSize);
        }
    }

    private void loadMore() {
        // With the default uid there is nothing to load, but the load-more indicator still has to
        // be completed so it stops spinning.
        if (AccountPrefs.isAppUidDefault(XApplication.getContext())) {
            listView.postRefreshComplete();
            return;
        }
        // Refresh always asks for page 1, so page indices are 1-based; here the index is derived
        // from the count already loaded and pageSize.
        int pageIndex = CommonUtils.calcPageCount(users.size(), pageSize);
        requestUserList(false, userId, pageIndex, pageSize);
    }

    private void requestUserList(final boolean refresh, String userId, int pageIndex, int pageSize) {
        NeoLog.i(TAG, "getUserList refresh:" + refresh + ";pageIndex:" + pageIndex + ";size:" + pageSize);
        // Cancelling the earlier request keeps a late response, for example one for older search
        // text, from overwriting newer results.
        if (request != null) {
            request.cancel();
        }
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                handleResponse((ApiResponse<List<User>>) response);
            }

            public void handleResponse(ApiResponse<List<User>> response) {
                // A null response or any code other than 1 is treated like a network failure.
                if (response == null || response.getCode() != 1) {
                    if (refresh) {
                        onRefreshFailed();
                    } else {
                        onLoadMoreFailed();
                    }
                } else {
                    if (refresh) {
                        onRefreshSuccess(response.getData());
                    } else {
                        onLoadMoreSuccess(response.getData());
                    }
                }
            }

            @Override
            public void onFail(NetworkException e) {
                if (refresh) {
                    onRefreshFailed();
                } else {
                    onLoadMoreFailed();
                }
            }
        };
        // Empty search text selects the plain fans URL and any text selects the search URL; the
        // text is passed to the request either way.
        String url= TextUtils.isEmpty(searchView.getSearchContent())?ApiUrls.systemFansUrl():ApiUrls.searchFansUrl();
        request = new SearchUsersRequest(url, AccountPrefs.getAppTokenId(XApplication.getContext()),
                userId, pageIndex, pageSize,searchView.getSearchContent(), callback);
        request.execute();
    }

    private void onRefreshFailed() {
        listView.postRefreshComplete();
        // With rows already on screen, a failure only shows a toast; with none, the loading view
        // switches to its failed state.
        if (users.size() > 0) {
            // Both branches show the same toast, so in effect the toast is shown unless userId is
            // exactly "-1".
            if(TextUtils.isEmpty(userId)){
                ToastUtil.showToast(R.string.detail_network_error);
            }else if(!userId.equals("-1")){
                ToastUtil.showToast(R.string.detail_network_error);
            }
        } else {
            loadingView.showFailed();
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    private void onLoadMoreFailed() {
        listView.postRefreshComplete();
        if(TextUtils.isEmpty(userId)){
            ToastUtil.showToast(R.string.detail_network_error);
        }else if(!userId.equals("-1")){
            ToastUtil.showToast(R.string.detail_network_error);
        }
        // When fewer than one page is held, load-more is switched off; otherwise the footer shows
        // its no-more state.
        if (users.size() < pageSize) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            listView.postFooterNoMoreState();
        }
    }

    private void onRefreshSuccess(List<User> data) {
        listView.postRefreshComplete();
        // A null payload leaves the old rows in place; only a non-null list replaces them.
        if (data != null) {
            loadingView.hideLoading();
            users.clear();
        }

        if (data != null) {
            if (data.size() > 0) {
                appendUsers(data);
                // For example, 15 users returned means a full page, so load-more is enabled; 9
                // users means this was the last page.
                if (data.size() < pageSize) {
                    listView.postNoMoreData();
                } else {
                    listView.setMode(PullToRefreshBase.Mode.BOTH);
                }
                listView.setSelection(0);
            }
        }

        // Covers an empty result, and also a null payload when nothing was loaded before; both
        // show the non-clickable no-fans state.
        if(users.size()==0){
            loadingView.showFailedNotClickable(R.string.no_fans);
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
        // The adapter gets the current search text together with the new rows.
        adapter.setKeyword(searchView.getSearchContent());
        adapter.notifyDataSetChanged();
    }

    private void onLoadMoreSuccess(List<User> data) {
        listView.postRefreshComplete();
        // Rows are appended without duplicates, and a short page marks the end; a null payload is
        // handled like a load-more failure.
        if (data != null) {
            appendUsers(data);
            if (data.size() < pageSize) {
                listView.postNoMoreData();
            }
        } else {
            if (users.size() < pageSize) {
                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            } else {
                listView.postFooterNoMoreState();
            }
        }
        adapter.setKeyword(searchView.getSearchContent());
        adapter.notifyDataSetChanged();
    }
    @Override
    public void onSearch(String text) {
        // Clears the rows and the keyword, then drops back to pull-down only; because users is now
        // empty, loadLatest shows the full loading view and sends the new search text.
        users.clear();
        adapter.setKeyword("");
        adapter.notifyDataSetChanged();
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        loadLatest();
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CrashTrail.getInstance().onItemClickEnter(view, position, this);
        // Header rows come first, so the position is shifted past them, and taps on a header give
        // a negative value and are ignored.
        position = position - listView.getHeaderViewsCount();
        if (position >= 0) {
            Intent intent = new Intent();
            intent.putExtra("profile_identity_type", 0);
            // The adapter's row id is sent as the profile identity value, with identity type 0.
            intent.putExtra("profile_identity_value", String.valueOf(id));
            intent.setClass(getActivity(), ProfileInfoFragmentActivity.class);
            // Request code 67 is matched in onActivityResult.
            startActivityForResult(intent, 67);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK){
            switch (requestCode) {
                case 67 :
                    String userId = intent.getStringExtra("userId");
                    if (!TextUtils.isEmpty(userId)) {
                        // The changed relation is read from the local database, and only that
                        // user's row is updated; the row is left alone if the user or the relation
                        // is missing.
                        User user = UserDao.queryUserById(XApplication.getContext(), userId);
                        if (user != null && !TextUtils.isEmpty(user.getRelation()) && adapter != null) {
                            adapter.updateRelation(userId, user.getRelation());
                        }
                    }
                    break;
            }
        }
    }
    /**
     * 追加用户列表
     *
     * @param data 列表
     */
    private void appendUsers(List<User> data) {
        for (User user : data) {
            // The check relies on User.equals, so a user returned again on a later page, for
            // example when the list shifts between requests, is added only once.
            if (!users.contains(user)) {
                users.add(user);
            }
        }
    }

    @Override
    public void onPause() {
       ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onStart() {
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
