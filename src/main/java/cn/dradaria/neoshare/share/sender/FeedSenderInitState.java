/*
 * Entry state of the sender: a feed of type 2 goes to pre-processing first, while any other type
 * starts fetching upload authorization and moves straight to negotiating.
 */
package cn.dradaria.neoshare.share.sender;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.share.FeedSenderState;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.share.feedsender.FeedSenderAuth;

public class FeedSenderInitState extends FeedSenderState {

    /* init ---> (pre_processing) 视频
             ---> (negotiating)    其他
     */
    @Override
    public void onStart(FeedSenderInfo info) {
        LogUtil2.logFeedError("FeedSenderInitState # enter " +
                "type:" + info.getFeedType() + " trim:" + info.isTrim());
        // Type 2 is the type that the pre-processing and completed states handle as video.
        if (2 == info.getFeedType()) {
            LogUtil2.logFeedError("FeedSenderInitState # enter # processing");
            info.startWithListener(PRE_PROCESSING_STATE);
        } else {
            LogUtil2.logFeedError("FeedSenderInitState # enter # negotiating");
            FeedSenderAuth.fetchFeedSenderAuth(info);
            info.startWithListener(NEGOTIATING_STATE);
        }
    }


}
