/*
 * Lists a circle's feeds in a two-column staggered grid, loading them page by page through a
 * CircleFeedsPresenter built from the circle id in the fragment arguments. The presenter reports
 * back through onFeedsLoaded or onError with an action name. A refresh replaces the adapter's
 * feeds, and any other action appends them and sets the footer from the page size. While the view
 * exists, a FeedManager listener applies favourite changes to the adapter. The LoadingView covers
 * the empty list with a spinner, a network failure message or an empty-circle tip.
 */
package cn.dradaria.neoshare.circle.view;

import android.os.Bundle;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.base.BaseScrollableFragment;
import cn.dradaria.neoshare.circle.adpater.CircleFeedListAdapter;
import cn.dradaria.neoshare.circle.presenter.CircleFeedsPresenter;
import cn.dradaria.neoshare.feed.data.FeedManager;
import cn.dradaria.neoshare.feed.data.FeedUpdateListener;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.recyclerview.NeoRecyclerView;
import cn.dradaria.neoshare.view.recyclerview.RecommendFeedItemDecoration;

import java.util.List;

public class CircleDetailPhotoListFragment extends BaseScrollableFragment implements
        CircleFeedsPresenter.FeedsListener {

    private NeoRecyclerView recyclerView;

    private LoadingView loadingView;

    private CircleFeedListAdapter adapter;

    private CircleFeedsPresenter presenter;

    private String circleId;

    /**
     * Stores the circle id under "circle_id", which is the key onCreate reads back from the
     * arguments.
     */
    public static CircleDetailPhotoListFragment newInstance(String circleId) {
        CircleDetailPhotoListFragment fragment = new CircleDetailPhotoListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("circle_id", circleId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments, circleId stays null and is passed as null to both the presenter and
        // the adapter.
        if (bundle != null) {
            this.circleId = bundle.getString("circle_id");
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.circle_detail_topic_list_fragment, parent, false);
        this.recyclerView = (NeoRecyclerView) view.findViewById(R.id.neo_recycler_view);
        // The presenter and adapter both take circleId, so they depend on onCreate having already
        // read it.
        this.presenter = new CircleFeedsPresenter(circleId, this);
        adapter = new CircleFeedListAdapter(this.getActivity(), circleId);
        recyclerView.setAdapter(adapter);
        // Two vertical columns; RecommendFeedItemDecoration receives the pixel size of dimen_36.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(
                2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.addItemDecoration(new RecommendFeedItemDecoration(this.getResources()
                .getDimensionPixelSize(R.dimen.dimen_36)));
        // Reaching the end of the list calls loadMore, which asks for the page after the adapter's
        // last feed id.
        recyclerView.setOnLoadMoreListener(new NeoRecyclerView.OnEndReachedListener() {
            @Override
            public void onLoadMore() {
                LogUtil2.logDebugTag("CircleDetailPhotoListFragment", "onLoadMore");
                CircleDetailPhotoListFragment.this.loadMore();
            }
        });
        // The footer starts hidden and is shown as loading only by loadMore.
        this.recyclerView.hideFooter();
        this.loadingView = (LoadingView) view.findViewById(R.id.active_loading);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Registered here and unregistered in onDestroyView, so feed updates reach the adapter
        // only while this view exists.
        FeedManager.INSTANCE.registerFeedUpdateListener(feedUpdateListener);
        return view;
    }

    @Override
    public void onDestroyView() {

        FeedManager.INSTANCE.unRegisterFeedUpdateListener(feedUpdateListener);
        super.onDestroyView();
    }

    /**
     * dela with the insert feed event
     * @param feed
     */
    public void insertFeed(Feed feed) {
        // The null checks cover calls made before createContentView has built the adapter and the
        // recycler.
        if (adapter != null) {
            adapter.removeFeed(feed);
        }
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * refresh the data
     */
    public void refresh2() {
        // Only an empty list shows the full-screen loader; with feeds already shown, the refresh
        // runs behind them. If presenter.refresh() returns false, the footer is hidden here rather
        // than in a callback.
        if (adapter != null) {
            LogUtil2.logDebugTag("CircleDetailPhotoListFragment",
                    "refresh,data count=" + adapter.getItemCount());
            if (adapter.getItemCount() == 0) {
                loadingView.showLoading();
            }
            if (!presenter.refresh()) {
                recyclerView.hideFooter();
            }
        }
    }

    /**
     * load more data
     */
    private void loadMore() {
        if (adapter != null) {
            LogUtil2.logDebugTag("CircleDetailPhotoListFragment",
                    "loadMore,data count=" + adapter.getItemCount());
            if (adapter.getItemCount() == 0) {
                loadingView.showLoading();
            }
            recyclerView.setFooterLoading();

            // The paging cursor is the adapter's last feed id. A false return undoes the loading
            // footer set just above.
            if (!presenter.loadMore(adapter.getLastFeedId())) {
                recyclerView.hideFooter();
            }
        }
    }

    @Override
    public void onFeedsLoaded(final String action, final List<Feed> feeds) {
        LogUtil2.logErrorTag("ct", "ct-->FEED LIST SUCCESS");
        // The full-screen loader is hidden on every successful load, whatever the action.
        if (loadingView.isShown()) {
            loadingView.hideLoading();

        }
        // The action string is matched against the enum constant's name: REFRESHING replaces all
        // feeds, and any other action appends.
        if (CircleFeedsPresenter.State.REFRESHING.name().equals(action)) {
            adapter.setFeeds(feeds);
            recyclerView.hideFooter();
        } else {
            adapter.appendFeeds(feeds);
            if (feeds != null) {
                // A page of fewer than 10 ends paging. For example, 4 feeds appended to 20 shows
                // the end footer, and 0 feeds with an empty adapter shows the empty tip. Exactly
                // 10 feeds hides the footer so the next scroll can load again. A null list is
                // treated as the end.
                if (feeds.size() < 10) {
                    if (adapter.getItemCount() == 0) {
                        this.recyclerView.hideFooter();
                        this.showEmptyTip();
                    } else {
                        this.recyclerView.setFooterTheEnd();
                    }
                } else {
                    this.recyclerView.hideFooter();
                }
            } else {
                this.recyclerView.setFooterTheEnd();
            }
        }

    }

    @Override
    public void onError(String action, String errorCode) {
        LogUtil2.logErrorTag("ct", "ct-->FEED LIST FAILED");
        // The failure message replaces the list only for a refresh with nothing shown. Otherwise
        // the existing feeds stay and only the toast or broadcast reports the error.
        if (CircleFeedsPresenter.State.REFRESHING.name().equals(action)
                && adapter.getItemCount() == 0) {

            loadingView.showFailedMessage(XApplication.getContext().getString(
                    R.string.detail_network_error));
        }
        recyclerView.hideFooter();
        // Error code "1001" sends a token-error broadcast tagged "getFeedList" instead of showing
        // a toast.
        if ("1001".equals(errorCode)) {
            CommonUtils.sendTokenErrorBroadcast(XApplication.getContext(), "getFeedList");
        } else {
            ToastUtil.showToast(R.string.network_error);
        }
    }

    /**
     * reload data if it fails last time
     */
    public void reload() {
        // 如果数据为空，刷新数据
        if (adapter != null) {
            // With feeds present, reload makes no request and only clears the loader.
            if (adapter.getItemCount() == 0) {
                refresh2();
            } else {
                loadingView.hideLoading();
            }
        }
    }

    private void showEmptyTip() {
        // The tip is shown only when there is no adapter or it holds no items.
        if (adapter == null || adapter.getItemCount() == 0) {
            loadingView.showFailedTextRes(R.string.circle_no_feed_tip);
        }
    }

    /**
     * Only favourite changes are applied, by passing the feed to adapter.updateFeed; every other
     * event is ignored.
     */
    private FeedUpdateListener feedUpdateListener = new FeedUpdateListener() {

        @Override
        public void onFollowingFeedStored(Feed feed) {
            // not handle
        }

        @Override
        public void onUserFollowUpdated(User user) {
            // not handle
        }

        @Override
        public void onFollowingFeedDeleted(Feed feed) {
            // not handle
        }

        @Override
        public void onFavoriteUpdated(Feed feed) {
            if (adapter != null) {
                adapter.updateFeed(feed);
            }
        }

        @Override
        public void onFeedCommentUpdated(Feed feed) {
            // not handle
        }

        @Override
        public void onCommentCountUpdated(String feedId, int commentCount) {

            // not handle
        }

        @Override
        public void onFeedToppedUpdated(Feed feed) {
            // not handle
        }
    };

    /**
     * This is null until createContentView has run.
     */
    @Override
    public View getScrollableView() {
        return recyclerView;
    }
}
