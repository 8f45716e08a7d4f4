/*
 * Application-wide singleton that fronts feed work. Posting goes to a FeedSender, while loading
 * and listener lists go to a FeedSource. Counters, flags, photos and user rows go straight to DAOs
 * through the application's database helper. init must run first: it builds the sender and source,
 * and every DAO call casts the stored context to XApplication.
 */
package cn.dradaria.neoshare.feed;

import cn.dradaria.neoshare.feed.model.Feed;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.rebuild.LoginUtils;
import cn.dradaria.neoshare.service.db.FeedDao;
import cn.dradaria.neoshare.service.db.PhotoDao;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.utils.FileCacher;

import java.io.File;
import java.util.List;

/**
 * Feed管理类
 */
public enum FeedManager {
    INSTANCE;

    private Context mContext;

    private FeedSender mSender;
    private FeedSource mSource;

    public void init(Context context) {
        // Keeps the application context, so the singleton holds no activity and the XApplication
        // casts below apply to the application object.
        mContext = context.getApplicationContext();

        mSender = new FeedSender(mContext);
        mSource = new FeedSource(mContext);
    }

    public void submitFeed(Feed feed) {
        FeedSender.FeedInfo feedInfo = buildSendRequest(feed);
        sendFeed(feedInfo);
    }

    public void deleteFeed(Feed feed) {
        // The photo paths are read from the feed's photo rows, so this must run before the
        // database delete.
        deleteLocalPhotos(feed.getFeedId());
        FeedDao.deleteFeed(((XApplication) mContext).getDbHelper(), feed.getFeedId(), true, true);
    }

    public void addSenderListener(FeedSenderListener listener) {
        mSender.addSenderListener(listener);
    }

    public void removeSenderListener(FeedSenderListener listener) {
        mSender.removeSenderListener(listener);
    }

    public void addDataListener(FeedDataListener listener) {
        mSource.addDataListener(listener);
    }

    public void removeDataListener(FeedDataListener listener) {
        mSource.removeDataListener(listener);
    }

    public void addLoadListener(FeedLoadListener listener) {
        mSource.addLoadListener(listener);
    }

    public void removeLoadListener(FeedLoadListener listener) {
        mSource.removeLoadListener(listener);
    }

    public void sendFeed(FeedSender.FeedInfo feedInfo) {
        mSender.sendFeed(feedInfo);
    }

    public boolean hasCachedFeeds() {
        return mSource.hasCachedFeeds();
    }

    public boolean loadMoreFeeds() {
        return mSource.loadMoreFeeds();
    }

    public void refreshFeeds() {
        mSource.refreshFeeds();
    }

    public Feed getFeed(String feedId) {
        return mSource.getFeed(feedId);
    }

    public List<Feed> getFeeds() {
        return mSource.getFeeds();
    }

    /**
     * Writes the given like count and liked flag straight to the stored feed row.
     */
    public void updateFeedCount(String feedId, int likeCount, boolean liked) {
        FeedDao.updateCount(((XApplication) mContext).getDbHelper(), feedId, likeCount, liked);
    }

    public void updateFeedFlag(String feedId, boolean read) {
        FeedDao.updateFlag(((XApplication) mContext).getDbHelper(), feedId, read);
    }

    /**
     * Adds one to the feed's stored comment count. CommentController calls this after a comment is
     * sent.
     */
    public void markCommentAdded(String feedId) {
        FeedDao.increaseCommentCount(((XApplication) mContext).getDbHelper(), feedId);
    }

    public void markCommentDeleted(String feedId) {
        FeedDao.decreaseCommentCount(((XApplication) mContext).getDbHelper(), feedId);
    }

    public List<Photo> getFeedPhotos(String feedId) {
        return PhotoDao.getPhotosByFeed(((XApplication) mContext).getDbHelper(), feedId);
    }

    public void clearFeedState(Feed feed) {
        feed.clearState();
    }

    public void updateFeedIndex(String id, int maxIndex) {
        FeedDao.updateIndex(((XApplication) mContext).getDbHelper(), id, maxIndex);
    }

    public void cacheUser(User user) {
        // Locks on the user object, so concurrent calls for the same user cannot interleave while
        // its fields are read. A user whose id is "-1" is returned early and never stored.
        synchronized (user) {
            if (user.getUserId().equals("-1")) {
                return;
            }
            String userId = user.getUserId();

            ContentValues values = new ContentValues();

            values.put("user_id", userId);
            values.put("name", user.getName());
            values.put("nickname", user.getNickname());
            values.put("sign", user.getSign());
            values.put("sex", user.getSex());
            values.put("avatar", user.getAvatar());

            // The relation column is written only when set, so updating an existing row leaves its
            // stored relation unchanged when the new value is null.
            if (user.getRelation() != null) {
                values.put("relation", user.getRelation());
                Logger.verbose("feedmanager", "cache user relation=" + user.getRelation());
            } else {
                Logger.verbose("feedmanager", "cache user relation is null");
            }

            values.put("followers", user.getFollowerCount());
            values.put("fans", user.getFanCount());
            values.put("likes", user.getLikeCount());
            values.put("pictures", user.getPictureCount());

            // Inserts a row for an unknown user id and otherwise updates the existing one.
            if (!UserDao.exists(((XApplication) mContext).getDbHelper(), userId)) {
                UserDao.insert(((XApplication) mContext).getDbHelper(), values);
            } else {
                UserDao.update(((XApplication) mContext).getDbHelper(), userId, values);
            }
        }

    }

    private void deleteLocalPhotos(String feedId) {
        List<Photo> photos = PhotoDao.getPhotosByFeed(((XApplication) mContext).getDbHelper(), feedId);
        for (Photo photo : photos) {
            String filePath = photo.getLocalPath();
            // Empty paths are skipped, and files that FileCacher reports as cached are kept. Only
            // other local copies are deleted.
            if (!TextUtils.isEmpty(filePath) && !FileCacher.INSTANCE.isCached(filePath)) {
                new File(filePath).delete();
            }
        }
    }

    private FeedSender.FeedInfo buildSendRequest(Feed feed) {
        FeedSender.FeedInfo.FeedInfoBuilder builder = new FeedSender.FeedInfo.FeedInfoBuilder();
        // The request takes the user id and token from the current login and everything else from
        // the feed.
        builder.setUserId(LoginUtils.getUserId(mContext)).setToken(LoginUtils.getToken(mContext))
                .setLatitude(feed.getLatitude()).setLongitude(feed.getLongitude()).setAltitude(feed.getAltitude())
                .setContent(feed.getContent()).setDeviceModel(feed.getDeviceModel()).setShootTime(feed.getShootTime()).setLocation(feed.getLocation())
                .setPhotoCount(feed.getPhotoCount()).setFeedId(feed.getFeedId()).setTitle(feed.getTitle())
                .setActivityId(feed.getActivityId()).setLabel(feed.getLabel()).setCoverUrl(feed.getCoverUrl()).setTopicId(feed.getTopicId());

        builder.setLabels(feed.getLabels());

        // The share flag is set only when the feed's flag is exactly "1". Any other value,
        // including null, leaves the builder's default.
        if ("1".equals(feed.getShareFlag())) {
            builder.setShareFlag("1");
        }

        FeedSender.FeedInfo mFeedInfo = builder.build();
        return mFeedInfo;
    }

    public interface FeedSenderListener {
        public void onSent(final String feedId, final String requestId);

        public void onSendFailed(final String feedId, final String errorInfo);

        public void onProgress(float percent, String photoId, String errorInfo);
    }

    public interface FeedDataListener {
        public void onDataSetChanged();

        public void onError(String errorCode, String errorInfo);
    }

    public interface FeedLoadListener {
        public void onLoaded(String requestId, int errorCode);

        public void onFailed(String requestId, String errorInfo);
    }

}
