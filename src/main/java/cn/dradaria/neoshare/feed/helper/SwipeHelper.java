/*
 * Routes feed events from a detail view back to the feed list that opened it. Each list registers
 * a FeedListener under an int key, and the notify methods look up that key and forward the call.
 * The single enum INSTANCE holds the shared map, so a listener must be registered before a notify
 * call can reach it.
 */
package cn.dradaria.neoshare.feed.helper;

import android.util.SparseArray;

import cn.dradaria.neoshare.utils.NeoLog;

import java.util.List;

public enum SwipeHelper {
	INSTANCE;
	private static final String TAG = "SwipeHelper";
	public interface FeedListener {
		void scrollToPosition(int index);

		void loadMore(List filterFeed);
	}

	private SparseArray<FeedListener> mSparseArray;

	private SwipeHelper() {
		mSparseArray = new SparseArray<FeedListener>();
	}

	/**
	 * A second register with the same key replaces the earlier listener.
	 */
	public void register(int uniqueKey, FeedListener feedListener) {
		mSparseArray.put(uniqueKey, feedListener);
	}

	public void unregister(int uniqueKey) {
		mSparseArray.remove(uniqueKey);
	}

	/**
	 * When no listener is registered under the key, the call is only logged and then dropped.
	 */
	public void notifyLoadMore(int feedDetailFromType, List filterFeed) {
		FeedListener feedListener = mSparseArray.get(feedDetailFromType);
		if (feedListener != null) {
			feedListener.loadMore(filterFeed);
		} else {
			NeoLog.debug(TAG, "feed flow has not register listener");
		}
	}

	public void notifyScrollToPosition(int feedDetailFromType, int position) {
		NeoLog.debug(TAG, "notifyScrollToPosition() feedDetailFromType = " + feedDetailFromType + " position=" + position);
		FeedListener feedListener = mSparseArray.get(feedDetailFromType);
		NeoLog.debug(TAG, "SparseArray Size = " + mSparseArray.size());
		if (feedListener != null) {
			feedListener.scrollToPosition(position);
		} else {
			NeoLog.debug(TAG, "feed flow has not register listener");
		}

	}
}
