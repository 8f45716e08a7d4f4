/*
 * Trims and re-encodes the video held in photo index 1 of a feed being sent, then reports each
 * result to FeedSenderManager, the unsent-feed and photo tables and the feed's share listener. The
 * single shared instance keeps the feed from the latest start call and the output paths of the
 * latest trim and encode, and both listeners read these fields when their callbacks run. When a
 * trim is followed by an encode, startVideoChange reads the trimmed path that onTrimEnd stored in
 * the photo. The encode callbacks spot this by comparing that path with cutPath: the encode then
 * reports 0.05 as its starting progress, and the trimmed file is deleted once the encoded file
 * replaces it.
 */
package cn.dradaria.neoshare.share.feedsender;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.encode.VideoEncoderListener;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.service.db.FeedDao;
import cn.dradaria.neoshare.service.db.PhotoDao;
import cn.dradaria.neoshare.service.db.UnsendFeedDao;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.share.FeedSenderManager;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.video.ITrimListener;
import cn.dradaria.neoshare.video.Mp4parser;
import cn.dradaria.neoshare.video.VideoFrameUtils;

import java.io.File;
import java.io.IOException;

/**
 * 处理发表动态之间修改视频的逻辑
 */

public class VideoChangeManager {

    private static final String TAG = VideoChangeManager.class.getSimpleName();

    /**
     * Created on first use by getInstance and kept for the life of the process.
     */
    private static VideoChangeManager instance = null;

    /**
     * The feed passed to the most recent startCutChange or startVideoChange call; every callback
     * in both listeners acts on this feed.
     */
    private FeedSenderInfo feedInfo;

    /**
     * Output file of the latest encode; onComplete stores it as the photo url.
     */
    private String encodedPath = null;

    /**
     * Output file of the latest trim; the encode callbacks compare it with the photo url to tell
     * whether the encode input was the trimmed file.
     */
    private String cutPath = null;

    /**
     * Receives the events of the Mp4parser.startTrim call made in startCutChange.
     */
    private ITrimListener trimListener = new ITrimListener() {
        @Override
        public void onTrimStart() {
            LogUtil2.logFeedError(TAG + " video trim start");
            File cachPath = new File(Constant.videoChangePath);
            if (!cachPath.exists()) {
                cachPath.mkdirs();
            }
            FeedSenderManager.getInstance().notifyPreparing(feedInfo.getFeedId());
        }

        @Override
        public void onTrimEnd() {
            LogUtil2.logFeedError(TAG + " video trim end localFeedId=" + feedInfo.getFeedId());
            FeedSenderManager.getInstance().notifyStateChanged(feedInfo.getFeedId());
            // The trim flag is cleared before setCutState so that the stored cut state says no
            // trim is pending.
            feedInfo.setTrim(false);
			// The rotation is read from the untrimmed file while the url still points at it; the
			// url is replaced only afterwards.
			int rotate = VideoFrameUtils.getVideoRotation(feedInfo.getPhotos().get(1).getUrl());
            // If the trimmed file reports a different rotation, the photo keeps the rotation of
            // the source file.
            if (rotate != VideoFrameUtils.getVideoRotation(cutPath)) {
                feedInfo.getPhotos().get(1).setRotation(rotate);
            }
            feedInfo.getPhotos().get(1).setUrl(cutPath);
            UnsendFeedDao.setCutState(XApplication.getContext(), feedInfo.getFeedId(),
                    feedInfo.isTrim());

            if (FeedDao.getFeed(XApplication.getContext(), feedInfo.getFeedId()) != null) {//动态还存在，则更新photos到数据库
                PhotoDao.saveFeedPhotos(XApplication.getContext(), feedInfo.getFeedId(),
                        feedInfo.getPhotos());
            }
            // The listener is called only after the photo list has been written to the database.
            feedInfo.getShareListener().onVideoTrimmed(feedInfo);
        }

        @Override
        public void onTrimError() {
            LogUtil2.logFeedError(TAG + " video trim error localFeedId=" + feedInfo.getFeedId());
            FeedSenderManager.getInstance().notifyStateChanged(feedInfo.getFeedId());
            // The url is unchanged on failure, so the message is the untrimmed source path
            // followed by "trimError".
            feedInfo.getShareListener().onVideoChangeFailed(feedInfo,
                    feedInfo.getPhotos().get(1).getUrl() + "trimError");
        }
    };

    /**
     * Receives the events of the compressVideoToFit call made in startVideoChange.
     */
    private VideoEncoderListener encodeListener = new VideoEncoderListener() {
        @Override
        public void onComplete() {
            LogUtil2.logFeedError(TAG + " video encoding complete feedId=" + feedInfo.getFeedId());
            feedInfo.setEncode(false);
            feedInfo.setEncoding(false);
            FeedSenderManager.getInstance().notifyUploadStarted(feedInfo.getFeedId());
            // The input path is saved before the url is replaced so that it can be compared with
            // cutPath below.
            String sourcePath = feedInfo.getPhotos().get(1).getUrl();
            feedInfo.getPhotos().get(1).setUrl(encodedPath);
            UnsendFeedDao.setEncodeState(XApplication.getContext(), feedInfo.getFeedId(),
                    feedInfo.isEncode());

            if (FeedDao.getFeed(XApplication.getContext(), feedInfo.getFeedId()) != null) {//动态还存在，则更新photos到数据库
                PhotoDao.saveFeedPhotos(XApplication.getContext(), feedInfo.getFeedId(),
                        feedInfo.getPhotos());
            }
            // Only a trimmed intermediate file is deleted here; when the encode started from any
            // other file, that file is left in place.
            if (cutPath != null && cutPath.equals(sourcePath)) {
                FeedUploadHelper.deleteFile(cutPath);
                LogUtil2.logFeedError(TAG + " video encoding complete trim delete file");
            }
            feedInfo.getShareListener().onVideoEncoded(feedInfo);
        }

        @Override
        public void onError(int error) {
            // The flags and the stored encode state are cleared just as on completion, but the url
            // keeps the unencoded file and the error code is stored as the second argument of the
            // RequestException.
            LogUtil2.logFeedError(TAG + " video encoding error feedId" + feedInfo.getFeedId());
            feedInfo.setEncode(false);
            feedInfo.setEncoding(false);
            FeedSenderManager.getInstance().notifyUploadStarted(feedInfo.getFeedId());
            UnsendFeedDao.setEncodeState(XApplication.getContext(), feedInfo.getFeedId(),
                    feedInfo.isEncode());
            feedInfo.getShareListener().onVideoEncoded(feedInfo);
            feedInfo.setLastError(new RequestException(
                    "processEncodingFeedInfoFailed 25007",
                    String.valueOf(error)));
        }

        @Override
        public void onProgress(int progress) {
            FeedSenderManager.getInstance().notifyEncodingProgress(progress,
                    feedInfo.getFeedId());
        }

        @Override
        public void onStart() {
            feedInfo.setEncoding(true);
            File cachPath = new File(Constant.videoChangePath);
            if (!cachPath.exists()) {
                cachPath.mkdirs();
            }
            // Example: after a trim the photo url equals cutPath, so encoding reports 0.05 at its
            // start; for a video that was not trimmed it reports 0.
            float progress = 0;
            if (cutPath != null && cutPath.equals(feedInfo.getPhotos().get(1).getUrl())) {
                progress = 0.05f;
            }
            FeedSenderManager.getInstance().notifyUploadProgress(feedInfo.getFeedId(), progress);
        }

        @Override
        public void onStop() {
            // Only the in-progress flag is cleared; the encode flag and the stored state stay as
            // they were.
            feedInfo.setEncoding(false);
        }
    };

    /**
     * Synchronized so that concurrent first calls still create just one instance.
     */
    public static synchronized VideoChangeManager getInstance() {
        if (instance == null) {
            instance = new VideoChangeManager();
        }
        return instance;
    }

    /**
     * Builds a new cutPath from the current time in milliseconds. A cancelled feed starts no trim
     * and receives no callback. If startTrim throws, any partial output is deleted and the
     * listener gets the source path followed by "Exception".
     */
    public void startCutChange(FeedSenderInfo feedSenderInfo) {
        feedInfo = feedSenderInfo;
        String mFilePath = feedSenderInfo.getPhotos().get(1).getUrl();
        LogUtil2.logDebugTag("CutChange", "mFilePath: " + mFilePath);
        CommonUtils.ensureDirExists(Constant.videoChangePath);
        cutPath = Constant.videoChangePath + System.currentTimeMillis() + ".mp4";
        try {
            LogUtil2.logDebugTag("CutChange", "mFileCutPath: " + cutPath);
            if (!feedSenderInfo.isCancelled()) {
                Mp4parser.startTrim(new File(mFilePath), new File(cutPath), feedSenderInfo.getStartTime(), feedSenderInfo.getEndTime(), trimListener);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            LogUtil2.logFeedError(TAG + " startCutChange  exception=" + e1.getMessage());
            FeedUploadHelper.deleteFile(cutPath);
            feedSenderInfo.getShareListener().onVideoChangeFailed(feedSenderInfo, mFilePath + "Exception");
        }
    }

    /**
     * Encodes whatever the photo url points at, which is the trimmed file after a successful trim,
     * using the photo's stored rotation. A cancelled feed starts nothing and gets no callback.
     */
    public void startVideoChange(FeedSenderInfo feedSenderInfo) {
        feedInfo = feedSenderInfo;
        LogUtil2.logFeedError(TAG + " startVideoChange feedId=" + feedSenderInfo.getFeedId());
        encodedPath = Constant.videoChangePath + System.currentTimeMillis()
                + ".mp4";

        if (!feedSenderInfo.isCancelled()) {
            FeedUploadHelper.compressVideoToFit(feedSenderInfo.getPhotos().get(1).getUrl(),
                    encodedPath, feedInfo.getPhotos().get(1).getRotation(), encodeListener);
        }
    }
}
