/*
 * Shows a paged follower list for one user, with an optional search box and, on the signed-in
 * user's own list, a special-followers section plus swipe actions to add or remove that mark.
 * Setup in onCreateView starts the first load through onRefresh; pull-to-refresh, load-more and
 * query changes all funnel into loadUsers, which picks one of three request paths. Each success
 * callback writes into the shared allFollowers and specialFollowers lists, and refreshAdapterData
 * then rebuilds the adapter's items and sticky headers from them. Swipe actions and the profile
 * screen's result change single users in place, then refresh the adapter.
 */
package cn.dradaria.neoshare.profile.followers;

import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.core.NetworkException;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.net.api.follow.AddSpecialFollowRequest;
import cn.dradaria.neoshare.net.api.follow.CancelSpecialFollowRequest;
import cn.dradaria.neoshare.net.api.follow.GetFollowersRequest;
import cn.dradaria.neoshare.net.api.follow.SearchFollowersRequest;
import cn.dradaria.neoshare.net.base.Request;
import cn.dradaria.neoshare.statistics.ActionReporter;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.message.MessageManager;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.utils.AppLog;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.CustomSearchView;
import cn.dradaria.neoshare.view.CustomSearchView.SearchListener;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout.OnRefreshListener;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView.OnLoadMoreListener;
import cn.dradaria.neoshare.view.recyclerview_swipe.OnMenuItemClickListener;
import cn.dradaria.neoshare.view.recyclerview_swipe.SwipeMenu;
import cn.dradaria.neoshare.view.recyclerview_swipe.SwipeMenuBridge;
import cn.dradaria.neoshare.view.recyclerview_swipe.SwipeMenuCreator;
import cn.dradaria.neoshare.view.recyclerview_swipe.SwipeMenuItem;
import cn.dradaria.neoshare.view.recyclerview_swipe.SwipeMenuRecyclerView;
import cn.dradaria.neoshare.view.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Instrumented
public class FollowersFragment extends Fragment implements FollowersAdapter.OnUserClickListener,
        SearchListener, OnRefreshListener, OnLoadMoreListener {

    /**
     * The two argument keys are read back in onCreate; an empty or null userId there makes the
     * fragment show the signed-in user's followers.
     */
    public static FollowersFragment newInstance(String userId, int totalFollowerCount) {
        FollowersFragment fragment = new FollowersFragment();
        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putInt("total_follower_count", totalFollowerCount);
        fragment.setArguments(args);
        AppLog.debug(TAG, "newInstance");

        return fragment;
    }

    private static final String TAG = FollowersFragment.class.getSimpleName();

    /**
     * View references below are set once, on the first onCreateView, and reused when the view is
     * recreated.
     */
    PullRefreshLayout pullRefreshLayout;
    SwipeMenuRecyclerView recyclerView;

    FollowersAdapter adapter;

    private View rootView;


    LoadingView loadingView;

    /**
     * Followers loaded so far, in page order; its size also drives the next page index and whether
     * a refresh shows the full loading view.
     */
    List<User> allFollowers = new ArrayList<User>();
    /**
     * Users shown in the special section; filled only by the own-list refresh, and not shown while
     * searching.
     */
    List<User> specialFollowers = new ArrayList<User>();
    private CustomSearchView searchView;
    /**
     * True when the shown list belongs to the signed-in user; it enables the search box and the
     * swipe menu.
     */
    private boolean isMyself;

    private String userId;
    /**
     * Count passed in by the caller, used only in the all-followers header title, so it can differ
     * from the number of rows actually loaded.
     */
    private int totalFollowerCount;
    StickyRecyclerHeadersDecoration headersDecoration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Resolve the target user before comparing with the signed-in id, so both the
        // empty-argument case and an explicit own id give isMyself true.
        userId = args.getString("userId");
        if (TextUtils.isEmpty(userId)) {
            userId = LoginHelper.getUserId((Context) getActivity());
        }

        totalFollowerCount = args.getInt("total_follower_count");
        isMyself = LoginHelper.getUserId((Context) getActivity()).equals(userId);
        AppLog.debug(TAG, "isMyself=" + isMyself);
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getSimpleName());
        super.onResume();

        // Reset the stored new-fans flag to false each time this list becomes visible.
        MessageManager.INSTANCE.putBoolean("pre_key_has_new_fans", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated view is kept across view recreation; it must be detached from its old
        // parent first, because Android throws when a view that already has a parent is added to
        // another one.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        } else {
            rootView = inflater.inflate(R.layout.follower_list, container, false);

            searchView = (CustomSearchView) rootView.findViewById(R.id.search);
            searchView.setSearchListener(this);
            if (isMyself) {
                searchView.setVisibility(View.VISIBLE);
            } else {
                searchView.setVisibility(View.GONE);
            }

            loadingView = (LoadingView) rootView.findViewById(R.id.loading);

            pullRefreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.pull_refresh_layout);
            pullRefreshLayout.setOnRefreshListener(this);

            recyclerView = (SwipeMenuRecyclerView) rootView.findViewById(R.id.neo_recycler_view);
            recyclerView.setLoadMoreListener(this);

            LinearLayoutManager mLayoutManager =
                    new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

            recyclerView.setLayoutManager(mLayoutManager);

            adapter = new FollowersAdapter(getActivity());
            adapter.setOnUserClickListener(this);

            headersDecoration = new StickyRecyclerHeadersDecoration(adapter);

            recyclerView.addItemDecoration(headersDecoration);

            // Sticky headers are cached, so they must be rebuilt whenever the data changes
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();

                    headersDecoration.invalidateHeaders();
                }
            });

            // Fixed size tells RecyclerView that item changes don't alter its own dimensions, so
            // it can skip a full relayout.
            recyclerView.setHasFixedSize(true);

            // Only the owner of the list may mark followers as special
            if (isMyself) {
                recyclerView.setSwipeMenuCreator(createMenuListener);
                recyclerView.setSwipeMenuItemClickListener(menuItemClickListener);
            }

            recyclerView.setAdapter(adapter);

            // Loading starts only on first inflation; a recreated view keeps its existing rows and
            // doesn't reload.
            onRefresh();
        }

        return rootView;
    }

    @Override
    public final void onRefresh() {
        // The full-screen loading view is shown only when nothing is on screen yet; with rows
        // present, the pull-to-refresh indicator is the only progress shown.
        if (allFollowers.size() == 0) {
            loadingView.showLoading();
        }

        // A refresh always restarts at page 1 and, in the callbacks, replaces the lists instead of
        // appending.
        loadUsers(userId, 1, true);
    }

    @Override
    public final void onLoadMore() {
        AppLog.debug(TAG, "onLoadMore");
        recyclerView.showLoadingMore();

        // The page index comes from how many followers are loaded, with 15 per page, the same size
        // the callbacks use: any page under 15 rows marks the end of the data.
        int page = CommonUtils.getPageIndex(allFollowers.size(), 15);
        loadUsers(userId, page, false);
    }

    /**
     * Routes a load: a refresh with no query loads the own list (special and all together) or page
     * 1 of another user's list; otherwise an empty query loads a plain page, and a query runs a
     * search. The page argument is ignored on the refresh-without-query branch.
     */
    private void loadUsers(String userId, final int page, final boolean refresh) {
        AppLog.debug(TAG, "getUserList refresh = " + refresh);

        if (refresh && TextUtils.isEmpty(searchView.getQuery())) {
            if (isMyself) {
                FollowerListCallback callback = new FollowerListCallback();
                // The own-list result is a map whose "special" and "all" entries fill the two
                // sections; a missing entry leaves that list as it was.
                callback.getData(userId, new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        List<User> mSpecialList = null;
                        List<User> mAllList = null;

                        Map<String, List<User>> map = null;
                        if (data != null)
                            map = (Map<String, List<User>>) data;
                        boolean isOk = false;
                        if (map != null) {
                            mSpecialList = map.get("special");
                            mAllList = map.get("all");
                            isOk = true;
                        }
                        if (isOk) {
                            pullRefreshLayout.setRefreshing(false);
                            recyclerView.loadMoreComplete();

                            loadingView.hide();

                            if (mSpecialList != null) {
                                specialFollowers.clear();
                                specialFollowers.addAll(mSpecialList);
                            }

                            if (mAllList != null) {
                                allFollowers.clear();
                                allFollowers.addAll(mAllList);

                                // Fewer than 15 rows in the first batch means no further page
                                // exists, so load-more is switched off.
                                if (mAllList.size() < 15) {
                                    recyclerView.setNoMoreData();
                                }
                            }

                            refreshAdapterData();

                            // The empty view is picked from the adapter's rebuilt items, so it
                            // covers the case where both the special and all lists are empty.
                            if (adapter.getItems().size() == 0) {
                                loadingView.showEmpty(R.string.no_follows);
                            }
                        }
                    }

                    @Override
                    public void onFail(NetworkException error) {
                        ToastUtil.show(R.string.detail_network_error);

                        pullRefreshLayout.setRefreshing(false);
                        recyclerView.loadMoreComplete();

                        // On failure the error view replaces the list only when nothing was loaded
                        // before; otherwise the current rows stay and only the toast appears.
                        if (allFollowers.size() == 0 && specialFollowers.size() == 0) {
                            loadingView.showError();
                        }
                    }
                });
            } else {
                loadAllFollowers(userId, 1, true);
            }
        } else {
            if (TextUtils.isEmpty(searchView.getQuery())) {
                loadAllFollowers(userId, page, refresh);
            } else {
                // Drop a search still running before starting a new one
                CircleService.INSTANCE.cancelByTag("search");
                Request<List<User>> followerListRequest =
                        new SearchFollowersRequest(userId, page, searchView.getQuery(),
                                new ResultCallback() {
                                    @Override
                                    public void onSuccess(Object data) {
                                        // The search response is a plain list, so the special list
                                        // stays null and only allFollowers is replaced or
                                        // extended.
                                        List<User> mSpecialList = null;
                                        List<User> mAllList = (List<User>) data;
                                        pullRefreshLayout.setRefreshing(false);
                                        recyclerView.loadMoreComplete();

                                        loadingView.hide();

                                        // A refresh replaces the rows; a load-more appends them.
                                        // Example: 15 rows loaded, the next page returns 7, giving
                                        // 22 rows and switching off load-more since 7 < 15.
                                        if (refresh) {
                                            if (mSpecialList != null) {
                                                specialFollowers.clear();
                                                specialFollowers.addAll(mSpecialList);
                                            }

                                            if (mAllList != null) {
                                                allFollowers.clear();
                                                allFollowers.addAll(mAllList);

                                                if (mAllList.size() < 15) {
                                                    recyclerView.setNoMoreData();
                                                }
                                            }
                                        } else {
                                            if (mAllList != null) {
                                                allFollowers.addAll(mAllList);

                                                if (mAllList.size() < 15) {
                                                    recyclerView.setNoMoreData();
                                                }
                                            }

                                        }

                                        refreshAdapterData();

                                        if (adapter.getItems().size() == 0) {
                                            loadingView.showEmpty(R.string.no_follows);
                                        }
                                    }

                                    @Override
                                    public void onFail(NetworkException error) {
                                        ToastUtil.show(R.string.detail_network_error);

                                        pullRefreshLayout.setRefreshing(false);
                                        recyclerView.loadMoreComplete();

                                        if (allFollowers.size() == 0
                                                && specialFollowers.size() == 0) {
                                            loadingView.showError();
                                        }
                                    }

                                });
                // The tag set here is what cancelByTag matches on the next search.
                followerListRequest.setTag("search");

                followerListRequest.execute();
            }
        }
    }

    /**
     * Loads one page of followers without special data, for another user's list or for paging the
     * own list; refresh replaces allFollowers, otherwise the page is appended.
     */
    private void loadAllFollowers(String userId, final int page, final boolean refresh) {
        Request followersRequest =
                new GetFollowersRequest(userId, page, new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        List<User> mSpecialList = null;
                        // The response is a plain list of users, so mSpecialList stays null and
                        // the special section keeps whatever the own-list refresh put there.
                        List<User> mAllList = (List<User>) data;
                        pullRefreshLayout.setRefreshing(false);
                        recyclerView.loadMoreComplete();

                        loadingView.hide();

                        if (refresh) {
                            if (mSpecialList != null) {
                                specialFollowers.clear();
                                specialFollowers.addAll(mSpecialList);
                            }

                            if (mAllList != null) {
                                allFollowers.clear();
                                allFollowers.addAll(mAllList);

                                // Same end-of-data rule as the other paths: a page shorter than 15
                                // rows turns load-more off.
                                if (mAllList.size() < 15) {
                                    recyclerView.setNoMoreData();
                                }
                            }
                        } else {
                            if (mAllList != null) {
                                allFollowers.addAll(mAllList);

                                if (mAllList.size() < 15) {
                                    recyclerView.setNoMoreData();
                                }
                            }

                        }

                        refreshAdapterData();

                        if (adapter.getItems().size() == 0) {
                            loadingView.showEmpty(R.string.no_follows);
                        }
                    }

                    @Override
                    public void onFail(NetworkException error) {
                        ToastUtil.show(R.string.detail_network_error);

                        pullRefreshLayout.setRefreshing(false);
                        recyclerView.loadMoreComplete();

                        // Keep existing rows on failure; the error view appears only if both lists
                        // are still empty.
                        if (allFollowers.size() == 0 && specialFollowers.size() == 0) {
                            loadingView.showError();
                        }
                    }

                });

        followersRequest.execute();
    }

    /**
     * Builds the right-swipe menu per row type: view type 3000 gets the add-special item and 2000
     * gets the cancel item, each with its own colour; any other type gets no menu, so those rows
     * can't be swiped.
     */
    private SwipeMenuCreator createMenuListener = new SwipeMenuCreator() {

        @Override
        public final void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
            // All menu items share one width, read from a dimension resource in pixels.
            int width =
                    getResources().getDimensionPixelSize(R.dimen.dimen_399);
            AppLog.debug(TAG, "onCreateMenu viewType = " + viewType);
            if (viewType == 3000
                    || viewType == 2000) {
                SwipeMenuItem addSpecailItem =
                        new SwipeMenuItem(getActivity()).setTitleColor(
                                getResources().getColor(R.color.white)).fillHeight()
                                .setWidth(width).build();

                if (viewType == 3000) {
                    addSpecailItem.setText(R.string.add_special_follower);
                    addSpecailItem.setBackground(R.color.c463838);
                } else {
                    addSpecailItem.setText(R.string.cancel_special_follower);
                    addSpecailItem.setBackground(R.color.ce45b5d);
                }

                rightMenu.addMenuItem(addSpecailItem);
            }
        }

    };

    /**
     * Handles a tap on the swipe action; it checks the user's current special flag, not the menu
     * text, to decide between cancelling and adding.
     */
    private OnMenuItemClickListener menuItemClickListener = new OnMenuItemClickListener() {
        @Override
        public final void onItemClick(SwipeMenuBridge menuBridge, int position, int direction, int id) {
            // The menu is closed first so the row slides back whatever the request result.
            menuBridge.closeMenu();

            // The adapter position counts header rows, so the header count is subtracted to index
            // into the items list. Example: with 1 header, position 4 maps to item 3.
            FollowerItem followerItem =
                    (FollowerItem) adapter.getItems().get(position - adapter.getHeaderCount());
            AppLog.debug(TAG, "menuItemClickListener position=" + position);
            final User user = followerItem.getUser();
            if (user.isSpecialFollow()) {
                AppLog.debug(TAG, "cancelUserSpecialFollow");

                CancelSpecialFollowRequest cancelSpecialFollowReq =
                        new CancelSpecialFollowRequest(LoginHelper.getToken(getActivity()), user
                                .getUserId(), new ResultCallback() {

                            @Override
                            public void onSuccess(Object result) {
                                String state = (String) result;
                                // Only a result string of "1" counts as success; any other value,
                                // including null, shows the cancel-failed toast.
                                if (state != null && "1".equals(state)) {
                                    ToastUtil.show(R.string.cancel_special_follow_succ);
                                    // The user leaves the special list, and the matching entry in
                                    // allFollowers is found by id, since it may be a separate
                                    // object for the same person.
                                    specialFollowers.remove(user);
                                    user.setSpecialFollowFlag(false);

                                    for (int i = 0; i < allFollowers.size(); i++) {
                                        User itemuser = allFollowers.get(i);
                                        if (itemuser.getUserId().equals(user.getUserId())) {
                                            itemuser.setSpecialFollowFlag(false);

                                            // The report with code 8 fires at most once, for the
                                            // first allFollowers entry with a matching id, and
                                            // only after the flag is cleared.
                                            ActionReporter.INSTANCE.report(
                                                    8,
                                                    new Object[] {itemuser.getUserId()});

                                            break;
                                        }
                                    }

                                    // A full rebuild is needed here because the special section
                                    // and its header count have changed.
                                    refreshAdapterData();
                                } else {
                                    ToastUtil.show(R.string.cancel_special_follow_fail);
                                }
                            }

                            @Override
                            public void onFail(NetworkException error) {
                                ToastUtil.show(R.string.cancel_special_follow_fail);
                            }
                        });

                cancelSpecialFollowReq.execute();
            } else {
                AppLog.debug(TAG, "addUserSpeicalFollow");

                AddSpecialFollowRequest addSpecialFollowReq =
                        new AddSpecialFollowRequest(LoginHelper.getToken(getActivity()), user
                                .getUserId(), new ResultCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                String state = (String) result;
                                if (state != null
                                        && "1".equals(state)) {

                                    ToastUtil.show(R.string.set_special_follow_succ);

                                    // Only the flag on this row's user changes; specialFollowers
                                    // is not updated, so the special section picks the user up on
                                    // the next own-list refresh.
                                    user.setSpecialFollowFlag(true);

                                    ActionReporter.INSTANCE.report(4,
                                            new Object[] {user.getUserId()});

                                    // notifyDataSetChanged also fires the observer that
                                    // invalidates the cached sticky headers.
                                    adapter.notifyDataSetChanged();
                                } else if ("900200".equals(state)) {
                                    ToastUtil.show(R.string.have_not_follow_the_user);
                                } else if ("900201".equals(state)) {
                                    ToastUtil.show(R.string.reach_max_special_followers);
                                }
                            }

                            @Override
                            public void onFail(NetworkException error) {
                                ToastUtil.show(R.string.set_special_follow_fail);
                            }
                        });

                addSpecialFollowReq.execute();
            }
        }
    };

    /**
     * Rebuilds the flat item list and sticky headers from the two follower lists. Example, no
     * query, 3 special and 20 others: headers at 0 and 3, titled with 3 and totalFollowerCount,
     * followed by 23 items. With a query, only allFollowers is listed and no headers are added.
     */
    final void refreshAdapterData() {
        List<FollowerItem> followerItems = new ArrayList<FollowerItem>();

        // Positions and titles of the sticky section headers
        List<Integer> headerPositions = new ArrayList<Integer>();
        List<String> headerTitles = new ArrayList<String>();

        // The query is trimmed here, so a blank query hides the headers, but loadUsers tests the
        // untrimmed query to pick the search path.
        boolean isSearch = !TextUtils.isEmpty(searchView.getQuery().trim());

        AppLog.debug(TAG, "mSpecialFollowers.size()=" + specialFollowers.size());
        AppLog.debug(TAG, "mAllFollowers.size()=" + allFollowers.size());

        if (!isSearch) {
            if (specialFollowers.size() > 0) {
                headerPositions.add(0);
                headerTitles.add(String.format(
                        XApplication.getXResource().getString(R.string.special_follower),
                        specialFollowers.size()));
            }

            for (User user : specialFollowers) {

                FollowerItem specialFollowerItem = new FollowerItem(user);
                followerItems.add(specialFollowerItem);
            }
        }

        if (allFollowers.size() > 0) {

            if (!isSearch) {
                // Both branches give the special count (0 when there is none), so the
                // all-followers header sits at the first row after the special items.
                headerPositions.add(specialFollowers.size() > 0 ? specialFollowers.size() : 0);
                headerTitles.add(String.format(XApplication.getXResource().getString(
                        R.string.all_follower), totalFollowerCount));
            }

            for (User user : allFollowers) {
                FollowerItem followerItem = new FollowerItem(user);
                followerItems.add(followerItem);
            }
        }

        // Headers are set before items, so when setItems notifies the adapter, the header
        // positions already match the new list.
        adapter.setHeaders(headerPositions, headerTitles);
        adapter.setItems(followerItems);
    }

    @Override
    public final void onQueryChanged(String query) {
        // Both lists are emptied and shown empty first, so the old rows vanish at once and
        // onRefresh sees an empty list and shows the loading view.
        allFollowers.clear();
        specialFollowers.clear();
        refreshAdapterData();

        onRefresh();
    }

    @Override
    public final void onUserClick(User user) {
        Intent intent = new Intent();

        // Opens the tapped user's profile by identity type 0 and user id; request code 67 is
        // matched in onActivityResult.
        intent.putExtra("profile_identity_type", 0);
        intent.putExtra("profile_identity_value", String.valueOf(user.getUserId()));

        intent.setClass(getActivity(), ProfileInfoFragmentActivity.class);
        startActivityForResult(intent, 67);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the profile screen is handled; any other result code is ignored.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 67:
                    // The profile screen may have changed the relation to that user
                    String userId = data.getStringExtra("userId");
                    if (!TextUtils.isEmpty(userId)) {
                        // The new relation is read from the local user database, not from the
                        // returned intent, and is applied only when that record and its relation
                        // are present.
                        User user = UserDao.queryUserById(XApplication.getContext(), userId);
                        if (user != null) {
                            String relation = user.getRelation();
                            if (!TextUtils.isEmpty(relation)) {
                                // The relation is changed on the matching row in place and the
                                // list redrawn, with no reload from the server.
                                adapter.updateRelation(userId, relation);
                                adapter.notifyDataSetChanged();
                            }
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
        // ActivityInfo is told about pause and stop, as it is about resume in onResume, alongside
        // the normal lifecycle callbacks.
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }

}
