/*
 * Shows the fans (type 0) or followed users (type 1) of one user in a pull-to-refresh list, loaded
 * 15 at a time, with a keyword search shown only on the user's own lists. Each request goes
 * through CircleService after requestMode is set to "REFRESH" or "LOADMORE". ResultCallback parses
 * the reply with UserListParser and posts codes 1 to 4 to the handler. The handler then changes
 * the shared users list that the adapter draws, switches the list's pull mode and shows empty or
 * error states. A broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * restarts the refresh when the host's title is double-clicked.
 */
package cn.dradaria.neoshare.profile;

import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.UserListAdapter;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.message.MessageManager;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.parser.UserListParser;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.CustomSearchView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class FansAndFollowersFragment extends Fragment implements AdapterView.OnItemClickListener,
        CustomSearchView.SearchListener {
    private View rootView;
    private LoadingView loadingView;
    PullToRefreshListView listView;

    int type;
    private UserListAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so the handler changes it in place and then
     * calls notifyDataSetChanged.
     */
    private List<User> users;
    private CustomSearchView searchView;
    private LayoutInflater inflater;
    private String userId;
    /**
     * Set just before each requestList call; the service passes it back to ResultCallback as mode,
     * which tells refresh replies from load-more replies.
     */
    private String requestMode;
    private CircleService service;
    private boolean isSelf;

    /**
     * Used both as the number of users to request and as the limit below which a reply counts as
     * the last page.
     */
    private int pageSize = 15;
    private BroadcastReceiver refreshReceiver;

    public static FansAndFollowersFragment newInstance(String userId, int type) {
        FansAndFollowersFragment fragment = new FansAndFollowersFragment();
        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        type = args.getInt("type");
        userId = args.getString("userId");
        // An empty id falls back to the logged-in user, and the isSelf comparison below is then
        // true.
        if (TextUtils.isEmpty(userId)) {
            userId = LoginHelper.getUserId(getActivity());
        }
        isSelf = LoginHelper.getUserId(getActivity()).equals(userId);
        service = CircleService.INSTANCE;

        // The action includes the type, so a fans list and a follows list each react only to their
        // own broadcast.
        if (refreshReceiver == null) {
            refreshReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (("refresh_follow_fans" + type).equals(action)) {
                        // Uses listView, which onCreateView assigns, so a broadcast is expected
                        // only after the view exists.
                        listView.setRefreshing();
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("refresh_follow_fans" + type);
        getActivity().registerReceiver(refreshReceiver,
                filter);
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getSimpleName());
        super.onResume();
        // Opening the fans list clears the new-fans flag on every resume.
        if (type == 0) {
            MessageManager.INSTANCE.setFlag("pre_key_has_new_fans",
                    false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated view reuses the cached root and only detaches it from its old parent; the
        // list and its data are kept.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            View view = inflater.inflate(R.layout.fan_and_follow_list, container, false);
            AppLog.d("tester2", "-------------->onCreateViewInner");
            searchView = (CustomSearchView) view.findViewById(R.id.search);
            searchView.setSearchListener(this);
            // The search box appears only on the user's own lists, since the search calls do not
            // take a user id.
            if (isSelf) {
                searchView.setVisibility(View.VISIBLE);
            } else {
                searchView.setVisibility(View.GONE);
            }
            loadingView = (LoadingView) view.findViewById(R.id.loading);
            listView = (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh_scrollview);

            // Starts with pull-from-start only; the handler switches to BOTH once a full first
            // page has arrived.
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            listView.setOnRefreshListener(loadListener);
            users = new ArrayList<User>();
            this.inflater = LayoutInflater.from(XApplication.getContext());
            adapter = new UserListAdapter(this.inflater, users, getActivity());

            adapter.setType(type);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            // refresh() sends the first request directly; setRefreshing() puts the list in its
            // refreshing state.
            refresh();
            listView.setRefreshing();

            rootView = view;
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Matches the registerReceiver call in onCreate.
        if (refreshReceiver != null) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
        super.onDestroy();
    }

    private PullToRefreshListView.RefreshListener loadListener = new PullToRefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            FansAndFollowersFragment.this.refresh();
        }

        @Override
        public void onLoadMore() {
            // Logged out: the spinner is stopped and no request is sent.
            if (LoginHelper.isNotLoggedIn(XApplication.getContext())) {
                listView.onRefreshComplete();
                return;
            }
            requestMode = "LOADMORE";
            // Load more asks CommonUtils.getNextPage for a page number derived from how many users
            // are held and the page size, while refresh always asks for page 1.
            requestList(userId, CommonUtils.getNextPage(users.size(), pageSize), pageSize, type);
        }
    };

    private void refresh() {
        // Logged out: nothing is requested and no loading view is shown.
        if (LoginHelper.isNotLoggedIn(XApplication.getContext())) {
            return;
        }

        // The full-screen loading view appears only when the list is empty, so a refresh over
        // existing rows keeps them visible.
        if (users.size() == 0) {
            loadingView.showLoading();
        }
        listView.resetLoadState();
        requestMode = "REFRESH";
        requestList(userId, 1, pageSize, type);
    }

    // type 0 lists fans, type 1 lists followed users; a non-empty search keyword switches to search.
    private void requestList(String userId, int offset, int count, int type) {
        // With a keyword, the search calls are used and pass the keyword in place of userId; a
        // type other than 0 or 1 sends no request.
        if (type == 0) {
            if (TextUtils.isEmpty(searchView.getKeyword())) {
                service.getFans(LoginHelper.getToken(XApplication.getContext()),
                        userId, offset, count, requestMode, new ResultCallback());
            } else {
                service.searchFans(LoginHelper.getToken(XApplication.getContext()),
                        searchView.getKeyword(), offset, count, requestMode,
                        new ResultCallback());
            }
        } else if (type == 1) {
            if (TextUtils.isEmpty(searchView.getKeyword())) {
                service.getFollows(LoginHelper.getToken(XApplication.getContext()),
                        userId, offset, count, requestMode, new ResultCallback());
            } else {
                service.searchFollows(LoginHelper.getToken(XApplication.getContext()),
                        searchView.getKeyword(), offset, count, requestMode,
                        new ResultCallback());
            }
        }
    }

    /**
     * Converts the service reply into a handler message, which moves the list and view updates
     * onto the handler's thread.
     */
    private final class ResultCallback implements ServiceCallback {
        @Override
        public void onSuccess(String content, String mode) {
            Message msg = handler.obtainMessage();
            JsonBaseParser response = new UserListParser();
            response.onRawResponse(content);
            // An error code of 1 means success: for example a REFRESH success becomes code 1
            // carrying the parsed list, and a LOADMORE failure becomes code 4; any other mode
            // leaves code 0, which the handler ignores.
            if (response.getErrorCode() == 1) {
                if (mode.equals("REFRESH")) {
                    msg.what = 1;
                } else if (mode.equals("LOADMORE")) {
                    msg.what = 3;
                }
                msg.obj = response.getParsedResult();
            } else {
                if (mode.equals("REFRESH")) {
                    msg.what = 2;
                } else if (mode.equals("LOADMORE")) {
                    msg.what = 4;
                }
            }
            msg.sendToTarget();
        }

        @Override
        public void onError(ServiceError error, String mode) {
            // Service errors map to the same failure codes as an unsuccessful parse.
            Message msg = handler.obtainMessage();
            if (mode.equals("REFRESH")) {
                msg.what = 2;
            } else if (mode.equals("LOADMORE")) {
                msg.what = 4;
            }
            msg.sendToTarget();
        }

    }

    // 1: refresh succeeded, 2: refresh failed, 3: load more succeeded, 4: load more failed
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    listView.onRefreshComplete();
                    // A null result skips replacing the list, so the old rows stay and only the
                    // empty check below runs.
                    if (msg.obj != null) {
                        List<User> mListAlbum = (List<User>) msg.obj;
                        if (null == mListAlbum) {
                            break;
                        }
                        loadingView.hide();
                        // A refresh replaces the whole list; users that repeat within the page are
                        // added once, judged by User.equals.
                        users.clear();
                        if (mListAlbum.size() > 0) {
                            for (User user : mListAlbum) {
                                if (!users.contains(user)) {
                                    users.add(user);
                                }
                            }
                            // Example: a 9-user page is short of 15, so no more data is marked; a
                            // full 15-user page switches to BOTH so the user can load more from
                            // the end.
                            if (mListAlbum.size() < pageSize) {
                                listView.setNoMoreData();
                            } else {
                                listView.setMode(PullToRefreshBase.Mode.BOTH);
                            }
                            listView.setSelection(0);
                        }
                    }

                    // An empty result shows the type's empty message and turns off pull-from-end.
                    if (users.size() == 0) {
                        if (type == 0) {
                            loadingView.showEmpty(R.string.no_fans);
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else if (type == 1) {
                            loadingView.showEmpty(R.string.no_follows);
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    }
                    // The adapter gets the current keyword before it redraws.
                    adapter.setKeyword(searchView.getKeyword());
                    adapter.notifyDataSetChanged();

                    break;
                case 2:
                    listView.onRefreshComplete();
                    // With rows already shown they are kept and a network toast appears, except
                    // when userId is "-1"; with no rows the error view replaces the list.
                    if (users.size() > 0) {
                        if (TextUtils.isEmpty(userId)) {
                            ToastUtil.show(R.string.detail_network_error);

                        } else if (!userId.equals("-1")) {
                            ToastUtil.show(R.string.detail_network_error);
                        }
                    } else {
                        loadingView.showError();
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                    break;
                case 3:
                    listView.onRefreshComplete();
                    if (msg.obj != null) {
                        List<User> mListAlbum = (List<User>) msg.obj;
                        if (null == mListAlbum) {
                            break;
                        }
                        // Load more appends the new page, skipping users already present.
                        for (User user : mListAlbum) {
                            if (!users.contains(user)) {
                                users.add(user);
                            }
                        }

                        if (mListAlbum.size() < pageSize) {
                            listView.setNoMoreData();
                        }
                    } else {
                        // With no parsed result, a list holding less than one page falls back to
                        // pull-from-start, and otherwise only the load-more state is finished.
                        if (users.size() < pageSize) {
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            listView.finishLoadMore();
                        }
                    }
                    adapter.setKeyword(searchView.getKeyword());
                    adapter.notifyDataSetChanged();
                    break;
                case 4:
                    listView.onRefreshComplete();
                    if (TextUtils.isEmpty(userId)) {
                        ToastUtil.show(R.string.detail_network_error);

                    } else if (!userId.equals("-1")) {
                        ToastUtil.show(R.string.detail_network_error);
                    }
                    // The same mode choice as for an empty load-more result, after the network
                    // toast.
                    if (users.size() < pageSize) {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        listView.finishLoadMore();
                    }
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public void onQueryChanged(String key) {
        // A new query empties the list and the adapter keyword, then refreshes; requestList reads
        // the keyword back from searchView, and the empty list makes refresh show the full loading
        // view.
        users.clear();
        adapter.setKeyword("");
        adapter.notifyDataSetChanged();
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
            long arg3) {
        // The position is offset by the header count, so taps on header rows open nothing.
        if ((arg2 - listView.getHeaderViewsCount()) >= 0) {
            Intent intent = new Intent();
            intent.putExtra(
                    "profile_identity_type",
                    0);
            // The row id is passed as a string to identify the profile to open.
            intent.putExtra(
                    "profile_identity_value",
                    String.valueOf(arg3));
            intent.setClass(getActivity(),
                    ProfileInfoFragmentActivity.class);
            // Request code 67 is matched in onActivityResult.
            startActivityForResult(intent, 67);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the profile screen returns OK with a user id, the cached user's relation is copied
        // into the adapter so the row updates without a reload.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 67:
                    String userID = data.getStringExtra("userId");
                    if (!TextUtils.isEmpty(userID)) {
                        User user = UserDao.queryUserById(XApplication.getContext(),
                                userID);
                        if (user != null && !TextUtils.isEmpty(user.getRelation())
                                && adapter != null) {
                            adapter.updateRelation(userID, user.getRelation());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    @Override
    public void onPause() {
        // The lifecycle callbacks report the fragment's class name to the instrumentation agent.
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
