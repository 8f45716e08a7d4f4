package cn.dradaria.neoshare.discovery.model;

import android.text.TextUtils;

import java.util.Locale;

/**
 * A post shown as a small cover in a label's or an album subject's row: its id, cover thumbnail,
 * type (2 is a video) and, for videos, the length and address.
 */
public class LabelPost {

    private String postId;
    private String converThumbnailUrl;
    private int type;
    private boolean isPano;
    private int videoTime;
    private String videoUrl;

    public String getPostId() {
        return postId;
    }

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

    public boolean isPano() {
        return isPano;
    }

    public void setIsPano(boolean isPano) {
        this.isPano = isPano;
    }

    public int getVideoTime() {
        return videoTime;
    }

    public void setVideoTime(int videoTime) {
        this.videoTime = videoTime;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /** A cover whose address ends in ".gif" (any case) is an animated picture. */
    public boolean isGif() {
        return !TextUtils.isEmpty(converThumbnailUrl)
                && converThumbnailUrl.toLowerCase(Locale.US).endsWith(".gif");
    }
}
