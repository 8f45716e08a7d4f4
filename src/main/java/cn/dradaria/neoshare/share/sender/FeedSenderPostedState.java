/*
 * Decides what follows once the feed info has been posted. A modified feed goes straight to
 * confirmation; otherwise the combined photo upload result chooses: all succeeded leads to
 * confirmation, failure marks UPLOAD_FIALED and completes, and any other result leaves the feed
 * here until onUploaded reports an outcome, which applies the same two rules.
 */
package cn.dradaria.neoshare.share.sender;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.feed.model.UnsendFeed;
import cn.dradaria.neoshare.share.FileUploadResult;
import cn.dradaria.neoshare.share.FeedSenderState;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.share.feedsender.FeedSenderAuth;

public class FeedSenderPostedState extends FeedSenderState {

    /**posted
     * uploading   -->(confim )
     */
    @Override
    public void onStart(FeedSenderInfo info) {
        LogUtil2.logFeedError("FeedSenderPostedState enter");
        // Modified feeds skip the upload check entirely.
        if (info.isModifyFeed()) {
            LogUtil2.logFeedError("FeedSenderPostedState is Modify Feed");
            FeedSenderAuth.confirmFeedComplete(info);
            info.startWithListener(CONFIRMING_STATE);
        } else {
            LogUtil2.logFeedError("FeedSenderPostedState not Modify Feed");
            // The result is checked on entry as well as in onUploaded, so either path can move the
            // feed on.
            FileUploadResult result = info.getAllPhotoUploadResult();
            if (result == FileUploadResult.All_SUCCESS) {
                LogUtil2.logFeedError("FeedSenderPostedState" +
                        " enter all success feedid=" + info.getFeedId());
                FeedSenderAuth.confirmFeedComplete(info);
                info.startWithListener(CONFIRMING_STATE);
            } else if (result == FileUploadResult.FAILED) {
                LogUtil2.logFeedError("FeedSenderPostedState" +
                        " failed enter feedid=" + info.getFeedId());
                info.setState(UnsendFeed.State.UPLOAD_FIALED);
                info.startWithListener(COMPLETED_STATE);
            }
        }
    }

    @Override
    public void onUploaded(FileUploadResult result, FeedSenderInfo info) {
        LogUtil2.logFeedError("processAllPhotoComplete,reuslt=" + result);
        if (result == FileUploadResult.All_SUCCESS) {
            FeedSenderAuth.confirmFeedComplete(info);
            info.startWithListener(CONFIRMING_STATE);
        } else if (result == FileUploadResult.FAILED) {
            // The failure state is set before entering the completed state, as in the failed
            // branch in onStart.
            info.setState(UnsendFeed.State.UPLOAD_FIALED);
            info.startWithListener(COMPLETED_STATE);
        }
    }
}
