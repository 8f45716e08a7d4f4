/*
 * Feed version of the search fragment. Besides the feed request tasks and the JSON serialization
 * for reporting, it keeps visible rows in sync with changes made elsewhere. initView registers a
 * favor listener and a follow listener with FeedDispatcher and an "UPDATE_FOLLOWERS" broadcast
 * receiver, and onDestroyView unregisters all three. Each callback casts adapter to
 * SearchFeedAdapter, so it relies on initView having installed that adapter.
 */
package cn.dradaria.neoshare.discovery.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.net.core.Request;
import cn.dradaria.neoshare.net.api.search.HotFeedTask;
import cn.dradaria.neoshare.net.api.search.RecommendFeedTask;
import cn.dradaria.neoshare.net.api.search.PagedFeedTask;
import cn.dradaria.neoshare.net.api.search.KeywordFeedTask;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.feed.FeedDispatcher;
import cn.dradaria.neoshare.feed.listener.FeedUpdateListener;
import cn.dradaria.neoshare.feed.follow.FollowListener;
import cn.dradaria.neoshare.service.CircleService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFeedFragment extends SearchBaseFragment<Feed> {
    private static final String TAG = SearchFeedFragment.class.getSimpleName();

    public static SearchFeedFragment newInstance() {
        Bundle args = new Bundle();
        SearchFeedFragment fragment = new SearchFeedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the userId and followed extras, with followed defaulting to false, and forwards them
     * to the adapter's follow state. Other actions are only logged.
     */
    private BroadcastReceiver followReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            DebugLog.i(TAG, "onReceive " + intent.getAction());
            if ("UPDATE_FOLLOWERS".equals(intent.getAction())) {
                String userId = intent.getStringExtra("userId");
                boolean isFollowed = intent.getBooleanExtra("followed", false);
                DebugLog.i(TAG, "onReceive userId:" + userId + " followed:" + isFollowed);
                updateFollowStatus(userId, isFollowed);
            }
        }
    };

    public final void updateFollowStatus(String userId, boolean isFollowed) {
        // The instanceof test is false when adapter is null, so the update is skipped until
        // SearchFeedAdapter is installed.
        if (adapter != null && adapter instanceof SearchFeedAdapter) {
            ((SearchFeedAdapter) adapter).updateFollowState(userId, isFollowed);
        }
    }

    /**
     * Toggles the favor state of the given feed in the adapter; the favor argument is not passed
     * on.
     */
    private FeedUpdateListener feedListener = new FeedUpdateListener() {
        @Override
        public final void onFeedUpdated(int favor, Feed feed) {
            ((SearchFeedAdapter) adapter).toggleFavor(feed);
        }
    };

    /**
     * Only the stored and comment-count callbacks change the list. The other callbacks do nothing.
     */
    private FollowListener followListener = new FollowListener() {
        @Override
        public final void onFeedStored(Feed feed) {
            ((SearchFeedAdapter) adapter).trackStore(feed);
        }

        @Override
        public final void onFeedLiked(Feed feed) {

        }

        @Override
        public final void onFeedShared(Feed feed) {

        }

        @Override
        public final void onCommentCountChanged(String feedId, int commentCount) {
            ((SearchFeedAdapter) adapter).setCommentCount(feedId, commentCount);
        }

        @Override
        public final void onFeedRemoved(Feed feed) {

        }

        @Override
        public final void onUserChanged(User user) {

        }
    };

    @Override
    protected final View initView(LayoutInflater inflater, ViewGroup container) {
        super.initView(inflater, container);
        // Replaces the placeholder adapter. pageSize stays at the base value of 10.
        adapter = new SearchFeedAdapter(getContext());
        recyclerView.setAdapter(adapter);
        FeedDispatcher.INSTANCE.register(feedListener);
        FeedDispatcher.INSTANCE.register(followListener);
        IntentFilter followFilter = new IntentFilter();
        followFilter.addAction("UPDATE_FOLLOWERS");
        // Registered on the context, so it must be unregistered in onDestroyView, which does so.
        getContext().registerReceiver(followReceiver, followFilter);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Undoes the registrations made in initView. The base reporting in super.onDestroyView
        // runs between the listener removal and the receiver removal.
        FeedDispatcher.INSTANCE.unregister(feedListener);
        FeedDispatcher.INSTANCE.unregister(followListener);
        super.onDestroyView();
        getContext().unregisterReceiver(followReceiver);
    }

    @Override
    public final void loadHotData() {
        // Unlike loadRecommend, this loader does not cancel. It relies on doSearch having
        // cancelled both tags already.
        this.isHotData = true;
        Request<List<Feed>> task = new HotFeedTask(this);
        task.setTag("get_hot_data");
        task.execute();
    }

    @Override
    public final void loadRecommend() {
        CircleService.INSTANCE.cancel("get_search_data");
        CircleService.INSTANCE.cancel("get_hot_data");
        this.isHotData = true;
        Request<List<Feed>> task = new RecommendFeedTask(getActivity(), this);
        task.setTag("get_hot_data");
        task.execute();
    }

    @Override
    public final void loadSearchBySinceId(String keyword, String sinceId) {
        CircleService.INSTANCE.cancel("get_search_data");
        CircleService.INSTANCE.cancel("get_hot_data");
        this.isHotData = false;
        // The argument order differs from the circle task: sinceId comes before pageSize here.
        Request<List<Feed>> task = new KeywordFeedTask(keyword, sinceId, pageSize, this);
        task.setTag("get_search_data");
        task.execute();
    }

    @Override
    public final void loadSearchPage(String keyword, int pageIndex) {
        CircleService.INSTANCE.cancel("get_search_data");
        CircleService.INSTANCE.cancel("get_hot_data");
        this.isHotData = false;
        Request<List<Feed>> task = new PagedFeedTask(getActivity(), keyword, pageIndex, pageSize, this);
        task.setTag("get_search_data");
        task.execute();
    }

    @Override
    protected final String getLastItemId() {
        String id = null;
        List<Feed> list = adapter.getItems();
        if (list != null && list.size() > 0) {
            id = list.get(list.size() - 1).getId();
        }
        return id;
    }

    @Override
    protected final String serializeResults(List<Feed> items) {
        if (items == null) {
            return null;
        } else {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < items.size(); i++) {
                Feed feed = items.get(i);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("resourceId", feed.getId());
                    jsonObject.put("resourceName", feed.getTitle());
                    jsonObject.put("position", i + 1);
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonArray.toString();
        }
    }

    @Override
    protected final ArrayList<ClickTrace> getMonitorInfo() {
        ArrayList<ClickTrace> info = null;
        if (adapter != null) {
            info = ((SearchFeedAdapter) adapter).clickInfos;
            String businessName = "nubiaNeoShare.discover.search.feed";
            for (int i = 0; i < info.size(); i++) {
                info.get(i).setBusinessName(businessName);
            }
        }
        return info;
    }
}
