package cn.dradaria.neoshare.feed.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.profile.model.PublishedDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

    /* Profile, ranking and grade values that the user detail and profile parsers set. */
    private int age;
    private String alias;
    private int auth;
    private String birthday;
    private String birthdayText;
    private int coins;
    private int credits;
    private int experience;
    private int grade;
    private int vipLevel;
    private int visitors;
    private int points;
    private List<PublishedDate> circleList;
    private boolean verified;
    private String accountStatus;
    private boolean operating;

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getAuth() {
        return auth;
    }

    public void setAuth(int auth) {
        this.auth = auth;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getBirthdayText() {
        return birthdayText;
    }

    public void setBirthdayText(String birthdayText) {
        this.birthdayText = birthdayText;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public int getCredits() {
        return credits;
    }

    public void setCredits(int credits) {
        this.credits = credits;
    }

    public int getExperience() {
        return experience;
    }

    public void setExperience(int experience) {
        this.experience = experience;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public int getVisitors() {
        return visitors;
    }

    public void setVisitors(int visitors) {
        this.visitors = visitors;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    /** The user's publishing timeline: the months in which the user posted. */
    public List<PublishedDate> getCircleList() {
        return circleList;
    }

    public void setCircleList(List<PublishedDate> circleList) {
        this.circleList = circleList;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }

    public boolean isAccountStatus2011() {
        return "2011".equals(accountStatus);
    }

    public boolean isAccountStatus2012() {
        return "2012".equals(accountStatus);
    }

    /** Whether a request on this user (e.g. a blacklist change) is running. */
    public boolean isOperating() {
        return operating;
    }

    public void setOperating(boolean operating) {
        this.operating = operating;
    }

    /* Whether a follow or unfollow request for this user is on its way (not parcelled). */
    private boolean requesting;

    public boolean isRequesting() {
        return requesting;
    }

    public void setRequesting(boolean requesting) {
        this.requesting = requesting;
    }

    /** The post that the user's card recommends. */
    private SimplePost latestPost;

    public SimplePost getLatestPost() {
        return latestPost;
    }

    public void setLatestPost(SimplePost latestPost) {
        this.latestPost = latestPost;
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

    /** The users of a list kept as text by {@link #toJsonString}: id, avatar and level each. */
    public static List<User> parseUsers(String json) {
        List<User> users = new ArrayList<User>();
        for (cn.dradaria.neoshare.feed.User parsed : parseUserList(json)) {
            User user = new User();
            user.setUserId(parsed.getUserId());
            user.setAvatarUrl(parsed.getAvatarUrl());
            user.setLevel(parsed.getLevel());
            users.add(user);
        }
        return users;
    }

    public static String toJsonString(List<User> users) {
        return users == null ? "" : toJsonList(new ArrayList<cn.dradaria.neoshare.feed.User>(users));
    }
}
