/*
 * Reports user actions in the app as named custom events. Each static method builds a new HashMap
 * of parameters and fills fixed keys with the caller's values or with literal strings. It then
 * passes the event name and the map to ReYun.INSTANCE.trackCustomEvent. The nested classes only
 * group these methods by feature area and hold string constants for event names, parameter keys
 * and values; they keep no other state, and no method here needs another to be called first. Some
 * methods also write a debug line through NeoLog.debug afterwards. Values go into the map as
 * given, so ints and longs are boxed and null strings are stored as null, except where a method
 * drops an empty source.
 */
package cn.dradaria.neoshare.umeng;

import android.content.Context;
import android.text.TextUtils;

import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.network.request.api.SearchBaseRequest;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Outer holder only: it declares no fields or methods of its own, and all reporting goes through
 * the static nested classes below, which are called without creating any instance.
 */
public class EventTracker {

    /**
     * Both methods send the event name "register" with the same two keys, user_id and
     * account_type, so mobileRegister(ctx, id) produces exactly the map that trackRegister(ctx,
     * "mobile", id) does.
     */
    public static class RegisterEvents {

        /**
         * 注册
         * @param context
         */
        public static void mobileRegister(Context context, String userId) {
            // The account type is fixed to "mobile" here, while trackRegister() takes it from the
            // caller.
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("user_id", userId);
            param.put("account_type", "mobile");
            ReYun.INSTANCE.trackCustomEvent(context, "register", param);
        }

        /**
         * 注册
         * @param context
         */
        public static void trackRegister(Context context, String accountType, String userId) {
            // accountType is stored without any check; a null or unexpected string goes into the
            // map as it is, since HashMap accepts null values.
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("user_id", userId);
            param.put("account_type", accountType);
            ReYun.INSTANCE.trackCustomEvent(context, "register", param);
        }

    }

    /**
     * All three methods report the event name "login" and differ only in the account_type literal
     * ("email", "mobile" or "qq"), so that value is what tells the three apart in the reported
     * data.
     */
    public static class LoginEvents {
        public static void trackLoginEmail(Context context, String userId) {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("user_id", userId);
            param.put("account_type", "email");
            ReYun.INSTANCE.trackCustomEvent(context, "login", param);
        }

        public static void trackLoginMobile(Context context, String userId) {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("user_id", userId);
            param.put("account_type", "mobile");
            ReYun.INSTANCE.trackCustomEvent(context, "login", param);
        }

        /**
         * qq登录, accountId 不参与统计
         *
         * @param context
         */
        public static void trackLoginQq(Context context, String accountId, String userId) {
            Map<String, Object> qqParam = new HashMap<String, Object>();
            qqParam.put("user_id", userId);
            qqParam.put("account_type", "qq");
            ReYun.INSTANCE.trackCustomEvent(context, "login", qqParam);
        }
    }

    /**
     * Holds the event names, parameter keys and literal values for the publish flow. The methods
     * read these fields instead of repeating literals, so feedIdKey is shared by trackAddLabel,
     * trackPublishSuccess and trackPublishFailure. FavorEvents, CommentEvents, StoreEvents and
     * ShareEvents write the same text "feed_id" as a literal and are not tied to this field.
     */
    public static class PublishEvents {
        public static String publishPageEvent = "publish_page";
        public static String addPositionEvent = "add_position";
        public static String addLabelEvent = "add_label";
        public static String saveDraftEvent = "save_draft";
        public static String publishSuccessEvent = "publish_success";
        public static String publishFailureEvent = "publish_failure";
        public static String positionKey = "position";
        public static String feedIdKey = "feed_id";
        public static String tagInfoKey = "tag_info";
        public static String labelCountKey = "label_count";
        public static String buttonNameKey = "button_name";
        public static String FEED_TYPE = "feed_type";
        public static String NETWORK_STATE = "network_state";
        public static String FAILURE_CODE = "failure_code";
        /**
         * trackSaveDraft does not choose between saveDraftValue and noSaveDraftValue itself; it
         * stores whatever buttonName the caller passes under button_name.
         */
        public static String saveDraftValue = "save_draft";
        public static String noSaveDraftValue = "no_save_draft";
        public static String pageNameKey = "page_name";

        /**
         * 进入发布页面
         * @param context
         */
        public static void trackPublishPage(Context context) {
            // The page name is a fixed literal, so every call sends the same one-entry map under
            // publish_page; the same literal is repeated by hand in the debug line below.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(pageNameKey, "publish_feed_page");
            ReYun.INSTANCE.trackCustomEvent(context, publishPageEvent, params);
            // The debug line runs only after trackCustomEvent returns, so if that call throws,
            // nothing is logged here.
            NeoLog.debug("ReYun", "page name: " +  "publish_feed_page");
        }

        /**
         * 添加地理位置信息
         * @param context
         * @param position
         */
        public static void trackAddPosition(Context context, String position) {
            // position is put without a check, so an empty or null location is reported as that
            // value rather than being left out, unlike the DiscoverEvents methods that test their
            // source with TextUtils.isEmpty.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(positionKey, position);
            ReYun.INSTANCE.trackCustomEvent(context, addPositionEvent, params);
            NeoLog.debug("ReYun", "addPosition: "  + position);
        }

        /**
         * 添加标签事件
         *
         * @param context
         * @param feedId
         * @param tagInfo
         * @param labelCount 个数
         */
        public static void trackAddLabel(Context context, String feedId, String tagInfo, int labelCount) {
            // labelCount is boxed to an Integer while feedId and tagInfo stay strings; for example
            // (ctx, "f1", "t", 3) reports add_label with feed_id "f1", tag_info "t" and
            // label_count 3.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(feedIdKey, feedId);
            params.put(tagInfoKey, tagInfo);
            params.put(labelCountKey, labelCount);
            ReYun.INSTANCE.trackCustomEvent(context, addLabelEvent, params);
            NeoLog.debug("ReYun", "addLabel: " +  " FeedId: " + feedId + "TagInfo: " + tagInfo + "labelCount: " + labelCount);
        }

        /**
         * 保存草稿
         * @param context
         * @param buttonName
         */
        public static void trackSaveDraft(Context context, String buttonName) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(buttonNameKey, buttonName);
            ReYun.INSTANCE.trackCustomEvent(context, saveDraftEvent, params);
            NeoLog.debug("ReYun", "saveDraft: buttonName: " + buttonName);
        }

        /**
         * 发表成功
         * @param context
         * @param feedId
         */
        public static void trackPublishSuccess(Context context, String FeedType, String feedId, String NetWorkState) {
            // Here the parameter is named FeedType, so the bare FEED_TYPE below still means the
            // static key field; in trackPublishFailure the parameter name hides that field
            // instead.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(FEED_TYPE, FeedType);
            params.put(feedIdKey, feedId);
            params.put(NETWORK_STATE, NetWorkState);
            ReYun.INSTANCE.trackCustomEvent(context, publishSuccessEvent, params);
            NeoLog.debug("ReYun", "publishSuccess: " + "FeedType: " + FeedType + "FeedId: " + feedId + "NetWorkState: " + NetWorkState);
        }

        /**
         * 发表失败
         * @param context
         * @param feedId
         * @param failureCode
         */
        public static void trackPublishFailure(Context context, String FEED_TYPE, String feedId, String NETWORK_STATE, String failureCode) {
            // The parameters FEED_TYPE and NETWORK_STATE have the same names as the static key
            // fields and hide them inside this method. That is why the keys are written as
            // PublishEvents.FEED_TYPE and PublishEvents.NETWORK_STATE, while a bare FEED_TYPE here
            // means the caller's value. Dropping a qualifier would put the value in as the key
            // without any compile error.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(PublishEvents.FEED_TYPE, FEED_TYPE);
            params.put(PublishEvents.feedIdKey, feedId);
            params.put(PublishEvents.NETWORK_STATE, NETWORK_STATE);
            params.put(PublishEvents.FAILURE_CODE, failureCode);
            ReYun.INSTANCE.trackCustomEvent(context, publishFailureEvent, params);
            // In this log line the bare FEED_TYPE and NETWORK_STATE are the method's parameters,
            // so the caller's values are printed, not the key names.
            NeoLog.debug("ReYun", "publishFail: " + "FEED_TYPE: " + FEED_TYPE + "feedId: " + feedId + "NetWorkState: " + NETWORK_STATE + "failureCode: " + failureCode);
        }

    }

    /**
     * The string constants below are the allowed values for "following_source". trackFollowing() passes
     * whatever string it gets and does not check it against them.
     */
    public static class FollowingEvents {
        public static String followingSourceKey = "following_source";
        public static String followingEvent = "following";
        public static String followingPageRecommendFeed = "following_page_recommend_feed";
        public static String followingPageRecommendUser = "following_page_recommend_user";
        public static String personProfile = "person_profile";
        public static String messageFollowing = "message_following";
        public static String profileFan = "profile_fan";
        public static String feedDetail = "feed_detail";
        public static String albumDetail = "album_detail";
        public static String discoverHotRecommendUser = "discover_hot_recommend_user";
        public static String circleUserList = "circle_user_list";
        public static String searchResult = "search_result";

        /**
         * 关注用户
         *
         * @param context
         * @param followingSource 所在入口
         */
        public static void trackFollowing(Context context, String followingSource) {
            // Only one key is sent: the event records where the follow happened and carries no id
            // of the followed user.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(followingSourceKey, followingSource);
            ReYun.INSTANCE.trackCustomEvent(context, followingEvent, params);
            NeoLog.debug("ReYun", "following: " + "followingSource: " + followingSource);
        }
    }

    /**
     * Several source strings here have the same text as strings in CommentEvents, StoreEvents and
     * FollowingEvents, such as "feed_detail" and "search_result". Each class holds its own field,
     * though, so changing one does not change the others.
     */
    public static class FavorEvents {
        public static String toggleFavorEvent = "toggleFavor";
        public static String toggleSourceKey = "toggle_favor_source";
        public static String followingPageFeed = "following_page_feed";
        public static String feedDetail = "feed_detail";
        public static String albumDetail = "album_detail";
        public static String discoverHotRecommendFeed = "discover_hot_recommend_feed";
        public static String circleDetailPhoto = "circle_detail_photo";
        public static String circleTopicDetail = "circle_topic_detail";
        public static String creditNewPhoto = "credit_new_photo";
        public static String creditPrettyPhoto = "credit_pretty_photo";
        public static String searchResult = "search_result";

        /**
         * The same event name "toggleFavor" is sent for both directions of the toggle; the map
         * holds only the source and feed_id, with no flag saying whether the item was favored or
         * unfavored.
         */
        public static void trackToggleFavor(Context context, String toggleSource, String feedId) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(toggleSourceKey, toggleSource);
            params.put("feed_id", feedId);
            ReYun.INSTANCE.trackCustomEvent(context, toggleFavorEvent, params);
            NeoLog.debug("ReYun", "toggleFavor: " + "toggleSource: " + toggleSource);
        }
    }

    /**
     * Feed comments and album comments are reported under separate event names, commentFeed and
     * commentAlbum, both keyed by comment_source.
     */
    public static class CommentEvents {
        public static String commentFeedEvent = "commentFeed";
        public static String commentAlbumEvent = "commentAlbum";
        public static String commentSourceKey = "comment_source";
        public static String followingPageFeed = "following_page_feed";
        public static String feedDetail = "feed_detail";
        public static String albumDetail = "album_detail";
        public static String circleTopicDetail = "circle_topic_detail";
        public static String photoDetailRemark = "photo_detail_remark";
        public static String searchResult = "search_result";

        public static void trackCommentFeed(Context context, String commentSource, String feedId) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(commentSourceKey, commentSource);
            params.put("feed_id", feedId);
            ReYun.INSTANCE.trackCustomEvent(context, commentFeedEvent, params);
            NeoLog.debug("ReYun", "commentFeed: " + "commentSource: " + commentSource);
        }

        /**
         * Unlike trackCommentFeed, this sends no feed_id, so the reported map holds comment_source
         * alone.
         */
        public static void trackCommentAlbum(Context context, String commentSource) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(commentSourceKey, commentSource);
            ReYun.INSTANCE.trackCustomEvent(context, commentAlbumEvent, params);
            NeoLog.debug("ReYun", "commentAlbum: " + "commentSource: " + commentSource);
        }
    }

    /**
     * Same shape as the favor and feed-comment events: a source key plus a literal "feed_id" key,
     * sent under the event name "store".
     */
    public static class StoreEvents {
        public static String storeEvent = "store";
        public static String storeSourceKey = "store_source";
        public static String followingPageFeed = "following_page_feed";
        public static String feedDetail = "feed_detail";
        public static String circleTopicDetail = "circle_topic_detail";
        public static String searchResult = "search_result";

        public static void trackStore(Context context, String storeSource, String feedId) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(storeSourceKey, storeSource);
            params.put("feed_id", feedId);
            ReYun.INSTANCE.trackCustomEvent(context, storeEvent, params);
            NeoLog.debug("ReYun", "store: " + "storeSource: " + storeSource);
        }
    }

    /**
     * Three event names share the generic key "source" held in sourceKey. delete_topic is sent by
     * two methods, which differ only in where the source value comes from.
     */
    public static class TopicEvents {
        public static String joinTopicEvent = "join_circle_topic";
        public static String deleteTopicEvent = "delete_topic";
        public static String stickTopicEvent = "stick_topic";
        public static String circleTopicNameKey = "circle_topic_name";
        public static String joinMethodKey = "join_method";
        public static String publishFeedValue = "publish_feed";
        /**
         * publishFeedValue, circleTopicDetail, circleDetail and feedDetailMore are plain public
         * strings for callers to pass; no method here compares its arguments to them.
         */
        public static String circleTopicDetail = "circle_topic_detail";
        public static String circleDetail = "circle_detail";
        public static String sourceKey = "source";
        public static String topicDetailMore = "topic_detail_more";
        public static String feedDetailMore = "feed_detail_more";

        /**
         * 加入话题
         *
         * @param circleTopicName
         * @param joinMethod
         */
        public static void trackJoinTopic(Context context, String circleTopicName, String joinMethod) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(circleTopicNameKey, circleTopicName);
            params.put(joinMethodKey, joinMethod);
            ReYun.INSTANCE.trackCustomEvent(context, joinTopicEvent, params);
            NeoLog.debug("ReYun", "joinTopic: " + "joinMethod: " + joinMethod + "circleTopicName: " + circleTopicName);
        }

        /**
         * 将feed从圈子话题中删除
         * @param context
         */
        public static void trackRemoveFeedFromTopic(Context context, String source) {
            // Reports under delete_topic, the same event name that trackDeleteTopic uses; the
            // caller-chosen source value is the only thing in the data that separates the two.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(sourceKey, source);
            ReYun.INSTANCE.trackCustomEvent(context, deleteTopicEvent, params);
            NeoLog.debug("ReYun", "removeFeedFromCircleTopic: " + "source: " + source);
        }

        /**
         * 从圈子话题详情删除话题
         *
         * @param context
         */
        public static void trackDeleteTopic(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            // source is fixed to topicDetailMore ("topic_detail_more"), so this method cannot
            // report a deletion from anywhere else; trackRemoveFeedFromTopic takes the source from
            // the caller.
            params.put(sourceKey, topicDetailMore);
            ReYun.INSTANCE.trackCustomEvent(context, deleteTopicEvent, params);
            NeoLog.debug("ReYun", "deleteTopic: " + "topic_detail_more");
        }

        /**
         * 话题置顶
         * @param context
         */
        public static void trackStickTopic(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            // Also uses topicDetailMore as its fixed source, but reports under the separate event
            // name stick_topic.
            params.put(sourceKey, topicDetailMore);
            ReYun.INSTANCE.trackCustomEvent(context, stickTopicEvent, params);
            NeoLog.debug("ReYun", "stickTopic: " + "topic_detail_more");
        }

    }

    /**
     * Every method here stamps three common fields: appVersion from ApiConfig.configRevision,
     * searchVersion from SearchBaseRequest.searchVersion, and eventTime from
     * System.currentTimeMillis(). All three are read at call time, so eventTime is when the method
     * runs, in milliseconds since the epoch, boxed as a Long.
     */
    public static class SearchEvents {
        public static void trackSearch(Context context, String keyWord, String businessName) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("appVersion", ApiConfig.configRevision);
            params.put("searchVersion", SearchBaseRequest.searchVersion);
            params.put("eventTime", System.currentTimeMillis());
            params.put("keyword", keyWord);
            params.put("businessName", businessName);
            ReYun.INSTANCE.trackCustomEvent(context, "search", params);
            // The debug line prints only the event label, without the keyword or business name.
            NeoLog.debug("ReYun", "search: " );
        }

        public static void trackSearchClick(Context context, String keyword, String resourceId, String resourceName, int position, String businessName, String clickType, String resultType, long intervalTime) {
            // Carries all the search fields plus the clicked resource. position goes in as an
            // Integer and intervalTime as a Long, both stored as given with no range check, so a
            // caller's -1 or 0 is reported unchanged.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("appVersion", ApiConfig.configRevision);
            params.put("searchVersion", SearchBaseRequest.searchVersion);
            params.put("eventTime", System.currentTimeMillis());
            params.put("keyword", keyword);
            params.put("resourceId", resourceId);
            params.put("resourceName", resourceName);
            params.put("position", position);
            params.put("businessName", businessName);
            params.put("clickType", clickType);
            params.put("resultType", resultType);
            params.put("intervalTime", intervalTime);
            ReYun.INSTANCE.trackCustomEvent(context, "searchClick", params);
            NeoLog.debug("Reyun", "searchClick");
        }

        public static void trackRecommendClick(Context context, String resourceId, String resourceName, int position, String businessName, String clickType, String resultType, long intervalTime) {
            // Builds the same map as trackSearchClick minus the keyword key, and reports it under
            // recommendClick.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("appVersion", ApiConfig.configRevision);
            params.put("searchVersion", SearchBaseRequest.searchVersion);
            params.put("eventTime", System.currentTimeMillis());
            params.put("resourceId", resourceId);
            params.put("resourceName", resourceName);
            params.put("position", position);
            params.put("businessName", businessName);
            params.put("clickType", clickType);
            params.put("resultType", resultType);
            params.put("intervalTime", intervalTime);
            ReYun.INSTANCE.trackCustomEvent(context, "recommendClick", params);
            NeoLog.debug("Reyun", "recommendClick");
        }

        /**
         * 资源展示
         */
        public static void trackResourceShow(Context context, String keyword, String resourceId, String resourceName, int position, String businessName, String source, String result_type) {
            // Uses the key "source" where the click methods use "clickType", and stores the
            // result_type parameter under the camel-case key "resultType", the same key the click
            // events use. No debug line is written for this event.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("appVersion", ApiConfig.configRevision);
            params.put("searchVersion", SearchBaseRequest.searchVersion);
            params.put("eventTime", System.currentTimeMillis());
            params.put("keyword", keyword);
            params.put("resourceId", resourceId);
            params.put("resourceName", resourceName);
            params.put("position", position);
            params.put("businessName", businessName);
            params.put("source", source);
            params.put("resultType", result_type);
            ReYun.INSTANCE.trackCustomEvent(context, "resourceShow", params);
        }
    }

    /**
     * trackViewBigPhoto always reports viewBigPhotoEvent. The other three strings are not event
     * names it can pick; any of them reaches the map only if a caller passes it as source.
     * sourceKey has the same text as TopicEvents.sourceKey, but the two fields are separate.
     */
    public static class ViewPhotoEvents {
        public static String viewBigPhotoEvent = "event_name_view_big_photo";
        public static String followingListEvent = "following_list";
        public static String searchListEvent = "search_list";
        public static String feedDetailEvent = "feed_detail";
        public static String sourceKey = "source";

        public static void trackViewBigPhoto(Context context, String source) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(sourceKey, source);
            // page_name is a fixed literal and does not depend on source.
            params.put("page_name", "viewMutiPhoto");
            ReYun.INSTANCE.trackCustomEvent(context, viewBigPhotoEvent, params);
            NeoLog.debug("ReYun", "ViewBigPhoto: " + source);
        }
    }

    /**
     * Each method reports one page visit as a single event carrying a literal page_name and the
     * caller's start and end times. Both times are boxed to Long and stored as given: their order
     * is not checked and no duration is computed here. With start 1000 and end 4000, for example,
     * the event holds those two numbers, not 3000.
     */
    public static class FeedListEvents {
        /**
         * 热门页面
         *
         * @param context
         * @param startTime
         * @param endTime
         */
        public static void trackBrowseHotPage(Context context, long startTime, long endTime) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("page_name", "hot_page");
            params.put("end_time", endTime);
            params.put("start_time", startTime);
            ReYun.INSTANCE.trackCustomEvent(context, "browse_hot_page", params);
        }

        /**
         * 广场页面
         *
         * @param context
         * @param startTime
         * @param endTime
         */
        public static void trackBrowseSquarePage(Context context, long startTime, long endTime) {
            // Identical to trackBrowseHotPage apart from the page_name and event name literals.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("page_name", "square_page");
            params.put("end_time", endTime);
            params.put("start_time", startTime);
            ReYun.INSTANCE.trackCustomEvent(context, "browse_square_page", params);
        }

        /**
         * 搜索页面
         *
         * @param context
         * @param startTime
         * @param endTime
         */
        public static void trackBrowseSearchPage(Context context, long startTime, long endTime) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("page_name", "search_page");
            params.put("end_time", endTime);
            params.put("start_time", startTime);
            ReYun.INSTANCE.trackCustomEvent(context, "browse_search_page", params);
        }
    }

    /**
     * Same start and end time shape as FeedListEvents, with the page names following_page and
     * circleTrends_page.
     */
    public static class FollowingPageEvents {
        /**
         * 关注页面
         */
        public static void browseFollowingPage(Context context, long startTime, long endTime) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("page_name", "following_page");
            params.put("end_time", endTime);
            params.put("start_time", startTime);
            ReYun.INSTANCE.trackCustomEvent(context, "browse_following_page", params);
        }

        /**
         * 圈子动态页面
         */
        public static void trackBrowseCircleTrendsPage(Context context, long startTime, long endTime) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("page_name", "circleTrends_page");
            params.put("end_time", endTime);
            params.put("start_time", startTime);
            ReYun.INSTANCE.trackCustomEvent(context, "browse_circleTrends_page", params);
        }
    }

    /**
     * 发现界面
     */
    public static class DiscoverEvents {
        /**
         * 广告条
         * @param context
         * @param bannerType
         * @param bannerName
         * @param bannerPos
         */
        public static void trackClickBanner(Context context, int bannerType, String bannerName, int bannerPos) {
            // bannerType and bannerPos are ints boxed to Integer and bannerName is a string. No
            // range check is made, so the position is reported in whatever base the caller counts
            // from.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("banner_type", bannerType);
            params.put("banner_name", bannerName);
            params.put("banner_pos", bannerPos);
            ReYun.INSTANCE.trackCustomEvent(context, "click_banner", params);
        }

        /**
         * 热门tag
         *
         * @param context
         * @param startTime
         * @param endTime
         * @param source
         */
        public static void trackBrowseHotLabel(Context context, long startTime, long endTime, String source) {
            // The times are always stored, but source is added only when TextUtils.isEmpty finds
            // it neither null nor empty. For source "" or null the event has no source key at all,
            // rather than an empty or null value.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("start_time", startTime);
            params.put("end_time", endTime);
            if (!TextUtils.isEmpty(source)) {
                params.put("source", source);
            }
            params.put("page_name", "hot_label_page");
            ReYun.INSTANCE.trackCustomEvent(context, "browse_hot_label", params);
        }

        /**
         * 摄影技巧页面
         * @param context
         * @param startTime
         * @param endTime
         */
        public static void browseCameraSkill(Context context, long startTime, long endTime) {
            // Built like the other browse methods, but it takes no source, so the map always holds
            // exactly page_name, start_time and end_time.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("page_name", "camera_skill_page");
            params.put("start_time", startTime);
            params.put("end_time", endTime);
            ReYun.INSTANCE.trackCustomEvent(context, "browse_camera_skill", params);
        }

        /**
         * 附近好拍页面
         *
         * @param context
         * @param startTime
         * @param endTime
         */
        public static void trackBrowseNearbyPrettyPhoto(Context context, long startTime, long endTime) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("page_name", "nearby_pretty_photo");
            params.put("start_time", startTime);
            params.put("end_time", endTime);
            ReYun.INSTANCE.trackCustomEvent(context, "browse_nearby_pretty_photo", params);
        }

        /**
         * 比赛列表页面
         *
         * @param context
         * @param startTime
         * @param endTime
         * @param source
         */
        public static void trackBrowseContestList(Context context, long startTime, long endTime, String source) {
            // Follows the same optional-source rule as trackBrowseHotLabel: an empty or null
            // source leaves the key out of the map.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("page_name", "contest_list");
            params.put("start_time", startTime);
            params.put("end_time", endTime);
            if (!TextUtils.isEmpty(source)) {
                params.put("source", source);
            }
            ReYun.INSTANCE.trackCustomEvent(context, "browse_contest_list", params);
        }
    }

    /**
     * The three share methods all report the event name "share", but each puts a different key
     * next to feed_id: share_type, share_channel or share_source. Each call sends its own event,
     * so recording a share's type, channel and source takes three calls and produces three share
     * events, each holding one of those keys.
     */
    public static class ShareEvents {
        /**
         * 按分享类型统计
         *
         * @param context
         * @param shareType
         * @param feedId
         */
        public static void trackShare(Context context, String shareType, String feedId) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("share_type", shareType);
            params.put("feed_id", feedId);
            ReYun.INSTANCE.trackCustomEvent(context, "share", params);
        }

        /**
         * 按分享渠道统计
         *
         * @param context
         * @param shareChannel
         * @param feedId
         */
        public static void trackShareByChannel(Context context, String shareChannel, String feedId) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("share_channel", shareChannel);
            params.put("feed_id", feedId);
            ReYun.INSTANCE.trackCustomEvent(context, "share", params);
        }

        /**
         * 按分享来源统计
         * @param context
         * @param shareSource
         * @param feedId
         */
        public static void trackShareBySource(Context context, String shareSource, String feedId) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("share_source", shareSource);
            params.put("feed_id", feedId);
            ReYun.INSTANCE.trackCustomEvent(context, "share", params);
        }

        /**
         * These two methods sit in ShareEvents but report their own event names,
         * browse_select_image and select_file, and send no feed_id.
         */
        public static void trackBrowseSelectImage(Context context, String source) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("source", source);
            ReYun.INSTANCE.trackCustomEvent(context, "browse_select_image", params);
        }

        public static void trackSelectFile(Context context, String source, int num) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("source", source);
            // num is boxed to an Integer and stored as given, including zero or negative counts.
            params.put("num", num);
            ReYun.INSTANCE.trackCustomEvent(context, "select_file", params);
        }
    }

    /**
     * Confirm and cancel are separate event names that each also carry a submit_type literal, so
     * the user's choice can be read from either the event name or that key.
     */
    public static class UpdateEvents {
        public static void trackUpdateConfirm(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("submit_type", "submit_confirm");
            ReYun.INSTANCE.trackCustomEvent(context, "update_confirm", params);
        }

        public static void trackUpdateCancel(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("submit_type", "submit_cancel");
            ReYun.INSTANCE.trackCustomEvent(context, "update_cancel", params);
        }
    }

    /**
     * Every method here takes only a context and uses only literal values, so each call sends the
     * same fixed one-entry map for its event name.
     */
    public static class LabelEvents {
        public static void trackBrowseNewestLabel(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("page_name", "newest");
            ReYun.INSTANCE.trackCustomEvent(context, "browse_newest_label", params);
        }

        public static void trackBrowseHottestLabel(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("page_name", "hottest");
            ReYun.INSTANCE.trackCustomEvent(context, "browse_hottest_label", params);
        }

        /**
         * Subscribing and unsubscribing send no label id; only the btn_name literal and the event
         * name differ between the two.
         */
        public static void trackSubscribeLabel(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("btn_name", "subscribe");
            ReYun.INSTANCE.trackCustomEvent(context, "subscribe_label", params);
        }

        public static void trackUnsubscribeLabel(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("btn_name", "unsubscribe");
            ReYun.INSTANCE.trackCustomEvent(context, "unsubscribe_label", params);
        }
    }

    /**
     * Page-entry events for the message area. The tab methods store their source without the
     * TextUtils.isEmpty check used in DiscoverEvents, so a null source is put into the map as
     * null.
     */
    public static class MessageEvents {
        /**
         * 进入消息页面
         */
        public static void browseMessage(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("page_name", "message");
            ReYun.INSTANCE.trackCustomEvent(context, "browse_message", params);
        }

        /**
         * 进入通知页面
         */
        public static void trackBrowseNotice(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("page_name", "notice");
            ReYun.INSTANCE.trackCustomEvent(context, "browse_notice", params);
        }

        /**
         * 消息页面, 关注消息
         */
        public static void trackBrowseFollowMessage(Context context, String source) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("source", source);
            ReYun.INSTANCE.trackCustomEvent(context, "browse_follow_message", params);
        }

        /**
         * 消息页面, 粉丝消息
         */
        public static void trackBrowseFanMessage(Context context, String source) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("source", source);
            ReYun.INSTANCE.trackCustomEvent(context, "browse_fan_message", params);
        }

        /**
         * 消息页面, 圈子消息
         */
        public static void trackBrowseCircleMessage(Context context, String source) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("source", source);
            ReYun.INSTANCE.trackCustomEvent(context, "browse_circle_message", params);
        }

        /**
         * 消息页面, @消息
         */
        public static void trackBrowseAtMessage(Context context, String source) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("source", source);
            ReYun.INSTANCE.trackCustomEvent(context, "browse_at_message", params);
        }

        /**
         * 消息页面,私信
         */
        public static void trackBrowseImMessage(Context context, String source) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("source", source);
            ReYun.INSTANCE.trackCustomEvent(context, "browse_im_message", params);
        }

        /**
         * 通知 notice detail
         */
        public static void trackBrowseNoticeDetail(Context context, String noticeName, int noticeId, String noticeType, int userId, String source) {
            // noticeId and userId are ints boxed to Integer, while RegisterEvents and LoginEvents
            // send user_id as a String, so the same key carries different value types across
            // events.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("notice_name", noticeName);
            params.put("notice_id", noticeId);
            params.put("notice_type", noticeType);
            params.put("user_id", userId);
            params.put("source", source);
            ReYun.INSTANCE.trackCustomEvent(context, "browse_notice_detail", params);
        }
    }

    /**
     * Each method sends one literal parameter under its own event name. The me_ and ta_ variants
     * are separate event names with separate page_name literals; nothing here chooses between
     * them, because the caller picks the method.
     */
    public static class ProfileEvents {
        public static void trackBrowseSetting(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("page_name", "setting");
            ReYun.INSTANCE.trackCustomEvent(context, "browse_setting", params);
        }

        public static void trackBrowseMeFollowers(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("page_name", "me_followers");
            ReYun.INSTANCE.trackCustomEvent(context, "browse_me_followers", params);
        }

        public static void trackBrowseMeFans(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("page_name", "me_fans");
            ReYun.INSTANCE.trackCustomEvent(context, "browse_me_fans", params);
        }

        public static void trackBrowseTaFollowers(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("page_name", "ta_followers");
            ReYun.INSTANCE.trackCustomEvent(context, "browse_ta_followers", params);
        }

        public static void trackBrowseTaFans(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("page_name", "ta_fans");
            ReYun.INSTANCE.trackCustomEvent(context, "browse_ta_fans", params);
        }

        public static void trackClickTaIm(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("btn_name", "ta_im");
            ReYun.INSTANCE.trackCustomEvent(context, "click_ta_im", params);
        }
    }

    public static class CreditMallEvents {
        public static void trackBrowseCreditMall(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("page_name", "credit_mall");
            ReYun.INSTANCE.trackCustomEvent(context, "browse_credit_mall", params);
        }
    }

    /**
     * Both methods use the key button_name with fixed literals: the rule button reports under
     * browse_contest_rule and the participate button under participate_contest.
     */
    public static class ContestEvents {
        public static void trackContestRule(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("button_name", "click_contest_rule_button");
            ReYun.INSTANCE.trackCustomEvent(context, "browse_contest_rule", params);
        }

        public static void trackParticipate(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("button_name", "participate_contest");
            ReYun.INSTANCE.trackCustomEvent(context, "participate_contest", params);
        }
    }

    /**
     * feed详情
     */
    public static class FeedDetailEvents {
        /**
         * Follows the same optional-source rule as DiscoverEvents.trackBrowseHotLabel but adds no
         * page_name, so the map holds only the two times and, when it is non-empty, source.
         */
        public static void browseFeedDetail(Context context, long startTime, long endTime, String source) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("start_time", startTime);
            params.put("end_time", endTime);
            if (!TextUtils.isEmpty(source)) {
                params.put("source", source);
            }
            ReYun.INSTANCE.trackCustomEvent(context, "browse_feed_detail", params);
        }
    }


    /**
     * Each method reports a button tap as one event whose name and button_name are both fixed
     * literals; none of them carries a circle id.
     */
    public static class CircleActions {
        public static void trackApplyOwner(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("button_name", "apply_for_circle_owner_button");
            ReYun.INSTANCE.trackCustomEvent(context, "click_apply_for_circle_owner", params);
        }

        public static void trackCreateCircle(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("button_name", "click_create_circle_button");
            ReYun.INSTANCE.trackCustomEvent(context, "click_create_circle", params);
        }

        public static void trackApplyJoin(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("button_name", "click_apply_to_join_button");
            ReYun.INSTANCE.trackCustomEvent(context, "click_apply_to_join", params);
        }
    }

    /**
     * 圈主相关事件
     */
    public static class CircleOwnerEvents {
        /**
         * page_url takes the caller's currentPage, while first_page is always the literal
         * "message_page" whatever page the caller is on. The start and end times are stored as
         * given, as in the other browse methods.
         */
        public static void trackBrowseMemberPage(Context context, long startTime, long endTime, String currentPage) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("start_time", startTime);
            params.put("end_time", endTime);
            params.put("page_name", "circle_member_page");
            params.put("page_url", currentPage);
            params.put("first_page", "message_page");
            ReYun.INSTANCE.trackCustomEvent(context, "browse_circle_member_page", params);
        }

        public static void trackSetOwner(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("button_name", "click_set_circle_owner_button");
            ReYun.INSTANCE.trackCustomEvent(context, "click_set_circle_owner", params);
        }

        public static void trackTransferOwner(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("button_name", "click_transfer_circle_owner_button");
            ReYun.INSTANCE.trackCustomEvent(context, "click_transfer_circle_owner", params);
        }

        /**
         * Named with a click prefix instead of track, but built the same way as trackSetOwner and
         * trackTransferOwner: one fixed button_name under its own event name.
         */
        public static void clickRelieveCircleOwner(Context context) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("button_name", "click_relieve_circle_owner_button");
            ReYun.INSTANCE.trackCustomEvent(context, "click_relieve_circle_owner", params);
        }
    }
}
