/*
 * Wraps each server call in its own request object. Every method builds one ApiRequest subclass
 * from its arguments and the given ResultCallback, calls execute() on it and returns that same
 * object, so the caller can keep it and cancel it later. No state is kept between calls, and
 * results reach the caller only through the callback. The methods are package-private; the caller
 * shown is DataRepository, which passes in its CallbackAdapter as the callback and binds the
 * returned request with setRequest.
 */
package cn.dradaria.neoshare.repository;

import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.model.AuthorizePhotoInfo;
import cn.dradaria.neoshare.feed.model.Comment;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.photo.AddCommentRequest;
import cn.dradaria.neoshare.network.photo.CommentDeleteRequest;
import cn.dradaria.neoshare.network.photo.CommentListRequest;
import cn.dradaria.neoshare.network.photo.LikeRequest;
import cn.dradaria.neoshare.network.photo.NewsRequest;
import cn.dradaria.neoshare.network.photo.PhotoCommentRequest;
import cn.dradaria.neoshare.network.photo.PhotoDetailRequest;
import cn.dradaria.neoshare.network.photo.PhotoRequest;
import cn.dradaria.neoshare.network.photo.PhotoTypeRequest;
import cn.dradaria.neoshare.network.photo.PostDeleteRequest;
import cn.dradaria.neoshare.network.request.NewsFeedRequest;
import cn.dradaria.neoshare.network.request.parser.PhotoTopRequest;
import cn.dradaria.neoshare.network.feed.FeedListRequest;
import cn.dradaria.neoshare.network.feed.GetUserPostsRequest;
import cn.dradaria.neoshare.network.request3.CertificateInfoRequest;
import cn.dradaria.neoshare.network.parser4.AuthorizePhotoRequest;
import cn.dradaria.neoshare.profile.model.CertificateInfo;

import java.util.List;
import java.util.Map;

/**
 * Has no fields, so a single instance can serve every call; DataRepository creates one in its
 * constructor and reuses it.
 */
public class ApiRepository {
    /**
     * params go to NewsFeedRequest unchanged. The parsed List of Feed reaches the caller through
     * callback, not through the return value.
     */
    ApiRequest<List<Feed>> getFeedList(RequestParams params, ResultCallback<List<Feed>> callback) {
        NewsFeedRequest request = new NewsFeedRequest(params, callback);
        // execute() runs before the request is returned, so the caller always receives a request
        // that has already been started.
        request.execute();
        return  request;
    }

    /**
     * Sends a NewsRequest for id, with the result delivered as a key-value map.
     */
    ApiRequest<Map<String, Object>> fetchFeedDetail(String id, ResultCallback<Map<String, Object>> callback) {
        NewsRequest request = new NewsRequest(id, callback);
        request.execute();
        return request;
    }

    /**
     * Builds a PostDeleteRequest from id; the callback receives a key-value map like the other
     * id-based calls here.
     */
    ApiRequest<Map<String, Object>> fetchUserDetail(String id, ResultCallback<Map<String, Object>> callback) {
        PostDeleteRequest request = new PostDeleteRequest(id, callback);
        request.execute();
        return request;
    }

    /**
     * Builds a PhotoDetailRequest from id.
     */
    ApiRequest<Map<String, Object>> fetchFollowers(String id, ResultCallback<Map<String, Object>> callback) {
        PhotoDetailRequest request = new PhotoDetailRequest(id, callback);
        request.execute();
        return request;
    }

    /**
     * CommentListRequest receives the four paging values in the same order they arrive here.
     */
    ApiRequest<Map<String, Object>> fetchComments(String id, int sender, int pageno, String ts,
                                               ResultCallback<Map<String, Object>> callback) {
        CommentListRequest request = new CommentListRequest(id, sender, pageno, ts, callback);
        request.execute();
        return request;
    }

    /**
     * Uses the two-argument AddCommentRequest constructor, which carries no reply target.
     */
    ApiRequest<Map<String, Object>> sendComment(Comment comment, ResultCallback<Map<String, Object>> callback) {
        AddCommentRequest request = new AddCommentRequest(comment,  callback);
        request.execute();
        return request;
    }

    ApiRequest<Map<String, Object>> sendCommentReply(Comment comment, String repliedNickName,
                                                  int repliedId,
                                                  int repliedSenderId,
                                                  ResultCallback<Map<String, Object>> callback) {
        // The request type comes from the comment itself. A comment whose getCommentPhoto() is
        // null gets type 1, and one that has a comment photo gets type 2. comment must not be
        // null, because it is dereferenced here.
        int type = comment.getCommentPhoto() == null ? 1 : 2;
        // The reply target travels as three values in this order: nickname, id and sender id.
        AddCommentRequest request = new AddCommentRequest(type, comment, repliedNickName,
                repliedId, repliedSenderId, callback);
        request.execute();
        return request;
    }

    /**
     * Builds a CommentDeleteRequest from userId and followed. The payload type is Void, so the
     * caller learns only what ApiResponse itself carries.
     */
    ApiRequest<ApiResponse<Void>> followUser(String userId, String followed, ResultCallback<ApiResponse<Void>> callback) {
        CommentDeleteRequest request = new CommentDeleteRequest(userId, followed, callback);
        request.execute();
        return request;
    }

    /**
     * This call and the next five deliver their result to the callback as a plain String.
     */
    ApiRequest<String> fetchTextPage(String url, String type, int pageNo, ResultCallback<String> callback) {
        PhotoTypeRequest request = new PhotoTypeRequest(url, type, pageNo, callback);
        request.execute();
        return request;
    }

    /**
     * Sends a LikeRequest built from url and from.
     */
    ApiRequest<String> fetchText(String url, String from, ResultCallback<String> callback) {
        LikeRequest request = new LikeRequest(url, from, callback);
        request.execute();
        return request;

    }

    /**
     * Sends a PhotoRequest built from url and version.
     */
    ApiRequest<String> checkUpdate(String url, String version, ResultCallback<String> callback) {
        PhotoRequest request = new PhotoRequest(url, version, callback);
        request.execute();
        return request;
    }

    /**
     * Sends a PhotoCommentRequest built from keyword and cursor.
     */
    ApiRequest<String> searchFeeds(String keyword, String cursor, ResultCallback<String> callback) {
        PhotoCommentRequest request = new PhotoCommentRequest(keyword, cursor, callback);
        request.execute();
        return request;
    }

    /**
     * Sends a PhotoTopRequest; count is an int here, while the post-list calls below take it as a
     * String.
     */
    ApiRequest<String> fetchCount(String cursor, int count, ResultCallback<String> callback) {
        PhotoTopRequest request = new PhotoTopRequest(cursor, count, callback);
        request.execute();
        return request;
    }

    /**
     * Sends a FeedListRequest. count is passed as a String and type as an int.
     */
    ApiRequest<List<SimplePost>> fetchSimplePosts(String cursor, String count, int type, ResultCallback<List<SimplePost>> callback) {
        FeedListRequest request = new FeedListRequest(cursor, count, type, callback);
        request.execute();
        return request;
    }

    /**
     * Takes the same arguments as fetchSimplePosts but sends a GetUserPostsRequest.
     */
    ApiRequest<List<SimplePost>> fetchPosts(String cursor, String count, int type, ResultCallback<List<SimplePost>> callback) {
        GetUserPostsRequest request =  new GetUserPostsRequest(cursor, count, type, callback);
        request.execute();
        return  request;
    }

    /**
     * Needs no arguments besides the callback.
     */
    ApiRequest<CertificateInfo> fetchCertificate(ResultCallback<CertificateInfo> callback) {
        CertificateInfoRequest request = new CertificateInfoRequest(callback);
        request.execute();
        return request;
    }

    /**
     * authorizeId, ts and intentType go to AuthorizePhotoRequest in this order, and the result
     * arrives wrapped in ApiResponse.
     */
    ApiRequest<ApiResponse<AuthorizePhotoInfo>> fetchAuthorizePhoto(String authorizeId,
                                                                    String ts,
                                                                    int intentType,
                                                                    ResultCallback<ApiResponse<AuthorizePhotoInfo>> callback) {
        AuthorizePhotoRequest request = new AuthorizePhotoRequest(authorizeId, ts,
                intentType, callback);
        request.execute();
        return request;
    }
}
