/*
 * Callbacks for following a feed upload: per-photo stages (preparing, upload start and progress,
 * posting, state change), progress values with photo and feed ids, and the finished Feed.
 */
package cn.dradaria.neoshare.share;

import cn.dradaria.neoshare.feed.model.Feed;

public interface FeedSenderListener {

    void onPreparing(String photoId);

    void onUploadStarted(String photoId, String feedId);

    void onUploadProgressed(String photoId, float progress);

    void onPosted(String photoId, String feedId);

    void onProgressUpdated(float percent, String photoId, String feedId);

    void onEncodingProgress(float percent, String photoId, String feedId);

    void onStateChanged(String photoId, String feedId);

    void onFeedChanged(Feed feed, boolean modified);
}
