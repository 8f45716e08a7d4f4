/*
 * Prepares a video feed before upload by trimming and re-encoding it. Modified feeds, mono videos
 * and feeds that need neither step go straight to pre-processed. Trimming and encoding record
 * their state in memory and in the database, then hand the feed to VideoChangeManager; the onVideo
 * callbacks drive the rest: a trim is followed by an encode, a finished encode reaches
 * pre-processed, and a failure completes the feed.
 */
package cn.dradaria.neoshare.share.sender;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.feed.model.UnsendFeed;
import cn.dradaria.neoshare.service.db.UnsendFeedDao;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.share.FeedSenderState;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.share.feedsender.VideoChangeManager;
import cn.dradaria.neoshare.utils.VrImageChecker;

public class FeedSenderPreProcessingState extends FeedSenderState {

    /**
     * pre_processing
     * init  -->(preprocessed)
     */
    @Override
    public void onStart(FeedSenderInfo info) {
        super.onStart(info);
        // Non-video feeds are ignored; the init state only sends type 2 into this state.
        if (info.getFeedType() != 2) {
            return;
        }
        //修改原生数据不转码
        if (info.isModifyFeed()) {
            // Conditions are tried in order, so a modified feed is never trimmed or encoded, and a
            // mono video at photo index 1 skips both steps even when trim or encode is set.
            info.startWithListener(PRE_PROCESSED_STATE);
        } else if (VrImageChecker.isMonoVideo(info.getPhotos().get(1).getUrl())) {
            //如果是单目视频，也不做转码
            info.startWithListener(PRE_PROCESSED_STATE);
        } else if (info.isTrim()) { // 需要先剪切 再看是否需要转码
            LogUtil2.logFeedError("FeedSenderPreProcessingState # enter cutting # feedId=" + info.getFeedId());
            // 剪切
            info.setState(UnsendFeed.State.CUTING);
            // Persisted alongside the in-memory state, so the database matches the feed while the
            // trim runs.
            UnsendFeedDao.updateFeedState(info.getFeedId(), UnsendFeed.State.CUTING);
            VideoChangeManager.getInstance().startCutChange(info);
        } else if (info.isEncode()) { // 只要转码
            LogUtil2.logFeedError("FeedSenderPreProcessingState # enter encoding # feedId=" + info.getFeedId());
            //  转码
            info.setState(UnsendFeed.State.ENCODING);
            UnsendFeedDao.updateFeedState(info.getFeedId(), UnsendFeed.State.ENCODING);
            VideoChangeManager.getInstance().startVideoChange(info);
        } else { //不剪切也不转码
            LogUtil2.logFeedError("FeedSenderPreProcessingState # enter nothing # feedId=" + info.getFeedId());
            info.startWithListener(PRE_PROCESSED_STATE);
        }
    }

    /**
     * Encoding follows every successful trim, whatever isEncode says.
     */
    @Override
    public void onVideoTrimmed(FeedSenderInfo info) {
        LogUtil2.logFeedError("FeedSenderPreProcessingState" +
                " processCuttingFeedInfoSuccess feedId=" + info.getFeedId());
        // 转码
        info.setState(UnsendFeed.State.ENCODING);
        UnsendFeedDao.updateFeedState(info.getFeedId(), UnsendFeed.State.ENCODING);
        VideoChangeManager.getInstance().startVideoChange(info);
    }

    /**
     * Marks CUTING_FAILED and stores a RequestException with code "25006"; the code from the
     * callback only goes into its message.
     */
    @Override
    public void onVideoChangeFailed(FeedSenderInfo info, String errorCode) {
        LogUtil2.logFeedError("FeedSenderPreProcessingState" +
                " processCuttingFeedInfoFailed feedId=" + info.getFeedId() +
                ";errorMsg=" + errorCode);
        info.setState(UnsendFeed.State.CUTING_FAILED);
        info.setLastError(new RequestException(
                "processCutFeedInfoFailed " + errorCode, "25006"));
        info.startWithListener(COMPLETED_STATE);
    }

    /**
     * A finished encode moves on to pre-processed, which fetches authorization again.
     */
    @Override
    public void onVideoEncoded(FeedSenderInfo info) {
        LogUtil2.logFeedError("FeedSenderPreProcessingState" +
                " processEncodingFeedInfoSuccess feedId=" + info.getFeedId());
        info.startWithListener(PRE_PROCESSED_STATE);
    }

}
