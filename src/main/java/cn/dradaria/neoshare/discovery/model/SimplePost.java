/*
 * Represents one post as a grid media item that can also be parcelled between Android components.
 * It is filled through setters, copied from a Feed or read from a parcel. It answers the MediaItem
 * queries: aspect ratio and fit, the video, GIF and panorama flags, and an image URL matched to
 * the display width. Identity is the integer postId, which equals, hashCode and getFeedId all use.
 * The parcel carries the scalar and URL fields in one fixed order, while the photos, atUsers,
 * labels, location, topic, extra and contest fields are not in it and come back null.
 */
package cn.dradaria.neoshare.discovery.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.feed.model.AtUser;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Location;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.grid.MediaItem;

import java.util.List;
import java.util.Locale;

public class SimplePost extends MediaItem implements Parcelable {

    private int postId;
    private String text;
    private int type;
    private boolean panoramic;
    private int sourceWidth;
    private String thumbnailUrl;
    private int thumbnailType;
    private String originalUrl;
    private String videoUrl;
    private String mediumUrl;
    private int imageWidth;
    private int imageHeight;
    /**
     * Starts at 0 and changes only through setReplyCount or the parcel; the Feed constructor does
     * not set it.
     */
    private int replyCount = 0;
    private boolean isPrivate;
    private SimpleUser extra;
    private long timestamp;

    private String thumbUrl;
    private String smallSizeUrl;
    private String mediumSizeUrl;
    private String largeSizeUrl;
    /**
     * Only the value 1 turns on width-based URL picking in getThumbnailUrl.
     */
    private int ossStatus = 0;
    private boolean selected;

    /**
     * Separate from ossStatus: getThumbnailUrl does not read this flag, which is only stored and
     * parcelled.
     */
    private boolean ossEnabled;
    private boolean recommended;
    private String coverUrl;
    private List<Photo> photos;
    private List<AtUser> atUsers;
    private List<NeoLabel> labels;
    private Location location;
    private CircleTopic topic;

    private String largestUrl;

    private int shareTotal;
    private int commentTotal;
    private int viewTotal;
    
    // 官方征集赛
    private OfficialContest officialContest = null;
    // 普通征集
    private Contest contest = null;

    /**
     * Returns 0 because only plain values are written to the parcel, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public SimplePost() {
    }

    public SimplePost(int postId) {
        this.postId = postId;
    }

    /**
     * Copies the id, sizes, type, the three URLs, the panorama flag and the counts from feed,
     * converting the id with Integer.valueOf. Text, videoUrl, the sized URLs and ossStatus keep
     * their defaults, so getThumbnailUrl returns the original URL for such a post.
     */
    public SimplePost(Feed feed) {
        postId = Integer.valueOf(feed.getPostId());
        sourceWidth = feed.getSourceWidth();
        imageWidth = feed.getImageWidth();
        imageHeight = feed.getImageHeight();
        type = feed.getType();
        thumbnailUrl = feed.getThumbnailUrl();
        originalUrl = feed.getOriginalUrl();
        mediumUrl = feed.getMediumUrl();
        panoramic = feed.isPanoramic();
        shareTotal = feed.getShareTotal();
        commentTotal = feed.getCommentTotal();
        viewTotal = feed.getViewTotal();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isRecommended() {
        return recommended;
    }

    public void setRecommended(boolean recommended) {
        this.recommended = recommended;
    }

    public boolean isOssEnabled() {
        return ossEnabled;
    }

    public void setOssEnabled(boolean ossEnabled) {
        this.ossEnabled = ossEnabled;
    }


    public CircleTopic getTopic() {
        return topic;
    }

    public void setTopic(CircleTopic topic) {
        this.topic = topic;
    }

    public List<AtUser> getAtUsers() {
        return this.atUsers;
    }

    public void setAtUsers(List<AtUser> atUsers) {
        this.atUsers = atUsers;
    }

    public List<NeoLabel> getLabels() {
        return this.labels;
    }

    public void setLabels(List<NeoLabel> labels) {
        this.labels = labels;
    }

    public Location getLocation() {
        return this.location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public int getPostId() {
        return postId;
    }

    public void setPostId(int postId) {
        this.postId = postId;
    }

    public void setText(String s) {
        this.text = s;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setThumbnailType(int thumbnailType) {
        this.thumbnailType = thumbnailType;
    }

    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setMediumUrl(String mediumUrl) {
        this.mediumUrl = mediumUrl;
    }

    public int getSourceWidth() {
        return sourceWidth;
    }

    public void setSourceWidth(int sourceWidth) {
        this.sourceWidth = sourceWidth;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int comment_num) {
        this.replyCount = comment_num;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public SimpleUser getExtra() {
        return extra;
    }

    public void setExtra(SimpleUser extra) {
        this.extra = extra;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * While the inherited aspectRatio field holds -1, computes imageWidth / imageHeight, caches it
     * and clamps it to the range 0.2 to 5; a zero dimension gives 1. For 3000 x 500 the raw 6.0 is
     * capped at 5, which also makes isFitHeight true. Later size changes do not reset the cached
     * value.
     */
    @Override
    public float getAspectRatio() {
        if (aspectRatio == -1f) {
            if (imageWidth == 0 || imageHeight == 0) {
                aspectRatio = 1f;
            } else {
                aspectRatio = imageWidth / (float) imageHeight;
                if (aspectRatio > 5f) {
                    aspectRatio = 5f;
                } else if (aspectRatio < 0.2f) {
                    aspectRatio = 0.2f;
                }
            }
        }
        return aspectRatio;
    }

    /**
     * True whenever either dimension is zero, the same case in which getAspectRatio falls back to
     * 1.
     */
    @Override
    public boolean isHalfWidth() {
        return imageWidth == 0 || imageHeight == 0;
    }

    /**
     * True only when the ratio reached the cap of 5.
     */
    @Override
    public boolean isFitHeight() {
        return getAspectRatio() >= 5f;
    }

    /**
     * True only when the ratio reached the floor of 0.2.
     */
    @Override
    public boolean isFitWidth() {
        return getAspectRatio() <= 0.2f;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    @Override
    public int getFeedId() {
        return postId;
    }

    /**
     * Type 2 marks a video; every other type counts as not a video.
     */
    @Override
    public boolean isVideo() {
        return 2 == type;
    }

    /**
     * Checks the original URL, not the thumbnail, for a ".gif" ending, ignoring case.
     */
    @Override
    public boolean isGif() {
        return !TextUtils.isEmpty(getOriginalUrl()) && getOriginalUrl().toLowerCase(Locale.US).endsWith(".gif");
    }

    @Override
    public boolean isPanorama() {
        return panoramic;
    }

    @Override
    public int getMediaId() {
        return sourceWidth;
    }

    /**
     * Matches equals, which compares only the post id, so equal posts share a hash and a hash set
     * keeps one post per id.
     */
    @Override
    public int hashCode() {
        return postId;
    }

    /**
     * Any SimplePost, including a subclass instance, with the same postId is equal whatever its
     * other fields hold.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || !(o instanceof SimplePost)) {
            return false;
        }

        if (((SimplePost) o).getFeedId() != getFeedId()) {
            return false;
        }

        return true;
    }

    @Override
    public OfficialContest getOfficialContest() {
        return officialContest;
    }

    public void setOfficialContest(OfficialContest oc) {
        officialContest = oc;
    }

    @Override
    public Contest getContest() {
        return this.contest;
    }

    public void setContest(Contest contest) {
        this.contest = contest;
    }

    public boolean isPanoramic() {
        return panoramic;
    }

    public void setPanoramic(boolean isPanoramic) {
        this.panoramic = isPanoramic;
    }

    /**
     * Starts the fallback chain for widths under 240: thumb, small, medium, large, then the
     * original URL, returning the first non-empty one.
     */
    public String pickUrlUnder240() {
        return TextUtils.isEmpty(thumbUrl) ? pickUrlUnder360() : thumbUrl;
    }

    public String pickUrlUnder360() {
        return TextUtils.isEmpty(smallSizeUrl) ? pickUrlUnder640() : smallSizeUrl;
    }

    public String pickUrlUnder640() {
        return TextUtils.isEmpty(mediumSizeUrl) ? pickUrlFallback() : mediumSizeUrl;
    }

    /**
     * Last step of the chain; returns the original URL when no large URL is set, and that URL may
     * itself be null.
     */
    public String pickUrlFallback() {
        return TextUtils.isEmpty(largeSizeUrl) ? getOriginalUrl() : largeSizeUrl;
    }

    public boolean isOssProcessed() {
        return ossStatus == 1;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setSmallSizeUrl(String smallSizeUrl) {
        this.smallSizeUrl = smallSizeUrl;
    }

    public void setMediumSizeUrl(String mediumSizeUrl) {
        this.mediumSizeUrl = mediumSizeUrl;
    }

    public void setLargeSizeUrl(String largeSizeUrl) {
        this.largeSizeUrl = largeSizeUrl;
    }

    public void setOssStatus(int ossStatus) {
        this.ossStatus = ossStatus;
    }

    /**
     * Uses the sized chain only when ossStatus is 1 and displayWidth is positive; otherwise it
     * returns the original URL. For a width of 500 it starts at pickUrlUnder640, giving the medium
     * URL or the next non-empty larger one. Widths of 640 and above go straight to
     * pickUrlFallback.
     */
    @Override
    public String getThumbnailUrl(int displayWidth) {
        NeoLog.info("OSS", "displayWidth:" + displayWidth + ";isOssDeal:" + isOssProcessed());
        return isOssProcessed() && displayWidth > 0 ?
                (displayWidth < 240 ? pickUrlUnder240()
                        : displayWidth < 360 ? pickUrlUnder360()
                        : displayWidth < 640 ? pickUrlUnder640()
                        : pickUrlFallback())
                : getOriginalUrl();
    }

    public String getLargestUrl() {
        return largestUrl;
    }

    public void setLargestUrl(String largestUrl) {
        this.largestUrl = largestUrl;
    }

    @Override
    public int getSpan() {
        return shareTotal;
    }

    /** The post's pin count ("isTop" in the post lists). */
    public int getShareTotal() {
        return shareTotal;
    }

    public void setShareTotal(int shareTotal) {
        this.shareTotal = shareTotal;
    }

    public int getCommentTotal() {
        return commentTotal;
    }

    public void setCommentTotal(int commentTotal) {
        this.commentTotal = commentTotal;
    }
    
    public void setViewTotal(int viewTotal) {
        this.viewTotal = viewTotal;
    }

    /**
     * Writes the fields in exactly the order the Parcel constructor reads them. Adding or moving a
     * field means changing both in step, or every later value is read into the wrong field.
     * Booleans are written as the ints 1 or 0, and the flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(postId);
        parcel.writeString(text);
        parcel.writeInt(type);
        parcel.writeInt(panoramic ? 1 : 0);
        parcel.writeInt(sourceWidth);
        parcel.writeString(this.thumbnailUrl);
        parcel.writeInt(thumbnailType);
        parcel.writeString(originalUrl);
        parcel.writeString(videoUrl);
        parcel.writeString(mediumUrl);
        parcel.writeInt(imageWidth);
        parcel.writeInt(imageHeight);
        parcel.writeInt(replyCount);
        parcel.writeInt(isPrivate ? 1 : 0);
        parcel.writeLong(timestamp);
        parcel.writeString(thumbUrl);
        parcel.writeString(smallSizeUrl);
        parcel.writeString(mediumSizeUrl);
        parcel.writeString(largeSizeUrl);
        parcel.writeInt(ossStatus);
        parcel.writeString(coverUrl);
        parcel.writeInt(recommended ? 1 : 0);
        parcel.writeInt(ossEnabled ? 1 : 0);
        parcel.writeString(largestUrl);
        parcel.writeInt(shareTotal);
        parcel.writeInt(commentTotal);
        parcel.writeInt(viewTotal);
    }

    /**
     * Parcelable looks this field up by the name CREATOR. createFromParcel and newArray pass
     * through to create and createArray.
     */
    public static final Parcelable.Creator<SimplePost> CREATOR = new Parcelable.Creator<SimplePost>() {
        public SimplePost create(Parcel in) {
            return new SimplePost(in);
        }

        public SimplePost[] createArray(int size) {
            return new SimplePost[size];
        }

        @Override
        public SimplePost createFromParcel(Parcel source) {
            return create(source);
        }

        @Override
        public SimplePost[] newArray(int size) {
            return createArray(size);
        }
    };

    /**
     * Reads the fields in the order writeToParcel wrote them and turns each 1 back into true.
     * Fields that are not in the parcel, such as photos, labels, extra and contest, stay null.
     */
    public SimplePost(Parcel in) {
        postId = in.readInt();
        text = in.readString();
        type = in.readInt();
        panoramic = in.readInt() == 1;
        sourceWidth = in.readInt();
        thumbnailUrl = in.readString();
        thumbnailType = in.readInt();
        originalUrl = in.readString();
        videoUrl = in.readString();
        mediumUrl = in.readString();
        imageWidth = in.readInt();
        imageHeight = in.readInt();
        replyCount = in.readInt();
        isPrivate = in.readInt() == 1;
        timestamp = in.readLong();
        thumbUrl = in.readString();
        smallSizeUrl = in.readString();
        mediumSizeUrl = in.readString();
        largeSizeUrl = in.readString();
        ossStatus = in.readInt();
        coverUrl = in.readString();
        recommended = in.readInt() == 1;
        ossEnabled = in.readInt() == 1;
        largestUrl = in.readString();
        shareTotal = in.readInt();
        commentTotal = in.readInt();
        viewTotal = in.readInt();
    }
}
