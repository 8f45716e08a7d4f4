/*
 * Builds the addresses the app sends its requests to by joining a base address from ApiConfig with
 * a fixed endpoint path. The constants at the top are computed once, when the class is
 * initialized, so each keeps the base ApiConfig returned at that moment. The methods call
 * ApiConfig again on every use, so they follow whatever base it returns at call time. Endpoint
 * families come from different bases: getApiUrl, getPhotoApiUrl, getSecurePhotoApiUrl,
 * getUploadServerUrl, getCdnUrl, getStaticCdnUrl, getImageUrl, getHostUrl and getInsecureApiUrl,
 * plus two fixed third-party addresses. The path is appended exactly as written, with no encoding,
 * checking or separator added.
 */
package cn.dradaria.neoshare.constants;

/**
 * Every member is static and every member yields a String, so nothing here keeps per-instance
 * state. A caller only ever reads a constant or calls a method.
 */
public class ApiUrls {
    /**
     * The constants are evaluated in textual order during class initialization. If
     * ApiConfig.getApiUrl() throws here, initializing ApiUrls fails, and every later use of the
     * class fails as well. A null base would not throw, because string concatenation turns null
     * into the text "null" followed by the path.
     */
    public static final String feedbackTypesUrl = ApiConfig.getApiUrl() + "feedback/find_feedback_types.action";
    public static final String saveFeedbackUrl = ApiConfig.getApiUrl() + "feedback/save_feedback.action";

    /**
     * Both addresses sit under the circle/ prefix on the getApiUrl base, as do the circle and
     * subject methods further down. Unlike those methods, these two keep the base captured at
     * initialization.
     */
    public static final String officialActiveSubjectsUrl = ApiConfig.getApiUrl() + "circle/official/subject/get_official_active_subjects.action";
    public static final String subjectStatusUrl = ApiConfig.getApiUrl() + "circle/subject/get_subject_status.action";

    /**
     * The album list and type addresses are fixed at initialization. The album detail and album
     * comment addresses further down are methods, so they are rebuilt on each call and can differ
     * from these if the base changes later.
     */
    public static final String albumTypeListUrl = ApiConfig.getApiUrl() + "album/album_type_list.action";
    public static final String albumListUrl = ApiConfig.getApiUrl() + "album/list.action";

    /**
     * The V2 constant differs from the next one only by the _v2 suffix in the path. The class
     * offers both and does not choose between them; that choice belongs to the caller.
     */
    public static final String recommendMettlePostFallsV2Url = ApiConfig.getApiUrl() + "post/get_add_recommend_mettle_post_falls_v2.action";
    public static final String recommendMettlePostFallsUrl = ApiConfig.getApiUrl() + "post/get_add_recommend_mettle_post_falls.action";
    public static final String shortcutCommentListUrl = ApiConfig.getApiUrl() + "comment/get_shortcut_comment_list.action";
    public static final String userAwardUrl = ApiConfig.getApiUrl() + "user/get_user_award.action";
    /**
     * Unlike its neighbours, this constant is built on getPhotoApiUrl, not getApiUrl. So it
     * depends on the photo base as it stood at initialization.
     */
    public static final String userMettlePostUrl = ApiConfig.getPhotoApiUrl() + "post/get_user_mettle_post.action";

    /**
     * The four rank addresses share the rank/ prefix on the getApiUrl base. Week and month differ
     * only in the last path segment, for example B + "rank/week.action" against B +
     * "rank/month.action" for a base B.
     */
    public static final String weekRankUrl = ApiConfig.getApiUrl() + "rank/week.action";
    public static final String monthRankUrl = ApiConfig.getApiUrl() + "rank/month.action";
    public static final String friendCreditRankUrl = ApiConfig.getApiUrl() + "rank/get_friend_credit_rank.action";
    public static final String friendFavoritedRankUrl = ApiConfig.getApiUrl() + "rank/get_friend_favorited_rank.action";

    /**
     * The conf/ prefix is shared with globalConfigUrl and handleServerConfigUrl on the same base,
     * and with certificatesUrl on the insecure base.
     */
    public static final String hotFixUrl = ApiConfig.getApiUrl() + "conf/find_hot_fix.action";

    /**
     * The sign-in check, the sign action and the monthly sign list form the credit/ group.
     * initOneTimeTaskUrl and userWealthByMonthUrl further down use the same credit/ prefix.
     */
    public static final String checkSignUrl = ApiConfig.getApiUrl() + "credit/check_is_sign.action";
    public static final String signUrl = ApiConfig.getApiUrl() + "credit/sign.action";
    public static final String monthSignListUrl = ApiConfig.getApiUrl() + "credit/get_month_sign_list.action";

    public static final String skinUrl = ApiConfig.getApiUrl() + "skin/get_skin.action";
    /**
     * Both third/mall/ addresses are captured at initialization. mallUrl further down reaches a
     * different mall-related endpoint, userWealth/, on the photo base, and is rebuilt per call.
     */
    public static final String thirdLoginUrl = ApiConfig.getApiUrl() +"third/mall/thirdLogin.action";
    public static final String thirdMallListUrl = ApiConfig.getApiUrl() +"third/mall/list.action";
    /**
     * bannerUrl further down shares the banner/ prefix and the photo base but is a method. The two
     * can therefore point at different hosts if getPhotoApiUrl changes after initialization.
     */
    public static final String bannerWithAdUrl = ApiConfig.getPhotoApiUrl() + "banner/get_banner_with_ad.action";
    /**
     * The letter endpoints are split across two bases. letter/ paths such as this one use
     * getApiUrl, while sending, session messages and letter reports use v2/letter/ on the photo
     * base.
     */
    public static final String cleanSessionsUrl = ApiConfig.getApiUrl() + "letter/get_clean_sessions.action";

    /**
     * The five user/authenticate/ operations (check, add, get, delete, edit) differ only in their
     * final segment. A new operation in this group follows the same pattern of base +
     * "user/authenticate/" + verb + ".action".
     */
    public static final String authenticateCheckUrl = ApiConfig.getApiUrl() + "user/authenticate/check.action";
    public static final String authenticateAddUrl = ApiConfig.getApiUrl() + "user/authenticate/add.action";
    public static final String authenticateGetUrl = ApiConfig.getApiUrl() + "user/authenticate/get.action";
    public static final String authenticateDeleteUrl = ApiConfig.getApiUrl() + "user/authenticate/delete.action";
    public static final String authenticateEditUrl = ApiConfig.getApiUrl() + "user/authenticate/edit.action";

    /**
     * From here on every address is a method. Each call performs a fresh ApiConfig lookup and
     * concatenation instead of returning a stored value.
     */
    public static String addFavoriteUrl() {
        return ApiConfig.getPhotoApiUrl() + "favorite/addFavorite.action";
    }

    /**
     * Adding and cancelling a favorite share the favorite/ prefix on the photo base. favoritesUrl
     * lists favorites under the same prefix but on getApiUrl.
     */
    public static String cancelFavoriteUrl() {
        return ApiConfig.getPhotoApiUrl() + "favorite/cancelFavorite.action";
    }

    /**
     * The old camel-case photo/ path on the photo base; newer photo actions such as repost use the
     * v2/photo/ prefix.
     */
    public static String delPhotoUrl() {
        return ApiConfig.getPhotoApiUrl() + "photo/delPhoto.action";
    }

    /**
     * The comment list with mention info shares the comment/ prefix with the add, count and delete
     * methods. All of them are on the photo base.
     */
    public static String commentWithAtInfoUrl() {
        return ApiConfig.getPhotoApiUrl() + "comment/listCommentWithAtInfo.action";
    }

    public static String favoriteUserUrl() {
        return ApiConfig.getPhotoApiUrl() + "system/user/get_favorite_user.action";
    }
    /**
     * Sits beside addFavoriteUrl and cancelFavoriteUrl under favorite/, but uses the snake_case
     * naming of the newer endpoints.
     */
    public static String topFavoriteUrl(){
        return ApiConfig.getPhotoApiUrl() + "favorite/get_top_favorite.action";
    }

    // Types 100 and 105 load followed posts, 101 and 106 visitor posts; any other type has no URL
    public static String postByVisitorOrFollowUrl(int type) {
        // Type 105 takes this branch and yields the same address as followPostUrl, and type 106
        // takes the second branch. A type such as 102 falls through to null, so callers must test
        // the result before building a request with it.
        if (type == 100 ||
                type == 105) {
            return ApiConfig.getPhotoApiUrl() + "post/get_post_by_follow.action";
        } else if (type == 101 ||
                type == 106 ) {
            return ApiConfig.getPhotoApiUrl() + "post/get_post_by_visitor.action";
        } else {
            return null;
        }
    }

    /**
     * Same address as the follow branch of postByVisitorOrFollowUrl, but with no type check, so it
     * never returns null.
     */
    public static String followPostUrl() {
        return ApiConfig.getPhotoApiUrl() + "post/get_post_by_follow.action";
    }

    /**
     * Every tag/subscribe/ method uses the photo base: this one, subscribeTagUrl,
     * withoutSubscribeTagUrl and subscribeRecommendTagUrl.
     */
    public static String subscribedTagsUrl() {
        return ApiConfig.getPhotoApiUrl() + "tag/subscribe/get_user_subscription_extend.action";
    }

    public static String addCommentUrl() {
        return ApiConfig.getPhotoApiUrl() + "comment/addComment.action";
    }

    /**
     * Every userMsg/ path is on getApiUrl, unlike the photo-base comment endpoints such as
     * addCommentUrl.
     */
    public static String userCommentsUrl() {
        return ApiConfig.getApiUrl() + "userMsg/find_user_comments_v2.action";
    }

    /**
     * This method and userFavoritesV2Url differ in base as well as in path. This one uses
     * getPhotoApiUrl and the V2 one uses getApiUrl, so moving a caller between them can also move
     * it to another host.
     */
    public static String userFavoritesUrl() {
        return ApiConfig.getPhotoApiUrl() + "user/getUserFavorite.action";
    }

    public static String userFavoritesV2Url() {
        return ApiConfig.getApiUrl() + "userMsg/find_user_favorites_v2.action";
    }

    public static String userDetailUrl() {
        return ApiConfig.getApiUrl() + "user/get_user_detail.action";
    }

    /**
     * Following and unfollowing use different path families, system/user/add_follow here and
     * fans/cancelFollow below, though both are on the photo base.
     */
    public static String addFollowUrl() {
        return ApiConfig.getPhotoApiUrl() + "system/user/add_follow.action";
    }

    public static String cancelFollowUrl() {
        return ApiConfig.getPhotoApiUrl() + "fans/cancelFollow.action";
    }

    /**
     * The monthly photo list is on getApiUrl, while historyPhotoUrl below reaches v2/photo/ on the
     * photo base.
     */
    public static String userMonthPhotoUrl() {
        return ApiConfig.getApiUrl() + "user/get_user_month_photo.action";
    }

    public static String historyPhotoUrl() {
        return ApiConfig.getPhotoApiUrl() + "v2/photo/get_history_photo.action";
    }

    /**
     * Built on getSecurePhotoApiUrl. The same base serves the bbs login, the common-token check,
     * bind info, the email check and code, email and mobile binding, and the password check.
     */
    public static String contactionsInfoUrl() {
        return ApiConfig.getSecurePhotoApiUrl() + "system/user/get_contactions_info.action";
    }

    /**
     * fansUrl and followsUrl use the fans/ prefix. systemFansUrl and systemFollowsUrl reach
     * similarly named endpoints under system/user/, and myFollowUrl later uses fans/ on getApiUrl,
     * so pick a method by its path rather than by its name.
     */
    public static String fansUrl() {
        return ApiConfig.getPhotoApiUrl() + "fans/getFans.action";
    }

    public static String userFollowsV2Url() {
        return ApiConfig.getApiUrl() + "userMsg/find_user_follows_v2.action";
    }

    public static String followsUrl() {
        return ApiConfig.getPhotoApiUrl() + "fans/getFollows.action";
    }

    public static String systemFansUrl() {
        return ApiConfig.getPhotoApiUrl() + "system/user/get_fans.action";
    }

    public static String systemFollowsUrl() {
        return ApiConfig.getPhotoApiUrl() + "system/user/get_follows.action";
    }

    /**
     * Favorites are read from getApiUrl, while collections below come from v2/collection/ on the
     * photo base.
     */
    public static String favoritesUrl() {
        return  ApiConfig.getApiUrl() + "favorite/get_favorites.action";
    }

    public static String collectionsUrl() {
        return  ApiConfig.getPhotoApiUrl() + "v2/collection/get_collections.action";
    }

    public static String postExtendUrl() {
        return ApiConfig.getPhotoApiUrl() + "post/get_post_extend.action";
    }

    /**
     * The _v2 suffix is part of the path; there is no unsuffixed delete method here.
     */
    public static String deleteCommentUrl() {
        return ApiConfig.getPhotoApiUrl() + "comment/delete_comment_v2.action";
    }

    /**
     * Fan search sits under system/user/ with systemFansUrl. searchMyFollowUrl searches follows
     * under fans/ on getApiUrl instead.
     */
    public static String searchFansUrl() {
        return ApiConfig.getPhotoApiUrl() + "system/user/search_fans.action";
    }

    /** The photo deletion of the old photo API (tokenid, photoid; an XML delete code answers). */
    public static String likeUrl() {
        return ApiConfig.getPhotoApiUrl() + "photo/delPhoto.action";
    }

    /**
     * News and reply both use getApiUrl but different prefixes: post/ here, userMsg/ for replyUrl.
     */
    public static String newsUrl() {
        return ApiConfig.getApiUrl() + "post/get_news.action";
    }

    public static String replyUrl() {
        return ApiConfig.getApiUrl() + "userMsg/reply.action";
    }

    public static String userListUrl() {
        return ApiConfig.getApiUrl() + "user/get_user_list.action";
    }

    /**
     * Photo comment counts come from the photo base. albumCommentCountUrl counts album comments
     * under album/comment/ on getApiUrl.
     */
    public static String commentCountUrl() {
        return ApiConfig.getPhotoApiUrl() + "comment/get_comment_count.action";
    }

    /**
     * The only v2/flash/ address in the class.
     */
    public static String flashPhotoWithAdUrl() {
        return ApiConfig.getPhotoApiUrl() + "v2/flash/get_flash_photo_with_ad.action";
    }

    /**
     * On the secure photo base, like the other login and account-binding addresses.
     */
    public static String loginNubiaBbsUrl() {
        return ApiConfig.getSecurePhotoApiUrl() + "v2/user/login_nubia_bbs.action";
    }

    /**
     * The repost and report addresses use v2/photo/ and v2/report/. reportCommentUrl also uses
     * v2/report/, while album comment reports go to album/comment/ on getApiUrl.
     */
    public static String repostPhotoUrl() {
        return ApiConfig.getPhotoApiUrl() + "v2/photo/repost.action";
    }

    public static String reportPhotoUrl() {
        return ApiConfig.getPhotoApiUrl()+ "v2/report/report_photo.action";
    }

    /**
     * Adding and cancelling a collection share the v2/collection/ prefix with collectionsUrl.
     */
    public static String addCollectionUrl() {
        return ApiConfig.getPhotoApiUrl() + "v2/collection/add_collection.action";
    }

    public static String cancelCollectionUrl() {
        return ApiConfig.getPhotoApiUrl() + "v2/collection/cancel_collection.action";
    }

    /**
     * The skill types and skill list share v2/tips/; the two methods differ only in the last
     * segment.
     */
    public static String skillTypesUrl() {
        return ApiConfig.getPhotoApiUrl() + "v2/tips/get_skill_types.action";
    }

    public static String skillListUrl() {
        return ApiConfig.getPhotoApiUrl() + "v2/tips/get_skill_list.action";
    }

    /**
     * Nickname search uses the v2/user/ style, while userInfoByNickNameUrl below uses the older
     * camel-case user/ path, both on the photo base.
     */
    public static String searchUserByNicknameUrl() {
        return ApiConfig.getPhotoApiUrl() + "v2/user/search_user_by_nickname.action";
    }

    public static String userInfoByNickNameUrl() {
        return ApiConfig.getPhotoApiUrl() + "user/getUserInfoByNickName.action";
    }

    public static String userForwardsV2Url() {
        return ApiConfig.getApiUrl() + "userMsg/find_user_forwards_v2.action";
    }

    /**
     * Mobile code requests use user/ on the photo base. mobileUsedUrl checks number use under
     * v2/user/, and the secure binding calls are on a different base.
     */
    public static String mobileCodeUrl() {
        return ApiConfig.getPhotoApiUrl() + "user/getMobileCode.action";
    }

    public static String updateUserInfoUrl() {
        return ApiConfig.getApiUrl() + "user/update_user_info.action";
    }

    /**
     * Sending a letter goes to the photo base. The permit check before it, letterPermitUrl, is on
     * getApiUrl.
     */
    public static String sendLetterUrl() {
        return ApiConfig.getPhotoApiUrl() + "v2/letter/send.action";
    }

    public static String lastForwardUserUrl() {
        return ApiConfig.getPhotoApiUrl() + "v2/user/get_last_forward_user.action";
    }

    public static String thirdUserRelateUrl() {
        return ApiConfig.getPhotoApiUrl() + "system/user/get_third_user_relate.action";
    }

    public static String tagByLikeUrl() {
        return ApiConfig.getPhotoApiUrl() + "tag/get_tag_by_like.action";
    }

    public static String followPhotoNumUrl() {
        return ApiConfig.getPhotoApiUrl() + "v2/photo/get_follow_photo_num.action";
    }

    public static String reportCommentUrl() {
        return ApiConfig.getPhotoApiUrl() + "v2/report/report_comment.action";
    }

    /**
     * An absolute address of WeChat's OAuth 2.0 access-token endpoint. It does not use ApiConfig,
     * so changing the app's bases never affects it.
     */
    public static String wechatAccessTokenUrl() {
        return "https://api.weixin.qq.com/sns/oauth2/access_token";
    }

    /**
     * In WeChat's OAuth flow this endpoint takes the access token and openid returned by the
     * access-token endpoint. Like the previous address, it is fixed and independent of ApiConfig.
     */
    public static String wechatUserInfoUrl() {
        return "https://api.weixin.qq.com/sns/userinfo";
    }

    public static String recommendUserUrl() {
        return ApiConfig.getPhotoApiUrl() + "recommend/get_recommend_user.action";
    }

    /**
     * Most tag/ methods are on the photo base. The exceptions are tagDetailUrl and
     * megagameVoteUrl, which put tag/ on getApiUrl.
     */
    public static String tagByCreatePostUrl() {
        return ApiConfig.getPhotoApiUrl() + "tag/get_tag_by_create_post.action";
    }

    /**
     * Every megagame/ address here is on getApiUrl, including the contest registration methods at
     * the end of the class.
     */
    public static String megagameListUrl() {
        return ApiConfig.getApiUrl() + "megagame/get_megagame_list.action";
    }

    public static String createCustomTagUrl() {
        return ApiConfig.getPhotoApiUrl() + "tag/create_custom_tag.action";
    }

    /**
     * The subscribe action and the list of unsubscribed tags share tag/subscribe/ with
     * subscribedTagsUrl.
     */
    public static String subscribeTagUrl() {
        return ApiConfig.getPhotoApiUrl() + "tag/subscribe/subscribe_tag.action";
    }

    public static String withoutSubscribeTagUrl() {
        return ApiConfig.getPhotoApiUrl() + "tag/subscribe/get_without_subscribe_tag.action";
    }

    public static String searchTagUrl() {
        return ApiConfig.getPhotoApiUrl() + "tag/search_tag.action";
    }

    public static String tagByRecommendUrl() {
        return ApiConfig.getPhotoApiUrl() + "tag/get_tag_by_recommend.action";
    }

    public static String subscribeRecommendTagUrl() {
        return ApiConfig.getPhotoApiUrl() + "tag/subscribe/subscribe_recommend_tag.action";
    }

    public static String nearPostUrl() {
        return ApiConfig.getPhotoApiUrl() + "post/get_near_post.action";
    }

    /**
     * Two unread-message endpoints share the final segment get_unread_message. This one is pull/
     * on the photo base, while userMsgUnreadUrl is userMsg/ on getApiUrl.
     */
    public static String unreadMessageUrl() {
        return ApiConfig.getPhotoApiUrl() + "pull/get_unread_message.action";
    }

    public static String userMsgUnreadUrl() {
        return ApiConfig.getApiUrl() + "userMsg/get_unread_message.action";
    }

    /**
     * System messages come from pull/ with the unread and resend addresses, all on the photo base.
     */
    public static String systemMessageUrl() {
        return ApiConfig.getPhotoApiUrl() + "pull/get_system_message.action";
    }

    public static String postQualificationUrl() {
        return ApiConfig.getPhotoApiUrl() + "/post/is_post_qualification_with_url.action";
    }

    public static String mobileUsedUrl() {
        return ApiConfig.getPhotoApiUrl() + "v2/user/is_mobile_used.action";
    }

    public static String exifByPostUrl() {
        return ApiConfig.getPhotoApiUrl() + "post/get_exif_by_post.action";
    }

    /**
     * The token check goes to the secure base, not the plain photo base.
     */
    public static String commonTokenUrl() {
        return ApiConfig.getSecurePhotoApiUrl() + "system/user/check_common_token.action";
    }

    public static String bannerUrl() {
        return ApiConfig.getPhotoApiUrl() + "banner/get_banner.action";
    }

    /**
     * The email-binding steps use separate addresses: checking whether an email is bound,
     * requesting a code, and binding. This class does not enforce their order.
     */
    public static String bindInfoUrl() {
        return ApiConfig.getSecurePhotoApiUrl() + "system/user/get_bind_info.action";
    }

    public static String checkEmailBindUrl() {
        return ApiConfig.getSecurePhotoApiUrl() + "v2/user/check_email_bind.action";
    }

    public static String emailCodeUrl() {
        return ApiConfig.getSecurePhotoApiUrl() + "user/get_email_code.action";
    }

    public static String bindEmailUrl() {
        return ApiConfig.getSecurePhotoApiUrl() + "v2/user/bind_account_email.action";
    }

    public static String bindMobileUrl() {
        return ApiConfig.getSecurePhotoApiUrl() + "v2/user/bind_account_mobile.action";
    }

    public static String checkUserPasswordUrl() {
        return ApiConfig.getSecurePhotoApiUrl() + "v2/user/check_user_password.action";
    }

    /**
     * Both session addresses use v2/letter/ on the photo base. The increment variant differs only
     * in its path.
     */
    public static String sessionMessageUrl() {
        return ApiConfig.getPhotoApiUrl() + "v2/letter/get_session_message.action";
    }

    public static String sessionIncrementMessageUrl() {
        return ApiConfig.getPhotoApiUrl() + "v2/letter/get_session_increment_message.action";
    }

    /**
     * Credit logging and the credit page address share userCredit/, which differs from the credit/
     * prefix used on getApiUrl.
     */
    public static String sendCreditLogUrl() {
        return ApiConfig.getPhotoApiUrl() + "userCredit/send_log.action";
    }

    public static String creditUrl() {
        return ApiConfig.getPhotoApiUrl() + "userCredit/get_credit_url.action";
    }

    public static String authenticationUrl() {
        return ApiConfig.getPhotoApiUrl() + "auth/get_authentication.action";
    }

    /**
     * The paths name a start step and a completion step of post creation. Nothing here enforces
     * calling them in that order.
     */
    public static String initCreatePostUrl() {
        return ApiConfig.getPhotoApiUrl() + "post/init_create_post.action";
    }

    public static String completeCreatePostUrl() {
        return ApiConfig.getPhotoApiUrl() + "post/complete_create_post.action";
    }

    /**
     * Upload-server paths begin with a slash, unlike the .action paths. For a single separator,
     * the base from getUploadServerUrl must not end in one.
     */
    public static String uploadCanceledUrl() {
        return ApiConfig.getUploadServerUrl() + "/uploadcanceled";
    }

    public static String uploadUrl() {
        return ApiConfig.getUploadServerUrl() + "/upload";
    }

    public static String uploadRateUrl() {
        return ApiConfig.getUploadServerUrl() + "/uploadrate";
    }

    /**
     * The head-shot and home-cover addresses share system/user/ on the photo base.
     */
    public static String createHeadShotUrl() {
        return ApiConfig.getPhotoApiUrl() + "system/user/create_head_shot.action";
    }

    public static String createHomeCoverUrl() {
        return ApiConfig.getPhotoApiUrl() + "system/user/create_home_cover.action";
    }

    /**
     * Photo comment creation uses a different path from addCommentUrl, though both sit under
     * comment/ on the photo base.
     */
    public static String createPhotoCommentUrl() {
        return ApiConfig.getPhotoApiUrl() + "comment/create_photo_comment.action";
    }

    public static String initOneTimeTaskUrl() {
        return ApiConfig.getApiUrl() + "credit/init_one_time_task.action";
    }

    public static String mallUrl() {
        return ApiConfig.getPhotoApiUrl() + "userWealth/get_mall_url.action";
    }

    /**
     * The check addresses is_create_circle and is_same_circle are separate from create_circle. In
     * the same way, is_same_subject sits apart from create_subject.
     */
    public static String isCreateCircleUrl() {
        return ApiConfig.getApiUrl() + "circle/is_create_circle.action";
    }

    public static String circleTypeUrl() {
        return ApiConfig.getApiUrl() + "circle/get_circle_type.action";
    }

    public static String isSameCircleUrl() {
        return ApiConfig.getApiUrl() + "circle/is_same_circle.action";
    }

    public static String createCircleUrl() {
        return ApiConfig.getApiUrl() + "circle/create_circle.action";
    }

    public static String circleInfoUrl() {
        return ApiConfig.getApiUrl() + "circle/get_circle_info.action";
    }

    public static String hotCircleUrl() {
        return ApiConfig.getApiUrl() + "circle/get_hot_circle.action";
    }

    public static String isSameSubjectUrl() {
        return ApiConfig.getApiUrl() + "circle/is_same_subject.action";
    }

    /**
     * The subject info address carries the _v2 suffix. createSubjectUrl and deleteSubjectUrl have
     * no suffix.
     */
    public static String subjectInfoUrl() {
        return ApiConfig.getApiUrl() + "circle/subject/get_subject_info_v2.action";
    }

    public static String createSubjectUrl() {
        return ApiConfig.getApiUrl() + "circle/subject/create_subject.action";
    }

    /**
     * Joining and quitting share circle/user/ and differ only in their final segment.
     */
    public static String joinCircleUrl() {
        return ApiConfig.getApiUrl() + "circle/user/join_circle.action";
    }

    public static String deleteSubjectUrl() {
        return ApiConfig.getApiUrl() + "circle/subject/delete_subject.action";
    }

    public static String postByCircleUrl() {
        return ApiConfig.getApiUrl() + "circle/get_post_by_circle.action";
    }

    public static String subjectByCircleUrl() {
        return ApiConfig.getApiUrl() + "circle/subject/get_subject_by_circle.action";
    }

    public static String quitCircleUrl() {
        return ApiConfig.getApiUrl() + "circle/user/quit_circle.action";
    }

    public static String updateCircleUrl() {
        return ApiConfig.getApiUrl() + "circle/update_circle.action";
    }

    public static String searchSubjectUrl() {
        return ApiConfig.getApiUrl() + "circle/subject/search_subject.action";
    }

    public static String recommendSubjectUrl() {
        return ApiConfig.getApiUrl() + "circle/subject/get_recommend_subject.action";
    }

    public static String userByCircleUrl() {
        return ApiConfig.getApiUrl() + "circle/user/get_user_by_circle.action";
    }

    public static String searchUserUrl() {
        return ApiConfig.getApiUrl() + "circle/user/search_user.action";
    }

    public static String userFriendUrl() {
        return ApiConfig.getApiUrl() + "circle/user/get_user_friend.action";
    }

    public static String searchUserFriendUrl() {
        return ApiConfig.getApiUrl() + "circle/user/search_user_friend.action";
    }

    public static String inviteUserUrl() {
        return ApiConfig.getApiUrl() + "circle/user/invite_user.action";
    }

    /**
     * The master endpoints (set, revoke, apply, is_apply, handle_apply) all sit under circle/user/
     * on getApiUrl.
     */
    public static String setMasterUrl() {
        return ApiConfig.getApiUrl() + "circle/user/set_master.action";
    }

    public static String revokeMasterUrl() {
        return ApiConfig.getApiUrl() + "circle/user/revoke_master.action";
    }

    public static String circleMessageUrl() {
        return ApiConfig.getApiUrl() + "circle/message/get_circle_message.action";
    }

    public static String updateSubjectUrl() {
        return ApiConfig.getApiUrl() + "circle/subject/update_subject.action";
    }

    public static String removePostUrl() {
        return ApiConfig.getApiUrl() + "circle/remove_post.action";
    }

    /**
     * Expiry refresh is one of the account/ endpoints, with fetchUserInfoUrl, preHandleUrl,
     * anonymousKeyUrl and checkThirdBindUrl, all on getApiUrl.
     */
    public static String refreshExpireTimeUrl() {
        return ApiConfig.getApiUrl() + "account/refresh_expire_time.action";
    }

    public static String applyMasterUrl() {
        return ApiConfig.getApiUrl() + "circle/user/apply_master.action";
    }

    public static String isApplyMasterUrl() {
        return ApiConfig.getApiUrl() + "circle/user/is_apply_master.action";
    }

    public static String handleApplyMasterUrl() {
        return ApiConfig.getApiUrl() + "circle/user/handle_apply_master.action";
    }

    public static String allCirclesUrl() {
        return ApiConfig.getApiUrl() + "circle/get_all_circle_v2.action";
    }

    public static String fetchUserInfoUrl() {
        return ApiConfig.getApiUrl() + "account/fetch_user_info.action";
    }

    public static String preHandleUrl() {
        return ApiConfig.getApiUrl() + "account/pre_handle.action";
    }

    /**
     * The tag feeds (falls, selected and hot) share post/ on getApiUrl and differ only in the last
     * segment.
     */
    public static String postFallsByTagUrl() {
        return ApiConfig.getApiUrl() + "post/get_post_falls_by_tag.action";
    }

    public static String postByMegagameUrl() {
        return ApiConfig.getApiUrl() + "megagame/get_post_by_megagame.action";
    }

    public static String postSelectedByTagUrl() {
        return ApiConfig.getApiUrl() + "post/get_post_selected_by_tag.action";
    }

    public static String hotPostFallsByTagUrl() {
        return ApiConfig.getApiUrl() + "post/get_hot_post_falls_by_tag.action";
    }

    public static String tagDetailUrl() {
        return ApiConfig.getApiUrl() + "tag/get_tag_detail.action";
    }

    public static String megagameDetailUrl() {
        return ApiConfig.getApiUrl() + "megagame/get_megagame_detail.action";
    }

    public static String anonymousKeyUrl() {
        return ApiConfig.getApiUrl() + "account/get_anonymous_key.action";
    }

    /**
     * The falls and cards variants share the orderby_joindate ordering and differ only in the word
     * falls or cards.
     */
    public static String mettlePostFallsByJoinDateUrl() {
        return ApiConfig.getApiUrl() + "post/get_mettle_post_falls_orderby_joindate.action";
    }

    public static String mettlePostCardsByJoinDateUrl() {
        return ApiConfig.getApiUrl() + "post/get_mettle_post_cards_orderby_joindate.action";
    }

    public static String newPostCardsUrl() {
        return ApiConfig.getApiUrl() + "post/get_new_post_cards.action";
    }

    /**
     * The album detail and every album/comment/ method are on getApiUrl, like the album constants
     * at the top.
     */
    public static String albumUrl() {
        return ApiConfig.getApiUrl() + "album/get.action";
    }

    public static String albumCommentListUrl() {
        return ApiConfig.getApiUrl() + "album/comment/list.action";
    }

    public static String albumCommentCreateUrl() {
        return ApiConfig.getApiUrl() + "album/comment/create.action";
    }

    public static String albumCommentCountUrl() {
        return ApiConfig.getApiUrl() + "album/comment/count.action";
    }

    public static String albumReportCommentUrl() {
        return ApiConfig.getApiUrl() + "album/comment/report_comment.action";
    }

    public static String albumDeleteCommentUrl() {
        return ApiConfig.getApiUrl() + "album/comment/delete_comment.action";
    }

    public static String hotTagUrl() {
        return ApiConfig.getPhotoApiUrl() + "tag/get_hot_tag.action";
    }

    public static String recommendTagUrl() {
        return ApiConfig.getPhotoApiUrl() + "tag/get_recommend_tag.action";
    }

    /**
     * Download goes to a nested post/download/ path on getApiUrl.
     */
    public static String downloadRealUrl() {
        return ApiConfig.getApiUrl() + "post/download/real.action";
    }

    public static String circleTypeFirstUrl() {
        return ApiConfig.getApiUrl() + "circle/get_circle_type_first.action";
    }

    public static String circleByTypeUrl() {
        return ApiConfig.getApiUrl() + "circle/get_circle_by_type.action";
    }

    /**
     * The timeline and dynamic recommendation addresses both carry the _v3 suffix.
     */
    public static String circleTimelineUrl() {
        return ApiConfig.getApiUrl() + "circle/get_circle_timeline_v3.action";
    }

    public static String dynamicRecommendCircleUrl() {
        return ApiConfig.getApiUrl() + "circle/get_dynamic_recommend_circle_v3.action";
    }

    public static String joinSubjectUrl() {
        return ApiConfig.getApiUrl() + "circle/subject/get_join_subject.action";
    }

    /**
     * Builds the same address as updateSubjectUrl.
     */
    public static String updateSubjectAgainUrl() {
        return ApiConfig.getApiUrl() + "circle/subject/update_subject.action";
    }

    public static String transferCircleUrl() {
        return ApiConfig.getApiUrl() + "circle/user/transfer_circle.action";
    }

    public static String topSubjectUrl() {
        return ApiConfig.getApiUrl() + "circle/subject/top_subject.action";
    }

    public static String checkThirdBindUrl() {
        return ApiConfig.getApiUrl() + "account/check_third_account_bind.action";
    }

    /**
     * Resending uses pull/ on the photo base, while reporting a letter uses v2/letter/ on the same
     * base.
     */
    public static String resendMessageUrl() {
        return ApiConfig.getPhotoApiUrl() + "pull/resend_message.action";
    }

    public static String reportLetterUrl() {
        return ApiConfig.getPhotoApiUrl() + "v2/letter/report_letter.action";
    }

    public static String globalConfigUrl() {
        return ApiConfig.getApiUrl() + "conf/global_config.action";
    }

    /**
     * CDN addresses come in pairs: a name_module path at the CDN root and a start/name_recommend
     * path, for user, photo, tag, subject and circle. Unlike the API paths, they have no .action
     * suffix.
     */
    public static String userModuleUrl() {
        return ApiConfig.getCdnUrl() + "user_module";
    }

    public static String userRecommendUrl() {
        return ApiConfig.getCdnUrl() + "start/user_recommend";
    }

    public static String photoModuleUrl() {
        return ApiConfig.getCdnUrl() + "photo_module";
    }

    public static String photoRecommendUrl() {
        return ApiConfig.getCdnUrl() + "start/photo_recommend";
    }

    public static String tagModuleUrl() {
        return ApiConfig.getCdnUrl() + "tag_module";
    }

    public static String tagRecommendUrl() {
        return ApiConfig.getCdnUrl() + "start/tag_recommend";
    }

    public static String subjectModuleUrl() {
        return ApiConfig.getCdnUrl() + "subject_module";
    }

    public static String subjectRecommendUrl() {
        return ApiConfig.getCdnUrl() + "start/subject_recommend";
    }

    public static String circleModuleUrl() {
        return ApiConfig.getCdnUrl() + "circle_module";
    }

    public static String circleRecommendUrl() {
        return ApiConfig.getCdnUrl() + "start/circle_recommend";
    }

    /**
     * Static CDN addresses point at HTML pages rather than API actions. saleProtocolUrl also uses
     * this base.
     */
    public static String aboutBigVUrl() {
        return ApiConfig.getStaticCdnUrl() + "bigV/about_big_v.html";
    }

    public static String circleManagerRulesUrl() {
        return ApiConfig.getStaticCdnUrl() + "bigV/circle_manager_rules.html";
    }

    public static String withdrawCashProtocolUrl() {
        return ApiConfig.getStaticCdnUrl() + "/activity/withdraw_cash_protocol.html";
    }

    /**
     * Each image prefix ends in a slash and so is a directory-style prefix rather than a complete
     * resource address. The prefixes differ only in the folder name, such as tiny/, mic/ or
     * origin/.
     */
    public static String tinyImageUrl() {
        return ApiConfig.getImageUrl() + "tiny/";
    }

    public static String micImageUrl() {
        return ApiConfig.getImageUrl() + "mic/";
    }

    public static String originImageUrl() {
        return ApiConfig.getImageUrl() + "origin/";
    }

    public static String videoUrl() {
        return ApiConfig.getImageUrl() + "video/";
    }

    public static String userImageUrl() {
        return ApiConfig.getImageUrl() + "userimage/";
    }

    public static String circleImageUrl() {
        return ApiConfig.getImageUrl() + "circle/";
    }

    /**
     * Returns the host base unchanged, with no path appended.
     */
    public static String defaultHostUrl() {
        return ApiConfig.getHostUrl();
    }

    public static String userCopyrightUrl() {
        return ApiConfig.getApiUrl() + "user/get_user_copyright.action";
    }

    public static String toggleCopyrightUrl() {
        return ApiConfig.getApiUrl() + "user/open_or_close_copyright.action";
    }

    public static String unreadSessionsUrl() {
        return ApiConfig.getApiUrl() + "letter/getUnreadSessions.action";
    }

    public static String updateLetterStatusUrl() {
        return ApiConfig.getApiUrl() + "letter/updateStatus.action";
    }

    /**
     * Special follows use the specialFans/ prefix. A single add_or_delete address covers both
     * directions, and the blacklist toggle below follows the same pattern.
     */
    public static String mySpecialFollowUrl() {
        return ApiConfig.getApiUrl() + "specialFans/get_my_special_follow.action";
    }

    public static String toggleSpecialFollowUrl() {
        return ApiConfig.getApiUrl() + "specialFans/add_or_delete_special_follow.action";
    }

    public static String toggleBlackUrl() {
        return ApiConfig.getApiUrl() + "user/add_or_remove_black.action";
    }

    /**
     * The blacklist list, check and toggle are all under user/ on getApiUrl.
     */
    public static String blackUserListUrl() {
        return ApiConfig.getApiUrl() + "user/black_user_list.action";
    }

    public static String myFollowUrl() {
        return ApiConfig.getApiUrl() + "fans/get_my_follow.action";
    }

    public static String searchMyFollowUrl() {
        return ApiConfig.getApiUrl() + "fans/search_my_follow.action";
    }

    public static String checkBlackUrl() {
        return ApiConfig.getApiUrl() + "user/check_is_black.action";
    }

    /**
     * The grid and hot subject feeds share the _v2 suffix and differ in one word.
     */
    public static String postGridBySubjectUrl() {
        return ApiConfig.getApiUrl() + "circle/subject/get_post_grid_by_subject_v2.action";
    }

    public static String postHotBySubjectUrl() {
        return ApiConfig.getApiUrl() + "circle/subject/get_post_hot_by_subject_v2.action";
    }

    public static String userInfoUrl() {
        return ApiConfig.getApiUrl() + "user/get_user_info.action";
    }

    public static String userMessageUrl() {
        return ApiConfig.getApiUrl() + "user/get_user_message.action";
    }

    /**
     * A single address adds or updates a user message. Deletion goes to userMsg/ instead of user/.
     */
    public static String addOrUpdateUserMessageUrl() {
        return ApiConfig.getApiUrl() + "user/add_or_update_user_message.action";
    }

    public static String managerCircleUrl() {
        return ApiConfig.getApiUrl() + "circle/user/get_manager_circle.action";
    }

    /**
     * The official subject list, info and receive addresses, and the active-subjects constant at
     * the top, share circle/official/subject/.
     */
    public static String officialSubjectListUrl() {
        return ApiConfig.getApiUrl() + "circle/official/subject/get_official_subject_list.action";
    }

    public static String officialSubjectInfoUrl() {
        return ApiConfig.getApiUrl() + "circle/official/subject/get_official_subject_info.action";
    }

    public static String receiveOfficialSubjectUrl() {
        return ApiConfig.getApiUrl() + "circle/official/subject/receive_official_subject.action";
    }

    /**
     * Award posts are read per tag and per post from post/ on getApiUrl.
     */
    public static String awardPostByTagUrl() {
        return ApiConfig.getApiUrl() + "post/get_post_award_by_tag.action";
    }

    public static String awardPostInfoUrl() {
        return ApiConfig.getApiUrl() + "post/get_award_post_info.action";
    }

    public static String deleteUserMessageUrl() {
        return ApiConfig.getApiUrl() + "userMsg/delete_user_message.action";
    }

    public static String voteByTagUrl() {
        return ApiConfig.getApiUrl() + "post/get_post_vote_by_tag.action";
    }

    public static String megagameVoteUrl() {
        return ApiConfig.getApiUrl() + "tag/megagame_vote.action";
    }

    public static String userWealthByMonthUrl() {
        return ApiConfig.getApiUrl() + "credit/get_user_wealth_list_by_month.action";
    }

    /**
     * The wealth check for comments is on the photo base. The wealth list and update addresses are
     * on getApiUrl under credit/ and letter/.
     */
    public static String checkCommentWealthUrl() {
        return ApiConfig.getPhotoApiUrl() + "comment/check_comment_wealth.action";
    }

    /**
     * Both toggles use the open_or_close_ naming of one address per setting, like
     * toggleCopyrightUrl.
     */
    public static String noWifiAllowUrl() {
        return ApiConfig.getApiUrl() + "user/open_or_close_no_wifi_allow.action";
    }

    public static String findByNumberUrl() {
        return ApiConfig.getApiUrl() + "user/open_or_close_find_by_number.action";
    }

    public static String handleServerConfigUrl() {
        return ApiConfig.getApiUrl() + "conf/handle_server_config.action";
    }

    public static String setMemoNameUrl() {
        return ApiConfig.getApiUrl() + "user/set_memo_name.action";
    }

    public static String letterPermitUrl() {
        return ApiConfig.getApiUrl() + "letter/check_letter_is_permit.action";
    }

    public static String updateUserWealthUrl() {
        return ApiConfig.getApiUrl() + "letter/update_user_wealth.action";
    }

    public static String officialLetterUrl() {
        return ApiConfig.getApiUrl() + "letter/get_official.action";
    }

    /**
     * Pinning goes to post/ on the photo base, not to the post/ paths on getApiUrl.
     */
    public static String toTopUrl() {
        return ApiConfig.getPhotoApiUrl() + "post/toTop.action";
    }

    /**
     * The only address built on getInsecureApiUrl.
     */
    public static String certificatesUrl() {
        return ApiConfig.getInsecureApiUrl() + "conf/load_certificates.action";
    }

    /**
     * The auth-post list, the unauthorized list and the unauthorized count share user/ on
     * getApiUrl.
     */
    public static String authPostsUrl() {
        return ApiConfig.getApiUrl() + "user/auth_posts.action";
    }

    public static String unauthPostsUrl() {
        return ApiConfig.getApiUrl() + "user/get_user_unauth_posts.action";
    }

    public static String authPostsListUrl() {
        return ApiConfig.getApiUrl() + "user/get_user_auth_posts.action";
    }

    public static String unauthPostCountUrl() {
        return ApiConfig.getApiUrl() + "user/get_unauth_post_count.action";
    }

    public static String saleProtocolUrl() {
        return ApiConfig.getStaticCdnUrl() + "sale_protocol.html";
    }

    /**
     * Income, bills, the withdrawal account, withdrawals and their log share user/bill/. Those
     * endpoints use camel-case names, unlike most paths here.
     */
    public static String myIncomeUrl() {
        return ApiConfig.getApiUrl() + "user/bill/getMyIncome.action";
    }

    public static String monthBillListUrl() {
        return ApiConfig.getApiUrl() + "user/bill/getMyMonthBillList.action";
    }

    public static String bindWithdrawalAccountUrl() {
        return ApiConfig.getApiUrl() + "user/bill/bindWithdrawalAccount.action";
    }

    public static String withdrawalLogUrl() {
        return ApiConfig.getApiUrl() + "user/bill/getMyWithdrawalLog.action";
    }

    public static String applyWithdrawalUrl() {
        return ApiConfig.getApiUrl() + "user/bill/applyWithdrawal.action";
    }

    public static String withdrawalAccountUrl() {
        return ApiConfig.getApiUrl() + "user/bill/getWithdrawalAccount.action";
    }

    public static String circleIntroUrl() {
        return ApiConfig.getApiUrl() + "circle/get_circle_intro.action";
    }

    /** The tag id that a photo activity had in the old numbering, by its activity id. */
    public static String oldActionIdUrl() {
        return ApiConfig.getApiUrl() + "megagame/get_old_action_id.action";
    }

    /** The prizes of a photo activity. */
    public static String prizeListUrl() {
        return ApiConfig.getApiUrl() + "megagame/get_prize_list.action";
    }

    /** The users of the forum (bbs) account's friends who use the app. */
    public static String forumFriendsUrl() {
        return ApiConfig.getPhotoApiUrl() + "v2/user/get_bbs_friends.action";
    }

    /**
     * The expert info and review addresses share expert/ with expertListUrl and
     * expertReviewedWorksUrl.
     */
    public static String expertInfoUrl() {
        return ApiConfig.getApiUrl() + "expert/get_expert_info.action";
    }

    public static String expertReviewsUrl() {
        return ApiConfig.getApiUrl() + "expert/get_expert_reviews.action";
    }

    /** The experts who review works, page by page. */
    public static String expertListUrl() {
        return ApiConfig.getApiUrl() + "expert/get_expert_list.action";
    }

    /** The works that experts reviewed, page by page: one expert's, or every expert's. */
    public static String expertReviewedWorksUrl() {
        return ApiConfig.getApiUrl() + "expert/get_reviewed_works.action";
    }

    /**
     * A contest entrant's registration: the identity code check, the registration, its editing
     * and reading, the extra information form, and the entrant's works.
     */
    public static String contestIdentityCheckUrl() {
        return ApiConfig.getApiUrl() + "megagame/user/check_identity_code.action";
    }

    /**
     * Named contest, but built on the megagame/user/ prefix, so the server path does not contain
     * the word contest.
     */
    public static String contestRegisterUrl() {
        return ApiConfig.getApiUrl() + "megagame/user/register.action";
    }

    public static String contestUserEditUrl() {
        return ApiConfig.getApiUrl() + "megagame/user/edit_user_info.action";
    }

    public static String contestUserInfoUrl() {
        return ApiConfig.getApiUrl() + "megagame/user/get_user_info.action";
    }

    public static String contestInfoSubmitUrl() {
        return ApiConfig.getApiUrl() + "megagame/user/submit_info.action";
    }

    public static String contestWorksUrl() {
        return ApiConfig.getApiUrl() + "megagame/user/get_my_works.action";
    }

    /** Posts an entrant's work: its title, its text and its uploaded photos. */
    public static String contestUploadWorksUrl() {
        return ApiConfig.getApiUrl() + "megagame/user/upload_works.action";
    }

    /** The circles found by name (CircleService.searchCircles, tag "get_circle_by_name"). */
    public static String circleByNameUrl() {
        // Sits under circle/ on getApiUrl. get_circle_by_type, reached by circleByTypeUrl, differs
        // only in its last word.
        return ApiConfig.getApiUrl() + "circle/get_circle_by_name.action";
    }
}
