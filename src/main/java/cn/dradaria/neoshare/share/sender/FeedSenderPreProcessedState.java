/*
 * Entered after video pre-processing ends; it switches the feed to negotiating and then requests
 * upload authorization again, the reverse order of the init state's pair of calls.
 */
package cn.dradaria.neoshare.share.sender;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.share.FeedSenderState;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.share.feedsender.FeedSenderAuth;

public class FeedSenderPreProcessedState extends FeedSenderState {


    @Override
    public void onStart(FeedSenderInfo info) {
        super.onStart(info);
        LogUtil2.logFeedError("FeedSenderPreProcessedState # enter:" + info.getFeedId());
        //重新获取授权信息
        info.startWithListener(NEGOTIATING_STATE);
        FeedSenderAuth.fetchFeedSenderAuth(info);
    }

}
