/*
 * Models one post in a discovery list, filled from a JSON object by parseJson and read by code
 * that needs a cover image sized for its cell. Cover URLs form a chain from tiny through small,
 * medium and large to the detail URL. Each pick method falls back to the next larger one when its
 * own URL is empty. getDisplayUrl chooses a link in that chain by display width when the OSS mode
 * is on. getAspectRatio derives a clamped ratio from the original cover size and caches it, so the
 * size must be set before the first call.
 */
package cn.dradaria.neoshare.discovery.model;

import android.text.TextUtils;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.service.parser.UserParser;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PostInfo {

    private String distance;
    
    private String postId;
    
    /**
     * Stays 1 when the JSON has no "type" key.
     */
    private int type = 1;
    
    private String coverThumbnailUrl;
    
    private User user;
    
    private String videoUrl;
    
    private int videoTime;
    
    private int coverOriginalHeight;
    
    private int coverOriginalWidth;
    
    private String coverDetailUrl;

    private boolean panoramic;

    private String content;
    
    private String coverLargeUrl;
    
    private String coverMediumUrl;
    
    private String coverSmallUrl;

    private String coverTinyUrl;
    
    /**
     * Starts at 1, but parseJson overwrites it from "pic_deal" with a default of 0, so a parsed
     * post without that key has width-based sizing off.
     */
    private int ossMode = 1;

    public String getContent() {
        return content;
    }

    public void setContent(String s) {
        this.content = s;
    }

    public boolean isPanoramic() {
        return panoramic;
    }

    public void setPanoramic(boolean isPano) {
        this.panoramic = isPano;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Judged only by the thumbnail URL ending in ".gif", ignoring case; a null or empty URL counts
     * as not a GIF.
     */
    public boolean isGif() {
        return !TextUtils.isEmpty(getCoverThumbnailUrl()) &&
                getCoverThumbnailUrl().toLowerCase(Locale.US).endsWith(".gif");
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

    public User getUser() {
        return user;
    }

    public String getPostId() {
        return this.postId;
    }

    public String getCoverThumbnailUrl() {
        return this.coverThumbnailUrl;
    }

    public String getDistance() {
        return distance;
    }

    public void setCoverOriginalWidth(int coverOriginalWidth) {
        this.coverOriginalWidth = coverOriginalWidth;
    }

    public void setCoverOriginalHeight(int coverOriginalHeight) {
        this.coverOriginalHeight = coverOriginalHeight;
    }

    public String getCoverDetailUrl() {
        return coverDetailUrl;
    }

    public void setCoverDetailUrl(String s) {
        this.coverDetailUrl = s;
    }

    /**
     * -1 marks the ratio as not yet computed; any other value is returned as is.
     */
    protected float ratio = -1f;
    /**
     * Computes width / height once and caches it in ratio, clamping it to the range 0.4 to 3.4; a
     * zero width or height gives 1. For example 1080 x 1920 gives 0.5625, while 4000 x 1000 gives
     * 4.0, which is clamped to 3.4. Because of the cache, later calls to the size setters do not
     * change the result.
     */
    public float getAspectRatio() {
        if(ratio == -1f) {
            if(coverOriginalWidth == 0 || coverOriginalHeight == 0)
                ratio = 1f;
            else
                ratio = coverOriginalWidth / (float)coverOriginalHeight;

            if(ratio > 3.4f) {
                ratio = 3.4f;
            } else if(ratio < 0.4f) {
                ratio = 0.4f;
            }
        }
        return ratio;
    }

    /**
     * True only when the ratio was raised to the 0.4 floor or came out at exactly 0.4, since
     * getAspectRatio never returns less.
     */
    public boolean isTall(){return getAspectRatio() <= 0.4f;}

    /**
     * True only when the ratio reached the 3.4 cap.
     */
    public boolean isWide(){return getAspectRatio() >= 3.4f;}

    public void setOssMode(int ossMode) {
        this.ossMode = ossMode;
    }

    public String pickCoverSmallUrl() {
        return TextUtils.isEmpty(coverSmallUrl) ? pickCoverMediumUrl() : coverSmallUrl;
    }

    public void setCoverSmallUrl(String coverSmallUrl) {
        this.coverSmallUrl = coverSmallUrl;
    }

    /**
     * Head of the fallback chain: tiny, then small, medium, large and detail, returning the first
     * non-empty URL.
     */
    public String pickCoverTinyUrl() {
        return TextUtils.isEmpty(coverTinyUrl) ? pickCoverSmallUrl() : coverTinyUrl;
    }

    public void setCoverMediumUrl(String coverMediumUrl) {
        this.coverMediumUrl = coverMediumUrl;
    }

    public String pickCoverMediumUrl() {
        return TextUtils.isEmpty(coverMediumUrl) ? pickCoverLargeUrl() : coverMediumUrl;
    }

    public void setCoverLargeUrl(String coverLargeUrl) {
        this.coverLargeUrl = coverLargeUrl;
    }

    public String pickCoverLargeUrl() {
        return TextUtils.isEmpty(coverLargeUrl) ? getCoverDetailUrl() : coverLargeUrl;
    }

    private boolean isOssEnabled() {
        return ossMode == 1;
    }

    /**
     * Uses the sized chain only when ossMode is 1 and displayWidth is positive; otherwise it
     * returns the detail URL. Widths below 240 start at tiny, below 360 at small, below 640 at
     * medium, and larger widths at large. A width of 300 therefore gets the small URL or the next
     * non-empty larger one. Both log lines run on every call.
     */
    public String getDisplayUrl(int displayWidth) {
        NeoLog.info("OSS", "displayWidth:" + displayWidth + ";isOssDeal:" + isOssEnabled());
        NeoLog.info("OSS", toString());
        return isOssEnabled() && displayWidth > 0 ?
                (displayWidth < 240 ? pickCoverTinyUrl()
                        : displayWidth < 360 ? pickCoverSmallUrl()
                        : displayWidth < 640 ? pickCoverMediumUrl()
                        : pickCoverLargeUrl())
                : getCoverDetailUrl();
    }

    /**
     * Only keys that are present overwrite their fields, except the panorama flag, OSS mode and
     * sized cover URLs below, which are set whether or not their keys exist. A malformed string or
     * a wrong-typed value raises JSONException, which is printed and swallowed, leaving the fields
     * set so far.
     */
    public void parseJson(String res) {
        try {
            JSONObject object = new JSONObject(res);
            if (object.has("distance")) {
                this.distance = object.getString("distance");
            }

            if (object.has("postId")) {
                this.postId = object.getString("postId");
            }

            if (object.has("coverThumbnailUrl")) {
                this.coverThumbnailUrl = object.getString("coverThumbnailUrl");
            }

            // The nested user value is passed as text to UserParser, and the parsed User replaces
            // any earlier one.
            if(object.has("user")) {
                UserParser userParser = new UserParser();
                userParser.parseData(object.getString("user"));
                this.user = userParser.getUser();
            }

            if(object.has("type")) {
                setType(object.getInt("type"));
            }

            if(object.has("videoTime")) {
                setVideoTime(object.getInt("videoTime"));
            }

            if(object.has("videoUrl")) {
                setVideoUrl(object.getString("videoUrl"));
            }
            if(object.has("cover_original_width")) {
                setCoverOriginalWidth(object.getInt("cover_original_width"));
            }
            if(object.has("cover_original_height")) {
                setCoverOriginalHeight(object.getInt("cover_original_height"));
            }
            if(object.has("coverDetailUrl")) {
                setCoverDetailUrl(object.getString("coverDetailUrl"));
            }

            // optInt and optString supply 0 and an empty string for missing keys. A missing
            // is_pano therefore means not panoramic, and empty sized URLs make the pick methods
            // fall through to larger sizes.
            setPanoramic(object.optInt("is_pano") == 1);
            setOssMode(object.optInt("pic_deal", 0));
            setCoverLargeUrl(object.optString("coverFtUrl"));
            setCoverMediumUrl(object.optString("coverXtUrl"));
            setCoverSmallUrl(object.optString("coverMtUrl"));
            setCoverMediumUrl(object.optString("coverXtUrl"));

            if(object.has("content")) {
                setContent(object.getString("content"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
