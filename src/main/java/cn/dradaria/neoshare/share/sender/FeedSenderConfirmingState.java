/*
 * Waits for the server's confirmation of a finished feed; entering only logs the feed id. A
 * confirm success marks the feed SEND_DONE, a failure marks it CONFIRM_FAILED with a
 * RequestException built from the error code, and both move on to the completed state.
 */
package cn.dradaria.neoshare.share.sender;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.feed.model.UnsendFeed;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.share.FeedSenderState;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;

public class FeedSenderConfirmingState extends FeedSenderState {

    /**
     * confim ---> (com)
     */
    @Override
    public void onStart(FeedSenderInfo info) {
        LogUtil2.logFeedError("FeedSenderConfirmingState" +
                " enter feedid=" + info.getFeedId());
    }

    @Override
    public void onConfirmSuccess(FeedSenderInfo info) {
        LogUtil2.logFeedError("FeedSenderConfirmingState" +
                " processConfirmSuccess feedid=" + info.getFeedId());
        // Set before the switch because the completed state takes its success branch only when the
        // state is SEND_DONE.
        info.setState(UnsendFeed.State.SEND_DONE);
        info.startWithListener(COMPLETED_STATE);
    }

    @Override
    public void onConfirmFailed(FeedSenderInfo info, String errorCode) {
        LogUtil2.logFeedError("FeedSenderConfirmingState" +
                " processConfirmFailed feedid=" + info.getFeedId());
        // Any state other than SEND_DONE sends the completed state down its failure path.
        info.setState(UnsendFeed.State.CONFIRM_FAILED);
        info.setLastError(new RequestException("processConfirmFailed " +errorCode, errorCode));
        info.startWithListener(COMPLETED_STATE);
    }

}
