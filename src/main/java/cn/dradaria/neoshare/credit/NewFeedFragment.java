/*
 * Shows a paged feed list with pull-to-refresh and load-more, backed by RecommendFeedAdapter.
 * createContentView builds the list and starts the first refresh straight away. onRefresh and
 * onLoadMore both set page and then call loadFeeds. A page of -1 asks for the first page and
 * replaces the list, while any other value is the adapter's last feed id, and the results are
 * appended. A FeedUpdateListener stays registered from onCreateView to onDestroyView and passes
 * every feed update to the adapter.
 */
package cn.dradaria.neoshare.credit;

import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.core.NetworkException;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.FeedBundleFactory;
import cn.dradaria.neoshare.feed.FeedDispatcher;
import cn.dradaria.neoshare.feed.task.FeedUpdateListener;
import cn.dradaria.neoshare.net.FeedListRequest;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;

import java.util.List;

public class NewFeedFragment extends NeoBaseFragment implements PullRefreshLayout.OnRefreshListener, NeoMoreRecyclerView.OnLoadMoreListener {

    private static final String TAG = NewFeedFragment.class.getSimpleName();
    private PullRefreshLayout refreshLayout;
    private RecommendFeedAdapter adapter;
    private NeoMoreRecyclerView recyclerView;

    /**
     * -1 means the first page. Any other value is a cursor taken from adapter.getLastFeedId(). The
     * callback in loadFeeds reads it to choose between replacing the list and appending to it.
     */
    private int page = -1;
    /**
     * The update type is ignored, and every update reaches adapter.toggleFavor.
     */
    private FeedUpdateListener feedChangeListener = new FeedUpdateListener() {

        @Override
        public void onFeedUpdate(int type, Feed feed) {
            AppLog.debug(TAG, "type");
            adapter.toggleFavor(feed);
        }
    };

    /**
     * Does nothing until createContentView has created the adapter.
     */
    public final void updateUserFollow(String targetID, boolean followed) {
        if (adapter != null) {
            AppLog.debug(TAG, "updateUserFollow");
            adapter.updateFollowState(targetID, followed);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers before the content view is built. onDestroyView unregisters, so the two calls
        // must stay paired.
        FeedDispatcher.INSTANCE.register(feedChangeListener);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        FeedDispatcher.INSTANCE.unregister(feedChangeListener);
        super.onDestroyView();
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_new_feed, container, false);

        refreshLayout = (PullRefreshLayout) view.findViewById(R.id.pull_refresh_layout);
        recyclerView = (NeoMoreRecyclerView) view.findViewById(R.id.neo_recycler_view);

        refreshLayout.setOnRefreshListener(this);

        adapter = new RecommendFeedAdapter(getContext());
        Bundle bundle = FeedBundleFactory.create(13);
        adapter.setExtras(bundle);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadMoreListener(this);

        // Shows the spinner and loads the first page at once, without waiting for a pull.
        refreshLayout.setRefreshing(true);
        onRefresh();
        return view;
    }

    @Override
    public final void onRefresh() {
        AppLog.debug(TAG, "onRefresh");
        page = -1;
        loadFeeds();
    }

    @Override
    public final void onLoadMore() {
        AppLog.debug(TAG, "onLoadMore");
        recyclerView.startLoadMore();
        // Uses the last loaded feed id as the cursor for the next page.
        page = adapter.getLastFeedId();
        loadFeeds();
    }

    private void loadFeeds() {
        new FeedListRequest(page, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                List feedList = (List) data;
                refreshLayout.setRefreshing(false);

                // A null list is treated as a network failure. The existing items are kept.
                if (feedList == null) {
                    recyclerView.loadMoreComplete();
                    ToastUtil.show(R.string.network_error);
                } else {
                    if (page != -1) {
                        adapter.appendFeeds(feedList);
                    } else {
                        adapter.setFeeds(feedList);
                    }
                    recyclerView.loadMoreComplete();
                    // Any result size other than 10 marks the end of the data. For example, a
                    // result of 7 stops further load-more, while a result of 10 allows another.
                    if (feedList.size() != 10) {
                        recyclerView.setNoMoreData();
                    }
                }
            }

            @Override
            public void onFail(NetworkException error) {
                // On failure the current items are kept, and both loading indicators are cleared.
                refreshLayout.setRefreshing(false);
                recyclerView.loadMoreComplete();
                ToastUtil.show(R.string.network_error);
            }
        }).send();
    }
}
