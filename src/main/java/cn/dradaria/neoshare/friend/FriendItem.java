/*
 * Data holder for one row of a friend or recommendation list, with getters and setters for profile
 * fields, follow state and related feeds. Follow state is kept twice, as the boolean followed and
 * as the string followedFlag, and setting one never changes the other. Most fields have a setter
 * and a getter, but the nickname is read through getNickName, whose capitalisation differs from
 * setNickname, and remark has only a setter.
 */
package cn.dradaria.neoshare.friend;

import cn.dradaria.neoshare.feed.model.Feed;

import java.util.List;

/**
 * 好友列表Item的类型
 */
public class FriendItem {
    private String avatarUrl;
    private String signature;
    private String location;
    private String userId;
    private String nickname;
    private String remark;
    /**
     * AddFriendsActivity.updateFollowState writes this as "1" for followed and "0" otherwise.
     */
    private String followedFlag;
    private String source;
    /**
     * False until set, and independent of followedFlag.
     */
    private boolean followed = false;

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setNickname(String nickname){this.nickname = nickname;}

    public String getNickName() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * Declared below its accessors. It is 0 until setGender is called.
     */
    private int gender;

    public void setRemark(String remark){this.remark=remark;}

    public String getFollowedFlag() {
        return followedFlag;
    }

    public void setFollowedFlag(String followedFlag) {
        this.followedFlag = followedFlag;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public List<Feed> getFeeds() {
        return feeds;
    }

    public void setFeeds(List<Feed> feeds) {
        this.feeds = feeds;
    }

    /**
     * Null until setFeeds is called. getFeeds returns this field, not a copy, so callers change
     * the item's own list.
     */
    private List<Feed> feeds;
}
