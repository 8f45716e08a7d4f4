package cn.dradaria.neoshare.feed.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields a feed shares with the lists and the local database; Feed adds its author, comments
 * and parcelling. Each value has one field; the other names the callers use read the same field
 * (the like count, the likers and the comment count are Feed's).
 */
public abstract class BaseFeed {

    private String feedId;
    private String description;
    private String content;
    private String title;
    private String summary;
    private String tags;
    private String remark;
    private int type;
    private int viewCount;
    private Photo cover = new Photo();
    private Location location = new Location();
    private List<Photo> photos = new ArrayList<Photo>();
    private int photoCount;
    private boolean favorited;
    private String tieUrl;
    private int score;
    private boolean stored;
    private int coverDetailWidth;
    private int coverDetailHeight;
    private int videoTime;
    private String videoUrl;
    private boolean panorama;
    private int isTop;
    private ArrayList<Comment> recentComments = new ArrayList<Comment>();

    /** The feed's id, by the name that its list and detail screens use. */
    public String getAddress() {
        return feedId;
    }

    public void setAddress(String address) {
        this.feedId = address;
    }

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getId() {
        return feedId;
    }

    public void setId(String id) {
        this.feedId = id;
    }

    public String getPostId() {
        return feedId;
    }

    public void setPostId(String postId) {
        this.feedId = postId;
    }

    public int getFeedType() {
        return type;
    }

    public void setFeedType(int feedType) {
        this.type = feedType;
    }

    public void setMediaType(int mediaType) {
        this.type = mediaType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public int getViewTotal() {
        return viewCount;
    }

    /** The panorama flag, by the name that the feed screens and the parcel use. */
    public boolean isAnonymous() {
        return panorama;
    }

    public void setAnonymous(boolean anonymous) {
        this.panorama = anonymous;
    }

    public Photo getCover() {
        return cover;
    }

    public void setCover(Photo cover) {
        this.cover = cover;
    }

    public Photo getCoverPhoto() {
        return cover;
    }

    /**
     * The address of the cover image, or null while there is no cover.
     */
    public String getCoverSource() {
        return cover == null ? null : cover.getOriginPath();
    }

    public String getCoverUrl() {
        return getCoverSource() != null ? getCoverSource() : getMediumUrl();
    }

    /**
     * Never null: a feed without a place holds an empty Location.
     */
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location == null ? new Location() : location;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos == null ? new ArrayList<Photo>() : photos;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    public abstract int getCommentCount();

    public abstract void setCommentCount(int commentCount);

    public int getCommentTotal() {
        return getCommentCount();
    }

    public void setCommentTotal(int commentTotal) {
        setCommentCount(commentTotal);
    }

    public abstract int getFavCount();

    public abstract void setFavCount(int favCount);

    public int getFavoriteCount() {
        return getFavCount();
    }

    public boolean isFavorited() {
        return favorited;
    }

    public void setFavorited(boolean favorited) {
        this.favorited = favorited;
    }

    public boolean isFavorite() {
        return favorited;
    }

    public boolean isFav() {
        return favorited;
    }

    public void setFav(boolean fav) {
        this.favorited = fav;
    }

    public abstract String getFavoriteUsers();

    public abstract void setFavoriteUsers(String favoriteUsers);

    public String getThumbUrl() {
        return cover == null ? null : cover.getThumbPath();
    }

    public String getThumbnailUrl() {
        return getThumbUrl();
    }

    public String getDetailUrls() {
        return cover == null ? null : cover.getDetailPath();
    }

    public String getTieUrl() {
        return tieUrl;
    }

    public void setTieUrl(String tieUrl) {
        this.tieUrl = tieUrl;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public boolean isStored() {
        return stored;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
    }

    public int getCoverDetailWidth() {
        return coverDetailWidth;
    }

    public void setCoverDetailWidth(int coverDetailWidth) {
        this.coverDetailWidth = coverDetailWidth;
    }

    public int getCoverDetailHeight() {
        return coverDetailHeight;
    }

    public void setCoverDetailHeight(int coverDetailHeight) {
        this.coverDetailHeight = coverDetailHeight;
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

    public boolean isPanorama() {
        return panorama;
    }

    public void setPanorama(boolean panorama) {
        this.panorama = panorama;
    }

    public boolean isPano() {
        return panorama;
    }

    public void setPano(boolean pano) {
        this.panorama = pano;
    }

    public boolean isPanoramic() {
        return panorama;
    }

    public void setPanoramic(boolean panoramic) {
        this.panorama = panoramic;
    }

    public int getIsTop() {
        return isTop;
    }

    public void setIsTop(int isTop) {
        this.isTop = isTop;
    }

    public ArrayList<Comment> getRecentComments() {
        return recentComments;
    }

    public void setRecentComments(ArrayList<Comment> recentComments) {
        this.recentComments = recentComments == null ? new ArrayList<Comment>() : recentComments;
    }

    public int getCoverWidth() {
        return coverDetailWidth;
    }

    public void setCoverWidth(int coverWidth) {
        this.coverDetailWidth = coverWidth;
    }

    public int getCoverHeight() {
        return coverDetailHeight;
    }

    public void setCoverHeight(int coverHeight) {
        this.coverDetailHeight = coverHeight;
    }

    public void setWidth(int width) {
        this.coverDetailWidth = width;
    }

    public void setHeight(int height) {
        this.coverDetailHeight = height;
    }

    public int getImageWidth() {
        return coverDetailWidth;
    }

    public int getImageHeight() {
        return coverDetailHeight;
    }

    public int getSourceWidth() {
        return coverDetailWidth;
    }

    /** UnsendFeedDao's call: the page address that it passes is read by nothing, so nothing keeps it. */
    public void setThumbPath(String thumbPath) {
    }

    public void setTotalPhoto(int totalPhoto) {
        this.photoCount = totalPhoto;
    }

    public void setSubgraphCount(int subgraphCount) {
        this.photoCount = subgraphCount;
    }

    public void setPostType(int postType) {
        this.type = postType;
    }

    /**
     * The address of the cover's original, or null while there is no cover.
     */
    public String getOriginalUrl() {
        return getCoverSource();
    }

    public String getMediumUrl() {
        return cover == null ? null : cover.getDetailPath();
    }
}
