/*
 * Holds the display data for one image, built from a Feed (its cover photo or a photo picked by
 * index) or from a SimplePost, copying ids, counts, flags, pixel size and URL at construction.
 * Callers then pass the display width through the setDisWidth overload that matches the source
 * object, which may swap the URL for a width-specific one. The height-to-width ratio is computed
 * on first read and cached, so the long and wide checks share one value.
 */
package cn.dradaria.neoshare.feed.model;

import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.utils.NeoLog;

public class PhotoDisplayInfo {
    private static final String TAG = PhotoDisplayInfo.class.getSimpleName();
    private String feedId;
    private String caption = "";
    private String imageUrl = "";
    private int authorId;
    private int commentCount;
    private int disWidth;
    private int disHeight;
    private int imageWidth;
    private int imageHeight;
    private int type;
    private int photoIndex;
    /**
     * -1 marks "not yet computed"; getRatio always replaces it with 1.0 or a value in [0.2, 5], so
     * the computation runs at most once.
     */
    protected float ratio = -1.0f;
    private boolean isVideo;
    private boolean isRecommended;

    /**
     * Builds the entry from the feed's cover photo, with photoIndex 0.
     */
    public PhotoDisplayInfo(Feed item) {
        feedId = item.getFeedId();
        authorId = item.getType();
        commentCount = item.getCommentCount();
        caption = item.getVideoUrl();
        isVideo = item.hasGifImage();
        isRecommended = item.isPanoramic();
        type = item.getType();
        photoIndex = 0;
        Photo photo = item.getCoverPhoto();
        imageWidth = photo.getDetailHeight();
        imageHeight = photo.getDetailWidth();
        imageUrl = photo.getDetailPath();
    }

    public PhotoDisplayInfo(Feed item, int index) {
        feedId = item.getFeedId();
        authorId = item.getType();
        commentCount = item.getCommentCount();
        caption = item.getVideoUrl();
        isVideo = item.hasGifImage();
        isRecommended = item.isPanoramic();
        type = item.getType();
        photoIndex = index;
        // List.get throws IndexOutOfBoundsException when index is outside the feed's photo list,
        // so callers must pass a valid position.
        Photo photo = item.getPhotos().get(index);
        imageWidth = photo.getExifInfo().getWidth();
        imageHeight = photo.getExifInfo().getHeight();
        imageUrl = photo.getDetailPath();
    }

    /**
     * Builds an entry from a SimplePost, with photoIndex 0; the post id is turned into a String.
     */
    public PhotoDisplayInfo(SimplePost item) {
        feedId = String.valueOf(item.getFeedId());
        authorId = item.getType();
        commentCount = item.getSourceWidth();
        caption = item.getThumbnailUrl();
        isVideo = item.isVideo();
        isRecommended = item.isPanoramic();
        type = item.getReplyCount();
        photoIndex = 0;
        imageWidth = item.getImageHeight();
        imageHeight = item.getImageWidth();
        imageUrl = item.getOriginalUrl();
    }

    public int getDisWidth() {
        return disWidth;
    }

    /**
     * Uses the photo at photoIndex when it lies inside the given feed's photo list, otherwise the
     * cover photo. The URL is replaced only when that photo reports isOssDeal, so the one set at
     * construction stays otherwise.
     */
    public void setDisWidth(int disWidth, Feed item) {
        this.disWidth = disWidth;
        // The null check on getPhotos and both bounds checks send an empty or short list to the
        // cover-photo branch instead of throwing.
        if (photoIndex >= 0 && item.getPhotos() != null
                && photoIndex < item.getPhotos().size()) {
            if (item.getPhotos().get(photoIndex).isOssDeal()) {
                NeoLog.info(TAG, "setDisWidth isOssDeal");
                imageUrl = item.getPhotos().get(photoIndex)
                        .getDisplayUrl(disWidth);
            }
        } else {
            if (item.getCoverPhoto().isOssDeal()) {
                NeoLog.info(TAG, "setDisWidth isOssDeal");
                imageUrl = item.getCoverPhoto().getDisplayUrl(disWidth);
            }
        }
    }

    /**
     * Replaces the URL with the post's width-specific thumbnail only when isOssProcessed is true.
     */
    public void setDisWidth(int disWidth, SimplePost item) {
        this.disWidth = disWidth;
        if (item.isOssProcessed()) {
            NeoLog.info(TAG, "setDisWidth isOssDeal");
            imageUrl = item.getThumbnailUrl(disWidth);
        }
    }

    public int getDisHeight() {
        return disHeight;
    }

    public void setDisHeight(int disHeight) {
        this.disHeight = disHeight;
    }

    public String getFeedId() {
        return feedId;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public int getAuthorId() {
        return authorId;
    }

    public int getCommentCount() {
        return commentCount;
    }

    /**
     * Constructors may assign null here, so callers always get a non-null string.
     */
    public String getCaption() {
        return caption != null ? caption : "";
    }

    public boolean isRecommended() {
        return isRecommended;
    }

    public int getType() {
        return type;
    }

    public int getPhotoIndex() {
        return photoIndex;
    }

    // Height-to-width ratio, computed once and clamped to [0.2, 5]
    public float getRatio() {
        if (ratio == -1) {
            // A zero dimension returns 1.0 directly, skipping the clamp and avoiding a division by
            // zero.
            if (imageHeight == 0 || imageWidth == 0) {
                ratio = 1.0f;
                return ratio;
            }
            // Example: height 1200 and width 200 give 6.0, clamped to 5; height 100 and width 1000
            // give 0.1, raised to 0.2.
            ratio = (float) imageHeight / (float) imageWidth;
            if (ratio > 5f) {
                ratio = 5.0f;
            } else if (ratio < 0.2f) {
                ratio = 0.2f;
            }
        }
        return ratio;
    }

    /**
     * True only when the ratio was clamped at or reached 5, e.g. the 1200 by 200 case above.
     */
    public boolean isLongImage() {
        return getRatio() >= 5f;
    }

    /**
     * True only when the ratio sits at the 0.2 floor.
     */
    public boolean isWideImage() {
        return getRatio() <= 0.2f;
    }

    /**
     * Returns an empty string rather than null.
     */
    public String getImageUrl() {
        return imageUrl != null ? imageUrl : "";
    }
}
