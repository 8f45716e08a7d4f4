/*
 * Second discovery page (pageIndex 1). It shows recommended feeds in a two-column staggered grid
 * with pull-to-refresh and load-more paging. loadFeeds sends tagged requests through
 * ServiceManager, and requestCallback parses each reply into a handler message. Code 1 is a first
 * page, 2 a next page, 3 a server error and 0 a request failure with a cached fallback. The last
 * good first-page JSON is kept in preferences for that fallback. Like taps flip the item at once
 * and run FeedFavorAction, while feedListener, registered with FeedManager for the view's
 * lifetime, mirrors liked changes made elsewhere.
 */
package cn.dradaria.neoshare.discovery;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.PrefUtils;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.model.FeedItem;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.FeedManager;
import cn.dradaria.neoshare.feed.action.FeedChangeListener;
import cn.dradaria.neoshare.feed.action.FeedFavorAction;
import cn.dradaria.neoshare.service.ServiceManager;
import cn.dradaria.neoshare.service.db.FeedDbHelper;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.response.RecommendFeedResponse;
import cn.dradaria.neoshare.stats.StatsReporter;
import cn.dradaria.neoshare.utils.AppUtils;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class RecommendFeedFragment extends DiscoveryBaseFragment {

    private static final String TAG = RecommendFeedFragment.class.getSimpleName();
    private PullRefreshLayout refreshLayout;
    private NeoRecyclerView recyclerView;
    private RecommendFeedAdapter adapter;
    /**
     * Passed to the adapter's constructor. loadFeeds and the handler read its size to choose
     * between paging, empty and no-more states.
     */
    private List<FeedItem> items = new ArrayList<>();
    private LoadingView loadingView;
    private TextView emptyView;
    private View rootView;

    private FeedChangeListener feedListener = new FeedChangeListener() {

        @Override
        public void onFeedChanged(int type, Feed feed) {
            DebugLog.print(TAG, "type:" + type + " feed:" + feed.toString());
            // Only type 0 is handled. Feed ids are parsed as int to compare with item ids, so a
            // non-numeric id throws NumberFormatException. The loop does not stop early, so the
            // last matching position wins.
            if (type == 0) {
                int position = -1;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getId() == Integer.parseInt(feed.getFeedId())) {
                        position = i;
                    }
                }
                if (position != -1) {
                    items.get(position).setLiked(feed.isLiked());
                    adapter.notifyItemChanged(position);
                }
            }
        }

    };

    RecommendFeedAdapter.OnLikeClickListener likeListener = new RecommendFeedAdapter.OnLikeClickListener() {
        @Override
        public void onLikeClick(FeedItem item, int position) {
            StatsReporter.reportRecommendLike();
            toggleLike(item, position);
        }
    };

    /**
     * Replies are not applied here. Each one becomes a handler message so that views change on the
     * handler's thread.
     */
    RequestCallback requestCallback = new RequestCallback() {
        @Override
        public void onStart(String requestType) {
        }

        @Override
        public void onSuccess(String result, String requestType) {
            DebugLog.info("devtag", " data succ " + result);
            Message msg = handler.obtainMessage();

            if ("get_recommend_feed".equals(requestType)) {
                RecommendFeedResponse response = new RecommendFeedResponse();
                response.parse(result);
                // Code 1 means success; any other code sends the response's error message as
                // message 3.
                if (response.getCode() == 1) {
                    msg.what = 1;
                    msg.obj = response.getFeeds();
                    handler.sendMessage(msg);
                    // Only first-page replies are cached, as raw JSON, after the list has been
                    // posted. onError later parses this same string.
                    PrefUtils.putString(XApplication.getContext(),
                            "discovery_recommend_feed_new", result);

                } else {
                    msg.what = 3;
                    String errorMessage = response.getErrorMessage();
                    msg.obj = errorMessage;
                    handler.sendMessage(msg);
                }
            }
            if ("get_recommend_feed_more".equals(requestType)) {
                RecommendFeedResponse response = new RecommendFeedResponse();
                response.parse(result);
                if (response.getCode() == 1) {
                    ArrayList<FeedItem> arrayList = response.getFeeds();
                    msg.what = 2;
                    msg.obj = arrayList;
                    handler.sendMessage(msg);

                } else {
                    msg.what = 3;
                    String errorMessage = response.getErrorMessage();
                    msg.obj = errorMessage;
                    handler.sendMessage(msg);
                }
            }
        }

        @Override
        public void onError(RequestException e, String requestType) {
            DebugLog.info("devtag", " data error");

            ArrayList<FeedItem> arrayList = null;
            Message message = handler.obtainMessage();
            RecommendFeedResponse recommendFeedResponse = new RecommendFeedResponse();
            // Fall back to the last cached successful response
            String feedJson = PrefUtils.getString(XApplication.getContext(),
                    "discovery_recommend_feed_new", "");
            // With nothing cached, arrayList stays null, and the handler then decides between the
            // empty view and no-more-data.
            if (!"".equals(feedJson)) {
                recommendFeedResponse.parse(feedJson);
                arrayList = recommendFeedResponse.getFeeds();
            }
            message.obj = arrayList;
            message.what = 0;
            // arg1 tells the handler which request failed: 1 for load-more, 2 for refresh.
            if (requestType.equals("get_recommend_feed_more")) {
                message.arg1 = 1;
            } else {
                message.arg1 = 2;
            }
            handler.sendMessage(message);
        }

    };

    @Override
    protected final void onRefresh(boolean forced) {
        super.onRefresh(forced);
        // Reached through the base class's refresh broadcast. Paging is re-enabled and the list
        // scrolled to the top before the pull indicator starts.
        recyclerView.enableLoadMore();
        recyclerView.scrollToPosition(0);
        refreshLayout.autoRefresh();
        DebugLog.info("devtag", "RecommendFeedFragment onFefresh");
    }

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    // Both indicators stop. A failed load-more only shows a toast and keeps the
                    // current list.
                    recyclerView.finishLoadMore();
                    refreshLayout.setRefreshing(false);
                    if (msg.arg1 == 1) {
                        ToastUtil.showMessage(R.string.network_error);
                    } else {
                        // The cached list replaces the shown items.
                        ArrayList<FeedItem> list = (ArrayList<FeedItem>) msg.obj;
                        if (list != null) {
                            loadingView.hide();
                            adapter.setItems(list);

                            // Fewer than 10 items is taken as the last page. For example, 7 cached
                            // items call noMoreData, while 10 leave load-more enabled.
                            if (list.size() < 10) {
                                recyclerView.noMoreData();
                            } else {
                                recyclerView.enableLoadMore();
                            }
                        } else {
                            // No cache either: an empty list shows the empty state, and a
                            // non-empty one keeps its items and stops paging.
                            if (items == null || items.size() == 0) {
                                loadingView.showEmpty();
                                recyclerView.enableLoadMore();
                            } else {
                                recyclerView.noMoreData();
                            }
                        }

                    }
                    break;
                case 1: {
                    refreshLayout.setRefreshing(false);
                    loadingView.hide();
                    ArrayList<FeedItem> list = (ArrayList<FeedItem>) msg.obj;
                    if (list != null) {
                        adapter.setItems(list);
                        // The empty view is shown when the reply has no list or the list is empty
                        // after setItems.
                        if (items.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    break;
                }

                case 2:

                    ArrayList<FeedItem> list = (ArrayList<FeedItem>) msg.obj;
                    if (list != null) {
                        adapter.appendItems(list);

                        // The same fewer-than-10 rule ends paging after an appended page.
                        if (list.size() < 10) {
                            recyclerView.noMoreData();
                        } else {
                            recyclerView.enableLoadMore();
                        }
                    } else {
                        recyclerView.noMoreData();
                    }
                    break;
                case 3:
                    recyclerView.finishLoadMore();
                    refreshLayout.setRefreshing(false);
                    loadingView.hide();
                    String message = (String) msg.obj;
                    // One specific error string goes to AppUtils.handleErrorCode under the
                    // "request_recommend_feed" tag. Any other message is shown as a toast.
                    if ("10004".equals(message)) {
                        AppUtils.handleErrorCode(XApplication.getContext(),
                                "request_recommend_feed");
                    } else {
                        ToastUtil.showMessage(message);
                    }
                    break;
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Set after super.onCreateView so the base receiver matches index 1, this page's position
        // in DiscoveryFragmentMain's adapter.
        super.pageIndex = 1;
        View view = inflater.inflate(R.layout.recommend_feed_fragment, container, false);
        refreshLayout = (PullRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                XApplication.getContext();
                loadFeeds(true);
            }
        });
        recyclerView = (NeoRecyclerView) view.findViewById(R.id.recommend_feed_list);
        adapter = new RecommendFeedAdapter(getActivity(), items, likeListener);
        recyclerView.setAdapter(adapter);
        // Two columns scrolling vertically.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setOnLoadMoreListener(new NeoRecyclerView.OnEndReachedListener() {
            @Override
            public void onLoadMore() {
                XApplication.getContext();
                loadFeeds(false);
            }
        });
        loadingView = (LoadingView) view.findViewById(R.id.loadingview);
        emptyView = (TextView) view.findViewById(R.id.empty_status);
        recyclerView.enableLoadMore();
        rootView = view;

        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        XApplication.getContext();
        // The first page is requested on every view creation. The feed listener added here is
        // removed in onDestroyView.
        loadFeeds(true);
        FeedManager.INSTANCE.addListener(feedListener);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FeedManager.INSTANCE.removeListener(feedListener);
    }

    // Reloads the first page when refresh is true, otherwise requests the next page.
    final void loadFeeds(boolean refresh) {
        if (refresh) {
            recyclerView.enableLoadMore();
            ServiceManager.INSTANCE.getRecommendFeed(-1, "get_recommend_feed", requestCallback);
        } else {
            recyclerView.beginLoadMore();
            // The last item's id is passed as the paging argument, where a refresh passes -1.
            int lastItemId = adapter.getLastItemId();
            // With no items no request is sent, and the load-more state started above is ended
            // at once.
            if (items != null && items.size() > 0) {
                ServiceManager.INSTANCE.getRecommendFeed(lastItemId, "get_recommend_feed_more",
                        requestCallback);
            } else {
                recyclerView.finishLoadMore();
            }
        }
    }

    /**
     * Synchronized on the fragment. Offline, the like is not flipped and only a toast is shown.
     */
    private synchronized void toggleLike(FeedItem item, int pos) {
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtil.showMessage(R.string.network_error);
        } else {
            // The like flips and redraws before the request runs, so the cell changes at once.
            item.setLiked(!item.isLiked());
            adapter.notifyItemChanged(pos);
            Feed feed = FeedDbHelper.findFeed(XApplication.getContext(), "" + item.getId());
            // A feed found in the local database is updated and sent. Otherwise a Feed holding
            // only the id and liked state is built and sent with feedListener attached.
            if (feed != null) {
                feed.setLiked(item.isLiked());
                new FeedFavorAction(XApplication.getContext(), feed).execute();

            } else {
                Feed newFeed = new Feed();
                newFeed.setFeedId("" + item.getId());
                newFeed.setLiked(item.isLiked());
                new FeedFavorAction(XApplication.getContext(), newFeed, feedListener).execute();

            }
        }
    }
}
