package cn.dradaria.neoshare.feed.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user of the newer model package. It is the older cn.dradaria.neoshare.feed.User under the
 * package its newer callers import, with the few members only they call.
 */
public class User extends cn.dradaria.neoshare.feed.User {

    public User() {
    }

    public User(Parcel in) {
        super(in);
    }

    /* Profile details that the user parsers read besides the older user's fields. */
    private String coverUrl;
    private String originalAvatarUrl;
    private int rank;
    private String homeLink;
    private int shares;
    private String bio;
    private String hometown;
    private int circleNums;
    private String phoneNumber;

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getOriginalAvatarUrl() {
        return originalAvatarUrl;
    }

    public void setOriginalAvatarUrl(String originalAvatarUrl) {
        this.originalAvatarUrl = originalAvatarUrl;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getHomeLink() {
        return homeLink;
    }

    public void setHomeLink(String homeLink) {
        this.homeLink = homeLink;
    }

    public int getShares() {
        return shares;
    }

    public void setShares(int shares) {
        this.shares = shares;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getHometown() {
        return hometown;
    }

    public void setHometown(String hometown) {
        this.hometown = hometown;
    }

    public int getCircleNums() {
        return circleNums;
    }

    public void setCircleNums(int circleNums) {
        this.circleNums = circleNums;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getNickName() {
        return getNickname();
    }

    public String getSignature() {
        return getSign();
    }

    /** The follow state is the relation under another name ("1" and "3" count as followed). */
    public String getFollowStatus() {
        return getRelation();
    }

    public void setFollowStatus(String followStatus) {
        setRelation(followStatus);
    }

    private String thirdId;
    private boolean notifyEnabled;

    /** The user's id on the third-party site (e.g. Weibo) a friends match found the user by. */
    public String getThirdId() {
        return thirdId;
    }

    public void setThirdId(String thirdId) {
        this.thirdId = thirdId;
    }

    /** Whether the user lets others find them by phone number. */
    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    /* Whether a follow or unfollow request for this user is on its way (not parcelled). */
    private boolean requesting;

    public boolean isRequesting() {
        return requesting;
    }

    public void setRequesting(boolean requesting) {
        this.requesting = requesting;
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
