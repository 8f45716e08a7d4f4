/*
 * Lists users either as suggestions, when the query is empty, or as search results for a typed
 * name. Both use a pull-to-refresh list backed by users and UserAdapter. The "type" argument
 * chooses the header shown and the adapter type, and for "addbuddy" no suggestion request is made.
 * Searches are not sent directly. loadUsers posts message 1 to searchHandler, a UserSearchHandler
 * built with this fragment, with a 500 ms delay when reloading, and removes any pending one first.
 * showUsers and showSuggestedUsers are package-visible and fill the list. keyword, pageIndex,
 * userMode and loadMode are package fields shared with the handler and callback objects built with
 * this fragment.
 */
package cn.dradaria.neoshare.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.analytics.Analytics;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.login.rebuild.LoginUtils;
import cn.dradaria.neoshare.profile.NewProfileInfoActivity;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.HttpCallback;
import cn.dradaria.neoshare.utils.AppUtils;
import cn.dradaria.neoshare.view.CustomSearchView;
import cn.dradaria.neoshare.view.CustomToast;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class SearchUserFragment extends Fragment {

    private CustomSearchView searchView;
    
    private View suggestView;
    
    private View recommendView;
    
    private String type;

    /**
     * onCreate reads "type" from the arguments, so the fragment must be built here or be given an
     * arguments bundle. Without one, getArguments() is null and onCreate fails.
     */
    public static SearchUserFragment newInstance(String type) {
        SearchUserFragment fragment = new SearchUserFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The query in effect, updated by each search and by refreshSearch.
     */
    String keyword = "";

    /**
     * Only read in this class. showUsers clears the list when it is 1, so page 1 replaces the
     * results and other pages append to them.
     */
    int pageIndex = 0;

    enum UserMode {
        suggest,
        search
    }

    /**
     * Starts in suggest mode, so the first load requests suggestions unless the type is
     * "addbuddy".
     */
    UserMode userMode = UserMode.suggest;

    enum LoadMode {
        reload,
        loadmore
    }

    /**
     * Decides whether an empty result shows the full-screen empty message (reload) or only a toast
     * (loadmore), and whether a search is sent at once or debounced.
     */
    LoadMode loadMode = LoadMode.reload;

    PullToRefreshListView listView;

    private View mView;

    RequestManager mRequestManager;

    private PullToRefreshListView.RefreshListener refreshListener = new UserRefreshListener(this);

    LoadingView loadingView;

    List<User> users;

    UserAdapter userAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        users = new ArrayList<User>();
        type = getArguments().getString("type");
        mRequestManager = RequestManager.INSTANCE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("llxie", "FirstPageFragment onCreateView");
        if (mView != null) {
            if (mView.getParent() != null) {
                ((ViewGroup)mView.getParent()).removeView(mView);
            }
            return mView;
        }
        mView = createView(inflater, container);
        // Seeds keyword from whatever the search box holds before the first load.
        keyword = searchView.getQuery();
        loadUsers(userMode);
        return mView;
    }

    private View createView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.search_user_layout, container, false);

        listView = (PullToRefreshListView)root.findViewById(R.id.pull_to_refresh_searchuser);
        listView.setOnRefreshListener(refreshListener);
        // Pulling stays disabled until a full page of search results enables pulling from the end.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        Log.e("jhf","------------>SearchUserFragment ContactAdapter: ");
        userAdapter = new UserAdapter(inflater, LoginUtils.getToken(getActivity()), users, R.layout.list_item, getActivity(), false, true);
        // "addbuddy" sets adapter type 2 and "search" sets 1. Any other type leaves the adapter's
        // default.
        if ("addbuddy".equals(type)) {
            userAdapter.setType(2);
        } else if ("search".equals(type)) {
            userAdapter.setType(1);
        }
        listView.setAdapter(userAdapter);
        listView.setOnItemClickListener(new UserItemClickListener());
        searchView = (CustomSearchView)root.findViewById(R.id.search_user);
        suggestView = root.findViewById(R.id.suggest_users);
        recommendView = root.findViewById(R.id.recommend_item);
        showSuggestHeader();
        loadingView = (LoadingView)root.findViewById(R.id.loading);
        searchView.setOnSearchListener(new CustomSearchView.OnSearchListener() {

            @Override
            public void onSearch(String key) {
                // Every new query starts over as a reload, so its results replace the list and its
                // request is debounced.
                loadMode = LoadMode.reload;
                // key must be non-null here, since its length is read directly.
                if (key.length() == 0) {
                    userMode = UserMode.suggest;
                    showSuggestHeader();
                    // Old search results are cleared before the suggestions are requested, so they
                    // are not shown under the suggestion header.
                    users.clear();
                    userAdapter.setKeyword("");
                    userAdapter.notifyDataSetChanged();
                } else {
                    Analytics.trackEvent("BannerMore", Analytics.AGEVT[27]);
                    userMode = UserMode.search;
                }
                keyword = key;
                loadUsers(userMode);
            }

        });

        root.findViewById(R.id.add_bbs_friends_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.trackEvent("BannerMore", Analytics.AGEVT[37]);
                Intent intent = new Intent(getActivity(), ForumFriendsActivity.class);
                startActivity(intent);
            }

        });

        root.findViewById(R.id.import_contact_id).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.trackEvent("BannerMore", Analytics.AGEVT[38]);
                Intent intent = new Intent(getActivity(), ContactsActivity.class);
                startActivity(intent);
            }

        });

        return root;
    }

    /**
     * The "addbuddy" type shows the recommend header in place of the suggestion header. Exactly
     * one of the two is visible.
     */
    private void showSuggestHeader() {
        Logger.log("llxie", "show headview");
        if ("addbuddy".equals(type)) {
            suggestView.setVisibility(View.GONE);
            recommendView.setVisibility(View.VISIBLE);
        } else {
            suggestView.setVisibility(View.VISIBLE);
            recommendView.setVisibility(View.GONE);
        }
    }

    final void hideSuggestHeader() {
        Logger.log("llxie", "hide headview");
        suggestView.setVisibility(View.GONE);
        recommendView.setVisibility(View.GONE);
    }

    /**
     * Reloads for the current text in the current mode, for example when the list is pulled.
     */
    protected void refreshSearch() {
        keyword = searchView.getQuery();
        loadUsers(userMode);
    }

    Handler searchHandler = new UserSearchHandler(this);

    /**
     * Example: typing "a" then "ab" within 500 ms posts message 1 twice. The second call removes
     * the first message, so only one search runs, 500 ms after "ab". A load-more is sent at once.
     */
    private void loadUsers(UserMode mode) {
        if (userMode == UserMode.search) {
            logEvent(Analytics.SEARCH_KEYS[0]);
        }
        // Pulling is disabled while a load is pending so a second pull cannot start another
        // request.
        this.listView.setMode(PullToRefreshBase.Mode.DISABLED);
        String params = LoginUtils.getToken(getActivity());
        if (userMode == UserMode.suggest) {
            // Cancels any debounced search so a late search result cannot replace the suggestions.
            searchHandler.removeMessages(1);
            if ("addbuddy".equals(type)) {
                // "addbuddy" requests no suggestions and only hides the loading view.
                loadingView.dismiss();
            } else {
                mRequestManager.getSuggestedUsers(getActivity(), params, "requestUsersByName", requestCallback);
            }
        } else {
            searchHandler.removeMessages(1);
            if (loadMode == LoadMode.loadmore) {
                searchHandler.sendEmptyMessage(1);
            } else {
                searchHandler.sendMessageDelayed(searchHandler.obtainMessage(1), 500L);
            }
        }
    }

    long requestTimestamp;

    HttpCallback requestCallback = new UserRequestCallback(this);

    Handler mHandler = new SearchUserHandler(this);

    final void showUsers(ArrayList<User> us) {
        // Page 1 replaces the list. Any other page index appends to it.
        if (pageIndex == 1) {
            users.clear();
        }
        if (us != null) {
            users.addAll(us);
            if (us.size() == 0) {
                if (loadMode == LoadMode.reload) {
                    loadingView.showEmpty(XApplication.getContext().getString(R.string.no_users));
                } else {
                    CustomToast.makeText(XApplication.getContext(), R.string.no_users, Toast.LENGTH_SHORT).show();
                    loadingView.dismiss();
                }
            } else {
                // 20 is the page size here. Example: 12 results mark the list as having no more,
                // while exactly 20 enable pulling from the end for the next page.
                if (us.size() < 20) {
                    listView.showNoMore();
                } else {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                }
                loadingView.dismiss();
            }
        } else {
            // A null result is handled like an empty one. It also disables pulling when fewer than
            // 20 users are held and completes the list's refresh state.
            if (loadMode == LoadMode.reload) {
                loadingView.showEmpty(XApplication.getContext().getString(R.string.no_users));
            } else {
                CustomToast.makeText(XApplication.getContext(), R.string.no_users, Toast.LENGTH_SHORT).show();
                loadingView.dismiss();
            }
            if (users.size() < 20) {
                listView.setMode(PullToRefreshBase.Mode.DISABLED);
            }
            listView.onRefreshComplete();
        }
        // The adapter is given the current query text before redrawing.
        userAdapter.setKeyword(searchView.getQuery());
        userAdapter.notifyDataSetChanged();
    }

    /**
     * Always replaces the list. The signed-in user's own id is filtered out of the suggestions,
     * and a null or empty result leaves the list empty with a toast.
     */
    final void showSuggestedUsers(ArrayList<User> us) {
        loadingView.dismiss();
        users.clear();
        if (us != null && us.size() > 0) {
            for (User user : us) {
                if (!LoginUtils.getUserId(XApplication.getContext()).equals(user.getId())) {
                    users.add(user);
                }
            }
        } else {
            CustomToast.makeText(XApplication.getContext(), R.string.no_users, Toast.LENGTH_SHORT).show();
        }
        
        userAdapter.setKeyword(searchView.getQuery());
        userAdapter.notifyDataSetChanged();
    }

    class UserItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps on header rows have positions below the header count and are ignored.
            if (position - listView.getHeaderViewsCount() >= 0) {
                Intent intent = new Intent();
                // The row id that UserAdapter reports is cast to int and sent as a string "userId"
                // to NewProfileInfoActivity.
                intent.putExtra("userId", (int)(id) + "");
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                intent.setClass(getActivity(), NewProfileInfoActivity.class);
                SearchUserFragment.this.startActivity(intent);
            }
        }

    }
    
    /**
     * Reports the event under analytics category 9, as the photo search screen does.
     */
    private void logEvent(String eventID) {
        Analytics.onEvent(9, eventID);
    }
    
    final void onTokenError() {
        AppUtils.handleTokenError(XApplication.getContext());
    }
}
