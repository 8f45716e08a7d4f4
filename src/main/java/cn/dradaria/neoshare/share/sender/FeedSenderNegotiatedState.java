/*
 * Runs once authorization has succeeded: it starts the file uploader and, if the user has already
 * posted, starts the file uploads, posts the feed info and moves to posting. A feed that is only
 * pre-uploading starts its uploads but makes no transition, and a feed that is neither does
 * nothing further.
 */
package cn.dradaria.neoshare.share.sender;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.share.FeedSenderState;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.share.feedsender.FeedSenderAuth;

public class FeedSenderNegotiatedState extends FeedSenderState {

    /** negotiated
     * post ---> (posting)
     * prepare--->()
     */
    @Override
    public void onStart(FeedSenderInfo info) {
        LogUtil2.logFeedError("FeedSenderNegotiatedState enter");
        info.startFileUploader();
        if (info.isPost()) {
            LogUtil2.logFeedError("FeedSenderNegotiatedState enter have post click " +
                    " feedid=" + info.getFeedId());
            info.startUploadFiles();
            FeedSenderAuth.postFeedSenderInfo(info);
            info.startWithListener(POSTING_STATE);
            LogUtil2.logFeedError("");
        } else if (info.isPreUpload()){
            LogUtil2.logFeedError("FeedSenderNegotiatedState enter preupload photo" +
                    " feedid=" + info.getFeedId());
            info.startUploadFiles();
        }
    }

}
