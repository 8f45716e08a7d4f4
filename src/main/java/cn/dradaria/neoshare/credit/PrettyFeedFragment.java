/*
 * Shows a paged, pull-to-refresh list of feeds through a RecommendFeedAdapter and loads each page
 * with FeedListRequest. initView wires the layout and adapter, shows the refresh spinner and
 * starts the first load. onRefresh and onLoadMore only set lastId before calling loadFeeds, and
 * the success callback reads lastId to decide whether to replace or append. While the view exists,
 * a FeedDispatcher listener forwards feed updates to the adapter's favor handling.
 */
package cn.dradaria.neoshare.credit;

import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.core.NetworkException;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XLog;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.FeedBundleFactory;
import cn.dradaria.neoshare.feed.FeedDispatcher;
import cn.dradaria.neoshare.feed.event.FeedUpdateListener;
import cn.dradaria.neoshare.net.FeedListRequest;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;

import java.util.List;

public class PrettyFeedFragment extends NeoBaseFragment implements PullRefreshLayout.OnRefreshListener,
        NeoMoreRecyclerView.OnLoadMoreListener {

    private static final String TAG = NewFeedFragment.class.getSimpleName();
    private PullRefreshLayout refreshLayout;
    private NeoMoreRecyclerView recyclerView;
    private RecommendFeedAdapter adapter;
    /**
     * Paging cursor sent with each request; -1 means the first page, whose result replaces the
     * list, and any other value makes the result append.
     */
    private int lastId = -1;

    /**
     * Does nothing until initView has created the adapter, so broadcasts that arrive before the
     * view is built are dropped.
     */
    public final void updateFollowState(String userId, boolean followed){
        if (adapter != null) {
            adapter.updateFollowState(userId, followed);
        }
    }

    @Override
    protected final View initView(LayoutInflater inflater, ViewGroup rootView) {
        View view = inflater.inflate(R.layout.fragment_new_feed, rootView, false);
        refreshLayout = (PullRefreshLayout) view.findViewById(R.id.pull_refresh_layout);
        recyclerView = (NeoMoreRecyclerView) view.findViewById(R.id.neo_recycler_view);
        refreshLayout.setOnRefreshListener(this);
        adapter = new RecommendFeedAdapter(getContext());
        // On a feed click the adapter reads this bundle's "type"; types 13 and 14 make the detail
        // page continue from the last feed's status value.
        Bundle b = FeedBundleFactory.create(14);
        adapter.setExtras(b);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadMoreListener(this);
        // The spinner is set before the first load because both request callbacks clear it.
        refreshLayout.setRefreshing(true);
        loadFeeds();
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup rootView, Bundle savedInstanceState) {
        // The registration here is paired with the removal in onDestroyView, so each view lifetime
        // holds one registration; feedListener is already set because field initializers run at
        // construction.
        FeedDispatcher.INSTANCE.addListener(feedListener);
        return super.onCreateView(inflater, rootView, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        FeedDispatcher.INSTANCE.removeListener(feedListener);
        super.onDestroyView();
    }

    @Override
    public final void onRefresh() {
        XLog.debug(TAG, "onRefresh");
        // Resetting to -1 makes the success callback call setItems, which replaces the current
        // list.
        lastId = -1;
        loadFeeds();
    }

    @Override
    public final void onLoadMore() {
        XLog.debug(TAG, "onLoadMore");
        recyclerView.showLoading();
        // The cursor is the status of the last loaded feed, which the request receives as lastId;
        // the success branch then appends.
        lastId = adapter.getLastCursor();
        loadFeeds();
    }

    private FeedUpdateListener feedListener = new FeedUpdateListener() {
        @Override
        public void onFeedUpdate(int type, Feed feed) {
            XLog.debug(TAG, "type");
            // toggleFavor returns early when the feed is not in the loaded list.
            adapter.toggleFavor(feed);
        }
    };

    private void loadFeeds() {
        FeedListRequest request = new FeedListRequest(lastId, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // Unchecked cast: the callback assumes FeedListRequest delivers a List of Feed.
                List<Feed> data = (List<Feed>) result;
                refreshLayout.setRefreshing(false);
                // A null list is reported as a network error, like onFail, and leaves the current
                // items untouched.
                if (data == null) {
                    ToastUtil.show(R.string.network_error);
                    recyclerView.loadMoreComplete();
                } else {
                    if (lastId != -1) {
                        adapter.addItems(data);
                    } else {
                        adapter.setItems(data);
                    }
                    recyclerView.loadMoreComplete();
                    // a page shorter than 10 items is the last one
                    if (data.size() != 10) {
                        // A full page of 10 keeps load-more enabled, while a page of 7, or an
                        // empty page (0 != 10), shows the end marker.
                        recyclerView.showTheEnd();
                    }
                }
            }

            @Override
            public void onFail(NetworkException error) {
                // Both spinners are cleared and the list is kept, so the user can pull or scroll
                // again to retry.
                refreshLayout.setRefreshing(false);
                recyclerView.loadMoreComplete();
                ToastUtil.show(R.string.network_error);
            }
        });
        request.execute();
    }

}
