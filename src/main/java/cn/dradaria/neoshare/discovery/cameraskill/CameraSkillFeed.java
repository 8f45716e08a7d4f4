/*
 * Holds one camera-skill list entry: the page url, the cover image url, the description and the
 * cover's original pixel size. From the size, getAspectRatio derives a width-to-height ratio that
 * the adapter uses for cell height and cover scaling.
 */
package cn.dradaria.neoshare.discovery.cameraskill;

import java.io.Serializable;

public class CameraSkillFeed implements Serializable {
    private String feedUrl;

    private String coverUrl;

    private String desc;
    private int coverOriginalWidth = 0;
    private int coverOriginalHeight = 0;

    /**
     * -1 means the ratio has not been computed yet. The first getAspectRatio call stores the
     * result, so size setters called afterwards no longer change it.
     */
    private float aspectRatio = -1;

    public String getFeedUrl() {
        return feedUrl;
    }

    public void setFeedUrl(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    // Computed once and clamped to [0.4, 3.4]; 1.0 when the cover size is unknown
    public float getAspectRatio() {
        if (aspectRatio == -1) {
            if (coverOriginalWidth > 0 && coverOriginalHeight > 0) {
                // For example, 1200x300 gives 4.0, which is clamped to 3.4; 100x400 gives 0.25,
                // which is raised to 0.4; 800x600 stays at about 1.33.
                aspectRatio = (float) coverOriginalWidth / (float) coverOriginalHeight;
                if (aspectRatio > 3.4f) {
                    aspectRatio = 3.4f;
                } else if (aspectRatio < 0.4f) {
                    aspectRatio = 0.4f;
                }
            } else {
                aspectRatio = 1.0f;
            }
        }
        return aspectRatio;
    }

    public void setCoverOriginalWidth(int coverOriginalWidth) {
        this.coverOriginalWidth = coverOriginalWidth;
    }

    public void setCoverOriginalHeight(int coverOriginalHeight) {
        this.coverOriginalHeight = coverOriginalHeight;
    }

    /**
     * True only when the ratio sits at the upper clamp. The adapter then scales the cover to the
     * cell height instead of center-cropping it.
     */
    public boolean isMaxRatio(){
        return getAspectRatio() >= 3.4f;
    }

    public boolean isMinRatio(){
        return getAspectRatio() <= 0.4f;
    }
}
