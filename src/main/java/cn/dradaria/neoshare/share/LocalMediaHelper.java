/*
 * Gathers local image and video folders (buckets), and the media inside one folder, for the share
 * screens. An int media type picks the source: 1 for images, 2 for videos and anything else for
 * both. Folder lists come from AlbumHelper and LocalVideoHelper; when both types are wanted, a
 * video folder whose id matches an image folder is folded into it by adding the counts. Media
 * lists put images before videos and are then sorted newest first by getDateTaken with the inner
 * comparator.
 */
package cn.dradaria.neoshare.share;

import android.content.Context;

import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.share.model.LocalVideo;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 本地媒体(图片和视频)助手
 */
public enum LocalMediaHelper {

    INSTANCE;


    /**
     * For types 1 and 2 the helper's list is returned as it comes. In the mixed case, if either
     * side is null or empty, the other side is returned unchanged and nothing is merged.
     */
    public List<MediaBucket> getMediaBucketList(int mediaType, boolean isVRBucket) {
        NeoLog.info("LocalMediaHelper", "getMediaBucketList type:" + mediaType);
        List<MediaBucket> mediaBucketList = null;
        // 1: 图片, 2: 视频, 其他: 图片和视频合并
        if (mediaType != 1 && mediaType != 2) {
            List<MediaBucket> imageBucketList = AlbumHelper.INSTANCE.getImagesBucketList(isVRBucket);
            List<MediaBucket> videoBucketList = LocalVideoHelper.INSTANCE.getVideosBucketList();
            if (imageBucketList == null || imageBucketList.size() == 0) {
                mediaBucketList = videoBucketList;
            } else if (videoBucketList == null || videoBucketList.size() == 0) {
                mediaBucketList = imageBucketList;
            } else {
                // Image buckets are copied in first, so index j in resultList is the same bucket
                // as index j in imageBucketList; the inner loop relies on this when it writes
                // counts by j.
                List<MediaBucket> resultList = new ArrayList<>();
                resultList.addAll(imageBucketList);
                for (int i = 0; i < videoBucketList.size(); i++) {
                    boolean isDeep = false;
                    MediaBucket videoMediaBucket = videoBucketList.get(i);
                    for (int j = 0; j < imageBucketList.size(); j++) {
                        MediaBucket imageMediaBucket = imageBucketList.get(j);
                        if (videoMediaBucket.getBucketId() == imageMediaBucket.getBucketId()) {
                            // The sum is stored on the image bucket object itself, because
                            // resultList holds the same references. Example: image bucket id 7
                            // with 3 items and video bucket id 7 with 2 items give one bucket of
                            // 5, while a video bucket id 9 with no image match is appended after
                            // all image buckets.
                            resultList.get(j).setCount(imageMediaBucket.getCount() + videoMediaBucket.getCount());
                            isDeep = true;
                        }
                    }
                    if (!isDeep) {
                        resultList.add(videoMediaBucket);
                    }
                }
                mediaBucketList = resultList;
            }
        } else if (mediaType == 1) {
            mediaBucketList = AlbumHelper.INSTANCE.getImagesBucketList(isVRBucket);
        } else if (mediaType == 2) {
            mediaBucketList = LocalVideoHelper.INSTANCE.getVideosBucketList();
        }
        return mediaBucketList;
    }


    /**
     * 根据bucketId获取媒体数据
     *
     * @param context          上下文
     * @param mediaType        媒体类型
     * @param bucketId         bucket Id
     * @param isNeedPanoramaPfd 本地媒体是否需要显示全景标签
     */
    public ArrayList<Attachment> getMediaListByBucketId(Context context, int mediaType, int bucketId, boolean isNeedPanoramaPfd) {
        // Images are added before videos, and Collections.sort is stable, so an image and a video
        // with equal getDateTaken keep that order after sorting. Videos here take their panorama
        // type from VrImageChecker, not from isNeedPanoramaPfd.
        ArrayList<Attachment> mediaList = new ArrayList<Attachment>();
        if (mediaType == 1) {
            List<Attachment> imageList = new ArrayList<Attachment>(AlbumHelper.INSTANCE.getImagesByBucketId(bucketId, isNeedPanoramaPfd, true));
            if (imageList != null && imageList.size() > 0) {
                mediaList.addAll(imageList);
            }
        } else if (mediaType == 2) {
            List<LocalVideo> videoList = LocalVideoHelper.INSTANCE.getLocalVideos(false, bucketId);
            if (videoList != null && videoList.size() > 0) {
                mediaList.addAll(videoList);
            }
        } else {
            List<Attachment> imageList = new ArrayList<Attachment>(AlbumHelper.INSTANCE.getImagesByBucketId(bucketId, isNeedPanoramaPfd, true));
            List<LocalVideo> videoList = LocalVideoHelper.INSTANCE.getLocalVideos(false, bucketId);
            if (imageList != null && imageList.size() > 0) {
                mediaList.addAll(imageList);
            }
            if (videoList != null && videoList.size() > 0) {
                mediaList.addAll(videoList);
            }
        }
        Collections.sort(mediaList, new DateDescComparator());
        return mediaList;
    }

    /**
     * Built the same way as getMediaListByBucketId, but it reads through the IfAsyncTaskIsRunning
     * variants. Only AlbumHelper receives source, and a video is marked panorama only when
     * isNeedPanoramaPfd is set and its path is in LocalVideoHelper's panorama buffer.
     */
    public ArrayList<Attachment> getMediaListByBucketIdIfAsyncTaskIsRunning(int mediaType, int bucketId, boolean source, boolean isNeedPanoramaPfd) {
        ArrayList<Attachment> mediaList = new ArrayList<Attachment>();
        if (mediaType == 1) {
            List<Attachment> imageList = new ArrayList<Attachment>(AlbumHelper.INSTANCE.getImagesByBucketIdIfAsyncTaskIsRunning(bucketId, source, isNeedPanoramaPfd));
            if (imageList != null && imageList.size() > 0) {
                mediaList.addAll(imageList);
            }
        } else if (mediaType == 2) {
            List<LocalVideo> videoList = LocalVideoHelper.INSTANCE.getLocalVideosIfAsyncTaskIsRunning(false, isNeedPanoramaPfd, bucketId);
            if (videoList != null && videoList.size() > 0) {
                mediaList.addAll(videoList);
            }
        } else {
            List<Attachment> imageList = new ArrayList<Attachment>(AlbumHelper.INSTANCE.getImagesByBucketIdIfAsyncTaskIsRunning(bucketId, source, true));
            List<LocalVideo> videoList = LocalVideoHelper.INSTANCE.getLocalVideosIfAsyncTaskIsRunning(false, isNeedPanoramaPfd, bucketId);
            if (imageList != null && imageList.size() > 0) {
                mediaList.addAll(imageList);
            }
            if (videoList != null && videoList.size() > 0) {
                mediaList.addAll(videoList);
            }
        }
        Collections.sort(mediaList, new DateDescComparator());
        return mediaList;
    }

    /**
     * Orders attachments newest first by getDateTaken. It is a raw Comparator that casts both
     * arguments, so any list sorted with it must hold only Attachment objects or a
     * ClassCastException follows.
     */
    class DateDescComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareDateDesc((Attachment) lhs, (Attachment) rhs);
        }

        public int compareDateDesc(Attachment image1, Attachment image2) {
            long date1 = image1.getDateTaken();
            long date2 = image2.getDateTaken();
            // Compares explicitly instead of returning a difference, because narrowing a long
            // difference to int could overflow and flip the sign. Example: 200 against 100 gives
            // -1, so the item dated 200 sorts first.
            return date1 > date2 ? -1 : (date1 == date2 ? 0 : 1);
        }
    }
}
