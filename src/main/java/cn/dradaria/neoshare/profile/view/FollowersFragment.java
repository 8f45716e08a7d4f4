/*
 * Shows a user's followers with pull-to-refresh and paged loading, and on one's own list also
 * offers a search box and a swipe menu to add or cancel special follows. onRefresh and onLoadMore
 * both go through requestUserList, which picks one of three loaders from the refresh flag, the
 * search text and isMyself. Each loader reports to onUserListLoaded or onRequestFailed. Results
 * are kept in allFollowers and specialFollowers, and refreshAdapterData rebuilds the adapter's
 * rows and section headers from those two lists after every change. Tapping a row either opens the
 * profile screen, whose result updates that row's remark, or hands the user to a share dialog.
 */
package cn.dradaria.neoshare.profile.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.friend.AddFriendsActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.network.feed.FollowersLoader;
import cn.dradaria.neoshare.network.feed.GetUserFriendsRequest;
import cn.dradaria.neoshare.network.feed.SearchFriendsRequest;
import cn.dradaria.neoshare.network.feed.UserCancelFlagRequest;
import cn.dradaria.neoshare.network.feed.UserCancelRequest;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.observe.NeoObserverManager;
import cn.dradaria.neoshare.profile.adapter.FollowersAdapter;
import cn.dradaria.neoshare.profile.model.UserQuota;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.sharesdk.neoshare.NeoShareToDialogFragment;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.CustomSearchView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;
import cn.dradaria.neoshare.view.recyclerview_swipe.OnSwipeMenuItemClickListener;
import cn.dradaria.neoshare.view.recyclerview_swipe.SwipeMenu;
import cn.dradaria.neoshare.view.recyclerview_swipe.SwipeMenuBridge;
import cn.dradaria.neoshare.view.recyclerview_swipe.SwipeMenuCreator;
import cn.dradaria.neoshare.view.recyclerview_swipe.SwipeMenuItem;
import cn.dradaria.neoshare.view.recyclerview_swipe.SwipeMenuRecyclerView;
import cn.dradaria.neoshare.view.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own listener for row taps, search text changes, pull-to-refresh and load-more, so
 * all of those events land in the methods below.
 */
@Instrumented
public class FollowersFragment extends Fragment implements FollowersAdapter.FollowerClickListener,
        CustomSearchView.OnSearchTextChangedListener,
        PullRefreshLayout.OnRefreshListener, NeoMoreRecyclerView.OnLoadMoreListener {

    private static final String LOG_TAG = FollowersFragment.class.getSimpleName();

    private CustomSearchView searchView;

    private FollowersAdapter adapter;

    private View rootView;

    private SwipeMenuRecyclerView recyclerView;

    private LoadingView loadingView;

    /**
     * Whose followers are listed. onCreate falls back to the signed-in account's id when the
     * argument is empty.
     */
    private String userId;

    /**
     * Rows gathered across pages or search results. Refresh replaces them, load-more appends to
     * them, and a change of search text clears them.
     */
    private List<User> allFollowers = new ArrayList<User>();

    /**
     * Filled only by the combined loader on one's own list with no search text, and shown as a
     * first section above allFollowers.
     */
    private List<User> specialFollowers = new ArrayList<User>();

    private PullRefreshLayout refreshLayout;

    private View emptyView;

    /**
     * True when userId equals the signed-in id. It gates the search box, the swipe menu, the
     * add-friends button and the combined special/all loader.
     */
    private boolean isMyself;

    private int totalFollowerCount;

    /**
     * Kept as a field so the adapter observer below can invalidate its cached headers.
     */
    private StickyRecyclerHeadersDecoration stickyDecoration;

    /**
     * The arguments bundle is kept by the framework across fragment recreation. A null or empty
     * userId means the signed-in user (see onCreate).
     */
    public static FollowersFragment newInstance(String userId, int totalFollowerCount) {
        FollowersFragment fragment = new FollowersFragment();
        Bundle bundle = new Bundle();
        bundle.putString("userId", userId);
        bundle.putInt("total_follower_count", totalFollowerCount);
        fragment.setArguments(bundle);
        NeoLog.i(LOG_TAG, "newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startCreateFragment(FollowersFragment.this.getClass().getName());
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        userId = bundle.getString("userId");
        // The fallback to the signed-in id makes isMyself true below. The same holds when that id
        // is passed in explicitly.
        if (TextUtils.isEmpty(userId)) {
            userId = AccountPrefs.getAppUid(FollowersFragment.this.getActivity());
        }
        totalFollowerCount = bundle.getInt("total_follower_count");
        isMyself = AccountPrefs.getAppUid(FollowersFragment.this.getActivity()).equals(userId);
        NeoLog.i(LOG_TAG, "isMyself=" + isMyself);
        ActivityInfo.endCreateFragment(FollowersFragment.this.getClass().getName());
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(FollowersFragment.this.getClass().getName(), FollowersFragment.this.getClass().getName());
        super.onResume();
        // Each resume of this list resets the stored new-fans flag to false.
        MessageManager.INSTANCE.saveStatus("pre_key_has_new_fans", false);
        ActivityInfo.endResumeTrace(FollowersFragment.this.getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActivityInfo.startTraceFragment(FollowersFragment.this.getClass().getName());
        // A view can have only one parent, so a rootView that is still held is detached from its
        // old parent before it is returned. Otherwise the layout is built, and that build also
        // starts the first load.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = createContentView(inflater, container);
        }
        ActivityInfo.endTraceFragment(FollowersFragment.this.getClass().getName());
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        // Clearing rootView makes the next onCreateView inflate again and call onRefresh again.
        rootView = null;
    }

    /**
     * Wires the views and listeners, then calls onRefresh last. That order matters because
     * onRefresh uses loadingView and requestUserList reads searchView, so both must already be
     * assigned.
     */
    private View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.follower_list, container, false);
        initEmptyView(view);
        searchView = (CustomSearchView) view.findViewById(R.id.search);
        searchView.setOnSearchListener(this);
        if (isMyself) {
            searchView.setVisibility(View.VISIBLE);
        } else {
            searchView.setVisibility(View.GONE);
        }
        loadingView = (LoadingView) view.findViewById(R.id.loading);
        refreshLayout = (PullRefreshLayout) view.findViewById(R.id.pull_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = (SwipeMenuRecyclerView) view.findViewById(R.id.neo_recycler_view);
        recyclerView.setOnLoadMoreListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        adapter = new FollowersAdapter(getActivity());
        adapter.setOnFollowerClickListener(this);
        stickyDecoration = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(stickyDecoration);
        // Every full data change (setData or notifyDataSetChanged) reaches onChanged, so the
        // sticky headers are recomputed to match the new section positions.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                stickyDecoration.invalidateHeaders();
            }
        });
        recyclerView.setHasFixedSize(true);
        // The swipe menu for special follows is installed only on one's own list. Other users'
        // lists get no row menu.
        if (isMyself) {
            recyclerView.setSwipeMenuCreator(swipeMenuCreator);
            recyclerView.setSwipeMenuItemClickListener(menuItemClickListener);
        }
        recyclerView.setAdapter(adapter);
        onRefresh();
        return view;
    }

    private void initEmptyView(View contentView) {
        emptyView = contentView.findViewById(R.id.followers_empty);
        TextView tvTip = (TextView) emptyView.findViewById(R.id.tv_no_content_tip);
        tvTip.setText(R.string.no_follows);
        TextView addBtn = (TextView) emptyView.findViewById(R.id.add_recommend);
        if (isMyself) {
            addBtn.setVisibility(View.VISIBLE);
            addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, FollowersFragment.class);
                    Intent intent = new Intent(FollowersFragment.this.getActivity(),
                            AddFriendsActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            addBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the server to mark the user as a special follow. On "1" it sets the flag on the tapped
     * User, notifies observers and redraws. It does not add the user to specialFollowers, so the
     * special section itself changes only after the next refresh reloads it.
     */
    private void addSpecialFollow(final User user) {
        NeoLog.i(LOG_TAG, "addUserSpeicalFollow");
        UserCancelFlagRequest request =
                new UserCancelFlagRequest(AccountPrefs.getAppTokenId(getActivity()), user.getUserId(), new ResultCallback() {

                    @Override
                    public void onSuccess(Object object) {
                        String result = (String) object;
                        // The server answers "1" on success and an error code string otherwise. A
                        // null result matches none of the codes below.
                        if (result != null && "1".equals(result)) {
                            ToastUtil.showToast(R.string.set_special_follow_succ);
                            user.setSpecialFollowFlag(true);
                            NeoObserverManager
                                    .INSTANCE
                                    .notifyNeoObserversDataUpdate(
                                            NeoObserverManager.ADD_SPECIAL_FOLLOW,
                                            user.getUserId());
                            adapter.notifyDataSetChanged();
                        } else {
                            // Any result other than "1" or these two codes shows no toast.
                            if ("900200".equals(result)){
                                ToastUtil.showToast(R.string.have_not_follow_the_user);
                            } else if ("900201".equals(result)){
                                ToastUtil.showToast(R.string.reach_max_special_followers);
                            }
                        }
                    }

                    @Override
                    public void onFail(NetworkException error) {
                        ToastUtil.showToast(R.string.set_special_follow_fail);
                    }
                });
        request.execute();
    }

    /**
     * Asks the server to drop the special follow. On "1" it removes the user from
     * specialFollowers, clears the flag on the matching allFollowers entry and rebuilds the rows,
     * so the special section shrinks and its title count drops.
     */
    private void cancelSpecialFollow(final User user) {
        NeoLog.i(LOG_TAG, "cancelUserSpecialFollow");
        UserCancelRequest request =
                new UserCancelRequest(AccountPrefs.getAppTokenId(getActivity()), user.getUserId(), new ResultCallback() {

                    @Override
                    public void onSuccess(Object object) {
                        String result = (String) object;
                        if (result != null && "1".equals(result)) {
                            ToastUtil.showToast(R.string.cancel_special_follow_succ);
                            specialFollowers.remove(user);
                            user.setSpecialFollowFlag(false);
                            // Matches by user id rather than by reference and stops at the first
                            // match. Observers are notified only when such a match exists.
                            for (User user2 : allFollowers) {
                                if (user2.getUserId().equals(user.getUserId())) {
                                    user2.setSpecialFollowFlag(false);
                                    NeoObserverManager
                                            .INSTANCE
                                            .notifyNeoObserversDataUpdate(
                                                    NeoObserverManager.CANCEL_SPECIAL_FOLLOW,
                                                    user2.getUserId());
                                    break;
                                }
                            }
                            // A full rebuild is needed here, not just a redraw, because a row has
                            // left the special section.
                            refreshAdapterData();
                        } else {
                            ToastUtil.showToast(R.string.cancel_special_follow_fail);
                        }
                    }

                    @Override
                    public void onFail(NetworkException error) {
                        ToastUtil.showToast(R.string.cancel_special_follow_fail);
                    }
                });
        request.execute();
    }

    /**
     * Always asks for page 1 with 15 per page and refresh=true. The loading view appears only when
     * no followers are held yet.
     */
    @Override
    public void onRefresh() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (allFollowers.size() == 0) {
            loadingView.showLoading();
        }
        requestUserList(userId, 1, 15, true);
    }

    @Override
    public void onLoadMore() {
        NeoLog.i(LOG_TAG, "onLoadMore");
        recyclerView.setFooterLoading();
        // The page number comes from the count of followers already loaded and the page size of
        // 15. Special followers are not counted.
        requestUserList(userId, CommonUtils.calcPageCount(allFollowers.size(), 15), 15, false);
    }

    /**
     * Refresh with empty search goes to loadFollowersWithSpecial, which itself falls back to plain
     * paging for other users. Load-more with empty search goes to loadFollowers. Any non-empty
     * search text goes to searchUsers for both refresh and load-more.
     */
    private void requestUserList(String userId, int page, int pageSize, boolean refresh) {
        NeoLog.i(LOG_TAG, "getUserList refresh = " + refresh);
        if (refresh && TextUtils.isEmpty(searchView.getSearchContent())) {
            loadFollowersWithSpecial(userId);
        } else {
            if (TextUtils.isEmpty(searchView.getSearchContent())) {
                loadFollowers(userId, page, pageSize, refresh);
            } else {
                searchUsers(userId, page, pageSize, refresh);
            }
        }
    }

    private void searchUsers(final String userId, final int page, final int pageSize,
                             final boolean refresh) {
        // Cancels requests tagged "search" (the tag is set below) before sending the new one, so
        // only the latest query's reply is expected.
        RequestManager.INSTANCE.cancelAllVolleyApi("search");
        ApiRequest<List<User>> request = new SearchFriendsRequest(userId, page, pageSize,
                searchView.getSearchContent(), new ResultCallback() {
            @Override
            public void onSuccess(Object object) {
                List<User> result = (List<User>) object;
                // An empty first search page leaves allFollowers untouched and shows a message that
                // cannot be tapped instead of the list.
                if (refresh && (result == null || result.isEmpty())) {
                    refreshLayout.setRefreshing(false);
                    loadingView.showFailedNotClickable(R.string.search_no_data);
                } else {
                    // Null for the special list leaves specialFollowers as it is.
                    // onSearchTextChanged has already emptied it.
                    onUserListLoaded(null, result, refresh);
                }
            }

            @Override
            public void onFail(NetworkException error) {
                onRequestFailed();
            }
        });
        request.setTag("search");
        request.execute();
    }

    /**
     * Clears the refresh indicator, footer and loading view first. Refresh replaces the lists and
     * load-more appends to them; a null list leaves its list untouched. A page shorter than 15
     * marks the footer as the end. For example, loading 15 and then 7 gives 22 rows, with the end
     * footer set by the second page. The empty view shows when the rebuilt adapter holds no rows.
     */
    private void onUserListLoaded(List<User> specialFollowers, List<User> users, boolean refresh) {
        refreshLayout.setRefreshing(false);
        recyclerView.resetFooter();
        loadingView.hideLoading();
        if (refresh) {
            // Only the combined loader passes specials. The other callers pass null, so the
            // special list survives them.
            if (specialFollowers != null) {
                this.specialFollowers.clear();
                this.specialFollowers.addAll(specialFollowers);
            }
            if (users != null) {
                allFollowers.clear();
                allFollowers.addAll(users);
                if (users.size() < 15) {
                    recyclerView.setFooterTheEnd();
                }
            }
        } else {
            if (users != null) {
                allFollowers.addAll(users);
                if (users.size() < 15) {
                    recyclerView.setFooterTheEnd();
                }
            }
        }
        refreshAdapterData();
        if (adapter.getDataList().size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On one's own list a single loader returns a map with "special" and "all" lists. A null map
     * calls nothing, so the refresh indicator and loading view keep their state. Another user's
     * list falls back to page 1 of the plain list.
     */
    private void loadFollowersWithSpecial(final String userId) {
        if (isMyself) {
            FollowersLoader loader = new FollowersLoader();
            loader.loadFollowers(userId, new ResultCallback() {

                @SuppressWarnings("unchecked")
                @Override
                public void onSuccess(Object object) {
                    Map<String, List<User>> followers = (Map<String, List<User>>) object;
                    if (followers != null) {
                        onUserListLoaded(followers.get("special"),
                                followers.get("all"), true);
                    }
                }

                @Override
                public void onFail(NetworkException error) {
                    onRequestFailed();
                }
            });
        } else {
            loadFollowers(userId, 1, 15, true);
        }
    }

    /**
     * A null list still clears the loading state but changes no data.
     */
    private void loadFollowers(String userId, int page, int pageSize, final boolean refresh) {
        GetUserFriendsRequest request = new GetUserFriendsRequest(userId, page, pageSize, new ResultCallback() {

            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object object) {
                List<User> userList = (List<User>) object;
                onUserListLoaded(null, userList, refresh);
            }

            @Override
            public void onFail(NetworkException error) {
                onRequestFailed();
            }
        });
        request.execute();
    }

    /**
     * Rows already shown stay in place. The full-screen failure state appears only when both lists
     * are empty.
     */
    private void onRequestFailed() {
        ToastUtil.showToast(R.string.detail_network_error);
        refreshLayout.setRefreshing(false);
        recyclerView.resetFooter();
        if (allFollowers.size() == 0 && specialFollowers.size() == 0) {
            loadingView.showFailed();
        }
    }

    /**
     * Adds one right-side item for the two follow row types, with title and colour chosen by type.
     * Any other view type gets no menu.
     */
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
            int width = getResources().getDimensionPixelSize(R.dimen.dimen_399);
            NeoLog.i(LOG_TAG, "onCreateMenu viewType = " + viewType);
            // 3000: ordinary follow row, 2000: special follow row
            if (viewType == 3000
                    || viewType == 2000) {
                SwipeMenuItem rightItem =
                        new SwipeMenuItem(getActivity())
                                .setTitleColor(getResources().getColor(R.color.white)).setTitleSize(17)
                                .setWidth(width).setHeight(-1);
                if (viewType == 3000) {
                    rightItem.setTitle(R.string.add_special_follower);
                    rightItem.setBackground(R.color.c463838);
                } else {
                    rightItem.setTitle(R.string.cancel_special_follower);
                    rightItem.setBackground(R.color.ce45b5d);
                }
                swipeRightMenu.addMenuItem(rightItem);
            }
        }
    };

    /**
     * Closes the menu first, then picks the action from the row's current flag, so the same swipe
     * either adds or cancels.
     */
    private OnSwipeMenuItemClickListener menuItemClickListener = new OnSwipeMenuItemClickListener() {

        @Override
        public void onMenuItemClick(SwipeMenuBridge menuBridge, int position, int menuPosition, int direction) {
            menuBridge.closeMenu();
            // Adapter positions include header rows, so the header count is subtracted to index
            // the data list. For example, with 1 header, position 3 maps to data index 2.
            UserQuota userQuota = adapter.getDataList().get(position - adapter.getHeaderCount());
            NeoLog.i(LOG_TAG, "menuItemClickListener position=" + position);
            if (userQuota.getUser().isSpecialFollow()) {
                cancelSpecialFollow(userQuota.getUser());
            } else {
                addSpecialFollow(userQuota.getUser());
            }
        }
    };

    /**
     * Flattens specialFollowers and then allFollowers into one row list and records where each
     * titled section starts. allFollowers is appended whole, so a special follower appears in both
     * sections. For example, 2 specials and 10 followers give 12 rows, with section starts [0, 2].
     * With search text there are no sections and no special rows, only allFollowers.
     */
    private void refreshAdapterData() {
        List<UserQuota> userQuotaList = new ArrayList<UserQuota>();
        List<Integer> sectionFirstPositions = new ArrayList<Integer>();
        List<String> sectionTitles = new ArrayList<String>();
        // Whitespace-only search text counts as no search here, while requestUserList treats it as
        // a search.
        boolean isSearch = !TextUtils.isEmpty(searchView.getSearchContent().trim());
        NeoLog.i(LOG_TAG, "mSpecialFollowers.size()=" + specialFollowers.size());
        NeoLog.i(LOG_TAG, "mAllFollowers.size()=" + allFollowers.size());
        if (!isSearch && specialFollowers.size() > 0) {
            sectionFirstPositions.add(0);
            sectionTitles.add(String.format(XApplication.getXResource().getString(R.string.special_follower), specialFollowers.size()));
            for (User user : specialFollowers) {
                UserQuota userQuota = new UserQuota(user);
                userQuotaList.add(userQuota);
            }
        }
        if (allFollowers.size() > 0) {
            if (!isSearch) {
                // This is specialFollowers.size() in both cases, since the size is 0 when the list
                // is empty.
                sectionFirstPositions.add(specialFollowers.size() > 0 ? specialFollowers.size() : 0);
                int followers = 0;
                for (User user : allFollowers) {
                    // The all-section title counts only mutual follows, not every row. For
                    // example, 10 rows with 4 mutual give the title 4.
                    followers = user.isMutualFollow() ? (followers + 1) : followers;
                }
                sectionTitles.add(String.format(XApplication.getXResource().getString(R.string.all_follower), followers));
            }
            for (User user : allFollowers) {
                UserQuota userQuota = new UserQuota(user);
                userQuotaList.add(userQuota);
            }
        }
        adapter.setSectionData(sectionFirstPositions, sectionTitles);
        adapter.setData(userQuotaList);
    }

    /**
     * Empties both lists and redraws before reloading, so rows from the old query are gone before
     * new results arrive. The reload goes to searchUsers unless the text is now empty.
     */
    @Override
    public void onSearchTextChanged(String newText) {
        allFollowers.clear();
        specialFollowers.clear();
        refreshAdapterData();
        onRefresh();
    }

    /**
     * Without a share bundle on the host, opens the profile screen for the user id with request
     * code 0x43. With a share bundle, the user is put into that bundle and the share dialog is
     * shown instead.
     */
    @Override
    public void onFollowerClick(User user) {
        if (getActivity() != null && (getActivity() instanceof FragmentActivity)) {
            FansAndFollowersActivity fansAndFollowersActivity = (FansAndFollowersActivity) getActivity();
            if (fansAndFollowersActivity.getShareBundle() == null) {
                Intent intent = new Intent();
                intent.putExtra("profile_identity_type", 0);
                intent.putExtra("profile_identity_value", String.valueOf(user.getUserId()));
                intent.setClass(getActivity(), ProfileInfoFragmentActivity.class);
                startActivityForResult(intent, 0x43);
            } else {
                Bundle bundle = fansAndFollowersActivity.getShareBundle();
                bundle.putParcelable("user", user);
                NeoShareToDialogFragment.showShareDialog(getActivity().getSupportFragmentManager(), bundle);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is read only for an OK result from request 0x43. The stored user's relation, when
        // present, becomes that row's remark.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0x43:
                    String userId = data.getStringExtra("userId");
                    if (!TextUtils.isEmpty(userId)) {
                        User user = UserDao.queryUserById(XApplication.getContext(), userId);
                        if (user != null && !TextUtils.isEmpty(user.getRelation())) {
                            updateAdapterTitles(userId, user.getRelation());
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    }

    private void updateAdapterTitles(String userId, String relation) {
        // Redraws the whole list so the changed remark shows.
        adapter.setUserRemark(userId, relation);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(FollowersFragment.this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(FollowersFragment.this.getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(FollowersFragment.this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }

}
