/*
 * Waits for the result of posting the feed info, which the negotiated state sends before entering.
 * Entering resets the progress text to an empty string; success moves to posted, and failure marks
 * POSTED_FAILED and completes with the given error code.
 */
package cn.dradaria.neoshare.share.sender;

import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.feed.model.UnsendFeed;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.share.FeedSenderState;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;

public class FeedSenderPostingState extends FeedSenderState {

    /** posting
     *  negotiated -----> (uploading/post )
     */
    @Override
    public void onStart(FeedSenderInfo info) {
        LogUtil2.logFeedError("FeedSenderPostingState enter feedid=" + info.getFeedId());
        info.updateProgress("");
    }

    @Override
    public void onPostSuccess(FeedSenderInfo info) {
        LogUtil2.logFeedError("FeedSenderPostingState" +
                " processPostFeedInfoSuccess feedid=" + info.getFeedId());
        info.startWithListener(POSTED_STATE);
    }

    @Override
    public void onPostFailed(FeedSenderInfo info, String errorCode) {
        LogUtil2.logFeedError("FeedSenderPostingState" +
                " processPostFeedInfoFailed feedid=" + info.getFeedId());
        // Set before switching, so the completed state takes its failure branch.
        info.setState(UnsendFeed.State.POSTED_FAILED);
        info.setLastError(new RequestException(
                "processPostFeedInfoFailed", TextUtils.isEmpty(errorCode) ? "25010" : errorCode));
        info.startWithListener(COMPLETED_STATE);
    }


}
