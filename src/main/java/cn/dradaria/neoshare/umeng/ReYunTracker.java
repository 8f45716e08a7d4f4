/*
 * Reports named analytics events through ReYun.INSTANCE.trackCustomEvent, with one static method
 * per screen view, exposure or user action. Each public method picks a fixed event name and may
 * fill a map of string parameters. It then hands both to the private trackEvent, which logs the
 * name, adds system_type and versionCode entries and forwards the call. Most methods that take
 * values leave out any that are null or empty, while a few put theirs unconditionally.
 * trackPaySuccess alone keeps state between calls, as a boolean stored through SecurePrefs that
 * picks between two event names.
 */
package cn.dradaria.neoshare.umeng;

import android.content.Context;
import android.text.TextUtils;

import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static and the class declares no fields, so a call depends only on its
 * arguments, ApiConfig.configRevision, and, for trackPaySuccess, the stored pay_success flag.
 */
public class ReYunTracker {

  // 最近关注列表：pretty_recommend_album
  public static void trackPrettyAlbumRecommendExposure(final Context context) {
    // No parameters are passed, so trackEvent builds a fresh map and the event carries only the
    // system_type and versionCode entries.
    trackEvent(context, "v2_exposure_pretty_recommend_album", null);
  }

  // 最近关注列表：pretty_recommend_user
  public static void trackPrettyUserRecommendExposure(final Context context) {
    trackEvent(context, "v2_exposure_pretty_recommend_user", null);
  }

  // 推荐列表：follow_following_recommend_feed_author
  public static void trackFollowingRecommendAuthorFollow(final Context context,
      String feedId, String authorId) {
    // The map starts empty and a key is added only when TextUtils.isEmpty is false for its value,
    // so a null or "" argument is dropped rather than sent. With feedId "12" and authorId null,
    // the event carries feed_id=12 plus the two entries trackEvent adds.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(feedId)) {
      params.put("feed_id", feedId);
    }
    if (!TextUtils.isEmpty(authorId)) {
      params.put("author_id", authorId);
    }
    trackEvent(context, "v2_follow_following_recommend_feed_author", params);
  }

  // 为事件参数补充系统类型和版本后上报；params 为空时新建
  private static void trackEvent(final Context context, final String eventName,
      Map<String, Object> params) {
    // The log line is written before any defaults are added, so it records only the event name,
    // and it runs for every call, including those whose params arrive null.
    NeoLog.i("ReYunDataUploadUtilsV2", "trackCustomEventV2 eventName:" + eventName);
    // Only null is replaced; an empty map from a caller is used as is and still receives the two
    // entries below.
    if (params == null) {
      params = new HashMap<>();
    }
    // These puts run after the caller's entries, so a caller key named system_type or versionCode
    // is overwritten. They also write into the caller's own map object, so that map holds them
    // after the call. Example: {feed_id=7} leaves as {feed_id=7, system_type=android,
    // versionCode=configRevision's value}.
    params.put("system_type", "android");
    params.put("versionCode", ApiConfig.configRevision);
    // The event name, the caller's Context and the completed map are passed on together; nothing
    // is returned, so callers get no sign of whether the event was recorded.
    ReYun.INSTANCE.trackCustomEvent(context, eventName, params);
  }

  public static void trackFeedExposure(Context context, String feedId) {
    Map<String, Object> param = new HashMap<>();
    // Unlike the guarded methods, feed_id is put even when feedId is null or empty, so the key is
    // always present and HashMap stores a null value for a null argument.
    param.put("feed_id", feedId);
    trackEvent(context, "v2_feed_exposure", param);
  }

  public static void trackUserReport(Context context, String feedId) {
    // Same shape as trackFeedExposure: feed_id is always present, even when its value is null or
    // "", and only the event name differs.
    Map<String, Object> param = new HashMap<>();
    param.put("feed_id", feedId);
    trackEvent(context, "v2_user_report", param);
  }

  public static void trackDetailsDuration(Context context, String feedId, String duration) {
    Map<String, Object> param = new HashMap<>();
    param.put("feed_id", feedId);
    // duration arrives as a String and is stored without parsing or range checks. Both keys are
    // always present, even when their values are null.
    param.put("duration", duration);
    trackEvent(context, "v2_browse_details_duration", param);
  }

  public static void trackFirstFewFeedBrowse(Context context, String feedId,
      String theFirstFew) {
    Map<String, Object> param = new HashMap<>();
    param.put("feed_id", feedId);
    // the_first_few is stored exactly as given and is never converted to a number, so its format
    // is whatever the caller passes; both keys are put unconditionally.
    param.put("the_first_few", theFirstFew);
    trackEvent(context, "v2_browse_the_first_few_feed", param);
  }

  public static void trackOriginalPhotoSave(Context context, String feedId,
      String photoPosition) {
    Map<String, Object> param = new HashMap<>();
    param.put("feed_id", feedId);
    // photo_position and feed_id are put unconditionally, so an event with a null position still
    // carries the key with a null value.
    param.put("photo_position", photoPosition);
    trackEvent(context, "v2_save_original_photo", param);
  }

  // 点击稍后再说
  public static void trackLaterOnClick(Context context) {
    // A parameterless event, so it carries only the two entries trackEvent adds.
    trackEvent(context, "v2_click_later_on", null);
  }

  // 发现页：个性化推荐Tab-浏览
  public static void trackPersonalityRecommendTabView(Context context, String userId) {
    Map<String, Object> params = new HashMap<>();
    // user_id is optional here; with a null or empty userId the event still fires, carrying only
    // system_type and versionCode.
    if (!TextUtils.isEmpty(userId)) {
      params.put("user_id", userId);
    }
    trackEvent(context, "v2_view_discovery_personalityrecommend_tab", params);
  }

  // 登录注册-浏览
  public static void trackLoginRegisterView(Context context) {
    trackEvent(context, "v2_view_login_register_activity", null);
  }

  // 登录注册-注册成功
  public static void trackRegisterSuccess(Context context, String userId) {
    Map<String, Object> params = new HashMap<>();
    // The key here is uid, whereas the other user events in this class use user_id, so anything
    // reading these events has to look for uid on registration.
    if (!TextUtils.isEmpty(userId)) {
      params.put("uid", userId);
    }
    trackEvent(context, "v2_register_success", params);
  }

  // 消息通知展示
  public static void trackShowMsgNotification(Context context, String msgId, String msgType,
      String userId) {
    Map<String, Object> params = new HashMap<>();
    // These keys are camelCase (msgId, msgType, userId), unlike the snake_case keys used
    // elsewhere, and each is added only when its value is non-empty.
    if (!TextUtils.isEmpty(msgId)) {
      params.put("msgId", msgId);
    }
    if (!TextUtils.isEmpty(msgType)) {
      params.put("msgType", msgType);
    }
    if (!TextUtils.isEmpty(userId)) {
      params.put("userId", userId);
    }
    trackEvent(context, "v2_show_msg_notification", params);
  }

  // 个人页签到
  public static void trackSignInProfileView(Context context) {
    // A parameterless event, sent with only the entries trackEvent adds.
    trackEvent(context, "v2_sign_in_profile_page", null);
  }

  // 我的积分页签到
  public static void trackSignInMyCreditView(Context context) {
    trackEvent(context, "v2_sign_in_mycredit_page", null);
  }

  /**
   * 签到：
   */

  // 签到浮层-曝光
  public static void trackSignDialogExposure(Context context) {
    // The sign-in events in this group take no parameters, so each sends its event name with only
    // system_type and versionCode.
    trackEvent(context, "v2_exposure_sign_dialog", null);
  }

  // 签到浮层-浏览
  public static void trackSignInDialogView(Context context) {
    trackEvent(context, "v2_sign_in_dialog", null);
  }

  // 签到榜-入选作品浏览
  public static void trackSignSelectedView(Context context) {
    trackEvent(context, "v2_view_sign_selected", null);
  }

  // 签到榜-榜单列表浏览
  public static void trackSignListView(Context context) {
    trackEvent(context, "v2_view_sign_list", null);
  }

  /**
   * 商城：
   */

  public static void trackThirdMallView(Context context) {
    // The mall events in this group take no arguments and differ only in their event name.
    trackEvent(context, "v2_view_third_mall", null);
  }

  public static void trackMyOrderView(Context context) {
    trackEvent(context, "v2_view_my_order", null);
  }

  public static void trackMyCouponView(Context context) {
    trackEvent(context, "v2_view_my_coupon", null);
  }

  public static void trackMyWorksView(Context context) {
    trackEvent(context, "v2_view_my_works", null);
  }

  public static void trackMyCartView(Context context) {
    trackEvent(context, "v2_view_my_cart", null);
  }

  public static void trackPaySuccess(Context context) {
    // Reads the stored pay_success flag, defaulting to false when nothing has been stored, so the
    // first call takes the first branch.
    boolean isSuccessed =
        SecurePrefs.getPrivateBoolean(context,
            "pay_success", false);
    if (!isSuccessed) {
      // The event is sent before the flag is stored. Trace: the first call reads false, sends
      // v2_pay_success and stores true; the second and later calls read true and send
      // v2_pay_success_again.
      trackEvent(context, "v2_pay_success", null);
      SecurePrefs.putPrivateBoolean(context, "pay_success",
          true);
    } else {
      // The flag is never reset in this class, so once it is true every later call reports the
      // repeat event.
      trackEvent(context, "v2_pay_success_again", null);
    }
  }

  /**
   * 金币：
   */

  public static void trackGoldCoinsDetailView(Context context) {
    // Like the other gold-coin events in this group, it is parameterless and carries only the
    // defaults added by trackEvent.
    trackEvent(context, "v2_view_my_gold_coins_detail", null);
  }

  public static void trackSetMemoNameClick(Context context) {
    trackEvent(context, "v2_set_user_memo_name", null);
  }

  public static void trackMakeCoinFromSignInClick(Context context) {
    trackEvent(context, "v2_click_make_coin_from_sign_in", null);
  }

  /**
   * 首页：
   */

  // 我关注的作品部分
  public static void trackFirstPageFollowingTabView(final Context context) {
    // No arguments; the event carries only the two default entries.
    trackEvent(context, "v2_view_first_page_following_tab", null);
  }

  public static void trackClickToTop(final Context context) {
    trackEvent(context, "v2_click_to_top", null);
  }

  // 我关注的作品引导
  public static void trackFollowingRecommendExposure(final Context context) {
    trackEvent(context, "v2_exposure_following_recommend_feed", null);
  }

  public static void trackFollowingRecommendFavorite(final Context context, String feedId) {
    // Favorite, comment and feed-detail events for the following-recommend feed share this shape,
    // with an optional feed_id, and are told apart only by event name.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(feedId)) {
      params.put("feed_id", feedId);
    }
    trackEvent(context, "v2_favorite_following_recommend_feed", params);
  }

  public static void trackFollowingRecommendComment(final Context context, String feedId) {
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(feedId)) {
      params.put("feed_id", feedId);
    }
    trackEvent(context, "v2_comment_following_recommend_feed", params);
  }

  public static void trackFollowingRecommendFeedDetail(final Context context, String feedId) {
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(feedId)) {
      params.put("feed_id", feedId);
    }
    trackEvent(context, "v2_view_following_recommend_feed_detail", params);
  }

  // 最近关注部分
  public static void trackPrettyAlbumDetailView(final Context context, String albumName,
      String albumId) {
    // Both album keys are optional and checked on their own, so the event may carry neither, one,
    // or both of them.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(albumName)) {
      params.put("album_name", albumName);
    }
    if (!TextUtils.isEmpty(albumId)) {
      params.put("album_id", albumId);
    }
    trackEvent(context, "v2_view_pretty_recommend_album_detail", params);
  }

  public static void trackPrettyUserFollow(final Context context, String userId) {
    // user_id is added only when userId is non-empty; the event fires either way.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(userId)) {
      params.put("user_id", userId);
    }
    trackEvent(context, "v2_follow_pretty_recommend_user", params);
  }

  public static void trackPrettyUserDetailView(final Context context, String userId) {
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(userId)) {
      params.put("user_id", userId);
    }
    trackEvent(context, "v2_view_pretty_recommend_user_detail", params);
  }

  // 订阅Tab部分
  public static void trackFirstPageSubscribeTabView(final Context context) {
    // A parameterless tab-view event.
    trackEvent(context, "v2_view_first_page_subscribe_tab", null);
  }

  // 影响力圈子部分
  public static void trackFirstPageCircleTabView(final Context context) {
    trackEvent(context, "v2_view_first_page_circle_tab", null);
  }

  /**
   * 发现页：
   */

  // 热门Tab部分
  public static void trackDiscoveryHotTabView(final Context context) {
    // A parameterless tab-view event.
    trackEvent(context, "v2_view_discovery_hot_tab", null);
  }

  public static void trackHighQualityTabView(Context context, String userId) {
    // Same optional user_id rule as trackPersonalityRecommendTabView, under a different event
    // name.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(userId)) {
      params.put("user_id", userId);
    }
    trackEvent(context, "v2_view_discovery_highquality_tab", params);
  }

  public static void trackShareIconClick(Context context) {
    trackEvent(context, "v2_click_share_icon", null);
  }

  /**
   * 消息页：
   */

  // 消息Tab-浏览
  public static void trackMessageTabView(final Context context) {
    // Both message-page events are parameterless and differ only in name.
    trackEvent(context, "v2_view_message_message_tab", null);
  }

  // 通知Tab-浏览
  public static void trackNoticeTabView(final Context context) {
    trackEvent(context, "v2_view_message_notice_tab", null);
  }

  /**
   * 个人页：
   */

  // 自己查看自己的信息
  public static void trackMineProfileView(final Context context, String userId) {
    // The own-profile and others'-profile events share the optional user_id key and are
    // distinguished only by event name.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(userId)) {
      params.put("user_id", userId);
    }
    trackEvent(context, "v2_view_mine_profile_page", params);
  }

  // 查看别人信息
  public static void trackOthersProfileView(final Context context, String userId) {
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(userId)) {
      params.put("user_id", userId);
    }
    trackEvent(context, "v2_view_others_profile_page", params);
  }

  // 我的积分\我的成就
  public static void trackMyCreditView(final Context context) {
    // A parameterless event.
    trackEvent(context, "v2_view_my_credit", null);
  }

  // 点击个人设置
  public static void trackSettingPageClick(final Context context) {
    trackEvent(context, "v2_setting_page_click", null);
  }

  /**
   * 影响力页：
   */

  // 图文详情-查看
  public static void trackFeedDetailView(final Context context, String feedId) {
    // feed_id is optional; a null or empty feedId leaves the key out instead of sending a null
    // value.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(feedId)) {
      params.put("feed_id", feedId);
    }
    trackEvent(context, "v2_view_feed_detail", params);
  }

  public static void trackPhotoDetailView(final Context context, String photoFeedId) {
    Map<String, Object> params = new HashMap<>();
    // photoFeedId is stored under the same feed_id key as in trackFeedDetailView, so the two
    // events are told apart by event name only.
    if (!TextUtils.isEmpty(photoFeedId)) {
      params.put("feed_id", photoFeedId);
    }
    trackEvent(context, "v2_view_photo_detail", params);
  }

  // 所属比赛的图文详情-收藏
  public static void trackContestFeedFavorite(final Context context, String contestName,
      String contestId, String feedId) {
    // Each of the three contest keys is checked on its own, so a missing contest name does not
    // stop contest_id or feed_id from being sent.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(contestName)) {
      params.put("contest_name", contestName);
    }
    if (!TextUtils.isEmpty(contestId)) {
      params.put("contest_id", contestId);
    }
    if (!TextUtils.isEmpty(feedId)) {
      params.put("feed_id", feedId);
    }
    trackEvent(context, "v2_favorite_contest_feed", params);
  }

  // 所属比赛的图文详情-评论
  public static void trackContestFeedComment(final Context context, String contestName,
      String contestId, String feedId) {
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(contestName)) {
      params.put("contest_name", contestName);
    }
    if (!TextUtils.isEmpty(contestId)) {
      params.put("contest_id", contestId);
    }
    if (!TextUtils.isEmpty(feedId)) {
      params.put("feed_id", feedId);
    }
    trackEvent(context, "v2_comment_contest_feed", params);
  }

  // 参加比赛
  public static void trackJoinContest(final Context context, String contestName, String contestId) {
    // Both contest keys are optional; with both empty the event carries only the defaults.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(contestName)) {
      params.put("contest_name", contestName);
    }
    if (!TextUtils.isEmpty(contestId)) {
      params.put("contest_id", contestId);
    }
    trackEvent(context, "v2_join_contest", params);
  }

  // 所属比赛的图文详情-查看
  public static void trackContestFeedView(final Context context, String contestName,
      String contestId, String feedId) {
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(contestName)) {
      params.put("contest_name", contestName);
    }
    if (!TextUtils.isEmpty(contestId)) {
      params.put("contest_id", contestId);
    }
    if (!TextUtils.isEmpty(feedId)) {
      params.put("feed_id", feedId);
    }
    trackEvent(context, "v2_view_contest_feed", params);
  }

  // 比赛详情-查看
  public static void trackContestDetailView(final Context context, String contestName,
      String contestId) {
    // Same contest_name and contest_id rule as trackJoinContest, under the contest-detail event
    // name.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(contestName)) {
      params.put("contest_name", contestName);
    }
    if (!TextUtils.isEmpty(contestId)) {
      params.put("contest_id", contestId);
    }
    trackEvent(context, "v2_view_contest_detail", params);
  }

  // 圈子详情
  public static void trackCircleDetailView(final Context context, String circleName,
      String circleId) {
    // This method takes the name before the id. Both are Strings, so swapped arguments would
    // compile and land under the wrong keys.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(circleName)) {
      params.put("circle_name", circleName);
    }
    if (!TextUtils.isEmpty(circleId)) {
      params.put("circle_id", circleId);
    }
    trackEvent(context, "v2_view_circle_detail", params);
  }

  // 圈子话题详情
  public static void trackCircleTopicDetailView(final Context context, String circleTopicId,
      String circleTopicName) {
    // Here the id comes first and the name second, the reverse of trackCircleDetailView. The order
    // of the puts has no effect, since HashMap keeps no insertion order.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(circleTopicName)) {
      params.put("circle_topic_name", circleTopicName);
    }
    if (!TextUtils.isEmpty(circleTopicId)) {
      params.put("circle_topic_id", circleTopicId);
    }
    trackEvent(context, "v2_view_circle_topic_detail", params);
  }

  // 标签详情
  public static void trackLabelDetailView(final Context context, String labelId, String labelName) {
    // Takes the id before the name, the reverse of trackAlbumDetailView's name-then-id order;
    // callers must follow each signature separately.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(labelId)) {
      params.put("label_id", labelId);
    }
    if (!TextUtils.isEmpty(labelName)) {
      params.put("label_name", labelName);
    }
    trackEvent(context, "v2_view_label_detail", params);
  }

  // 相册详情
  public static void trackAlbumDetailView(final Context context, String albumName, String albumId) {
    // The signature takes the album name first, while the map is filled id first; only the keys
    // matter to the sent map.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(albumId)) {
      params.put("album_id", albumId);
    }
    if (!TextUtils.isEmpty(albumName)) {
      params.put("album_name", albumName);
    }
    trackEvent(context, "v2_view_album_detail", params);
  }

  // 相册图文作者-关注
  public static void trackAlbumFeedAuthorFollow(final Context context, String albumName,
      String albumId, String feedId, String authorId) {
    // All four keys are optional and independent, so an author follow with only authorId set still
    // sends author_id.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(albumId)) {
      params.put("album_id", albumId);
    }
    if (!TextUtils.isEmpty(albumName)) {
      params.put("album_name", albumName);
    }
    if (!TextUtils.isEmpty(feedId)) {
      params.put("feed_id", feedId);
    }
    if (!TextUtils.isEmpty(authorId)) {
      params.put("author_id", authorId);
    }
    trackEvent(context, "v2_follow_album_feed_author", params);
  }

  // 相册图文详情-收藏
  public static void trackAlbumFeedFavorite(final Context context, String albumName,
      String albumId, String feedId) {
    // Album name and id plus feed_id, each kept only when non-empty.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(albumId)) {
      params.put("album_id", albumId);
    }
    if (!TextUtils.isEmpty(albumName)) {
      params.put("album_name", albumName);
    }
    if (!TextUtils.isEmpty(feedId)) {
      params.put("feed_id", feedId);
    }
    trackEvent(context, "v2_favorite_album_feed", params);
  }

  // 相册评论
  public static void trackAlbumComment(final Context context, String albumName, String albumId) {
    // Both album keys are optional; an empty comment event still fires with the defaults.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(albumId)) {
      params.put("album_id", albumId);
    }
    if (!TextUtils.isEmpty(albumName)) {
      params.put("album_name", albumName);
    }
    trackEvent(context, "v2_comment_album", params);
  }

  // 参加活动话题
  public static void trackJoinActiveTopic(final Context context, String activeTopicId,
      String activeTopicName) {
    // Takes the topic id before the name, the same order as the other active-topic methods below.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(activeTopicId)) {
      params.put("active_topic_id", activeTopicId);
    }
    if (!TextUtils.isEmpty(activeTopicName)) {
      params.put("active_topic_name", activeTopicName);
    }
    trackEvent(context, "v2_join_active_topic", params);
  }

  // 活动话题的图文详情-收藏
  public static void trackActiveTopicFeedFavorite(final Context context, String activeTopicId,
      String activeTopicName, String feedId) {
    // The key active_topic_id and friends are shared with the other active-topic events; only the
    // event name marks this as a favorite.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(activeTopicId)) {
      params.put("active_topic_id", activeTopicId);
    }
    if (!TextUtils.isEmpty(activeTopicName)) {
      params.put("active_topic_name", activeTopicName);
    }
    if (!TextUtils.isEmpty(feedId)) {
      params.put("feed_id", feedId);
    }
    trackEvent(context, "v2_favorite_activity_topic_feed", params);
  }

  // 活动话题详情
  public static void trackActiveTopicDetailView(final Context context, String activeTopicId,
      String activeTopicName) {
    // The same two optional keys as trackJoinActiveTopic, under the topic-detail event name.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(activeTopicId)) {
      params.put("active_topic_id", activeTopicId);
    }
    if (!TextUtils.isEmpty(activeTopicName)) {
      params.put("active_topic_name", activeTopicName);
    }
    trackEvent(context, "v2_view_active_topic_detail", params);
  }

  // 活动话题列表
  public static void trackActiveTopicListView(final Context context) {
    // The list and page views from here to trackNearbyPhotoView are parameterless and differ only
    // in event name.
    trackEvent(context, "v2_view_active_topic_list", null);
  }

  // 相册列表
  public static void trackAlbumListView(final Context context) {
    trackEvent(context, "v2_view_album_list", null);
  }

  // 相机技艺列表
  public static void trackCameraSkillListView(final Context context) {
    trackEvent(context, "v2_view_camera_skill_list", null);
  }

  // 附近图说页面
  public static void trackNearbyPhotoView(final Context context) {
    trackEvent(context, "v2_view_nearby_photo", null);
  }

  // 圈子列表
  public static void trackCircleListView(final Context context, String circleTypeId,
      String circleTypeName) {
    // Takes the type id before the type name; each is put only when non-empty.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(circleTypeName)) {
      params.put("circle_type_name", circleTypeName);
    }
    if (!TextUtils.isEmpty(circleTypeId)) {
      params.put("circle_type_id", circleTypeId);
    }
    trackEvent(context, "v2_view_circle_list", params);
  }

  // 被圈子邀请的话题
  public static void trackAlbumCircleTopicView(final Context context, String albumId,
      String albumName, String topicId, String topicName) {
    // The four album and topic keys are each optional; the join variant below uses the same keys
    // under a different event name.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(albumId)) {
      params.put("album_id", albumId);
    }
    if (!TextUtils.isEmpty(albumName)) {
      params.put("album_name", albumName);
    }
    if (!TextUtils.isEmpty(topicId)) {
      params.put("topic_id", topicId);
    }
    if (!TextUtils.isEmpty(topicName)) {
      params.put("topic_name", topicName);
    }
    trackEvent(context, "v2_view_album_circle_topic", params);
  }

  // 参加被圈子邀请的话题
  public static void trackJoinAlbumCircleTopic(final Context context, String albumId,
      String albumName, String topicId, String topicName) {
    // Same keys and checks as trackAlbumCircleTopicView, reported as a join.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(albumId)) {
      params.put("album_id", albumId);
    }
    if (!TextUtils.isEmpty(albumName)) {
      params.put("album_name", albumName);
    }
    if (!TextUtils.isEmpty(topicId)) {
      params.put("topic_id", topicId);
    }
    if (!TextUtils.isEmpty(topicName)) {
      params.put("topic_name", topicName);
    }
    trackEvent(context, "v2_join_album_circle_topic", params);
  }

  // 相册内图片详情
  public static void trackAlbumFeedDetailView(final Context context, Map<String, Object> params) {
    // The caller's map is forwarded as is and may be null, in which case trackEvent creates one. A
    // non-null map is written into, so it must accept put and afterwards holds system_type and
    // versionCode.
    trackEvent(context, "v2_view_album_feeddetail", params);
  }

  // 相册内图片用户信息
  public static void trackAlbumFeedAuthorView(final Context context, String albumId,
      String albumName, String feedId, String userId) {
    // Album, feed and user keys, each added only when its value is non-empty.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(albumId)) {
      params.put("album_id", albumId);
    }
    if (!TextUtils.isEmpty(albumName)) {
      params.put("album_name", albumName);
    }
    if (!TextUtils.isEmpty(feedId)) {
      params.put("feed_id", feedId);
    }
    if (!TextUtils.isEmpty(userId)) {
      params.put("user_id", userId);
    }
    trackEvent(context, "v2_view_album_feed_author", params);
  }

  // 相册内的圈子
  public static void trackAlbumCircleView(final Context context, String albumId,
      String albumName, String circleId, String circleName) {
    // Album and circle keys, each optional; the creator and detail variants below build the same
    // map.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(albumId)) {
      params.put("album_id", albumId);
    }
    if (!TextUtils.isEmpty(albumName)) {
      params.put("album_name", albumName);
    }
    if (!TextUtils.isEmpty(circleId)) {
      params.put("circle_id", circleId);
    }
    if (!TextUtils.isEmpty(circleName)) {
      params.put("circle_name", circleName);
    }
    trackEvent(context, "v2_view_album_circle", params);
  }

  // 被圈子邀请创造其话题
  public static void trackAlbumCircleCreatorView(final Context context, String albumId,
      String albumName, String circleId, String circleName, String userId) {
    // Same keys as trackAlbumCircleView plus an optional user_id.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(albumId)) {
      params.put("album_id", albumId);
    }
    if (!TextUtils.isEmpty(albumName)) {
      params.put("album_name", albumName);
    }
    if (!TextUtils.isEmpty(circleId)) {
      params.put("circle_id", circleId);
    }
    if (!TextUtils.isEmpty(circleName)) {
      params.put("circle_name", circleName);
    }
    if (!TextUtils.isEmpty(userId)) {
      params.put("user_id", userId);
    }
    trackEvent(context, "v2_view_album_circle_creator", params);
  }

  // 相册内的用户
  public static void trackAlbumUserView(final Context context, String albumId, String albumName,
      String userId) {
    // Three optional keys: album_id, album_name and user_id.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(albumId)) {
      params.put("album_id", albumId);
    }
    if (!TextUtils.isEmpty(albumName)) {
      params.put("album_name", albumName);
    }
    if (!TextUtils.isEmpty(userId)) {
      params.put("user_id", userId);
    }
    trackEvent(context, "v2_view_album_user", params);
  }

  // 活动的图文详情
  public static void trackActiveTopicFeedView(final Context context, String activeTopicId,
      String activeTopicName, String feedId) {
    // Active-topic keys plus an optional feed_id, matching trackActiveTopicFeedFavorite under a
    // view event name.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(activeTopicId)) {
      params.put("active_topic_id", activeTopicId);
    }
    if (!TextUtils.isEmpty(activeTopicName)) {
      params.put("active_topic_name", activeTopicName);
    }
    if (!TextUtils.isEmpty(feedId)) {
      params.put("feed_id", feedId);
    }
    trackEvent(context, "v2_view_active_topic_feed", params);
  }

  // 被圈子邀请创造的详情
  public static void trackAlbumCircleDetailView(final Context context, String albumId,
      String albumName, String circleId, String circleName) {
    // Builds the same four optional keys as trackAlbumCircleView, reported under the circle-detail
    // event name.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(albumId)) {
      params.put("album_id", albumId);
    }
    if (!TextUtils.isEmpty(albumName)) {
      params.put("album_name", albumName);
    }
    if (!TextUtils.isEmpty(circleId)) {
      params.put("circle_id", circleId);
    }
    if (!TextUtils.isEmpty(circleName)) {
      params.put("circle_name", circleName);
    }
    trackEvent(context, "v2_view_album_circle_detail", params);
  }

  // 闪屏广告曝光
  public static void trackSplashAdExposure(final Context context, String adCode) {
    Map<String, Object> params = new HashMap<>();
    // ad_code is added only when adCode is non-empty; the exposure is counted either way.
    if (!TextUtils.isEmpty(adCode)) {
      params.put("ad_code", adCode);
    }
    trackEvent(context, "v2_exposure_splash_ad", params);
  }

  // 天降金币弹窗展示
  public static void trackDailyBonusDialogView(final Context context) {
    // The three daily-bonus events are parameterless and carry only the defaults.
    trackEvent(context, "v2_show_daily_bonus_dialog", null);
  }

  // 天降金币签到
  public static void trackDailyBonusCheckIn(final Context context) {
    trackEvent(context, "v2_daily_bonus_check_in", null);
  }

  // 天降金币选择查看
  public static void trackDailyBonusChoiceView(final Context context) {
    trackEvent(context, "v2_view_daily_bonus_choice", null);
  }

  // 启动闪屏曝光
  public static void trackSplashExposure(final Context context, String splashType, String splashUrl) {

    // splash_type and splash_url are optional; the detail event below builds the same map.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(splashType)) {
      params.put("splash_type", splashType);
    }
    if (!TextUtils.isEmpty(splashUrl)) {
      params.put("splash_url", splashUrl);
    }
    trackEvent(context, "v2_exposure_splash", params);
  }

  // 启动闪屏查看详情
  public static void trackSplashDetailView(final Context context, String splashType, String splashUrl) {

    // Same keys as trackSplashExposure, sent as a detail view.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(splashType)) {
      params.put("splash_type", splashType);
    }
    if (!TextUtils.isEmpty(splashUrl)) {
      params.put("splash_url", splashUrl);
    }
    trackEvent(context, "v2_view_splash_detail", params);
  }

  // 首页广告位曝光
  public static void trackBannerExposure(final Context context, String broadcastId,
      String broadcastType, String broadcastUrl) {

    // The broadcast-named parameters are stored under banner_id, banner_type and banner_url, so
    // the parameter names and the sent keys differ.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(broadcastId)) {
      params.put("banner_id", broadcastId);
    }
    if (!TextUtils.isEmpty(broadcastType)) {
      params.put("banner_type", broadcastType);
    }
    if (!TextUtils.isEmpty(broadcastUrl)) {
      params.put("banner_url", broadcastUrl);
    }
    trackEvent(context, "v2_exposure_banner", params);
  }

  // 首页广告位查看详情
  public static void trackBannerDetailView(final Context context, String broadcastId,
      String broadcastType, String broadcastUrl) {

    // Same banner keys and checks as trackBannerExposure, reported under the detail event name.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(broadcastId)) {
      params.put("banner_id", broadcastId);
    }
    if (!TextUtils.isEmpty(broadcastType)) {
      params.put("banner_type", broadcastType);
    }
    if (!TextUtils.isEmpty(broadcastUrl)) {
      params.put("banner_url", broadcastUrl);
    }
    trackEvent(context, "v2_view_banner_detail", params);
  }

  // 推送消息曝光
  public static void trackPushExposure(final Context context, String messageId) {
    // messageId is sent under message_id and only when it is non-empty.
    Map<String, Object> params = new HashMap<>();
    if (!TextUtils.isEmpty(messageId)) {
      params.put("message_id", messageId);
    }
    trackEvent(context, "v2_push_exposure", params);
  }
}
