/*
 * Starts the circle-related network calls. Each method builds one concrete request object from its
 * arguments and the caller's ResultCallback, calls execute() on it, and returns that same request
 * so the caller keeps a handle to it. No state is kept between calls, and results reach the caller
 * only through the callback. RepositoryManager supplies its own callback objects to these methods.
 * The request class built in each method, together with the order in which arguments are passed to
 * it, decides what is sent.
 */
package cn.dradaria.neoshare.repository;

import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.model.CircleNotice;
import cn.dradaria.neoshare.circle.model.CircleTopicItem;
import cn.dradaria.neoshare.network.circle.BulletinDeleteRequest;
import cn.dradaria.neoshare.network.circle.BulletinPublishRequest;
import cn.dradaria.neoshare.network.circle.BulletinReadRequest;
import cn.dradaria.neoshare.network.circle.CircleBulletinListRequest;
import cn.dradaria.neoshare.network.api.circle.CircleFeedListRequest;
import cn.dradaria.neoshare.network.circle.CircleJoinRequest;
import cn.dradaria.neoshare.network.circle.CircleSearchRequest;
import cn.dradaria.neoshare.network.circle.CircleTopicItemRequest;
import cn.dradaria.neoshare.network.circle.CircleTopicsRequest;
import cn.dradaria.neoshare.network.circle.CreatedCircleListRequest;
import cn.dradaria.neoshare.network.circle.JoinedCircleListRequest;
import cn.dradaria.neoshare.network.circle.SubjectActionRequest;
import cn.dradaria.neoshare.network.circle.SubjectDetailRequest;
import cn.dradaria.neoshare.network.circle.SubjectEditRequest;
import cn.dradaria.neoshare.network.circle.SubjectSetTopRequest;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.CircleTopicIdListParser;
import cn.dradaria.neoshare.service.parser.FeedListParser;
import cn.dradaria.neoshare.service.parser.RemainTimeParser;

import java.util.List;

public class CircleNetworkRequests {
    /**
     * Builds a CircleFeedListRequest with the sort type and page size and starts it; the parsed
     * FeedListParser arrives through callback.
     */
    ApiRequest<FeedListParser> requestCircleFeeds(String circleId, String uid, String sortType, int pageSize, ResultCallback<FeedListParser> callback) {
        ApiRequest<FeedListParser> request = new CircleFeedListRequest(circleId, uid, sortType, pageSize, callback);
        request.execute();
        return request;
    }

    /**
     * Starts a CircleJoinRequest keyed only by uid; the callback receives an ApiResponse wrapping
     * a Long.
     */
    public ApiRequest<ApiResponse<Long>> requestUserCircles(String uid, ResultCallback<ApiResponse<Long>> callback) {
        ApiRequest<ApiResponse<Long>> circleJoinRequest = new CircleJoinRequest(uid, callback);
        circleJoinRequest.execute();
        return circleJoinRequest;
    }

    /**
     * Starts a SubjectDetailRequest for circleId and uid, whose result reaches the callback as a
     * RemainTimeParser.
     */
    ApiRequest<RemainTimeParser> requestCircleInfo(String circleId, String uid, ResultCallback<RemainTimeParser> callback) {
        ApiRequest<RemainTimeParser> subjectDetailRequest = new SubjectDetailRequest(circleId, uid, callback);
        subjectDetailRequest.execute();
        return subjectDetailRequest;
    }

    /**
     * Sends circleId and circleName in a SubjectActionRequest; the callback gets the response as a
     * String.
     */
    public ApiRequest<String> requestCircleName(String circleId, String circleName, ResultCallback<String> callback) {
        ApiRequest<String> subjectActionRequest = new SubjectActionRequest(circleId, circleName, callback);
        subjectActionRequest.execute();
        return subjectActionRequest;
    }

    /**
     * Takes uid before circleId, the reverse of most methods here, and passes them in that order
     * to CircleTopicItemRequest.
     */
    public ApiRequest<ApiResponse<CircleTopicItem>> requestCircleTopics(String uid, String circleId, ResultCallback<ApiResponse<CircleTopicItem>> callback) {
        ApiRequest<ApiResponse<CircleTopicItem>> circleTopicItemRequest = new CircleTopicItemRequest(uid, circleId, callback);
        circleTopicItemRequest.execute();
        return circleTopicItemRequest;
    }

    /**
     * Starts a CircleTopicsRequest paged by a long page value and newPageCount;
     * RepositoryManager.fetchCircleTopics passes its uid in the tag slot and its sinceId as page.
     */
    ApiRequest<CircleTopicIdListParser> requestCircleMembers(String circleId, String tag, long page, int newPageCount, ResultCallback<CircleTopicIdListParser> callback) {
        ApiRequest<CircleTopicIdListParser> circleTopicsRequest = new CircleTopicsRequest(circleId, tag, page, newPageCount, callback);
        circleTopicsRequest.execute();
        return circleTopicsRequest;
    }

    /**
     * Starts a SubjectSetTopRequest carrying tag with the int flag 1; requestCircleDescription
     * builds the same request class with flag 0, so apart from the text, that flag is the only
     * difference between the two calls.
     */
    public ApiRequest<String> requestCircleTag(String circleId, String tag, ResultCallback<String> callback) {
        ApiRequest<String> subjectSetTopRequest = new SubjectSetTopRequest(circleId, tag, 1, callback);
        subjectSetTopRequest.execute();
        return subjectSetTopRequest;
    }

    public ApiRequest<String> requestCircleDescription(String circleId, String description, ResultCallback<String> callback) {
        ApiRequest<String> subjectSetTopRequest = new SubjectSetTopRequest(circleId, description, 0, callback);
        subjectSetTopRequest.execute();
        return subjectSetTopRequest;
    }

    /**
     * Sends name, description, tag and cover together in one SubjectEditRequest for circleId.
     */
    public ApiRequest<String> requestCircleUpdate(String circleId, String name, String descriptiong, String tag, String cover, ResultCallback<String> callback) {
        ApiRequest<String> subjectEditRequest = new SubjectEditRequest(circleId, name, descriptiong, tag, cover, callback);
        subjectEditRequest.execute();
        return subjectEditRequest;
    }

    /**
     * Starts a CreatedCircleListRequest paged by max and sinceId; RepositoryManager passes a
     * CachingCallback here so the list can be processed by a database task before delivery.
     */
    ApiRequest<List<CircleItem>> requestCircleItems(String uid, int max, long sinceId, ResultCallback<List<CircleItem>> callback) {
        ApiRequest<List<CircleItem>> createdCircleListRequest = new CreatedCircleListRequest(uid, max, sinceId, callback);
        createdCircleListRequest.execute();
        return createdCircleListRequest;
    }

    /**
     * Same paging as requestCircleItems, but through a JoinedCircleListRequest.
     */
    ApiRequest<List<CircleItem>> requestParticipatedItems(String uid, int max, long sinceId, ResultCallback<List<CircleItem>> callback) {
        ApiRequest<List<CircleItem>> joinedCircleListRequest = new JoinedCircleListRequest(uid, max, sinceId, callback);
        joinedCircleListRequest.execute();
        return joinedCircleListRequest;
    }

    /**
     * Starts a CircleSearchRequest keyed only by uid, with no paging arguments.
     */
    ApiRequest<List<CircleItem>> requestParticipatedCircles(String uid, ResultCallback<List<CircleItem>> callback) {
        ApiRequest<List<CircleItem>> circleSearchRequest = new CircleSearchRequest(uid, callback);
        circleSearchRequest.execute();
        return circleSearchRequest;
    }

    /**
     * Starts a CircleBulletinListRequest whose list elements are CircleNotice objects, paged by an
     * int page.
     */
    ApiRequest<List<CircleNotice>> requestCircleMemberList(String circleId, String uid, String tag, int page, ResultCallback<List<CircleNotice>> callback) {
        ApiRequest<List<CircleNotice>> noticeRequest = new CircleBulletinListRequest(circleId, uid, tag, page, callback);
        noticeRequest.execute();
        return noticeRequest;
    }

    /**
     * Starts a BulletinDeleteRequest built from circleId, text and uid, in that order.
     */
    ApiRequest<String> requestCircleJoin(String circleId, String text, String uid, ResultCallback<String> callback) {
        ApiRequest<String> deleteRequest = new BulletinDeleteRequest(circleId, text, uid, callback);
        deleteRequest.execute();
        return deleteRequest;
    }

    /**
     * Starts a BulletinPublishRequest built from circleId, text and uid;
     * RepositoryManager.fetchCircleTag passes its bid as the text argument.
     */
    ApiRequest<String> requestCircleLeave(String circleId, String text, String uid, ResultCallback<String> callback) {
        ApiRequest<String> publishRequest = new BulletinPublishRequest(circleId, text, uid, callback);
        publishRequest.execute();
        return publishRequest;
    }

    /**
     * Starts a BulletinReadRequest from circleId, uid and bid;
     * RepositoryManager.fetchCircleDescription supplies its text as uid and its uid as bid.
     */
    ApiRequest<String> requestCircleReport(String circleId, String uid, String bid, ResultCallback<String> callback) {
        ApiRequest<String> readRequest = new BulletinReadRequest(circleId, uid, bid, callback);
        readRequest.execute();
        return readRequest;
    }
}
