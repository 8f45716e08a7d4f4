/*
 * Creates and starts the network requests behind DataRepository2, with one method per content kind
 * and mode. Plain getters build a recommend-type request, or HotUserRequest for users, from the
 * callback alone. The Paged variants build the matching search request from lastId, uid and count.
 * Every method calls execute() before returning, so results reach the given ResultCallback and the
 * returned ApiRequest is a handle on a request already under way. The class holds no state, and
 * its methods are package-private, so only code in this package can start these requests.
 */
package cn.dradaria.neoshare.repository;

import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.request.api.CircleRecommendRequest;
import cn.dradaria.neoshare.network.request.api.CircleSearchRequest;
import cn.dradaria.neoshare.network.request.api.FeedRecommendRequest;
import cn.dradaria.neoshare.network.request.api.FeedSearchRequest;
import cn.dradaria.neoshare.network.request.api.HotUserRequest;
import cn.dradaria.neoshare.network.request.api.LabelRecommendRequest;
import cn.dradaria.neoshare.network.request.api.LabelSearchRequest;
import cn.dradaria.neoshare.network.request.api.TopicRecommendRequest;
import cn.dradaria.neoshare.network.request.api.TopicSearchRequest;
import cn.dradaria.neoshare.network.request.api.UserSearchRequest;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ResultCallback;

import java.util.List;

public class SocialRemoteRepository {

    //--------------------------------------------------------------------------
    // User
    //--------------------------------------------------------------------------
    ApiRequest<List<User>> getUsers(ResultCallback<List<User>> callback) {
        // HotUserRequest receives only the callback; this call neither limits nor pages the
        // result.
        ApiRequest<List<User>> request = new HotUserRequest(callback);
        request.execute();
        return request;
    }

    ApiRequest<List<User>> getUsersPaged(String lastId, int uid, int count, ResultCallback<List<User>> callback) {
        // No check is made on lastId, uid or count; null, zero or negative values reach
        // UserSearchRequest as given.
        ApiRequest<List<User>> request = new UserSearchRequest(lastId, uid, count, callback);
        request.execute();
        return request;
    }

    //--------------------------------------------------------------------------
    // Label
    //--------------------------------------------------------------------------
    ApiRequest<List<NeoLabel>> getLabels(ResultCallback<List<NeoLabel>> callback) {
        // Same create, execute and return order as getUsers. execute() has to run here because
        // DataRepository2 never starts the request itself.
        ApiRequest<List<NeoLabel>> request = new LabelRecommendRequest(callback);
        request.execute();
        return request;
    }

    ApiRequest<List<NeoLabel>> getLabelsPaged(String lastId, int uid, int count, ResultCallback<List<NeoLabel>> callback) {
        // Labels page through LabelSearchRequest with the same three arguments as the other search
        // requests.
        ApiRequest<List<NeoLabel>> request = new LabelSearchRequest(lastId, uid, count, callback);
        request.execute();
        return request;
    }

    //--------------------------------------------------------------------------
    // Feed
    //--------------------------------------------------------------------------
    ApiRequest<List<Feed>> getFeeds(ResultCallback<List<Feed>> callback) {
        // Feeds use FeedRecommendRequest in the plain form and FeedSearchRequest when paged.
        ApiRequest<List<Feed>> request = new FeedRecommendRequest(callback);
        request.execute();
        return request;

    }

    ApiRequest<List<Feed>> getFeedsPaged(String lastId, int uid, int count, ResultCallback<List<Feed>> callback) {
        ApiRequest<List<Feed>> request = new FeedSearchRequest(lastId, uid, count, callback);
        request.execute();
        return request;
    }

    //--------------------------------------------------------------------------
    // Circle
    //--------------------------------------------------------------------------
    ApiRequest<List<CircleItem>> getCircleItems(ResultCallback<List<CircleItem>> callback) {
        ApiRequest<List<CircleItem>> request = new CircleRecommendRequest(callback);
        request.execute();
        return request;
    }

    ApiRequest<List<CircleItem>> getCircleItemsPaged(String lastId, int uid, int count, ResultCallback<List<CircleItem>> callback) {
        // Circle items page through CircleSearchRequest, the search counterpart of
        // CircleRecommendRequest above.
        ApiRequest<List<CircleItem>> request = new CircleSearchRequest(lastId, uid, count, callback);
        request.execute();
        return request;
    }

    //--------------------------------------------------------------------------
    // Topic
    //--------------------------------------------------------------------------
    ApiRequest<List<CircleTopic>> getCircleTopics(ResultCallback<List<CircleTopic>> callback) {
        ApiRequest<List<CircleTopic>> request = new TopicRecommendRequest(callback);
        request.execute();
        return request;
    }

    ApiRequest<List<CircleTopic>> getCircleTopicsPaged(String lastId, int uid, int count, ResultCallback<List<CircleTopic>> callback) {
        // Topics use TopicSearchRequest; the returned request is already executing when the caller
        // receives it.
        ApiRequest<List<CircleTopic>> request = new TopicSearchRequest(lastId, uid, count, callback);
        request.execute();
        return request;
    }
}
