/*
 * Runs the server-side steps for sending a feed: fetching upload authorization, posting the feed's
 * info, confirming that the feed is complete, and cancelling file uploads. Each public method
 * sends one request through RequestManager, and its callback passes the reply to a private handler
 * that parses it and reports through the paired success or failed method of the FeedSenderInfo's
 * share listener. The auth step stores a FileRecord on the info, and the confirm, post and cancel
 * steps read its path, so authorization has to succeed before they run. Each failure reports a
 * state-code string.
 */
package cn.dradaria.neoshare.share.feedsender;

import android.text.TextUtils;

import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.data.FeedHttpCallback;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.parser.ConfirmFeedParser;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.service.parser.SenderAuthParser;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.share.model.FileRecord;
import cn.dradaria.neoshare.share.model.ShareInfo;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.ToastUtil;

/**
 * 获取上传权限.
 */
public class FeedSenderAuth {
    private static final String TAG = FeedSenderAuth.class.getSimpleName();

    /**
     * 获取Feed上传权限.
     */
    public static void fetchFeedSenderAuth(final FeedSenderInfo info) {
        LogUtil2.logFeedError(TAG + " getFeedSenderAuthInfo:" + info.getFeedId());
        // The panorama flag goes to the request as an int, 1 or 0.
        int panorama = info.isPanorama() ? 1 : 0;
        RequestManager.INSTANCE.requestFeedSenderAuthInfo(XApplication.getContext(), true,
                panorama, "request_get_feed_sender_auth_info",
                new FeedHttpCallback() {
                    @Override
                    public void onSuccess(String data, String extraInfo) {

                        processGetAuthInfoResponse(info, data);
                    }

                    @Override
                    public void onError(RequestException e, String errorMsg) {
                        // This default is reported when the request fails without an exception; an
                        // exception's own state code replaces it.
                        String stateCode = "25002";
                        if (e != null) {
                            stateCode = e.getStateCode();
                        }

                        info.getShareListener().onAuthFailed(info, stateCode);

                    }

                });

    }

    private static void processGetAuthInfoResponse(FeedSenderInfo info, String data) {
        // the raw response carries the upload token, so only the feed id is logged
        LogUtil2.logFeedError(TAG + " processGetAuthInfoResponse localFeedId:" + info.getFeedId());
        SenderAuthParser parser = new SenderAuthParser();
        parser.onRawResponse(data);
        // An error code of 1 means success: the parsed result is cast to FileRecord and kept on
        // the info, where the later requests read its path.
        if (parser.getErrorCode() == 1) {
            Object parsedResult = parser.getParsedResult();
            info.setUploadCallback((FileRecord) parsedResult);
            LogUtil2.logFeedError(TAG + " processGetAuthInfoResponse;expire time=" + info.getUploadCallback().getSize());
            info.getShareListener().onAuthSuccess(info);
        } else {
            // Two server messages also give the user feedback: "2012" shows the parser's error
            // message as a toast, and "9010" opens the certification dialog on the current
            // activity. In every failure case, the message is passed on as the state code.
            if ("2012".equals(parser.getMessage())) {
                ToastUtil.showToast(parser.getErrorMessage());
            } else if ("9010".equals(parser.getMessage())) {
                CommonUtils.showCertificationDialog(ActivityStack.getInstance().getCurrentActivity());
            }
            info.getShareListener().onAuthFailed(info, parser.getMessage());
        }
    }

    /**
     * 通知服务器，Feed记录创建完成.
     */
    public static void confirmFeedComplete(final FeedSenderInfo info) {
        LogUtil2.logFeedError("confirmFeedComplete feedId=" + info.getFeedId());

        // For a new feed, commentId stays null. When an existing feed is being modified, its feed
        // id is sent as commentId.
        String commentId = null;

        if (info.isModifyFeed()) {
            commentId = info.getFeedId();
            LogUtil2.logFeedError("confirmFeedComplete isModifyFeed true, " + commentId);
        }

        // The URL path comes from the FileRecord that the auth step stored, so the call depends on
        // that step having run.
        RequestManager.INSTANCE
                .confirmFeedComplete(
                        XApplication.getContext(), info.getUploadCallback().getPath(),
                        "1080", "request_confirm_feed_complete",
                        commentId, new FeedHttpCallback() {

                            @Override
                            public void onSuccess(String result,
                                                  String extraInfo) {
                                processConfirmFeedCompleteResponse(info, result);
                            }

                            @Override
                            public void onError(RequestException e, String errorMsg) {
                                // This default is kept when there is no exception, or when the
                                // exception's state code is null or empty.
                                String stateCode = "25004";
                                if (e != null) {
                                    if (!TextUtils.isEmpty(e.getStateCode())) {
                                        stateCode = e.getStateCode();
                                    }
                                }
                                info.getShareListener().onConfirmFailed(info, stateCode);

                            }
                        });

    }

    private static void processConfirmFeedCompleteResponse(FeedSenderInfo info, String data) {
        LogUtil2.logFeedError(TAG + " processConfirmFeedCompleteResponse data=" + data + ";localFeedId=" + info.getShareListener());
        ConfirmFeedParser parser = new ConfirmFeedParser();
        parser.parse(data);
        LogUtil2.logFeedError(TAG + " processConfirmFeedCompleteResponse localFeedId=" + info.getShareListener() + ";resultCode=" + parser.getCode() + ";relationCode=" + parser.getRelationCode());
        // When the code is 1, the relation code decides the two flags. For 1111 and 1112, a toast
        // is shown and valid stays true. For 1110, a toast is shown, valid is false and isDeleted
        // is true. Any other value gives valid false and isDeleted false, with no toast.
        if (parser.getCode() == 1) {
            ShareInfo shareResult = parser.getShareResult();
            boolean valid = true;
            boolean isDeleted = false;
            if (parser.getRelationCode() == 1111) {
                ToastUtil.showToast(R.string.contest_deleted);
            } else if (parser.getRelationCode() == 1110) {
                ToastUtil.showToast(R.string.circle_subject_deleted);
                valid = false;
                isDeleted = true;
            } else if (parser.getRelationCode() == 1112) {
                ToastUtil.showToast(R.string.contest_group_feed_full);
            } else {
                valid = false;
            }
            // The info is updated with the share result before the listener hears of success, so
            // the listener sees the updated state.
            info.onFeedSuccess(shareResult, valid, isDeleted);
            info.getShareListener().onConfirmSuccess(info);
        } else {
            // Any code other than 1 is turned into a string, for example 0 becomes "0", and
            // reported as the state code.
            info.getShareListener().onConfirmFailed(info, String.valueOf(parser.getCode()));
        }
    }

    /**
     * 上传Feed记录信息.
     */
    public static void postFeedSenderInfo(final FeedSenderInfo info) {

        String buildFeedInfoJsonString = FeedUploadHelper.buildFeedJson(info);
        LogUtil2.logFeedError(TAG + " postFeedSenderInfo buildFeedInfoJsonString =" + buildFeedInfoJsonString);
        // When the JSON can't be built, the method returns without a request, so neither
        // onPostSuccess nor onPostFailed is called.
        if (buildFeedInfoJsonString == null) {
            LogUtil2.logFeedError(TAG + " postFeedSenderInfo buildFeedInfoJsonString failed!");
            return;
        }

        RequestManager.INSTANCE.postFeedInfo(XApplication.getContext(),
                info.getUploadCallback().getPath(), buildFeedInfoJsonString,
                "request_post_feed_info", new FeedHttpCallback() {

                    @Override
                    public void onSuccess(String data, String requestId) {
                        processPostFeedInfoResponse(info, data);
                    }

                    @Override
                    public void onError(RequestException e, String errorMsg) {
                        // This default is kept when there is no exception, or when the exception's
                        // state code is null or empty.
                        String stateCode = "25002";
                        if (e != null && !TextUtils.isEmpty(e.getStateCode())) {
                            stateCode = e.getStateCode();
                        }
                        info.getShareListener().onPostFailed(info, stateCode);

                    }
                });
    }

    private static void processPostFeedInfoResponse(FeedSenderInfo info, String data) {
        LogUtil2.logFeedError(TAG + " processPostFeedInfoResponse data=" + data + ";localFeedId=" + info.getFeedId());
        JsonBaseParser parser = new JsonBaseParser();
        parser.onRawResponse(data);
        // An error code of 1 counts as success. Otherwise, the parser's message is reported as the
        // state code.
        if (parser.getErrorCode() == 1) {
            info.getShareListener().onPostSuccess(info);
        } else {
            info.getShareListener().onPostFailed(info, parser.getMessage());
        }
    }

    /**
     * 通知服务器取消文件上传.
     */
    public static void cancelFileUpload(FeedSenderInfo info) {
        // The uuids come back as one string and are sent as is.
        String cancelUrls = info.cancelAndCollectUuids();
        LogUtil2.logFeedError(TAG + " cancelFileUploadServer uuids=" + cancelUrls);
        // The request is skipped when the string is null or empty. It is sent with a null
        // callback, so nothing handles its result.
        if (!TextUtils.isEmpty(cancelUrls)) {
            RequestManager.INSTANCE.cancelFileUpload(XApplication.getContext(),
                    info.getUploadCallback().getPath(), cancelUrls,
                    "request_cancel_file_upload", null);
        }
    }
}
