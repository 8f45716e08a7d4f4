package cn.dradaria.neoshare.discovery.model;

import android.text.TextUtils;

import java.util.Locale;

/**
 * One of the few posts that a label, an activity or an album subject shows in its row: the cover
 * thumbnail, the post type (2 = a video or panorama with a duration) and the video's time.
 */
public class LabelPost {

    private String postId;

    private String converThumbnailUrl;

    private int type;

    private int videoTime;

    private String videoUrl;

    private boolean isPano;

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getConverThumbnailUrl() {
        return converThumbnailUrl;
    }

    public void setConverThumbnailUrl(String converThumbnailUrl) {
        this.converThumbnailUrl = converThumbnailUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getVideoTime() {
        return videoTime;
    }

    public void setVideoTime(int videoTime) {
        this.videoTime = videoTime;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public boolean isPano() {
        return isPano;
    }

    public void setIsPano(boolean isPano) {
        this.isPano = isPano;
    }

    public boolean isGif() {
        return !TextUtils.isEmpty(converThumbnailUrl) && converThumbnailUrl.toLowerCase(Locale.US).endsWith(".gif");
    }
}
