package cn.dradaria.neoshare.service;

import android.content.Context;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestParameters;

/**
 * The older screens' request service: photo activities, labels, topics, experts and a post's
 * deletion and report. Each request goes to its {@code ApiUrls} endpoint through the request
 * sender (as {@link CircleService} sends), under the caller's tag; the answer text reaches the
 * callback with that tag.
 */
public class NetworkService {

    private static final NetworkService INSTANCE = new NetworkService();

    /** The page size of an activity's photos when the caller names none. */
    private static final int ACTION_PHOTO_PAGE_SIZE = 18;

    /** The page size of the subscribed labels grid (three columns, six rows). */
    private static final int SUBSCRIBE_TAG_PAGE_SIZE = 18;

    private final CircleService service = CircleService.INSTANCE;

    public static NetworkService getInstance() {
        return INSTANCE;
    }

    /** The tag id that the photo activity had in the old numbering. */
    public void getActionOldId(String userId, String actionId, String tag,
            RequestCallback callback) {
        RequestParameters params = service.tokenParams();
        params.add("user_id", userId);
        params.add("megagame_id", actionId);
        service.send(ApiUrls.oldActionIdUrl(), tag, params, callback);
    }

    /** A page (from 1) of the photos posted to a photo activity. */
    public void getActionPhotos(String userId, String actionId, int pageIndex, int pageSize,
            String tag, RequestCallback callback) {
        RequestParameters params = service.tokenParams();
        params.add("user_id", userId);
        params.add("megagame_id", actionId);
        params.add("page_index", pageIndex);
        params.add("page_size", pageSize);
        service.send(ApiUrls.postByMegagameUrl(), tag, params, callback);
    }

    public void getActionPhotos(String userId, String actionId, int pageIndex, String tag,
            RequestCallback callback) {
        getActionPhotos(userId, actionId, pageIndex, ACTION_PHOTO_PAGE_SIZE, tag, callback);
    }

    /** A photo activity's detail: its name, cover, rules and state. */
    public void getActiveInfo(Context context, String actionId, String tag,
            RequestCallback callback) {
        RequestParameters params = service.tokenParams();
        params.add("megagame_id", actionId);
        service.send(ApiUrls.megagameDetailUrl(), tag, params, callback);
    }

    /** The friends of the user's forum account who use the app. */
    public void requestForumFriends(String tokenId, String tag, RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", tokenId);
        service.send(ApiUrls.forumFriendsUrl(), tag, params, callback);
    }

    /** The labels suggested to the user, by group. */
    public void request(String tag, RequestCallback callback) {
        RequestManager.INSTANCE.requestTagByRecommend(XApplication.getContext(), tag, callback);
    }

    /** A page (from 1) of a topic's photos. */
    public void queryTopicFeeds(String userId, String topicId, int pageIndex, int pageSize,
            String tag, RequestCallback callback) {
        RequestParameters params = service.tokenParams();
        params.add("user_id", userId);
        params.add("subject_id", topicId);
        params.add("page_index", pageIndex);
        params.add("page_size", pageSize);
        service.send(ApiUrls.postGridBySubjectUrl(), tag, params, callback);
    }

    /** An expert's profile. */
    public void getExpertInfo(String tokenId, int expertId, String tag, RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", tokenId);
        params.add("expert_id", expertId);
        service.send(ApiUrls.expertInfoUrl(), tag, params, callback);
    }

    /** A page (from 1) of an expert's reviews. */
    public void getExpertReviews(String tokenId, int expertId, int pageIndex, String tag,
            RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", tokenId);
        params.add("expert_id", expertId);
        params.add("page_index", pageIndex);
        service.send(ApiUrls.expertReviewsUrl(), tag, params, callback);
    }

    /**
     * A page (from 1) of the labels that the user subscribes to, in the pages of 18 that the
     * subscribed labels grid counts on.
     */
    public void getSubscribeTags(Context context, int pageIndex, String tag,
            RequestCallback callback) {
        RequestParameters params = service.tokenParams();
        params.add("user_id", AccountPrefs.getUserId(context));
        params.add("page_index", pageIndex);
        params.add("page_size", SUBSCRIBE_TAG_PAGE_SIZE);
        service.send(ApiUrls.subscribedTagsUrl(), tag, params, callback);
    }

    /** Deletes the user's own post (the old photo API: an XML delete code answers). */
    public void deleteFeed(String feedId, String tokenId, String tag, RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("tokenid", tokenId);
        params.add("photoid", feedId);
        service.send(ApiUrls.delPhotoUrl(), tag, params, callback);
    }

    /** Reports a post, with the kind of report that the user chose. */
    public void reportFeed(String tokenId, String feedId, int reportType, String tag,
            RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", tokenId);
        params.add("photo_id", feedId);
        params.add("type", reportType);
        service.send(ApiUrls.reportPhotoUrl(), tag, params, callback);
    }
}
