/*
 * A video attachment of type 2 that keeps its own size and path fields behind the overridden
 * Attachment accessors. setDuration also refreshes a formatted duration string. saveThumbnail
 * creates or reuses a 256x256 JPEG in the cache folder, named after the video file, and looks it
 * up by video id.
 */
package cn.dradaria.neoshare.share.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.CommonUtils;

import java.io.File;
import java.util.Locale;

/**
 *
 * 视频分享条目信息类
 *
 */
public class LocalVideo extends Attachment {
    private static final String TAG = LocalVideo.class.getSimpleName();
    private long videoId;

    private String title;

    private long duration;

    private String durationText;

    private String displayName;

    /**
     * Read and written only by the overridden getSize and setSize.
     */
    private long size2;

    /**
     * Read and written by the overridden getUrl and setUrl; saveThumbnail also builds the
     * thumbnail name from it.
     */
    private String filePath;

    private String mimeType;

    public LocalVideo() {
        setType(2);
    }

    /**
     * 视频ID
     *
     * @param videoId 视频ID
     */
    public void setVideoId(long videoId) {
        this.videoId = videoId;
    }

    /**
     * 视频标题
     *
     * @param title 视频标题
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * 视频时长
     *
     * @param duration 视频时长
     */
    public void setDuration(long duration) {
        this.duration = duration;
        // durationText changes only here, so it stays null until setDuration is first called.
        this.durationText = formatDuration(duration);
    }

    /**
     * 视频名字
     *
     * @param displayName 视频名字
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public long getSize() {
        return size2;
    }

    @Override
    public void setSize(long size2) {
        this.size2 = size2;
    }

    @Override
    public String getUrl() {
        return filePath;
    }

    @Override
    public void setUrl(String filePath) {
        this.filePath = filePath;
    }

    public String getDurationText() {
        return durationText;
    }

    /**
     * Duration is milliseconds formatted as minutes:seconds, with a leading hours field from one
     * hour on: 3,725,000 ms shows as "1:02:05". The result does not depend on the time zone.
     */
    public static String formatDuration(long duration) {
        // Integer division drops leftover milliseconds, so 59,999 ms becomes 59 s and shows as
        // "00:59".
        long totalSeconds = duration / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        // Below one hour the minutes are padded to two digits: 125,000 ms is 2 min 5 s and shows
        // as "02:05".
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Returns the thumbnail path, or null when filePath is empty or saving fails. The name keeps
     * only the video's file name without extension, so videos that share that name map to the same
     * cached file.
     */
    public String saveThumbnail(Context context) {
        String path = filePath;
        if (TextUtils.isEmpty(path)) {
            path = "";
        } else {
            path = Constant.cachePath
                    + CommonUtils.getFileNameWithoutExtension(path) + ".jpg";
        }
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            // An existing file is returned as is, without checking that it came from this video.
            if (file.exists()) {
                LogUtil2.logCtError(TAG,"ct saveThumbnail exist!");
                return path;
            }
            LogUtil2.logCtError(TAG,"ct saveThumbnail 2");
            // The image is looked up by videoId, not filePath, so videoId must be set for the
            // right thumbnail to be found.
            Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                    context.getContentResolver(), videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
            // ThumbnailUtils scales and crops the image to a centered 256x256 bitmap.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, 256, 256);

            // The path is returned only when the save reports success; otherwise control falls
            // through to null.
            if (BitmapUtil.saveBitmapWithoutCompress(path, bitmap)) {
                return path;
            }
        }
        return null;
    }
}
