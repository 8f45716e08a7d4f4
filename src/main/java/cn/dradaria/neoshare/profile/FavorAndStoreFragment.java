/*
 * Shows one user's store or favor posts in a pull-to-refresh list, loading pages of 18 through a
 * FeedLoader and keeping the posts in `feeds`, the list handed to the adapter. Pull-down,
 * double-tap broadcasts and view creation all go through refresh(), which sets `refreshing`. The
 * load callbacks read that flag to choose between replacing the items and merging them, and they
 * switch the list between pull-only and pull-plus-load-more from the page size. A content observer
 * on the feed table removes or appends single posts when their store/favor state changes
 * elsewhere. The receiver lives from onCreate to onDestroy, and the observer from onCreateView to
 * onDestroyView.
 */
package cn.dradaria.neoshare.profile;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.FeedLoader;
import cn.dradaria.neoshare.discovery.FeedRequest;
import cn.dradaria.neoshare.discovery.model.ContestPost;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.db.FeedDao;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.adapter.FeedAdapter;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase.Mode;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;

@Instrumented
public class FavorAndStoreFragment extends Fragment {

    // 8: store list, 9: favor list
    int type = -1;
    private FeedLoader loader;
    private ArrayList<ContestPost> feeds;
    private FeedRequest request;
    PullToRefreshListView listView;
    private FeedAdapter adapter;
    /**
     * Set true by refresh() and read once at the start of onDataChange/onSuccess to tell a refresh
     * from a load-more; those callbacks reset it to false when they finish.
     */
    private Boolean refreshing = false;
    private View rootView;
    private String userId;
    private BroadcastReceiver refreshReceiver;
    private LoadingView loadingView;

    /**
     * Pull-down restarts from the first page; pull-up asks for the next page, computed from how
     * many posts are already held.
     */
    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {
        @Override
        public final void onRefresh() {
            refresh();
        }

        @Override
        public final void onLoadMore() {
            // Loads the next page only when the network check returns true; when it returns false
            // the spinner is just stopped.
            if (!LoginHelper.isNetworkAvailable(XApplication.getContext())) {
                listView.onRefreshComplete();
            } else {
                loader.load(CommonUtils.nextPageOffset(feeds.size(), 18),
                        "PROFILE_LOADMORE_REQUEST");
            }
        }
    };

    FeedLoader.LoadListener loadListener = new FeedLoader.LoadListener() {

        @Override
        public final void onResult(int requestCode, Object result) {
            listView.onRefreshComplete();
            // Code 8 appends a further page. A full page of 18 returns early and leaves load-more
            // on; e.g. 5 posts are added and then setNoMoreData() runs, and a null or empty result
            // also ends paging.
            if (requestCode == 8) {
                if (result != null) {
                    ArrayList<ContestPost> contestPosts = (ArrayList<ContestPost>) result;
                    if (contestPosts.size() > 0) {
                        adapter.addItems(contestPosts);
                        adapter.notifyDataSetChanged();
                        if (contestPosts.size() >= 18) {
                            return;
                        }
                    }
                    listView.setNoMoreData();
                } else {
                    listView.setNoMoreData();
                }
            } else if (requestCode == 6) {
                if (result != null) {
                    ArrayList<ContestPost> contestPosts = (ArrayList<ContestPost>) result;
                    if (contestPosts != null) {
                        loadingView.hide();
                        adapter.setItems(contestPosts);
                        if (contestPosts.size() == 0) {
                            listView.setMode(Mode.PULL_FROM_START);
                        } else if (contestPosts.size() < 18) {
                            listView.setNoMoreData();
                        } else {
                            listView.setMode(Mode.BOTH);
                        }
                        listView.setSelection(0);
                    }
                }

                // The empty hint is picked by list type: store text for 8, favor text for anything
                // else.
                if (feeds.isEmpty()) {
                    loadingView.showEmpty(type == 8 ? R.string.has_store_no_feed
                            : R.string.has_favor_no_feed);
                }
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public final void onDataChange(Object object, int stateCode) {
            AppLog.debug("GridFragment onDataChange");
            // State 10004 records the "request_latest_photo" request through CommonUtils before
            // the list is updated.
            if (stateCode == 10004) {
                CommonUtils.recordRequest(XApplication.getContext(), "request_latest_photo");
            }

            loadingView.hide();

            ArrayList<ContestPost> discoveryFeeds = (ArrayList<ContestPost>) object;
            // Snapshotted because refreshing is cleared at the end of this callback.
            final boolean isRefreshAction = refreshing;
            int reminder;
            listView.onRefreshComplete();
            if (discoveryFeeds != null) {
                loadingView.hide();
                if (isRefreshAction) {
                    adapter.setItems(discoveryFeeds);
                    if (feeds.size() == 0) {
                        loadingView.showMessage(R.string.no_more_data);
                    }

                } else {
                    // On load-more the page is merged into feeds, skipping posts that
                    // ContestPost.equals already finds there, and the adapter then gets the merged
                    // list.
                    for (ContestPost photo : discoveryFeeds) {
                        if (!feeds.contains(photo)) {
                            feeds.add(photo);
                        }
                    }
                    adapter.setItems(feeds);
                }
                // A page shorter than 18 is taken as the last one: pull-up is switched off and the
                // footer shows no more data.
                if (discoveryFeeds.size() < 18) {
                    listView.setMode(Mode.PULL_FROM_START);
                    listView.setNoMoreData();
                } else {
                    listView.setMode(Mode.BOTH);
                }
                reminder = type == 8 ? R.string.has_store_no_feed : R.string.has_favor_no_feed;
                if (feeds.isEmpty()) {
                    loadingView.showEmpty(reminder);
                }
            } else {
                // With no data returned, load-more stays enabled only when at least one full page
                // is held; a finished load-more then just stops its footer spinner.
                if (feeds.size() < 18) {
                    listView.setMode(Mode.PULL_FROM_START);
                } else if (!isRefreshAction) {
                    listView.onLoadMoreComplete();
                }
                reminder = type == 8 ? R.string.has_store_no_feed : R.string.has_favor_no_feed;
                if (feeds.size() == 0) {
                    loadingView.showEmpty(reminder);
                }
            }
            adapter.notifyDataSetChanged();
            refreshing = false;
        }

        @Override
        public final void onSuccess(Object feedList) {
            ArrayList<ContestPost> discoveryFeeds = (ArrayList<ContestPost>) feedList;
            // Applies the same update steps as onDataChange, then ends with an extra step based on
            // whether any posts are held.
            final boolean isRefreshAction = refreshing;
            int reminder;
            listView.onRefreshComplete();
            if (discoveryFeeds != null) {
                loadingView.hide();
                if (isRefreshAction) {
                    adapter.setItems(discoveryFeeds);
                    if (feeds.size() == 0) {
                        loadingView.showMessage(R.string.no_more_data);
                    }

                } else {
                    for (ContestPost photo : discoveryFeeds) {
                        if (!feeds.contains(photo)) {
                            feeds.add(photo);
                        }
                    }
                    adapter.setItems(feeds);
                }
                if (discoveryFeeds.size() < 18) {
                    listView.setMode(Mode.PULL_FROM_START);
                    listView.setNoMoreData();
                } else {
                    listView.setMode(Mode.BOTH);
                }
                reminder = type == 8 ? R.string.has_store_no_feed : R.string.has_favor_no_feed;
                if (feeds.isEmpty()) {
                    loadingView.showEmpty(reminder);
                }
            } else {
                if (feeds.size() < 18) {
                    listView.setMode(Mode.PULL_FROM_START);
                } else if (!isRefreshAction) {
                    listView.onLoadMoreComplete();
                }
                reminder = type == 8 ? R.string.has_store_no_feed : R.string.has_favor_no_feed;
                if (feeds.size() == 0) {
                    loadingView.showEmpty(reminder);
                }
            }
            adapter.notifyDataSetChanged();
            refreshing = false;

            // An empty list shows the default empty view; otherwise the loading view is hidden and
            // the network_not_connected toast is shown.
            if (feeds.size() <= 0) {
                loadingView.showEmpty();
            } else {
                loadingView.hide();
                ToastUtil.showToast(R.string.network_not_connected);
            }
        }

        @Override
        public final void onError(int type) {
            listView.onRefreshComplete();
            // Error type 5 only acts when less than a full page is held. The toast shows when
            // userId is empty or anything other than "-1"; e.g. null shows it and "-1" stays
            // silent. Pull-up is disabled, and the error view appears only for an empty list.
            if (type == 5) {
                if (feeds.size() < 18) {
                    if (TextUtils.isEmpty(userId)) {
                        ToastUtil.showToast(R.string.detail_network_error);
                    } else if (!userId.equals("-1")) {
                        ToastUtil.showToast(R.string.detail_network_error);
                    }
                    listView.setMode(Mode.PULL_FROM_START);
                    if (feeds.size() == 0) {
                        loadingView.showError();
                    }
                }
            } else if (type == 7) {
                // Error type 7 keeps load-more off for a short list; with 18 or more posts it only
                // stops the load-more footer.
                if (feeds.size() < 18) {
                    listView.setMode(Mode.PULL_FROM_START);
                } else {
                    listView.onLoadMoreComplete();
                }
            }
        }
    };

    /**
     * Packs the arguments that onCreate reads back; getArguments() is non-null only when the
     * fragment is built through this factory.
     */
    public static FavorAndStoreFragment newInstance(int type, String userId, int storeNum) {
        FavorAndStoreFragment fragment = new FavorAndStoreFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("userId", userId);
        args.putInt("store_num", storeNum);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug("Fragment", "GridFragment onCreate");
        super.onCreate(savedInstanceState);
        // Created before any view exists, so the adapter built in onCreateView wraps this same
        // list.
        feeds = new ArrayList<ContestPost>();
        Bundle params = getArguments();
        type = params.getInt("type");
        // For types 8 and 9 the user id is passed to the request only when it is non-null; other
        // types leave userId null.
        FeedRequest request = new FeedRequest(type);
        switch (type) {
            case 8:
                userId = params.getString("userId");
                if (userId != null) {
                    request.setUserId(userId);
                }
                break;
            case 9:
                userId = params.getString("userId");
                if (userId != null) {
                    request.setUserId(userId);
                }
                break;
            default:
                break;
        }
        this.request = request;
        loader = new FeedLoader(getActivity(), this.request, this.loadListener);

        if (refreshReceiver == null) {
            // Reacts only to this list's own type suffix, so store and favor screens refresh
            // independently. It is registered on the host activity here and unregistered in
            // onDestroy.
            refreshReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (("refresh_favor_store" + type).equals(action)) {
                        listView.autoRefresh();
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("refresh_favor_store" + type);
        getActivity().registerReceiver(refreshReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug("Fragment", "GridFragment onCreateView");
        // When the fragment's view is recreated, the cached rootView is detached from its old
        // parent first, because Android throws when adding a view that already has a parent.
        // Otherwise a fresh view, adapter and listeners are built once.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.new_gridfragment_layout, container, false);
            loadingView = (LoadingView) rootView.findViewById(R.id.loading_view);
            listView = (PullToRefreshListView) rootView.findViewById(R.id.frag_listview);
            listView.setMode(Mode.PULL_FROM_START);
            // adapter item type: 6 for the store list, 5 for the favor list
            int type;
            switch (this.type) {
                case 8:
                    type = 6;
                    break;
                case 9:
                    type = 5;
                    break;
                default:
                    type = 0;
                    break;
            }
            // The adapter item kind is derived from the list type: 8 gives 6, 9 gives 5, and
            // anything else gives 0.
            adapter = new FeedAdapter<>(XApplication.getContext(), feeds, type);
            adapter.setUserId(userId);
            listView.setOnRefreshListener(refreshListener);
            listView.setAdapter(adapter);
        }
        // Every view creation starts the refresh animation and reloads page 1. The observer is
        // registered here to pair with its removal in onDestroyView.
        listView.autoRefresh();
        refresh();
        FeedDao.registerFeedObserver(getActivity(), feedObserver);
        return rootView;
    }

    private void refresh() {
        refreshing = true;
        // The full loading view shows only for an empty list; while it is showing, the pull
        // spinner is stopped so only one indicator is visible.
        if (feeds.size() <= 0) {
            loadingView.show();
        }
        if (loadingView.isLoading()) {
            listView.onRefreshComplete();
        }
        loader.load(1, "PROFILE_REFRESH_REQUEST");

    }

    /**
     * Its Handler binds to the looper of the thread that creates the fragment, so onChange runs on
     * that thread.
     */
    private ContentObserver feedObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            int pos = -1;

            String sFeedId = uri.getQueryParameter("feed_id");
            AppLog.info("FavorAndStoreFragment", "CO-->onChange sFeedId = " + sFeedId);
            // A "null" text id is treated as empty, so it hits the early return below.
            if ("null".equals(sFeedId)) {
                sFeedId = "";
            }
            if (TextUtils.isEmpty(sFeedId) || feeds == null || feeds.size() == 0) {
                return;
            }

            // Linear search comparing the id from the URI with each post's id as text; pos stays
            // -1 when the post is not listed.
            for (int i = 0; i < feeds.size(); i++) {
                if (sFeedId.equals(String.valueOf(feeds.get(i).getFeedId()))) {
                    pos = i;
                    break;
                }
            }

            Feed feed = FeedDao.getFeed(XApplication.getContext(), sFeedId);
            if (null == feed) {
                return;
            }
            // A listed post is removed once it no longer qualifies (store needs isFavorite, favor
            // needs isPinned), and the empty hint shows if it was the last one. An unlisted post
            // that now qualifies is appended at the end.
            if (pos != -1) {
                boolean isStoreEmpty = (type == 8 && !feed.isFavorite());
                boolean isFavorEmpty = (type == 9 && !feed.isPinned());
                if (isStoreEmpty || isFavorEmpty) {
                    feeds.remove(pos);
                    adapter.notifyDataSetChanged();
                    if (feeds.size() == 0) {
                        listView.setMode(Mode.PULL_FROM_START);
                        loadingView.showEmpty(type == 8 ? R.string.has_store_no_feed
                                : R.string.has_favor_no_feed);
                    }
                }
            } else {
                boolean isStoreValid = (type == 8 && feed.isFavorite());
                boolean isFavorValid = (type == 9 && feed.isPinned());
                if (isStoreValid || isFavorValid) {
                    ContestPost discoveryFeed = new ContestPost(feed);
                    adapter.addItemLast(discoveryFeed);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so a recreated view does not register a
        // second observer.
        if (null != feedObserver) {
            XApplication.getContext().getContentResolver().unregisterContentObserver(feedObserver);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (refreshReceiver != null) {
            getActivity().unregisterReceiver(refreshReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Reports the pause under the fragment's class name before the superclass handles it;
        // onResume and onStop report the matching lifecycle steps.
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
