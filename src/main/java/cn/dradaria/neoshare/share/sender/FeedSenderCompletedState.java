/*
 * Final step of the feed-sending state machine, entered when a send succeeds or fails. It stops
 * the file uploader, then branches on SEND_DONE: success records release analytics and deletes
 * temporary files; failure logs the error code, clears pending feeds on a token error, or reports
 * a create failure for a posted feed. Either way it ends by marking FeedSenderManager idle and
 * dequeuing the next feed.
 */
package cn.dradaria.neoshare.share.sender;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.UnsendFeed;
import cn.dradaria.neoshare.share.FeedSenderManager;
import cn.dradaria.neoshare.share.FeedSenderState;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.share.feedsender.FeedUploadHelper;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;

public class FeedSenderCompletedState extends FeedSenderState {

    /**completed
     * posting ---uploading ,confirm , com
     */
    @Override
    public void onStart(FeedSenderInfo info) {
        LogUtil2.logFeedError("FeedSenderCompletedState enter feedstate=" + info.getState() +
                ";isPost=" + info.isPost());
        info.stopFileUploader();
        if (info.getState() == UnsendFeed.State.SEND_DONE) { // 发送成功
            if (info.isResend()) {
                UmengEventTracker.UploadEvents.reuploadRelease();
            } else {
                UmengEventTracker.UploadEvents.releaseUpload();
            }

            // Cleanup for a video applies only when it was encoded and the feed holds exactly two
            // photos; the second entry, at index 1, is the one deleted.
            boolean tempFile = (2 == info.getFeedType()) && (2 == info.getPhotos().size()) && info.isEncode();
            if (tempFile) { //删除视频编码生成的临时文件
                Photo p = info.getPhotos().get(1);
                FeedUploadHelper.deleteTmpFile(p);
            }

            // Feed type 1 deletes temporary files for all its photos, in this branch and in the
            // failure branch alike.
            if (1 == info.getFeedType()) {
                FeedUploadHelper.deleteTmpFiles(info.getPhotos());
            }
            // Type 2 is tracked as one video; any other type as images counted by list size, so
            // three photos report "image" with 3.
            if (info.getFeedType() == 2) {
                EventTracker.ShareEvents.trackSelectFile(XApplication.getContext(), "video", 1);
            } else {
                EventTracker.ShareEvents.trackSelectFile(XApplication.getContext(), "image", info.getPhotos().size());
            }
        } else { // 发送失败
            // Stays empty when no last error was recorded, so the failure metric and log then
            // carry an empty code.
            String errorCode = "";
            if (info.getLastError() != null) {
                errorCode = info.getLastError().getStateCode();
            }

            // Resent or cancelled feeds skip the failure metric and the failed-upload log.
            if(!info.isResend() && !info.isCancelled()){
                LogUtil2.logFeedError("FeedSenderCompletedState umeng upload");
                UmengEventTracker.UpLoadPhotoEvents.uploadPhotoFailed(errorCode);
                FeedUploadHelper.sendFailedLog(FeedUploadHelper.buildUploadLog(info));
            }
            if (info.getUploadCallback() != null) {
                NeoLog.debugFeed("FeedSenderCompletedState", "CompleteState Error: " +
                        errorCode + ",token " + info.getUploadCallback().getPath());
            }
            // Code "1001" clears pending feeds and broadcasts a token error instead of reporting a
            // create failure; only otherwise does a posted, non-cancelled feed get
            // onFeedCreateFailed.
            if ("1001".equals(errorCode)) {
                FeedSenderManager.getInstance().clearPending();
                CommonUtils.sendTokenErrorBroadcast(XApplication.getContext(), "getAuthInfo");
            } else if (info.isPost() && !info.isCancelled()) {
                LogUtil2.logDebugTag("FeedSenderCompletedState","feedsender isPost="+info.isPost());
                info.onFeedCreateFailed();
            }

            if (1 == info.getFeedType()) {
                FeedUploadHelper.deleteTmpFiles(info.getPhotos());
            }
        }
        // Runs in both outcomes, so the manager returns to idle before it pulls the next queued
        // feed.
        FeedSenderManager.getInstance().setIdle(true);
        FeedSenderManager.getInstance().dequeueNext();
    }
}
