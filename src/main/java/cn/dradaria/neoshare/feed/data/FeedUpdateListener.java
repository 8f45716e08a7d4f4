/*
 * Callbacks FeedManager delivers to registered listeners, one per kind of feed or user change,
 * each run on the thread that calls the matching notify method.
 */
package cn.dradaria.neoshare.feed.data;

import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;

public interface FeedUpdateListener {
    void onFavoriteUpdated(Feed feed);

    void onUserFollowUpdated(User user);

    void onCommentCountUpdated(String feedId, int commentCount);

    void onFollowingFeedStored(Feed feed);

    void onFollowingFeedDeleted(Feed feed);

    void onFeedCommentUpdated(Feed feed);
    
    void onFeedToppedUpdated(Feed feed);
}
