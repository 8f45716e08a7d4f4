/*
 * Shows a circle's feeds as a two-column staggered grid that pages as the user scrolls. FeedLoader
 * is built with the circle id from the arguments and reports back through onFeedListLoaded or
 * onFeedListFailed. Those callbacks fill CircleFeedListAdapter and switch the list footer and
 * LoadingView between loading, normal, no-more, empty and error states. refresh replaces the list,
 * and loadMoreFeed appends pages that follow the adapter's last feed id. While the view exists, a
 * FeedUpdateListener registered with FeedDispatcher pushes changed feeds into the adapter.
 */
package cn.dradaria.neoshare.circle;

import android.os.Bundle;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.base.BaseScrollableFragment;
import cn.dradaria.neoshare.circle.loader.FeedLoader;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.FeedDispatcher;
import cn.dradaria.neoshare.feed.listener.FeedUpdateListener;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.recyclerview.NeoRecyclerView;
import cn.dradaria.neoshare.view.recyclerview.RecommendFeedItemDecoration;

import java.util.List;

public class CircleDetailPhotoListFragment extends BaseScrollableFragment
        implements FeedLoader.FeedLoaderCallback {
	private static final String TAG = "CircleDetailPhotoListFragment";
    /**
     * Argument key shared by newInstance and onCreate; both must use the same key or circleId
     * stays null.
     */
    private static final String KEY_CIRCLE_ID = "circle_id";

    private NeoRecyclerView recyclerView;
    private FeedLoader feedLoader;
    private CircleFeedListAdapter adapter;
    private LoadingView loadingView;

    private String circleId;

    /**
     * Puts the id in the arguments bundle, which Android keeps when it recreates the fragment,
     * rather than passing it through a constructor.
     */
    public static CircleDetailPhotoListFragment newInstance(String circleId) {
        CircleDetailPhotoListFragment sf = new CircleDetailPhotoListFragment();

        Bundle b = new Bundle();
        b.putString(KEY_CIRCLE_ID, circleId);
        sf.setArguments(b);

        return sf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        if (b != null) {
            // circleId must be set here, before createView hands it to FeedLoader and the adapter.
            circleId = b.getString(KEY_CIRCLE_ID);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.circle_detail_topic_list_fragment,
                container, false);

        recyclerView = (NeoRecyclerView) v.findViewById(R.id.neo_recycler_view);
        // Loader and adapter are created with the view; the later methods check adapter for null
        // to tell whether this has happened yet.
        feedLoader = new FeedLoader(circleId, this);
        adapter = new CircleFeedListAdapter(getActivity(), circleId);
        recyclerView.setAdapter(adapter);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(
                2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        RecommendFeedItemDecoration itemDecoration = new RecommendFeedItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.dimen_36));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView
                .setOnLoadMoreListener(new NeoRecyclerView.OnEndReachedListener() {
                    @Override
                    public void onLoadMore() {
                        AppLog.d(TAG, "onLoadMore");
                        loadMoreFeed();
                    }
                });
        // The footer starts in its normal state; startLoading switches it while a page is being
        // fetched.
        recyclerView.setFooterNormal();
        loadingView = (LoadingView) v.findViewById(R.id.active_loading);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Removes the listener added in onCreateView, so dispatcher updates stop reaching this
        // fragment once its view is gone.
        FeedDispatcher.INSTANCE.unregister(feedUpdateListener);

        super.onDestroyView();
    }

    /**
     * Reached through the pager adapter's updateData; it removes the given feed from the adapter.
     */
    public void updateFeed(Feed feed) {
        if (null != adapter) {
            adapter.removeFeed(feed);
        }
    }

    /**
     * Dispatcher callback: whatever the actionType is, the feed goes to adapter.updateFeed; the
     * type is only logged.
     */
    private FeedUpdateListener feedUpdateListener = new FeedUpdateListener() {
        @Override
        public void onDataUpdate(int actionType, Feed feed) {
            AppLog.d(TAG, "FeedUpdateListener.onDataUpdate type:" + actionType
                    + " feed.id:" + feed.getId());
            if (null != adapter) {
                adapter.updateFeed(feed);
            }
        }
    };

    public void scrollToTop() {
        if (null != recyclerView) {
            recyclerView.scrollToPosition(0);
        }
    }

    public void refresh() {
        if (null != adapter) {
            AppLog.d(TAG, "refresh,data count=" + adapter.getItemCount());
            // The full-screen loading view appears only when nothing is on screen; with items
            // present, the list stays visible during the refresh.
            if (adapter.getItemCount() == 0) {
                loadingView.showLoading();
            }
            // A false return means no request began, so the loading view and footer are reset here
            // instead of waiting for a callback.
            if (!feedLoader.refresh()) {
                loadingView.hideLoading();
                recyclerView.setFooterNormal();
            }
        }
    }

    private void loadMoreFeed() {
        if (null != adapter) {
            AppLog.d(TAG, "loadMore,data count=" + adapter.getItemCount());
            if (adapter.getItemCount() == 0) {
                loadingView.showLoading();
            }
            recyclerView.startLoading();
            // Requests the page after the adapter's last feed id; on false, the footer that
            // startLoading set goes back to normal.
            if (!feedLoader.loadMore(adapter.getLastFeedId())) {
                recyclerView.setFooterNormal();
            }
        }
    }

    @Override
    public void onFeedListLoaded(String action, List<Feed> feeds) {
        AppLog.i("ct", "ct-->FEED LIST SUCCESS");
        if (loadingView.isShown()) {
            loadingView.hideLoading();
        }
        // The loader reports the action as an enum name string; REFRESHING replaces all items, and
        // any other action appends.
        if (FeedLoader.FeedLoadAction.REFRESHING.name().equals(action)) {
            adapter.setFeeds(feeds);
            recyclerView.setFooterNormal();
        } else {
            adapter.appendFeeds(feeds);
            if (feeds != null) {
                // A page of under 10 feeds counts as the last one. For example, 7 feeds appended
                // to 20 already shown makes 27 items and shows the no-more footer. If the adapter
                // is still empty after appending, the empty tip shows instead.
                if (feeds.size() < 10) {
                    if (adapter.getItemCount() == 0) {
                        recyclerView.setFooterNormal();
                        if (adapter == null || adapter.getItemCount() == 0) {
                            loadingView.showEmptyTip(R.string.circle_no_feed_tip);
                        }
                    } else {
                        recyclerView.showNoMore();
                    }
                } else {
                    recyclerView.setFooterNormal();
                }
            } else {
                // A null page on append is treated as the end of the list.
                recyclerView.showNoMore();
            }
        }
    }

    @Override
    public void onFeedListFailed(String action, String error_code) {
        AppLog.i("ct", "ct-->FEED LIST FAILED");
        // The error view shows only for a failed refresh with nothing on screen; otherwise the
        // existing items stay and only a toast appears.
        if (FeedLoader.FeedLoadAction.REFRESHING.name().equals(action)) {
            if (adapter.getItemCount() == 0) {
                loadingView.showError(XApplication.getContext().getString(
                        R.string.detail_network_error));
            }
        }
        recyclerView.setFooterNormal();
        // Error code "1001" goes to CommonUtils.handleError tagged with the request name; every
        // other code gets the generic network-error toast.
        if ("1001".equals(error_code)) {
            CommonUtils.handleError(XApplication.getContext(), "getFeedList");
        } else {
            ToastUtil.showToast(R.string.network_error);
        }
    }

    /**
     * Loads only when the list is empty; with items present it just hides the loading view. The
     * pager adapter calls this when the page is selected.
     */
    public void refreshIfEmpty() {
        if (null != adapter) {
            int count = adapter.getItemCount();
            if (count == 0) {
                refresh();
            } else {
                loadingView.hideLoading();
            }
        }
    }

    @Override
    public android.view.View getScrollableView() {
        return recyclerView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The listener is registered after the base class builds the view, pairing with the
        // unregister in onDestroyView.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        FeedDispatcher.INSTANCE.register(feedUpdateListener);

        return v;
    }
}
