/*
 * Shows a topic's feeds as a vertical card list that pages in ten at a time. newInstance packs the
 * subject id and topic item into the arguments, onCreate reads them back, and createView builds
 * the adapter and scroll listener, then starts the first load with cursor -1. A load with cursor
 * -1 replaces the adapter's items, and any other cursor appends. A page shorter than ten ends
 * paging, and each successful load updates the hosting activity's empty tip. Between onCreateView
 * and onDestroyView the fragment also listens to FeedDispatcher updates and "UPDATE_FOLLOWERS"
 * broadcasts, which patch the adapter in place.
 */
package cn.dradaria.neoshare.circle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.BaseScrollableFragment;
import cn.dradaria.neoshare.credit.RecommendFeedAdapter;
import cn.dradaria.neoshare.discovery.contest.AutoScrollListBaseFragment;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.FeedBundleFactory;
import cn.dradaria.neoshare.feed.FeedDispatcher;
import cn.dradaria.neoshare.feed.listener.FeedUpdateListener;
import cn.dradaria.neoshare.request.TopicListRequest;
import cn.dradaria.neoshare.request.callback.RequestCallback;
import cn.dradaria.neoshare.request.callback.RequestError;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;

import java.util.List;

public class CircleTopicCardListFragment extends BaseScrollableFragment
        implements NeoMoreRecyclerView.OnLoadMoreListener {
    private static final String TAG = CircleTopicCardListFragment.class.getSimpleName();
    private NeoMoreRecyclerView recyclerView;
    private RecommendFeedAdapter adapter;
    /**
     * Set from outside through setScrollListener; while it is null, scroll events are ignored.
     */
    private AutoScrollListBaseFragment.ScrollListener scrollListener;
    private CircleTopicItem topicItem;
    private String subjectId;

    /**
     * The keys "subject_id" and "circle_topic" must match the ones onCreate reads, so build the
     * fragment through this factory.
     */
    public static CircleTopicCardListFragment newInstance(String subjectId, CircleTopicItem topicItem) {
        CircleTopicCardListFragment fragment = new CircleTopicCardListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("subject_id", subjectId);
        bundle.putParcelable("circle_topic", topicItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() returns null when no arguments were set, so creating the fragment without
        // newInstance fails here.
        subjectId = getArguments().getString("subject_id");
        topicItem = getArguments().getParcelable("circle_topic");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These registrations are paired with the unregister calls in onDestroyView, so the
        // listeners only live as long as the view.
        FeedDispatcher.INSTANCE.registerListener(feedListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction("UPDATE_FOLLOWERS");
        getContext().registerReceiver(updateReceiver, filter);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        FeedDispatcher.INSTANCE.unregisterListener(feedListener);
        getContext().unregisterReceiver(updateReceiver);
        super.onDestroyView();
    }

    @Override
    protected final View createView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_recycler_simple, container, false);
        recyclerView = (NeoMoreRecyclerView) rootView.findViewById(R.id.neo_more_recycler);
        adapter = new RecommendFeedAdapter(getContext(), topicItem);

        // The bundle built from the value 12 and the subject id is handed to the adapter as
        // extras.
        Bundle bundle = FeedBundleFactory.createBundle(12, subjectId);
        adapter.setExtras(bundle);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadMoreListener(this);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Movements under 20 pixels are dropped, which also covers dy == 0. For example,
                // dy = 35 calls onScrolledDown, dy = -40 calls onScrolledUp, and dy = -5 does
                // nothing.
                if (dy == 0 || Math.abs(dy) < 20 || scrollListener == null) {
                    return;
                }
                if (dy > 0) {
                    scrollListener.onScrolledDown();
                }
                if (dy < 0) {
                    scrollListener.onScrolledUp();
                }
            }
        });

        // Cursor -1 makes loadFeeds replace the list instead of appending to it.
        loadFeeds(-1);
        return rootView;
    }

    public final void setScrollListener(AutoScrollListBaseFragment.ScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * Requests 10 feeds after the cursor. For example, a first page of 10 replaces the items and
     * keeps paging on, while a later page of 4 is appended and calls setNoMoreData. A fresh empty
     * page calls showEmptyView, and updateTopBar then shows the empty tip. A null result leaves
     * the list and the top bar untouched.
     */
    private void loadFeeds(final int cursor) {
        TopicListRequest request = new TopicListRequest(subjectId, 10, cursor, new RequestCallback() {
            @Override
            public void onSuccess(Object result) {
                // The callback delivers an untyped result, which is cast to the feed list this
                // request returns.
                List<Feed> feeds = (List<Feed>) result;
                if (feeds != null) {
                    if (cursor == -1) {
                        adapter.setItems(feeds);
                        if (feeds.size() == 0) {
                            showEmptyView();
                        }
                    } else {
                        adapter.appendItems(feeds);
                    }
                    if (feeds.size() < 10) {
                        recyclerView.setNoMoreData();
                    }
                    updateTopBar();
                }
            }

            @Override
            public void onFail(RequestError error) {
                // On failure the adapter keeps its current items, and the list shows its load
                // error state.
                ToastUtil.showToast(R.string.network_error);
                recyclerView.showLoadError();
            }
        });
        request.execute();
    }
    @Override
    public final void onRefresh() {
        recyclerView.finishLoading();
        loadFeeds(adapter.getLastFeedId());
    }

    public final void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Removes the feed with this id from the card list; the pager's setFilterId calls it.
     */
    public final void setFilterId(String id) {
        adapter.removeFeed(id);
    }

    /**
     * Reloads from cursor -1, replacing every item currently shown.
     */
    public final void refresh() {
        loadFeeds(-1);
    }

    /**
     * Does something only when the host is CircleTopicDetailActivity; with any other host it does
     * nothing.
     */
    public final void showEmptyView() {
        if (getActivity() instanceof CircleTopicDetailActivity) {
            ((CircleTopicDetailActivity) getActivity()).showGuideIfNeeded();
        }
    }

    /**
     * The empty tip is visible exactly when the adapter holds zero feeds.
     */
    public final void updateTopBar() {
        if (getActivity() instanceof CircleTopicDetailActivity){
            CircleTopicDetailActivity activity = (CircleTopicDetailActivity) getActivity();
            if (adapter.getFeedCount() == 0){
                activity.setEmptyTipVisible(true);
            } else {
                activity.setEmptyTipVisible(false);
            }
        }
    }

    @Override
    public final View getListView() {
        // This is null until createView has run.
        return recyclerView;
    }

    /**
     * On "UPDATE_FOLLOWERS" it reads userId and followed, where followed defaults to false when
     * the extra is missing, and updates the follow state in the adapter. The null check covers
     * broadcasts that arrive before createView has built the adapter.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            AppLog.d(TAG, "onReceive " + intent.getAction());
            if ("UPDATE_FOLLOWERS".equals(intent.getAction())) {
                String userId = intent.getStringExtra("userId");
                boolean followed = intent.getBooleanExtra("followed", false);
                AppLog.d(TAG, "onReceive userId:" + userId + " followed:" + followed);
                if (adapter != null) {
                    adapter.updateFollowState(userId, followed);
                }
            }
        }
    };


    /**
     * Every dispatched update toggles favor on the given feed, whatever its type.
     */
    private FeedUpdateListener feedListener = new FeedUpdateListener() {
        @Override
        public final void onFeedUpdate(int type, Feed feed) {
            AppLog.d(TAG, "type");
            adapter.toggleFavor(feed);
        }
    };
}
