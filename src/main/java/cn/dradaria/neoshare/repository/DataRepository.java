/*
 * Gives callers one entry point for remote and local data, drawing on the server through
 * ApiRepository and on local storage through FeedDbRepository, UnsendFeedRepository and
 * FeedSenderRepository. A typical public method wraps the caller's DataCallback in a
 * CallbackAdapter and passes that adapter to the layer that does the work as its callback. It then
 * binds the returned ApiRequest or DatabaseTask to the adapter and returns the adapter as a
 * CancelableRequest. Network and database outcomes therefore both come back through the same
 * adapter. The shared instance is obtained from getInstance().
 */
package cn.dradaria.neoshare.repository;

import android.content.Context;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.database.AccessError;
import cn.dradaria.neoshare.database.DatabaseTask;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.model.AuthorizePhotoInfo;
import cn.dradaria.neoshare.feed.model.Comment;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.UnsendFeed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.profile.model.CertificateInfo;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;

import java.util.List;
import java.util.Map;

/**
 * 数据层服务，向外提供数据接口，负责远程和本地数据的协调。
 */
public class DataRepository {

    /**
     * Stays null until the first getInstance() call, which creates it.
     */
    private static DataRepository instance;

    /**
     * These four repositories are assigned only in the constructor and are then reused by every
     * call.
     */
    private FeedDbRepository feedDbRepo;
    private ApiRepository apiRepo;
    private UnsendFeedRepository unsendRepo;
    private FeedSenderRepository senderRepo;

    /**
     * Receives XApplication.getContext() from getInstance(). The three local repositories take the
     * context, while ApiRepository needs none.
     */
    private DataRepository(Context context) {
        feedDbRepo = new FeedDbRepository(context);
        apiRepo = new ApiRepository();
        unsendRepo = new UnsendFeedRepository(context);
        senderRepo = new FeedSenderRepository(context);
    }

    public static DataRepository getInstance() {
        // The whole check runs under the class lock on every call, not only the first, so two
        // threads making the first call at the same time still create a single instance.
        synchronized (DataRepository.class) {
            if (instance == null) {
                instance = new DataRepository(XApplication.getContext());
            }
        }
        return instance;
    }

    // 获取朋友圈列表
    public CancelableRequest loadFeedList(RequestParams params, DataCallback<List<Feed>> callback) {
        // The adapter must exist first because the network layer takes it as its ResultCallback.
        CallbackAdapter<List<Feed>> req = new CallbackAdapter<>(callback);
        ApiRequest<List<Feed>> request = apiRepo.getFeedList(params, req);
        // The request is bound only after ApiRepository has already executed it. The returned
        // adapter is the handle callers use to cancel the work.
        req.setRequest(request);
        return req;
    }

    /**
     * Reads cached news feeds from the database, not from the server. FeedDbRepository limits the
     * read to one page of ten.
     */
    public CancelableRequest loadNewsFeeds(DataCallback<List<Feed>> callback) {
        CallbackAdapter<List<Feed>> req = new CallbackAdapter<>(callback);
        DatabaseTask task = feedDbRepo.getNewsFeeds(req);
        req.setTask(task);
        return req;
    }

    /**
     * Reads unsent feeds through UnsendFeedRepository, using the same adapter-and-task binding as
     * the other database reads.
     */
    public CancelableRequest loadUnsendFeeds(DataCallback<List<UnsendFeed>> callback) {
        CallbackAdapter<List<UnsendFeed>> req = new CallbackAdapter<>(callback);
        DatabaseTask task = unsendRepo.loadUnsendFeeds(req);
        req.setTask(task);
        return req;
    }

    // 保存朋友圈数据
    public CancelableRequest saveFeeds(List<Feed> feeds, boolean isNews, DataCallback<Void> callback) {
        // A null or empty feeds list still completes, because FeedDbRepository posts a null result
        // in that case too.
        CallbackAdapter<Void> req = new CallbackAdapter<>(callback);
        DatabaseTask task = feedDbRepo.saveFeeds(feeds, isNews, req);
        req.setTask(task);
        return req;
    }

    public CancelableRequest syncFeeds(List<Feed> feeds, boolean hasNewerPage, String tabTitle, DataCallback<Void> callback){
        CallbackAdapter<Void> req = new CallbackAdapter<>(callback);
        // feedDbRepo.syncFeeds takes no callback, so this adapter is never handed to the database
        // layer; it is only bound to the task through setTask.
        DatabaseTask task = feedDbRepo.syncFeeds(feeds, hasNewerPage, tabTitle);
        req.setTask(task);
        return req;
    }

    public CancelableRequest loadFeedSenders(DataCallback<List<FeedSenderInfo>> callback) {
        CallbackAdapter<List<FeedSenderInfo>> req = new CallbackAdapter<>(callback);
        // Feed senders come from FeedSenderRepository rather than from the feed database.
        DatabaseTask task = senderRepo.getFeedSenders(req);
        req.setTask(task);
        return req;
    }

    // --------------------- 朋友圈摘要 ---------------------------------
    public CancelableRequest loadFeedExtras(String id, DataCallback<Map<String, Object>> callback) {
        CallbackAdapter<Map<String, Object>> req = new CallbackAdapter<>(callback);
        // Goes to the server through fetchFeedDetail, which sends a NewsRequest for id.
        ApiRequest<Map<String, Object>> request = apiRepo.fetchFeedDetail(id, req);
        req.setRequest(request);
        return req;
    }

    // 获取朋友圈数据
    public CancelableRequest loadFeed(String id, DataCallback<Feed> callback) {
        CallbackAdapter<Feed> req = new CallbackAdapter<>(callback);
        // Makes the same database read as loadFeedById; both call feedDbRepo.getFeed with id.
        DatabaseTask task = feedDbRepo.getFeed(id, req);
        req.setTask(task);
        return req;
    }

    // 获取收藏用户基本信息
    public CancelableRequest loadUserProfile(String sender,
                                             DataCallback<Map<String, Object>> callback) {
        CallbackAdapter<Map<String, Object>> req = new CallbackAdapter<>(callback);
        // sender becomes the id of fetchUserDetail, which builds a PostDeleteRequest from it.
        ApiRequest<Map<String, Object>> request = apiRepo.fetchUserDetail(sender, req);
        req.setRequest(request);
        return req;
    }

    /**
     *返回数据以及类型定义：
     * 参考 @PhotoDetailRequest
     */
    public CancelableRequest loadFollowers(String followed, DataCallback<Map<String, Object>> callback) {
        CallbackAdapter<Map<String, Object>> req = new CallbackAdapter<>(callback);
        ApiRequest<Map<String, Object>> request = apiRepo.fetchFollowers(followed, req);
        req.setRequest(request);
        return req;
    }

    // ---------------------------- 评论列表 --------------------------------
    public CancelableRequest loadComments(String sender, int count, int cursor, String cursorDirection,
            DataCallback<Map<String, Object>> callback) {
        CallbackAdapter<Map<String, Object>> req = new CallbackAdapter<>(callback);
        // Arguments map by position: count becomes ApiRepository's sender, cursor its pageno and
        // cursorDirection its ts.
        ApiRequest<Map<String, Object>> request = apiRepo.fetchComments(sender, count, cursor, cursorDirection, req);
        req.setRequest(request);
        return req;
    }

    public CancelableRequest sendComment(Comment comment, DataCallback<Map<String, Object>> callback) {
        CallbackAdapter<Map<String, Object>> req = new CallbackAdapter<>(callback);
        // A plain comment with no reply target; sendCommentReply is the variant that adds one.
        ApiRequest<Map<String, Object>> request = apiRepo.sendComment(comment, req);
        req.setRequest(request);
        return req;
    }

    // 发送评论的回复
    public CancelableRequest sendCommentReply(Comment comment,
                                              String repliedToCommentId, int repliedUserId, int repliedToId,
                                              DataCallback<Map<String, Object>> callback) {
        CallbackAdapter<Map<String,Object>> req = new CallbackAdapter<>(callback);
        // Arguments map by position: repliedToCommentId fills the replied nickname, repliedUserId
        // the replied id and repliedToId the replied sender id. ApiRepository then picks type 1 or
        // 2 from the comment's photo.
        ApiRequest<Map<String, Object>> request = apiRepo.sendCommentReply(comment, repliedToCommentId,
                repliedUserId, repliedToId, req);
        req.setRequest(request);
        return req;
    }

    public CancelableRequest followUser(String mid, String sender,
                                        DataCallback<ApiResponse<Void>> callback) {
        CallbackAdapter<ApiResponse<Void>> req = new CallbackAdapter<>(callback);
        // mid becomes userId and sender becomes followed, and the request goes out as a
        // CommentDeleteRequest.
        ApiRequest<ApiResponse<Void>> request = apiRepo.followUser(mid, sender, req);
        req.setRequest(request);
        return req;
    }

    /**
     * 获取朋友圈缓存
     */
    public CancelableRequest loadFeedById(String id, DataCallback<Feed> callback) {
        CallbackAdapter<Feed> req = new CallbackAdapter<>(callback);
        DatabaseTask task = feedDbRepo.getFeed(id, req);
        req.setTask(task);
        return req;
    }

    /**
     * 评论和点赞数目
     */
    public CancelableRequest updateFeedState(String id, int commentCnt, DataCallback<Void> callback) {
        CallbackAdapter<Void> req = new CallbackAdapter<>(callback);
        // Only the comment count is written, and the task behind this call is built without the
        // callback.
        DatabaseTask task = feedDbRepo.updateFeedState(id, commentCnt, req);
        req.setTask(task);
        return req;
    }

    public CancelableRequest saveFeedUsers(String id, List<User> followers, int followCnt, DataCallback<Void> callback) {
        CallbackAdapter<Void> req = new CallbackAdapter<>(callback);
        // followers and followCnt are stored for id through FeedDao.setFavoriteUsers; that task is
        // also built without the callback.
        DatabaseTask task = feedDbRepo.saveFeedUsers(id, followers, followCnt, req);
        req.setTask(task);
        return req;
    }

    public CancelableRequest fetchText(String sender, String from, DataCallback<String> callback) {
        CallbackAdapter<String> req = new CallbackAdapter<>(callback);
        // sender is passed on as the url argument, and the request is sent as a LikeRequest.
        ApiRequest<String> request = apiRepo.fetchText(sender, from, req);
        req.setRequest(request);
        return req;
    }

    public CancelableRequest fetchTextPage(String url, String type, int pageNo, DataCallback<String> callback) {
        CallbackAdapter<String> req = new CallbackAdapter<>(callback);
        // url, type and pageNo pass to a PhotoTypeRequest unchanged.
        ApiRequest<String> request = apiRepo.fetchTextPage(url, type, pageNo, req);
        req.setRequest(request);
        return req;
    }

    public CancelableRequest checkUpdate(String sender, String version, DataCallback<String> callback) {
        CallbackAdapter<String> req = new CallbackAdapter<>(callback);
        // sender fills the url position of ApiRepository.checkUpdate, which sends a PhotoRequest.
        ApiRequest<String> request = apiRepo.checkUpdate(sender, version, req);
        req.setRequest(request);
        return req;
    }

    public CancelableRequest searchFeeds(String keyword, String cursor, DataCallback<String> callback) {
        CallbackAdapter<String> req = new CallbackAdapter<>(callback);
        // Sent as a PhotoCommentRequest; the result arrives as a String for the caller to
        // interpret.
        ApiRequest<String> request = apiRepo.searchFeeds(keyword, cursor, req);
        req.setRequest(request);
        return req;
    }

    public CancelableRequest fetchCount(String cursor, int count, DataCallback<String> callback) {
        CallbackAdapter<String> req = new CallbackAdapter<>(callback);
        // Sent as a PhotoTopRequest.
        ApiRequest<String> request = apiRepo.fetchCount(cursor, count, req);
        req.setRequest(request);
        return req;
    }

    public CancelableRequest fetchSimplePosts(String sender, String cursor, int page,
                                              DataCallback<List<SimplePost>> callback) {
        CallbackAdapter<List<SimplePost>> req = new CallbackAdapter<>(callback);
        // Arguments map by position: sender, cursor and page fill ApiRepository's cursor, count
        // and type, ending in a FeedListRequest.
        ApiRequest<List<SimplePost>> request = apiRepo.fetchSimplePosts(sender, cursor, page, req);
        req.setRequest(request);
        return req;
    }

    public CancelableRequest fetchPosts(String sender, String cursor, int page,
                                              DataCallback<List<SimplePost>> callback) {
        CallbackAdapter<List<SimplePost>> req = new CallbackAdapter<>(callback);
        // Same position mapping as fetchSimplePosts, but the request sent is a
        // GetUserPostsRequest.
        ApiRequest<List<SimplePost>> request = apiRepo.fetchPosts(sender, cursor, page, req);
        req.setRequest(request);
        return req;
    }

    public CancelableRequest fetchCertificate(DataCallback<CertificateInfo> callback) {
        CallbackAdapter<CertificateInfo> req = new CallbackAdapter<>(callback);
        // Takes no arguments besides the callback and sends a CertificateInfoRequest.
        ApiRequest<CertificateInfo> request = apiRepo.fetchCertificate(req);
        req.setRequest(request);
        return req;
    }

    public CancelableRequest fetchAuthorizePhoto(String followed, String version, int pageno,
                                                 DataCallback<ApiResponse<AuthorizePhotoInfo>> callback) {
        CallbackAdapter<ApiResponse<AuthorizePhotoInfo>> req = new CallbackAdapter<>(callback);
        // followed, version and pageno fill authorizeId, ts and intentType in
        // AuthorizePhotoRequest.
        ApiRequest<ApiResponse<AuthorizePhotoInfo>> request = apiRepo.fetchAuthorizePhoto(followed, version, pageno, req);
        req.setRequest(request);
        return req;
    }


    /**
     * One adapter serves both sources. Network results arrive through onSuccess or onFail,
     * database results through onResult or onError, and both paths funnel into the same
     * notifySuccess and onFailure.
     */
    private class CallbackAdapter<T> extends TaskBoundCallback<T> implements cn.dradaria.neoshare.database.DatabaseCallback<T>, ResultCallback<T> {

        CallbackAdapter(DataCallback<T> callback) {
            super(callback);
        }

        @Override
        public void onSuccess(T result) {
            notifySuccess(result);
        }

        @Override
        public void onFail(NetworkException error) {
            onFailure(error);
        }

        @Override
        public void onResult(T result) {
            notifySuccess(result);
        }

        @Override
        public void onError(AccessError error) {
            onFailure(error);
        }
    }
}
