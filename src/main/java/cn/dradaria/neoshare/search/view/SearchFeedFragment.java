/*
 * Feed page of the search screen: a SearchFeedAdapter list served by FeedSearchLoader. Besides
 * search results, it keeps the shown feeds current from FeedManager update callbacks and an
 * UPDATE_FOLLOWERS broadcast, and both are routed into the adapter. It also registers with
 * SwipeHelper under type 17, which can append feeds and request a scroll position. The three
 * registrations made in createContentView are undone in onDestroyView.
 */
package cn.dradaria.neoshare.search.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.feed.data.FeedBundles;
import cn.dradaria.neoshare.feed.data.FeedManager;
import cn.dradaria.neoshare.feed.data.FeedUpdateListener;
import cn.dradaria.neoshare.feed.helper.SwipeHelper;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.search.presenter.FeedSearchLoader;
import cn.dradaria.neoshare.search.adapter.SearchFeedAdapter;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;

import java.util.List;

public class SearchFeedFragment extends SearchBaseFragment<Feed> implements SwipeHelper.FeedListener{
    private static final String TAG = SearchFeedFragment.class.getSimpleName();
    private BroadcastReceiver followReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebugTag(TAG,"onReceive "+intent.getAction());
            // The broadcast carries userId and followed; a missing followed extra counts as not
            // followed.
            if("UPDATE_FOLLOWERS".equals(intent.getAction())) {
                String userId = intent.getStringExtra("userId");
                boolean isFollow = intent.getBooleanExtra("followed",false);
                AppLog.logDebugTag(TAG,"onReceive userId:"+userId+" followed:"+isFollow);
                updateFollowState(userId,isFollow);
            }
        }
    };

    private FeedUpdateListener feedUpdateListener = new FeedUpdateListener() {
        @Override
        public void onFavoriteUpdated(Feed feed) {
            ((SearchFeedAdapter) adapter).updateFeed(feed);
        }

        @Override
        public void onFollowingFeedDeleted(Feed feed) {
            ((SearchFeedAdapter) adapter).removeFeed(feed);
        }

        @Override
        public void onFeedCommentUpdated(Feed feed) {
        }

        @Override
        public void onUserFollowUpdated(User user) {
            // A relation of "1" or "3" counts as followed; any other value, including null, counts
            // as not followed.
            if("1".equals(user.getRelation()) ||
                    "3".equals(user.getRelation())) {
                updateFollowState(user.getUserId(), true);
            }else {
                updateFollowState(user.getUserId(), false);
            }
        }

        @Override
        public void onFollowingFeedStored(Feed feed) {
            ((SearchFeedAdapter) adapter).updateStoreCount(feed);
        }

        @Override
        public void onCommentCountUpdated(String feedId, int commentCount) {
            ((SearchFeedAdapter) adapter).updateCommentCount(feedId,commentCount);
        }

        @Override
        public void onFeedToppedUpdated(Feed feed) {

        }
    };

    public static SearchFeedFragment newInstance() {
        Bundle bundle = new Bundle();
        SearchFeedFragment fragment = new SearchFeedFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public void updateFollowState(String userId, boolean followed) {
        // Guarded because the base adapter is in place until createContentView replaces it.
        if(adapter != null && (adapter instanceof SearchFeedAdapter)) {
            ((SearchFeedAdapter) adapter).updateFollowState(userId,followed);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        super.createContentView(inflater, container);
        adapter = new SearchFeedAdapter(getContext(),this);
        // The same type 17 is used for the SwipeHelper registration below.
        Bundle bundle = FeedBundles.createTypeBundle(17);
        ((SearchFeedAdapter) adapter).setListArguments(bundle);
        recyclerView.setAdapter(adapter);
        setPresenter(new FeedSearchLoader(this));
        FeedManager.INSTANCE.registerFeedUpdateListener(feedUpdateListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction("UPDATE_FOLLOWERS");
        getContext().registerReceiver(followReceiver,filter);
        SwipeHelper.INSTANCE.register(17,this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Undoes the listener, receiver and SwipeHelper registrations made in createContentView.
        FeedManager.INSTANCE.unRegisterFeedUpdateListener(feedUpdateListener);
        super.onDestroyView();
        getContext().unregisterReceiver(followReceiver);
        SwipeHelper.INSTANCE.unregister(17);
    }

    @Override
    protected void reportResults(List<Feed> searchResult, int startIndex, String type, String strategy) {
        if (searchResult != null) {
            Feed feed;
            for (int i = 0; i < searchResult.size(); i++) {
                feed = searchResult.get(i);
                EventTracker.SearchEvents.trackResourceShow(getActivity(), keyword, feed.getFeedId(), feed.getTitle(), startIndex + i + 1, "nubiaNeoShare.discover.search.feed", type, strategy);
            }
            // Applies to-top status to the delivered feeds after they have been reported.
            CommonUtils.updateToTopStatus(searchResult);
        }
    }

    @Override
    protected void refreshAdapter() {
        ((SearchFeedAdapter) adapter).markInteractionStart();
    }

    @Override
    public void loadMore(List list) {
        // Appends the list directly to the adapter and updates its to-top status, without page or
        // report bookkeeping.
        adapter.addData(list);
        CommonUtils.updateToTopStatus(list);
    }

    @Override
    public void scrollToPosition(int position) {
        // Adds the header rows so that position counts data rows only, e.g. one header and
        // position 4 scrolls to adapter row 5.
        recyclerView.scrollToPosition(adapter.getHeaderCount() + position);
    }
}
