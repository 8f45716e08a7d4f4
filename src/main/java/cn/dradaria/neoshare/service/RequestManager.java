/*
 * Builds the form parameters for each server call and hands them, with a URL from ApiUrls, a
 * ValueHolder around the caller's tag or key, and a callback, to one RequestSender. That sender is
 * created once, when the enum's only constant is built, and it is the only state the methods
 * share. Most methods add a token id that AccountPrefs reads from the application context, and add
 * optional fields only when a value is present or differs from a sentinel such as -1 or 0. Methods
 * that take an HttpCallback wrap it with toHttpCallback, which reads the result code from a JSON
 * or XML answer and reports SUCCESS, FAIL or NETWORK. getAnonymousKey uses a DeviceIdRequest
 * instead of the sender, and the two cancel methods pass straight through to it.
 */
package cn.dradaria.neoshare.service;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser4.CodeXmlParser;
import cn.dradaria.neoshare.network.request2.DeviceIdRequest;
import cn.dradaria.neoshare.service.http.ConnectionListener;
import cn.dradaria.neoshare.service.http.HttpCallback;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.http.RequestParameters;
import cn.dradaria.neoshare.service.http.api.RequestSender;
import cn.dradaria.neoshare.service.parser.BaseResultParser;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.HashMap;
import java.util.Map;

/**
 * POST请求管理. <br/>
 * 1,构造token_id之类的公共参数 <br/>
 * 2,发送具体api请求 <br/>
 * 3,响应请求
 */
public enum RequestManager {
    /**
     * The enum's single constant makes one process-wide RequestManager, so every caller reaches
     * the same RequestSender through RequestManager.INSTANCE.
     */
    INSTANCE;

    /**
     * Key strings that name kinds of request; every value in this block differs from the others,
     * so any two stay distinguishable wherever they are used as a tag.
     */
    public static final String REQUEST_ACCOUNT_BIND_INFO = "request_account_bind_info";

    public static final String REQUEST_CHECK_EMAIL_USE = "request_check_email_use";

    public static final String REQUEST_GET_EMAIL_AUTHCODE = "request_get_email_authcode";

    public static final String REQUEST_BIND_EMAIL = "request_bind_email";

    public static final String REQUEST_CHANGE_BIND_EMAIL = "request_change_bind_email";

    public static final String REQUEST_CHECK_LOGIN_PWD = "request_check_login_pwd";

    public static final String REQUEST_GET_MOBILE_AUTHCODE = "request_get_mobile_authcode";

    public static final String REQUEST_BIND_MOBILE = "request_bind_mobile";

    public static final String REQUEST_CHANGE_BIND_MOBILE = "request_change_bind_mobile";

    public static final String REQUEST_GET_FEED_SENDER_AUTH_INFO = "request_get_feed_sender_auth_info";

    public static final String REQUEST_CONFIRM_PROFILE_PORTRAIT = "request_confirm_profile_portrait";

    public static final String REQUEST_CONFIRM_PROFILE_COVER = "request_confirm_profile_cover";

    public static final String REQUEST_CONFIRM_PHOTO_REMARK = "request_confirm_photo_remark";

    public static final String REQUEST_CONFIRM_FEED_COMPLETE = "request_confirm_feed_complete";

    public static final String REQUEST_CANCEL_FILE_UPLOAD = "request_cancel_file_upload";

    public static final String REQUEST_POST_FEED_INFO = "request_post_feed_info";

    public static final String REQUEST_PULL_RECENT_SESSIONS_UNREAD = "request_pull_recent_sessions_unread";

    public static final String REQUEST_NEW_IM_MESSAGE = "request_new_im_message";

    public static final String REQUEST_LOST_IM_MESSAGE = "request_lost_im_message";

    public static final String REQUEST_TIMELINE_FEED_LOADMORE = "request_timeline_feed_loadmore";

    public static final String REQUEST_TIMELINE_FEED_NEW = "request_timeline_feed_new";

    public static final String REQUEST_MOBILE_USED = "request_mobile_used";

    public static final String REQUEST_NUBIALOGIN = "request_nubia_login";

    public static final String REQUEST_NUBIA_ROM_LOGIN = "request_nubia_rom_login";

    /**
     * Unlike its neighbours, this value is camel-case and has no request_ prefix, so code that
     * matches keys by that prefix would not match it.
     */
    public static final String CONTACTUSERS_REQUEST_CODE = "requestContactUsers";

    public static final String REQUEST_SEARCH_TOPIC = "request_search_topic";
    
    /**
     * This value also lacks the request_ prefix that the constant's own name carries.
     */
    public static final String REQUEST_REPORT_PRIVATE_MSG = "report_private_msg";

    /**
     * 请求发送器
     */
    private RequestSender mApi;

    /**
     * Enum constants are built when the class initialises, so the sender exists before any method
     * can run, and mApi is never reassigned in this class; every request and cancel below goes
     * through this one instance.
     */
    private RequestManager() {
        mApi = new RequestSender();
    }

    /**
     * 初始化方法
     */
    public void init() {
    }

    /**
     * 请求首页Feed列表
     * @param context 请求上下文
     * @param tag volley请求标示
     * @param callback 请求接口回调
     * @param tokenId 用户签名(登录成功后返回)
     * @param index 分页请求的页数
     * @param pageSize 每页返回Feed的数量
     * @param time 时间参数
     */
    public void requestFeedList(Context context, String tag, RequestCallback callback,
            String tokenId, int index, int pageSize, String time) {
        // Parameters go in the order token_id, page_index, page_size, then the optional time and
        // is_need_exif fields.
        RequestParameters params = new RequestParameters();
        params.add("token_id", tokenId);
        params.add("page_index", index);
        params.add("page_size", pageSize);
        // The feed type is taken from the tag, which must contain at least two ';'-separated parts
        // whose second part is an integer; for example tag "home;100" gives type 100. A tag
        // without ';' throws ArrayIndexOutOfBoundsException at arr[1], and a non-numeric second
        // part throws NumberFormatException, before anything is sent.
        String[] arr = tag.split(";");
        int type = Integer.parseInt(arr[1]);
        // time is normalised by DateUtils2 and sent only when it is non-null and the type is
        // neither 101 nor 106; for those two types a given time is dropped. For example type 100
        // with a time sends both time and is_need_exif, while type 101 sends neither.
        if (time != null && type != 101 && type != 106) {
            time = DateUtils2.normalizeDate(time,context);
            params.add("time", time);
            NeoLog.info("zpy", "000 page_index-->" + index
                    + ";page_size-->" + pageSize + ";" + "time->" + time);
        }
        // Only type 100 adds is_need_exif, and it sends the string "false", not a boolean.
        if (type == 100) {
            params.add("is_need_exif", "false");
            NeoLog.info("zpy", "is_need_exif");
        }
        // This log runs for every type, so it shows the normalised time when one was sent and the
        // raw time (possibly null) when it was dropped.
        NeoLog.info("zpy", "page_index-->" + index + ";page_size-->"
                + pageSize + ";" + "time->" + time);
        NeoLog.info("zpy", ApiUrls.postByVisitorOrFollowUrl(type));
        // The same type that chose the parameters also chooses the endpoint, through
        // ApiUrls.postByVisitorOrFollowUrl, which is called once for the log and once here.
        mApi.enqueueRequest(context, ApiUrls.postByVisitorOrFollowUrl(type), new ValueHolder(tag),
                params, callback);
    }

    /**
     * 请求验证码
     * @param context 请求上下文
     * @param mobileNum 手机号(中间无空格)
     * @param type 请求验证码的类型
     * @param tag volley请求标示
     * @param callback 请求接口回调
     */
    public void requestMobileCode(Context context, String mobileNum, String type, String tag,
            RequestCallback callback) {
        // No token_id is sent; the number and type go unchanged, so the number must already be
        // free of spaces.
        RequestParameters params = new RequestParameters();
        params.add("number", mobileNum);
        params.add("type", type);
        mApi.enqueueRequest(context, ApiUrls.mobileCodeUrl(), new ValueHolder(tag), params,
                callback);
    }

    /**
     * 订阅和解除订阅 NEO标签
     * @param context 请求上下文
     * @param tagId tag id
     * @param flag 订阅状态
     */
    public void requestSubscribeOrCancelUrl(Context context, int tagId, int flag, String tag,
            RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        // The token is read through XApplication's context, not the context passed in; the passed
        // context only goes to the sender.
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("tag_id", tagId);
        params.add("subscribe_status", flag);
        // Logged at error level although nothing has failed, as several other methods below also
        // do.
        NeoLog.error("ct",
                "ct-->requestSubscribeOrCancelUrl params : tagId ="
                        + tagId + " subscribe_status ="
                        + flag);
        mApi.enqueueRequest(context, ApiUrls.subscribeTagUrl(), new ValueHolder(tag), params,
                callback);
    }

    /**
     * 用户未订阅的标签
     * @param context 请求上下文
     * @param pageIndex 页码
     * @param pageSize 每页label数量
     */
    public void requestUserUnSubscribeTag(Context context, int pageIndex, int pageSize,
            String tag, RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        // Here the token is read through the passed context, unlike most methods, which use
        // XApplication.getContext().
        params.add("token_id", AccountPrefs.getAppTokenId(context));
        params.add("page_index", pageIndex);
        params.add("page_size", pageSize);
        mApi.enqueueRequest(context, ApiUrls.withoutSubscribeTagUrl(), new ValueHolder(tag),
                params, callback);
    }

    /**
     * 按名称搜索标签
     * @param context 请求上下文
     * @param pageIndex 页码
     * @param pageSize 每页label数量
     * @param label 标签名称
     * @param tag volley请求标示
     * @param callback 请求接口回调
     */
    public void requestSearchNeoLabel(Context context, int pageIndex, int pageSize, String label,
            String tag, RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(context));
        params.add("page_index", pageIndex);
        params.add("page_size", pageSize);
        // The label goes unchanged as tag_name next to the paging fields, so one search can run
        // over several pages with the same label.
        params.add("tag_name", label);
        mApi.enqueueRequest(context, ApiUrls.searchTagUrl(), new ValueHolder(tag), params, callback);
    }

    /**
     * 推荐给用户喜欢的标签列表
     * @param context 请求上下文
     * @param tag volley请求标示
     * @param callback 请求接口回调
     */
    public void requestTagByRecommend(Context context, String tag, RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        mApi.enqueueRequest(context, ApiUrls.tagByRecommendUrl(), new ValueHolder(tag), params,
                callback);
    }

    /**
     * 将用户修改过的自己喜欢标签的id传给后台
     * @param context 请求上下文
     * @param tagIds 被用户订阅的标签id集合
     * @param tag volley请求标示
     * @param callback 请求接口回调
     */
    public void requestSubscribeRecommendLabels(Context context, String tagIds, String tag,
            RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        // tagIds travels as one string; any separator between the ids is up to the caller, since
        // it is sent unchanged.
        params.add("tag_ids", tagIds);
        mApi.enqueueRequest(context, ApiUrls.subscribeRecommendTagUrl(), new ValueHolder(tag),
                params, callback);
    }

    /**
     * 附近feeds列表
     * @param context 请求上下文
     * @param latitude 当前用户所在位置纬度
     * @param longitude 当前用户所在位置经度
     * @param timeRange 时间区段
     * @param pageIndex 页码
     * @param pageSize 每页feeds数量
     * @param tag volley请求tag
     * @param callback 请求接口回调
     */
    public void requestNearbyFeeds(Context context, String latitude, String longitude,
            int timeRange, int pageIndex, int pageSize, String tag, RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        // Latitude and longitude are strings and are sent as given; time_range and both paging
        // values are ints.
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("latitude", latitude);
        params.add("longitude", longitude);
        params.add("page_size", pageSize);
        params.add("page_index", pageIndex);
        params.add("time_range", timeRange);
        mApi.enqueueRequest(context, ApiUrls.nearPostUrl(), new ValueHolder(tag), params, callback);
    }

    /**
     * 拉取非私信消息
     * @param context 请求上下文
     * @param lastIds Map<String, String> <br/>
     * key_lastest_comment_message_id : 最近的评论message ID<br/>
     * key_lastest_favorite_message_id : 最近的favorite message ID<br/>
     * key_lastest_at_message_id : 最近的at message ID<br/>
     * key_lastest_system_id : 最近的系统消息 ID<br/>
     * key_lastest_fans_message_id : 最近的fans message ID<br/>
     * key_lastest_album_comment_message_id : 最近的相册评论message ID<br/>
     * @param tag volley请求标签
     * @param callback 请求接口回调
     */
    public void pullMessagesExcludePrivate(Context context, Map<String, String> lastIds,
            String tag, RequestCallback callback) {
        // lastIds must not be null, because each check calls lastIds.get directly. Each of the six
        // local keys maps to a server field, and an absent or empty entry drops that field, so an
        // empty map sends only token_id.
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        if (!TextUtils.isEmpty(lastIds.get("key_lastest_comment_message_id"))) {
            params.add("lastest_comment_id",
                    lastIds.get("key_lastest_comment_message_id"));
        }
        // The favourite id is sent under the server name lastest_praise_id, not a name built from
        // the local key.
        if (!TextUtils.isEmpty(lastIds.get("key_lastest_favorite_message_id"))) {
            params.add("lastest_praise_id",
                    lastIds.get("key_lastest_favorite_message_id"));
        }
        if (!TextUtils.isEmpty(lastIds.get("key_lastest_at_message_id"))) {
            params.add("lastest_at_id", lastIds.get("key_lastest_at_message_id"));
        }
        if (!TextUtils.isEmpty(lastIds.get("key_lastest_system_id"))) {
            params.add("lastest_system_id", lastIds.get("key_lastest_system_id"));
        }
        // The fans id is sent as lastest_follow_id, another field whose server name differs from
        // the local key.
        if (!TextUtils.isEmpty(lastIds.get("key_lastest_fans_message_id"))) {
            params.add("lastest_follow_id", lastIds.get("key_lastest_fans_message_id"));
        }
        if (!TextUtils.isEmpty(lastIds.get("key_lastest_album_comment_message_id"))) {
            params.add("lastest_album_comment_id",
                    lastIds.get("key_lastest_album_comment_message_id"));
        }
        // Logs every parameter, the token included, through RequestParameters.toString.
        NeoLog.info("zpy", "messagePuller->" + params.toString());
        NeoLog.info("zpy", "messagePuller url->" + ApiUrls.unreadMessageUrl());
        mApi.enqueueRequest(context, ApiUrls.unreadMessageUrl(), new ValueHolder(tag), params,
                callback);
    }

    /**
     * 检查手机号是否已绑定
     * @param context 请求上下文
     * @param mobileNum 当前用户所输入的手机号
     * @param tag volley请求tag
     * @param callback 请求接口回调
     */
    public void requestCheckMobileUse(Context context, String mobileNum, String tag,
            RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        // No token_id; the phone number goes under "mobile" here, while requestMobileCode and
        // requestBindAccountPhone use "number".
        params.add("mobile", mobileNum);
        mApi.enqueueRequest(context, ApiUrls.mobileUsedUrl(), new ValueHolder(tag), params,
                callback);
    }

    /**
     * 根据post id 获取exif信息
     * @param context 请求上下文
     * @param feedId Feed id
     * @param tag volley请求tag
     * @param callback 请求接口回调
     */
    public void requestExifsByFeedId(Context context, String feedId, String tag,
            RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        // post_id carries the feed id; the answer holds that feed's EXIF data.
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("post_id", feedId);
        mApi.enqueueRequest(context, ApiUrls.exifByPostUrl(), new ValueHolder(tag), params,
                callback);
    }

    /**
     * 校验common token与用户输入
     * @param context 请求上下文
     * @param apkCommonToken 校验的TOKEN
     * @param input 用户输入的联系方式
     * @param tag volley请求标签
     * @param callback 请求接口回调
     */
    public void requestCheckoutTokenBinder(Context context, String apkCommonToken, String input,
            String tag, RequestCallback callback) {
        // No token_id is sent; the common token, the user's input and the device id from
        // CommonUtils.getDeviceId2 identify the call instead.
        RequestParameters params = new RequestParameters();
        params.add("apk_common_token", apkCommonToken);
        params.add("input", input);
        params.add("device_id", CommonUtils.getDeviceId2());
        mApi.enqueueRequest(context, ApiUrls.commonTokenUrl(), new ValueHolder(tag), params,
                callback);
    }

    /**
     * 请求Banner列表
     * @param tag
     * @param callback request callback
     */
    public ApiRequest requestBanners(Context context, String tag, RequestCallback callback) {
        // The only request method here that returns the ApiRequest it creates, so a caller can
        // keep a handle on it; the others return nothing.
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        return mApi.enqueueRequest(context, ApiUrls.bannerUrl(), new ValueHolder(tag), params,
                callback);
    }

    /**
     * 判断当前邮箱是否可用于绑定/更改绑定
     * @param tag
     * @param callback request callback
     */
    public void requestCheckEmailUse(Context context, String email, String tag,
            RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("email", email);
        mApi.enqueueRequest(context, ApiUrls.checkEmailBindUrl(), new ValueHolder(tag), params,
                callback);
    }

    /**
     * 请求获取邮箱验证码
     * @param tag
     * @param callback request callback
     */
    public void requestEmailAuthCode(Context context, String email, String tag,
            RequestCallback callback, String authId, String thirdType) {
        // third_authid and third_type are sent only when non-empty, so an ordinary account sends
        // just token_id and email.
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("email", email);
        // Logs the address at error level on every call.
        NeoLog.error("bind", "-------->EmailAuthCode: " + email);
        if (!TextUtils.isEmpty(authId)) {
            params.add("third_authid", authId);
        }
        if (!TextUtils.isEmpty(thirdType)) {
            params.add("third_type", thirdType);
        }
        mApi.enqueueRequest(context, ApiUrls.emailCodeUrl(), new ValueHolder(tag), params,
                callback);
    }

    /**
     * 绑定邮箱
     * @param tag
     * @param callback request callback
     */
    public void requestBindAccountEmail(Context context, String accountType, String email,
            String code, String password, String tag, RequestCallback callback, String authId,
            String thirdType) {
        // type, email and activecode are always sent; password and the two third-party fields are
        // added only when non-empty.
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        // accountType goes unchanged as "type"; the same key carries the code kind in
        // requestMobileCode.
        params.add("type", accountType); 
        params.add("email", email);
        params.add("activecode", code);
        if (!TextUtils.isEmpty(password)) {
            params.add("password", password);
        }
        if (!TextUtils.isEmpty(authId)) {
            params.add("third_authid", authId);
        }
        if (!TextUtils.isEmpty(thirdType)) {
            params.add("third_type", thirdType);
        }
        mApi.enqueueRequest(context, ApiUrls.bindEmailUrl(), new ValueHolder(tag), params,
                callback);
    }

    /**
     * 绑定手机号
     * @param tag
     * @param callback request callback
     */
    public void requestBindAccountPhone(Context context, String accountType, String phone,
            String code, String password, String tag, String authId, String thirdType,
            RequestCallback callback) {
        // The argument order differs from requestBindAccountEmail, where the callback comes before
        // authId and thirdType; here it is last, and since tag, authId and thirdType are all
        // Strings, swapping them still compiles.
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("type", accountType);
        // The phone goes under "number", the same key requestMobileCode uses.
        params.add("number", phone);
        params.add("activecode", code);
        if (!TextUtils.isEmpty(password)) {
            params.add("password", password);
        }
        if (!TextUtils.isEmpty(authId)) {
            params.add("third_authid", authId);
        }
        if (!TextUtils.isEmpty(thirdType)) {
            params.add("third_type", thirdType);
        }
        mApi.enqueueRequest(context, ApiUrls.bindMobileUrl(), new ValueHolder(tag), params,
                callback);
    }

    /**
     * 请求验证登录密码
     * @param tag
     * @param callback request callback
     */
    public void requestCheckLoginPwd(Context context, String pwd, String tag,
            RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        // pwd is added unchanged next to the token; nothing in this method transforms it.
        params.add("password", pwd);
        mApi.enqueueRequest(context, ApiUrls.checkUserPasswordUrl(), new ValueHolder(tag), params,
                callback);
    }

    /**
     * 请求限定session的最近msg
     * @param context
     * @param sessionId
     * @param pageSize
     * @param msgId
     * @param tag
     * @param callback
     */
    public void requestSessionMessage(Context context, int sessionId, int pageSize, int msgId,
            String tag, RequestCallback callback) {
        // Same four fields as requestSessionIncrementMessage; only the endpoint and the log tag
        // differ, so msgId marks where the older messages start.
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("session_id", sessionId);
        params.add("page_size", pageSize);
        params.add("msg_id", msgId);
        NeoLog.error("IM", "-------->requestLostMessage session_id: " + sessionId);
        NeoLog.error("IM", "-------->requestLostMessage page_size: " + pageSize);
        NeoLog.error("IM", "-------->requestLostMessage msg_id: " + msgId);
        mApi.enqueueRequest(context, ApiUrls.sessionMessageUrl(), new ValueHolder(tag), params,
                callback);
    }

    /**
     * 获取session的增量消息
     * @param context
     * @param sessionId
     * @param pageSize
     * @param msgId
     * @param tag
     * @param callback
     */
    public void requestSessionIncrementMessage(Context context, int sessionId, int pageSize,
            int msgId, String tag, RequestCallback callback) {
        // msgId here is the point after which newer messages of the session are asked for, through
        // sessionIncrementMessageUrl.
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("session_id", sessionId);
        params.add("page_size", pageSize);
        params.add("msg_id", msgId);
        NeoLog.error("Volley", "-------->requestNewIMMessage session_id: " + sessionId);
        NeoLog.error("Volley", "-------->requestNewIMMessage page_size: " + pageSize);
        NeoLog.error("Volley", "-------->requestNewIMMessage msg_id: " + msgId);
        mApi.enqueueRequest(context, ApiUrls.sessionIncrementMessageUrl(), new ValueHolder(tag),
                params, callback);
    }

    /********
     * 积分system begin
     ************/
    /**
     * 记录用户积分信息
     * @param code 编码
     * @param uuid UUID
     * @param userId 用户id
     * @param tag
     * @param callback
     */
    public void userPointsRequest(String code, String uuid, String userId, String tag,
            RequestCallback callback) {
        // No Context is taken; the application context is used both for the token and for the
        // sender.
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("code", code);
        // The server key is upper-case "UUID", unlike the lower-case keys elsewhere.
        params.add("UUID", uuid);
        // user_id is optional and omitted when empty.
        if (!TextUtils.isEmpty(userId)) {
            params.add("user_id", userId);
        }
        NeoLog.error("userpoint", "-------->code: " + code);
        NeoLog.error("userpoint", "-------->UUID: " + uuid);
        NeoLog.error("userpoint", "-------->user_id: " + userId);
        mApi.enqueueRequest(XApplication.getContext(), ApiUrls.sendCreditLogUrl(),
                new ValueHolder(tag), params, callback);
    }

    /**
     * 请求用户等级信息
     * @param userId 要查询的用户id
     * @param tag
     * @param callback
     */
    public void getUserLevelRequest(String userId, String tag, RequestCallback callback) {
        // user_id names the user to look up, which need not be the caller.
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("user_id", userId);
        mApi.enqueueRequest(XApplication.getContext(), ApiUrls.creditUrl(), new ValueHolder(tag),
                params, callback);
    }

    /********
     * 积分system end
     ************/

    /********
     * 发表新动态模块 begin
     ************/
    /**
     * 获取发表新动态鉴权信息
     * @param context Context
     * @param certify 是否认证用户
     * @param watermarkFlag 水印状态
     * @param tag
     * @param callback
     */
    public void requestFeedSenderAuthInfo(Context context, boolean certify, int watermarkFlag,
            String tag, RequestCallback callback) {
        // watermark_state is always sent, while is_certify is sent as 1 only when certify is true;
        // false omits the field rather than sending 0.
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("watermark_state", watermarkFlag);
        if (certify) {
            params.add("is_certify", 1);
        }
        NeoLog.debug("vr", "------------->watermarkState: " + watermarkFlag);
        mApi.enqueueRequest(context, ApiUrls.authenticationUrl(), new ValueHolder(tag), params,
                callback);
    }

    /**
     * POST动态信息到服务器
     * @param context Context
     * @param authentication FeedSenderAuthInfo的authentication
     * @param postInfo 动态的json格式信息
     * @param tag Request Tag
     * @param callback Request Callback
     */
    public void postFeedInfo(Context context, String authentication, String postInfo, String tag,
            RequestCallback callback) {
        // No token_id; the call is tied to the sender only through the authentication value, and
        // the feed's content goes as one JSON string under "post".
        RequestParameters params = new RequestParameters();
        params.add("authentication", authentication);
        params.add("post", postInfo);
        mApi.enqueueRequest(context, ApiUrls.initCreatePostUrl(), new ValueHolder(tag), params,
                callback);
    }

    /**
     * 发布动态完毕确认
     * @param context Context
     * @param authentication FeedSenderAuthInfo的authentication
     * @param resolution 分辨率
     * @param tag Request Tag
     * @param photoId 图片id
     * @param callback Request Callback
     */
    public void confirmFeedComplete(Context context, String authentication, String resolution,
            String tag, String photoId, RequestCallback callback) {
        // resolution comes from the caller here, while the three profile and remark confirmations
        // below fill it from XApplication.getDensityDpi().
        RequestParameters params = new RequestParameters();
        params.add("authentication", authentication);
        params.add("resolution", resolution);
        // photoId is optional and sent under the camel-case key "photoId", unlike the snake-case
        // keys of the other confirmations.
        if (!TextUtils.isEmpty(photoId)) {
            params.add("photoId", photoId);
        }
        mApi.enqueueRequest(context, ApiUrls.completeCreatePostUrl(), new ValueHolder(tag), params,
                callback);
    }

    /**
     * 取消文件上传请求
     * @param context Context
     * @param token FeedSenderAuthInfo的token
     * @param filename 文件名
     * @param tag Request Tag
     * @param callback Request Callback
     */
    public void cancelFileUpload(Context context, String token, String filename, String tag,
            RequestCallback callback) {
        // Uses a plain HashMap and sendPostRequest instead of RequestParameters, and sends no
        // token_id; the upload token and file name identify the upload.
        Map<String, String> params = new HashMap<String, String>();
        params.put("filename", filename);
        params.put("token", token);
        mApi.sendPostRequest(context, ApiUrls.uploadCanceledUrl(), new ValueHolder(tag), params,
                callback);
    }

    /**
     * 确认修改头像完毕
     * @param context Context
     * @param authentication FeedSenderAuthInfo的authentication
     * @param uuid 图片的uuid
     * @param tag Request Tag
     * @param callback Request Callback
     */
    public void confirmProfilePortrait(Context context, String authentication, String uuid,
            String tag, RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("authentication", authentication);
        // The resolution is the device's density from XApplication.getDensityDpi(), not a caller
        // value.
        params.add("resolution", XApplication.getDensityDpi());
        params.add("photo_uuid", uuid);
        NeoLog.error("upload", "---------->confirmProfilePortrait auth: " + authentication);
        NeoLog.error("upload", "---------->confirmProfilePortrait resolution: "
                + XApplication.getDensityDpi());
        NeoLog.error("upload", "---------->confirmProfilePortrait photo_uuid: " + uuid);
        // Also logs the target URL, which the cover and remark variants do not.
        NeoLog.error("upload", "---------->confirmProfilePortrait url "
                + ApiUrls.createHeadShotUrl());
        mApi.enqueueRequest(context, ApiUrls.createHeadShotUrl(), new ValueHolder(tag), params,
                callback);
    }

    /**
     * 确认修改封面完毕
     * @param context Context
     * @param authentication FeedSenderAuthInfo的authentication
     * @param uuid 图片的uuid
     * @param tag Request Tag
     * @param callback Request Callback
     */
    public void confirmProfileCover(Context context, String authentication, String uuid,
            String tag, RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("authentication", authentication);
        // Same fields as confirmProfilePortrait; only the endpoint, createHomeCoverUrl, differs.
        params.add("resolution", XApplication.getDensityDpi());
        params.add("photo_uuid", uuid);
        NeoLog.error("upload", "---------->confirmProfileCover auth: " + authentication);
        NeoLog.error("upload", "---------->confirmProfileCover resolution: "
                + XApplication.getDensityDpi());
        NeoLog.error("upload", "---------->confirmProfileCover photo_uuid: " + uuid);
        mApi.enqueueRequest(context, ApiUrls.createHomeCoverUrl(), new ValueHolder(tag), params,
                callback);
    }

    /**
     * 照片备注确认接口
     * @param context Context
     * @param authentication FeedSenderAuthInfo的authentication
     * @param uuid 图片的uuid
     * @param postId postid
     * @param tag Request Tag
     * @param callback Request Callback
     */
    public void confirmPhotoRemark(Context context, String authentication, String uuid,
            String postId, String tag, RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("authentication", authentication);
        params.add("resolution", XApplication.getDensityDpi());
        params.add("photo_uuid", uuid);
        // The remark variant adds post_id, tying the photo to an existing post.
        params.add("post_id", postId);
        NeoLog.error("upload", "---------->confirmPhotoRemark auth: " + authentication);
        NeoLog.error("upload", "---------->confirmPhotoRemark resolution: "
                + XApplication.getDensityDpi());
        NeoLog.error("upload", "---------->confirmPhotoRemark photo_uuid: " + uuid);
        NeoLog.error("upload", "---------->confirmPhotoRemark post_id: " + postId);
        mApi.enqueueRequest(context, ApiUrls.createPhotoCommentUrl(), new ValueHolder(tag), params,
                callback);
    }

    /**
     * 创建圈子
     * @param callback
     * @param authentication 创建圈子鉴权信息
     * @param circleName 圈子名称
     * @param circleIntro 圈子介绍
     * @param coverUuid 圈子封面图片UUID
     * @param circle_type_id 圈子类型id
     */
    public void createCircle(RequestCallback callback, String authentication, String circleName,
            String circleIntro, String coverUuid,String circle_type_id) {
        // No Context or tag is taken: the application context is used and every call carries the
        // fixed key "create_circle", so two calls in flight share one key.
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("authentication", authentication);
        params.add("circle_name", circleName);
        params.add("circle_intro", circleIntro);
        params.add("cover_uuid", coverUuid);
        params.add("circle_type_id", circle_type_id);
        NeoLog.error("circle", "------>authentication: " + authentication);
        NeoLog.error("circle", "------>circle_name: " + circleName);
        NeoLog.error("circle", "------>circle_intro: " + circleIntro);
        NeoLog.error("circle", "------>circle_type_id: " + circle_type_id);
        NeoLog.error("circle", "------>cover_uuid: " + coverUuid);
        // From here on most methods call sendRequest rather than enqueueRequest.
        mApi.sendRequest(XApplication.getContext(), ApiUrls.createCircleUrl(),
                new ValueHolder("create_circle"), params, callback);
    }

    /**
     * 获取圈子详情
     * @param circleId 圈子ID
     * @param callback
     */
    public void fetchCircleDetail(String circleId, RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("circle_id", circleId);
        // Fixed key "fetch_circle_detail", so concurrent detail fetches share one key.
        mApi.sendRequest(XApplication.getContext(), ApiUrls.circleInfoUrl(), new ValueHolder("fetch_circle_detail"), params,
                callback);
    }

    /**
     * 检查是否存在相同专题
     * @param subjectName 专题名称
     * @param circleId 圈子id
     * @param callback
     */
    public void checkSubjectName(String subjectName, String circleId, RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        // subject_name and circle_id together let the server check the name within that one
        // circle.
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("subject_name", subjectName);
        params.add("circle_id", circleId);
        mApi.sendRequest(XApplication.getContext(), ApiUrls.isSameSubjectUrl(), new ValueHolder("check_subject_name"), params,
                callback);

    }

    /**
     * 创建新专题
     * @param authentication 创建专题的鉴权信息
     * @param coverUuid 专题的封面uuid
     * @param circleId 专题的所属圈子id
     * @param subjectName 专题名称
     * @param subjectIntro 专题介绍
     * @param callback
     */
    public void createCircleSubject(String authentication, String coverUuid, String circleId,
            String subjectName, String subjectIntro, RequestCallback callback) {
        // All six fields are sent unconditionally, empty values included.
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("authentication", authentication);
        params.add("circle_id", circleId);
        params.add("cover_uuid", coverUuid);
        params.add("subject_name", subjectName);
        params.add("subject_intro", subjectIntro);
        NeoLog.error("circle", "--->authentication:" + authentication);
        NeoLog.error("circle", "--->cover_uuid:" + coverUuid);
        NeoLog.error("circle", "--->subject_name:" + subjectName);
        NeoLog.error("circle", "--->subject_intro:" + subjectIntro);
        NeoLog.error("circle", "--->circle_id:" + circleId);
        mApi.sendRequest(XApplication.getContext(), ApiUrls.createSubjectUrl(),
                new ValueHolder("create_subject"), params, callback);
    }

    /**
     * 添加圈子成员
     * @param circleId 加入圈子的id
     * @param callback
     */
    public void joinCircle(String circleId, RequestCallback callback) {
        // Always uses the fixed key "join_circle"; the overload below is otherwise identical but
        // takes the key from the caller.
        RequestParameters params = new RequestParameters();
        String tokenId = AccountPrefs.getAppTokenId(XApplication.getContext());
        params.add("token_id",tokenId);
        params.add("circle_id", circleId);
        NeoLog.error("circle", "circle_id:" + circleId);
        mApi.sendRequest(XApplication.getContext(), ApiUrls.joinCircleUrl(),
                new ValueHolder("join_circle"), params, callback);
    }

    /**
     * 添加圈子成员
     * @param circleId 加入圈子的id
     * @param key_flag 请求标示
     * @param callback
     */
    public void joinCircle(String circleId,String key_flag, RequestCallback callback) {
        // With a caller-chosen key, joins started from different places carry different keys.
        RequestParameters params = new RequestParameters();
        String tokenId = AccountPrefs.getAppTokenId(XApplication.getContext());
        params.add("token_id",tokenId);
        params.add("circle_id", circleId);
        NeoLog.error("circle", "circle_id:" + circleId);
        mApi.sendRequest(XApplication.getContext(), ApiUrls.joinCircleUrl(),
                new ValueHolder(key_flag), params, callback);
    }

    /**
     * 删除圈子专题
     * @param subjectId 删除的专题id
     * @param callback
     */
    public void deleteCircleTopic(String subjectId, RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        // Sends the id as subject_id to deleteSubjectUrl, under the fixed key
        // "delete_circle_topic".
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("subject_id", subjectId);
        NeoLog.error("circle", "------>subject_id:" + subjectId);
        mApi.sendRequest(XApplication.getContext(), ApiUrls.deleteSubjectUrl(),
                new ValueHolder("delete_circle_topic"), params, callback);
    }

    /**
     * 修改圈子基本信息
     * @param circleId 圈子id
     * @param circleIntro 修改后的圈子介绍
     * @param authentication 安全验证
     * @param coverUuid 修改后的封面id
     */
    public void requestModifyCircleInfo(String circleId, String circleIntro, String authentication,
            String coverUuid, RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("circle_id", circleId);
        // circle_intro is checked only for null, so an empty string is still sent, while
        // authentication and cover_uuid are dropped when empty. For example intro "" with a null
        // cover sends token_id, circle_id and an empty circle_intro.
        if (circleIntro != null) {
            params.add("circle_intro", circleIntro);
        }
        if (!TextUtils.isEmpty(authentication)) {
            params.add("authentication", authentication);
        }
        if (!TextUtils.isEmpty(coverUuid)) {
            params.add("cover_uuid", coverUuid);
        }
        NeoLog.error("circle", "circle_id:" + circleId);
        NeoLog.error("circle", "authentication:" + authentication);
        NeoLog.error("circle", "cover_uuid:" + coverUuid);
        mApi.sendRequest(XApplication.getContext(), ApiUrls.updateCircleUrl(),
                new ValueHolder("update_circle"), params, callback);
    }

    /**
     * 离开圈子
     * @param circleId 要退出圈子的id
     * @param callback
     */
    public void requestLeaveCircle(String circleId, RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("circle_id", circleId);
        // Fixed key "leave_circle"; only the token and circle id are sent.
        mApi.sendRequest(XApplication.getContext(), ApiUrls.quitCircleUrl(),
                new ValueHolder("leave_circle"), params, callback);
    }

    /**
     * 获取某圈子的feeds列表
     * @param circleId 圈子id
     * @param sinceId 上次加载中最后动态id
     * @param pageSize 每页动态数
     * @param callback
     */
    public void getFeedsOfCircle(String circleId, String sinceId, int pageSize,
            RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("circle_id", circleId);
        // since_id is omitted when null or empty, which fetches from the newest feeds; page_size
        // is always sent.
        if (!TextUtils.isEmpty(sinceId)) {
            params.add("since_id", sinceId);
        }
        params.add("page_size", pageSize);
        mApi.sendRequest(XApplication.getContext(), ApiUrls.postByCircleUrl(),
                new ValueHolder("fetch_circle_feeds"), params, callback);
    }

    /**
     * 获取某圈子的专题列表
     * @param circleId 圈子id
     * @param sinceTime 上次加载中最后专题update time
     * @param pageSize 每页专题数
     * @param callback
     */
    public void getTopicsOfCircle(String circleId, long sinceTime, int pageSize,
            RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("circle_id", circleId);
        // -1 is the sentinel for no since_time, so a sinceTime of 0 is still sent, unlike
        // fetchCircleUsers, which omits any value not above 0.
        if (sinceTime != -1) {
            params.add("since_time", sinceTime);
        }
        params.add("page_size", pageSize);
        mApi.sendRequest(XApplication.getContext(), ApiUrls.subjectByCircleUrl(),
                new ValueHolder("fetch_circle_topics"), params, callback);
    }

    /**
     * 获取圈子的成员, nickname不为空时按内容搜索
     * @param circleId 圈子id
     * @param pageSize 每页成员数
     * @param sinceTime 加载中最后成员记录的创建时间
     * @param nickname 搜索内容
     * @param callback
     * @param key 请求标示
     */
    public void fetchCircleUsers(String circleId, int pageSize, long sinceTime, String nickname,
            RequestCallback callback, String key) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("circle_id", circleId);
        // page_size is sent as a string built with "" + pageSize, and only when positive; 0 or a
        // negative value leaves the server's default.
        if (pageSize > 0) {
            params.add("page_size", "" + pageSize);
        }
        // since_time is sent only when positive, so both 0 and -1 mean start from the beginning
        // here.
        if (sinceTime > 0) {
            params.add("since_time", sinceTime);
        }
        String url;
        // The nickname chooses the endpoint: empty or null lists the members through
        // userByCircleUrl; otherwise searchUserUrl is used and the text goes as "content".
        if (TextUtils.isEmpty(nickname)) {
            url = ApiUrls.userByCircleUrl();
        } else {
            params.add("content", nickname);
            url = ApiUrls.searchUserUrl();
        }
        mApi.sendRequest(XApplication.getContext(), url, new ValueHolder(key), params, callback);
    }

    /**
     * 获取圈子的可邀请成员, nickname不为空时按昵称搜索
     * @param circleId 圈子id
     * @param pageSize 每页成员数
     * @param pageIndex 页码
     * @param nickname 昵称
     * @param callback
     * @param key 请求标示
     */
    public void fetchInviteCircleUsers(String circleId, int pageSize, int pageIndex,
            String nickname, RequestCallback callback, String key) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("circle_id", circleId);
        // Both paging values are sent as strings and only when positive, so a pageIndex of 0 is
        // not sent at all.
        if (pageSize > 0) {
            params.add("page_size", "" + pageSize);
        }
        if (pageIndex > 0) {
            params.add("page_index", "" + pageIndex);
        }
        String url;
        // Unlike fetchCircleUsers, the search text here goes under the key "nickname", and the
        // endpoints are the friend list and friend search.
        if (TextUtils.isEmpty(nickname)) {
            url = ApiUrls.userFriendUrl();
        }else{
            params.add("nickname", nickname);
            url = ApiUrls.searchUserFriendUrl();
        }
        mApi.sendRequest(XApplication.getContext(), url, new ValueHolder(key), params, callback);
    }

    /**
     * 邀请成员加入圈子
     * @param circleId 圈子id
     * @param userId 邀请成员的id
     * @param key 请求标示
     * @param callback
     */
    public void inviteToCircle(String circleId, String userId, String key, RequestCallback callback) {
        // Same three fields as setToCircleMaster and revokeCircleMaster; only the endpoint
        // differs, so the URL alone decides the action.
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("circle_id", circleId);
        params.add("user_id", userId);
        mApi.sendRequest(XApplication.getContext(), ApiUrls.inviteUserUrl(), new ValueHolder(key), params,
                callback);
    }

    /**
     * 设置圈子管理员
     * @param circleId 圈子id
     * @param userId 被设置管理员的用户id
     * @param key 请求标示
     * @param callback
     */
    public void setToCircleMaster(String circleId, String userId, String key,RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("circle_id", circleId);
        params.add("user_id", userId);
        // The caller's key travels with the request; token_id, circle_id and user_id are sent
        // unchanged.
        mApi.sendRequest(XApplication.getContext(), ApiUrls.setMasterUrl(), new ValueHolder(key), params,
                callback);
    }

    /**
     * 取消圈子管理员
     * @param circleId 圈子id
     * @param userId 待取消管理员的用户id
     * @param key 请求标示
     * @param callback
     */
    public void revokeCircleMaster(String circleId, String userId, String key, RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("circle_id", circleId);
        params.add("user_id", userId);
        // Undoes setToCircleMaster through revokeMasterUrl with the same fields.
        mApi.sendRequest(XApplication.getContext(), ApiUrls.revokeMasterUrl(), new ValueHolder(key), params,
                callback);
    }

    /**
     * 同步获取上传进度信息
     * @param token 上传token
     * @param filename 文件名
     */
    public String enquireFileUploadProgressSync(String token, String filename) {
        // Returns the string from mApi.fetchSync directly, with no callback; like cancelFileUpload
        // it sends a plain map of the upload token and file name and no token_id.
        Map<String, String> params = new HashMap<String, String>();
        params.put("filename", filename);
        params.put("token", token);
        return mApi.fetchSync(XApplication.getContext(), ApiUrls.uploadRateUrl(), params);
    }

    /**
     * 从圈子中删除动态
     * @param circleId 圈子id
     * @param postId 动态ID
     * @param callback
     */
    public void removeFeedFromCircle(String circleId, String postId, RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        // Both ids are needed: post_id names the feed, circle_id the circle it is taken from.
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("circle_id", circleId);
        params.add("post_id", postId);
        mApi.sendRequest(XApplication.getContext(), ApiUrls.removePostUrl(),
                new ValueHolder("remove_feed_from_circle"), params, callback);

    }

    /**
     * token 过期刷新
     * @param tag
     * @param callback
     */
    public void refreshAccessKey(String tag, RequestCallback callback) {
        // Sends an empty parameter set, not even token_id; the endpoint alone identifies the
        // refresh.
        RequestParameters params = new RequestParameters();
        mApi.sendRequest(XApplication.getContext(), ApiUrls.refreshExpireTimeUrl(), new ValueHolder(tag), params,
                callback);
    }

    /**
     * 申请成为圈子管理员
     * @param context 请求上下文
     * @param contentId 圈子id
     * @param content 申请理由
     * @param tag volley请求tag
     * @param callback 请求接口回调
     */
    public void applyCircleMasterRequest(Context context, String contentId, String content,
            String tag, RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        // contentId is sent as circle_id and the application text as reason.
        params.add("circle_id", contentId);
        params.add("reason", content);
        String url = ApiUrls.applyMasterUrl();
        mApi.sendRequest(context, url, new ValueHolder(tag), params, callback);
    }

    /**
     * 是否申请成为圈子管理员
     * @param context 请求上下文
     * @param circleId 圈子id
     * @param tag volley请求tag
     * @param callback 请求接口回调
     */
    public void isApplyCircleMasterRequest(Context context, String circleId, String tag,
            RequestCallback callback) {
        // Asks only by token and circle id whether an application already exists.
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("circle_id", circleId);
        String url = ApiUrls.isApplyMasterUrl();
        mApi.sendRequest(context, url, new ValueHolder(tag), params, callback);
    }

    /**
     * 取消所有的volley请求
     */
    public void cancelAllVolleyApi() {
        // Cancels everything the shared sender holds, including requests started by other screens.
        mApi.cancelAll();
    }

    /**
     * Despite the plural name, this overload passes a single key to mApi.cancelRequest.
     */
    public void cancelAllVolleyApi(String key) {
        mApi.cancelRequest(key);
    }

    /**
     * 获取用户信息
     * @param unique_code 用户唯一码
     * @param requestCallback
     */
    public void fetchUserInfo(String unique_code, RequestCallback requestCallback) {
        // OS version and device model come from android.os.Build, so the server gets the real
        // device values without the caller passing them.
        String os_version = Build.VERSION.RELEASE;
        String device_name = Build.MODEL;
        // Fixed key "fetch_user_info"; no token_id is sent, and unique_code plus the device fields
        // identify the user.
        ValueHolder holder = new ValueHolder("fetch_user_info");
        RequestParameters params = new RequestParameters();
        params.add("unique_code", unique_code);
        params.add("device_id", CommonUtils.getDeviceId2());
        params.add("platform", "android");
        params.add("os_version", os_version);
        // The model is lower-cased before sending, e.g. "ABC-X1" becomes "abc-x1".
        params.add("device_name", device_name.toLowerCase());

        mApi.sendRequest(XApplication.getContext(), ApiUrls.fetchUserInfoUrl(), holder, params,
                requestCallback);
    }

    /**
     * 第三方登录获取信息
     * @param info 第三方授权信息
     * @param requestCallback
     */
    public void thirdpartLoginPreHandle(AccessInfo info, RequestCallback requestCallback) {
        // info must not be null; open_id, union_id and access_token are sent as returned by its
        // getters.
        RequestParameters params = new RequestParameters();
        params.add("open_id", info.getOpenid());
        params.add("union_id", info.getUnionid());
        params.add("access_token", info.getAccessToken());
        // third_account_type is added only for the three recognised types, and its value is the
        // type string itself; any other type, null included, sends no type field.
        if ("wechat".equals(info.getType())) {
            params.add("third_account_type", "wechat");
        } else if ("sina_weibo".equals(info.getType())) {
            params.add("third_account_type", "sina_weibo");
        } else if ("qq".equals(info.getType())) {
            params.add("third_account_type", "qq");
        }

        mApi.sendRequest(XApplication.getContext(), ApiUrls.preHandleUrl(), new ValueHolder(
                "thirdpartLoginPreHandle"), params, requestCallback);
    }

    /**
     * 请求标签tag动态瀑布流 请求标签下的动态数据
     * @param context 请求上下文
     * @param labelId label Id
     * @param pageSize 每页数量
     * @param sinceId 当前显示的最后一条动态的ID 默认传-1
     * @param internalGroupId 分组id, 小于0时不传
     * @param tag volley请求标签
     * @param callback 请求接口回调
     */

    public void requestPostsFallsByTag(Context context, int labelId, int pageSize, int sinceId,
            int internalGroupId, String tag, RequestCallback callback) {
        // No token_id is sent; sinceId -1 omits since_id, which asks for the first page.
        RequestParameters params = new RequestParameters();
        params.add("tag_id", labelId);
        if (sinceId != -1)
            params.add("since_id", sinceId);
        params.add("page_size", pageSize);
        // internal_group_id is sent for any value from 0 up, so 0 is a real group; for example
        // sinceId -1 with group 0 sends tag_id, page_size and internal_group_id=0.
        if (internalGroupId > -1)
            params.add("internal_group_id", internalGroupId);
        String url = ApiUrls.postFallsByTagUrl();
        mApi.sendRequest(context, url, new ValueHolder(tag), params, callback);
    }

    /**
     * 请求标签下的精选作品
     * @param context 请求上下文
     * @param tagId 标签id
     * @param pageSize 每页数量
     * @param selectedTime 上次加载精选作品中最后一张图的精选时间，第1次传-1
     * @param tag volley请求标签
     * @param callback 请求接口回调
     */
    public void requestSelectedWorks(Context context, int tagId, int pageSize, long selectedTime,
            String tag, RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("tag_id", tagId);
        // selectedTime -1 omits selected_time for the first page; later pages pass the selected
        // time of the last work already shown.
        if (selectedTime != -1)
            params.add("selected_time", selectedTime);
        params.add("page_size", pageSize);
        String url = ApiUrls.postSelectedByTagUrl();
        mApi.sendRequest(context, url, new ValueHolder(tag), params, callback);
    }

    /**
     * 请求标签详情
     * @param context 请求上下文
     * @param tagId tagId
     * @param tag volley请求标签
     * @param callback 请求接口回调
     */
    public void requestNewTagDetail(Context context, int tagId, String tag,
            RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        // Only tag_id is sent, with no token.
        params.add("tag_id", tagId);
        String url = ApiUrls.tagDetailUrl();
        mApi.sendRequest(context, url, new ValueHolder(tag), params, callback);
    }

    /**
     * 获取匿名access key和secret key并保存
     * @param listener
     */
    public void getAnonymousKey(final ConnectionListener listener) {
        // Bypasses the shared sender: a DeviceIdRequest is built with its own ResultCallback and
        // run by execute().
        NeoLog.info("zpy", "getAnonymousKey");
        new DeviceIdRequest(new ResultCallback() {
            @Override
            public void onSuccess(Object object) {
                // object is assumed to be a Map of strings; a non-Map throws ClassCastException
                // here, while null reaches handleAccessKeys and counts as missing keys.
                @SuppressWarnings("unchecked")
                Map<String, String> keyMap = (Map<String, String>) object;
                handleAccessKeys(keyMap);
            }

            private void handleAccessKeys(Map<String, String> keyMap) {

                // Both keys must be present and non-empty; for example a map with an access_key
                // but an empty secret_key stores nothing and ends in onFinish.
                if (keyMap != null && !TextUtils.isEmpty(keyMap.get("access_key"))
                        && !TextUtils.isEmpty(keyMap.get("secret_key"))) {
                    // Both keys are stored together before the listener is told, so anything
                    // started from onStart can read them from AccountPrefs.
                    AccountPrefs.setKeys(keyMap.get("access_key"), keyMap.get("secret_key"));
                    // onStart here means the keys were saved; the listener's method names are used
                    // as signals, not as stages of a connection.
                    listener.onStart();
                    return;
                }

                listener.onFinish();

            }

            @Override
            public void onFail(NetworkException error) {
                // A network failure ends in the same onFinish as missing keys, so the listener
                // cannot tell the two apart.
                listener.onFinish();
            }
        })
                .execute();
    }

    /**
     * 获取热门标签列表
     * @param context
     * @param pageIndex
     * @param pageSize
     * @param tag
     * @param callback
     */
    public void requestHotTag(Context context, int pageIndex, int pageSize, String tag,
            RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        // The token is read through the passed context; requestRecommendTags below sends the same
        // fields to recommendTagUrl.
        params.add("token_id", AccountPrefs.getAppTokenId(context));
        params.add("page_index", pageIndex);
        params.add("page_size", pageSize);
        String url = ApiUrls.hotTagUrl();
        mApi.sendRequest(context, url, new ValueHolder(tag), params, callback);
    }

    /**
     * 获取标签推荐列表
     * @param context
     * @param pageIndex
     * @param pageSize
     * @param tag
     * @param callback
     */
    public void requestRecommendTags(Context context, int pageIndex, int pageSize, String tag,
            RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(context));
        params.add("page_index", pageIndex);
        params.add("page_size", pageSize);
        String url = ApiUrls.recommendTagUrl();
        mApi.sendRequest(context, url, new ValueHolder(tag), params, callback);
    }

    /**
     * 获取查看大图所需真实url
     * @param context
     * @param postId
     * @param tag
     * @param callback
     */
    public void requestPhotoRealUrl(Context context, String postId, String tag,
            RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        // post_id selects the photo whose full-size URL the answer carries.
        params.add("token_id", AccountPrefs.getAppTokenId(context));
        params.add("post_id", postId);
        String url = ApiUrls.downloadRealUrl();
        mApi.sendRequest(context, url, new ValueHolder(tag), params, callback);
    }

    /**
     * 获取参与圈子(这时的role参数传2)
     * @param context
     * @param tag
     * @param user_id
     * @param pageSize
     * @param sinceTime
     * @param callback
     */
    public void requestParticipateInCircles(Context context, String tag, String user_id, int pageSize, long sinceTime, RequestCallback callback) {
        // No token_id is sent; user_id chooses whose circles are listed, and role 2 marks circles
        // the user takes part in.
        RequestParameters params = new RequestParameters();
        // page_size and since_time are sent only when positive, so 0 leaves either to the server.
        if (pageSize > 0) {
            params.add("page_size", pageSize);
        }
        if (sinceTime > 0) {
            params.add("since_time", sinceTime);
        }
        params.add("role", 2);
        params.add("user_id", user_id);
        String url = ApiUrls.circleTimelineUrl();
        mApi.sendRequest(context, url,
                new ValueHolder(tag), params, callback);
    }

    /**
     * 请求自己加入圈子的专题列表
     * @param sinceTime
     * @param pageSize
     * @param tag
     * @param callback
     */
    public void getMyJoinCircleTopic(long sinceTime, int pageSize, String tag, RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        // since_time -1 is the first-page sentinel; page_size is always sent.
        if (sinceTime != -1) {
            params.add("since_time", sinceTime);
        }
        params.add("page_size", pageSize);
        mApi.sendRequest(XApplication.getContext(), ApiUrls.joinSubjectUrl(),
                new ValueHolder(tag), params, callback);
    }
    
    
    /**
     * 全部圈子
     * @param callback
     * @param page_size 每页数量
     * @param since_time 为0时不传
     * @param tag
     */
    public void requestAllCircles(RequestCallback callback, int page_size, long since_time, String tag) {
        
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("page_size", page_size);
        // Only 0 omits since_time here, so a -1 from callers that use -1 elsewhere would be sent
        // as -1.
        if(since_time != 0){
            params.add("since_time", since_time);
        }
        mApi.sendRequest(XApplication.getContext(), ApiUrls.allCirclesUrl(),
                new ValueHolder(tag), params, callback);
    }
    
    
    /**
     * 按类型获取圈子列表
     * @param callback
     * @param page_size 每页数量
     * @param since_time 为0时不传
     * @param type_id 圈子的类型ID
     * @param tag
     */
    public void requestCirclesByType(RequestCallback callback,int page_size,long since_time,String type_id,String tag){
        
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("page_size", page_size);
        // Same 0 sentinel as requestAllCircles; type_id is always added, after since_time.
        if(since_time != 0){
            params.add("since_time", since_time);
        }
        params.add("type_id", type_id);
        mApi.sendRequest(XApplication.getContext(), ApiUrls.circleByTypeUrl(),
                new ValueHolder(tag), params, callback);
        
    }

    /**
     * 获取管理圈子(这时的role参数传1)
     * @param tag
     * @param pageSize
     * @param sinceTime
     * @param callback
     */
    public void requestManageCircles(Context context, String tag, int pageSize, long sinceTime, RequestCallback callback) {
        // Like requestParticipateInCircles but with role 1 and without user_id or token_id.
        RequestParameters params = new RequestParameters();
        if (pageSize > 0) {
            params.add("page_size", pageSize);
        }
        if (sinceTime > 0) {
            params.add("since_time", sinceTime);
        }
        params.add("role", 1);
        String url = ApiUrls.circleTimelineUrl();
        mApi.sendRequest(context, url,
                new ValueHolder(tag), params, callback);
    }

    /**
     * 修改圈子专题信息
     * @param circle_id
     * @param subject_id
     * @param subject_intro
     * @param authentication
     * @param cover_uuid
     * @param tag
     * @param callback
     */
    public void requestUpdateCircleTopic(String circle_id, String subject_id, String subject_intro, String authentication, String cover_uuid, String tag, RequestCallback callback) {

        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.add("circle_id", circle_id);
        params.add("subject_id", subject_id);
        // These three fields are checked only for null, so empty strings are still sent.
        if (subject_intro != null) {
            params.add("subject_intro", subject_intro);
        }
        if (authentication != null) {
            params.add("authentication", authentication);
        }
        if (cover_uuid != null) {
            params.add("cover_uuid", cover_uuid);
        }
        String url = ApiUrls.updateSubjectAgainUrl();
        mApi.sendRequest(XApplication.getContext(), url, new ValueHolder(tag), params, callback);
    }

    /**
     * 转让圈子
     * @param circleId 要转让的圈子
     * @param newOwnerId 接受该圈子的用户id
     * @param key 请求标示
     * @param callback
     */
    public void transferCircle(String circleId, String newOwnerId, String key, RequestCallback callback) {
        // No token_id is sent; only the circle and the new owner's id go to transferCircleUrl.
        RequestParameters params = new RequestParameters();
        params.add("circle_id", circleId);
        params.add("new_owner_id", newOwnerId);
        mApi.sendRequest(XApplication.getContext(), ApiUrls.transferCircleUrl(),
                new ValueHolder(key), params, callback);
    }

    /**
     * 第三方登录检查是否绑定
     * @param open_id
     * @param union_id
     * @param third_type_name
     * @param tag
     * @param callback
     */
    public void getUserByThirdinfo(String open_id, String union_id, String third_type_name,String tag,
            RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("open_id", open_id);
        params.add("union_id", union_id);
        // The third-party type goes as third_type_name, while thirdpartLoginPreHandle uses
        // third_account_type and the bind methods third_type.
        params.add("third_type_name", third_type_name);
        // Logs all parameters, open_id and union_id included.
        NeoLog.info("AccountBindActivity", params.toString());
        mApi.sendRequest(XApplication.getContext(), ApiUrls.checkThirdBindUrl(),
                new ValueHolder(tag), params, callback);
    }

    /**
     * 补发消息
     * @param tag
     * @param callback
     */
    public void requestResendMessage(String tag,RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        // Only the token is sent.
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        mApi.sendRequest(XApplication.getContext(), ApiUrls.resendMessageUrl(),
                new ValueHolder(tag), params, callback);
    }

    /**
     * 举报私信
     * @param msgId
     * @param sessionId
     * @param targetUserId
     * @param tag
     * @param callback
     */
    public void reportPrivateMsga(final int msgId, final int sessionId,
            final String targetUserId, String tag, RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        // msg_id and session_id are ints here; target_user_id is the reported user.
        params.add("msg_id", msgId);
        params.add("session_id", sessionId);
        params.add("target_user_id", targetUserId);
        mApi.sendRequest(XApplication.getContext(), ApiUrls.reportLetterUrl(),
                new ValueHolder(tag), params, callback);
    }

    /**
     * A page (from 1) of the experts who review works ({@link ApiUrls#expertListUrl}); the answer
     * reaches the callback under requestType.
     */
    public void send(Context context, String token, int pageIndex, String requestType,
            HttpCallback callback) {
        // The token comes from the caller, not from AccountPrefs, and the answer is parsed as JSON
        // by toHttpCallback.
        RequestParameters params = new RequestParameters();
        params.add("token_id", token);
        params.add("page_index", pageIndex);
        String url = ApiUrls.expertListUrl();
        // url is passed both to the sender and into the wrapper, so the HttpCallback is told which
        // endpoint answered.
        mApi.sendRequest(context, url, new ValueHolder(requestType), params,
                toHttpCallback(url, callback, false));
    }

    /**
     * A page (from 1, pageSize works) of the works that experts reviewed
     * ({@link ApiUrls#expertReviewedWorksUrl}): one expert's, or every expert's when expertId is
     * 0; the answer reaches the callback under requestType.
     */
    public void send(Context context, String token, int expertId, int pageIndex, int pageSize,
            String requestType, HttpCallback callback) {
        // This overload is told apart from the one above only by its extra int parameters;
        // expert_id is always sent, 0 included.
        RequestParameters params = new RequestParameters();
        params.add("token_id", token);
        params.add("expert_id", expertId);
        params.add("page_index", pageIndex);
        params.add("page_size", pageSize);
        String url = ApiUrls.expertReviewedWorksUrl();
        mApi.sendRequest(context, url, new ValueHolder(requestType), params,
                toHttpCallback(url, callback, false));
    }

    /**
     * Tells an {@link HttpCallback} how a request ended, under the request's type: SUCCESS with
     * the answer's text when its result code is 1, FAIL with the answer and the server's code when it
     * is another, NETWORK when no answer came. The answer is JSON, or XML with its code when xml is set.
     */
    private static RequestCallback toHttpCallback(final String url, final HttpCallback callback,
            final boolean xml) {
        // A new wrapper is made for each request; it keeps the url, the HttpCallback and the xml
        // flag.
        return new RequestCallback() {
            @Override
            public void onSuccess(String responseText, String task) {
                int resultCode;
                String errorCode;
                // The XML parser is fed through onRawResponse and the JSON one through parse; both
                // expose the same two getters, so the code below does not depend on the format.
                if (xml) {
                    CodeXmlParser parser = new CodeXmlParser();
                    parser.onRawResponse(responseText);
                    resultCode = parser.getResultCode();
                    errorCode = parser.getErrorCode();
                } else {
                    BaseResultParser parser = new BaseResultParser();
                    parser.parse(responseText);
                    resultCode = parser.getResultCode();
                    errorCode = parser.getErrorCode();
                }
                // Only a result code of exactly 1 is SUCCESS, with a null error code; any other
                // code, e.g. 0 or 2, gives FAIL with the server's error code. The full answer text
                // is passed in both cases.
                if (resultCode == 1) {
                    callback.onResult(HttpCallback.ResultType.SUCCESS, task, url, responseText, null);
                } else {
                    callback.onResult(HttpCallback.ResultType.FAIL, task, url, responseText, errorCode);
                }
            }

            @Override
            public void onError(RequestException e, String task) {
                // The RequestException is not passed on, so the HttpCallback learns only that no
                // usable answer came, with null text and null code.
                callback.onResult(HttpCallback.ResultType.NETWORK, task, url, null, null);
            }
        };
    }

    /**
     * A user's profile by id ({@link ApiUrls#userDetailUrl}: counts, relation); the answer's text
     * reaches the callback under requestType.
     */
    public void requestUserById(Context context, String token, String userId,
            String requestType, HttpCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", token);
        // The viewed user goes as dest_user_id, unlike user_id in requestFollow.
        params.add("dest_user_id", userId);
        String url = ApiUrls.userDetailUrl();
        mApi.sendRequest(context, url, new ValueHolder(requestType), params,
                toHttpCallback(url, callback, false));
    }

    /**
     * A user's profile by nickname ({@link ApiUrls#userInfoByNickNameUrl}, answered in XML with
     * its code); the answer's text reaches the callback under requestType.
     */
    public void requestUserByNickname(Context context, String token, String nickName,
            String requestType, HttpCallback callback) {
        RequestParameters params = new RequestParameters();
        // This XML endpoint takes "tokenid" without an underscore, where the JSON calls use
        // "token_id".
        params.add("tokenid", token);
        params.add("nickname", nickName);
        String url = ApiUrls.userInfoByNickNameUrl();
        mApi.sendRequest(context, url, new ValueHolder(requestType), params,
                toHttpCallback(url, callback, true));
    }

    /**
     * Whether the caller follows the user: the caller's relation in the user's profile
     * ({@link ApiUrls#userDetailUrl}); the answer's text reaches the callback under requestType.
     */
    public void requestFollowStatus(Context context, String token, String userId,
            String requestType, HttpCallback callback) {
        // Sends exactly the profile request of requestUserById; the follow relation must be read
        // from that answer.
        requestUserById(context, token, userId, requestType, callback);
    }

    /** Follows the user ({@link ApiUrls#addFollowUrl}); the answer reaches the callback. */
    public void requestFollow(Context context, String token, String userId,
            String requestType, HttpCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", token);
        // Sent as token_id and user_id with JSON parsing, while requestUnfollow uses the XML keys
        // tokenid and userid.
        params.add("user_id", userId);
        String url = ApiUrls.addFollowUrl();
        mApi.sendRequest(context, url, new ValueHolder(requestType), params,
                toHttpCallback(url, callback, false));
    }

    /**
     * Stops following the user ({@link ApiUrls#cancelFollowUrl}, answered in XML with its code);
     * the answer reaches the callback.
     */
    public void requestUnfollow(Context context, String token, String userId,
            String requestType, HttpCallback callback) {
        RequestParameters params = new RequestParameters();
        // Both keys lack underscores here, and the answer is parsed as XML.
        params.add("tokenid", token);
        params.add("userid", userId);
        String url = ApiUrls.cancelFollowUrl();
        mApi.sendRequest(context, url, new ValueHolder(requestType), params,
                toHttpCallback(url, callback, true));
    }
}
