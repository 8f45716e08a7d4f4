/*
 * Holds what one third-party login hands back: the provider tag, the provider's user id and token
 * with its expiry, and the profile name and picture. QqLogin and SinaWeiboLogin each fill one
 * instance and send it to their caller as the obj of a Handler message, and LoginManager forwards
 * one it is given. Because it is Parcelable it can travel in an Intent or Bundle, which only works
 * while writeToParcel and the Parcel constructor agree on field order.
 */
package cn.dradaria.neoshare.login.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AccessInfo implements Parcelable {
    /**
     * Provider tag; QqLogin sets "qq" and SinaWeiboLogin sets "sina_weibo" in their constructors.
     */
    private String type;
    private String openid;
    private String accessToken;
    /**
     * QqLogin derives this from the provider's seconds-from-now value; SinaWeiboLogin copies the
     * SDK token's expiry time.
     */
    private long expireIn;
    private String username;
    private String nickname;
    private String userImageUrl;
    private String refreshToken;
    private String unionid;

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getExpireIn() {
        return expireIn;
    }

    /** When the third party's token expires, in milliseconds since the epoch. */
    public void setExpireIn(long expireIn) {
        this.expireIn = expireIn;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUserImageUrl() {
        return userImageUrl;
    }

    public void setUserImageUrl(String userImageUrl) {
        this.userImageUrl = userImageUrl;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public AccessInfo() {

    }

    /**
     * Reads fields in the order writeToParcel writes them: type, openid, accessToken, expireIn (a
     * long), username, nickname, userImageUrl, refreshToken, unionid. If one side changes without
     * the other, every later field is shifted.
     */
    public AccessInfo(Parcel in) {
        type = in.readString();
        openid = in.readString();
        accessToken = in.readString();
        expireIn = in.readLong();
        username = in.readString();
        nickname = in.readString();
        userImageUrl = in.readString();
        refreshToken = in.readString();
        unionid = in.readString();
    }

    /**
     * Android finds this field by name when unparceling, so it must stay public, static and called
     * CREATOR.
     */
    public static final Parcelable.Creator<AccessInfo> CREATOR = new Parcelable.Creator<AccessInfo>() {

        @Override
        public AccessInfo[] newArray(int size) {
            return new AccessInfo[size];
        }

        @Override
        public AccessInfo createFromParcel(Parcel in) {
            return new AccessInfo(in);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Keep this order in step with the Parcel constructor; flags is not used.
        out.writeString(type);
        out.writeString(openid);
        out.writeString(accessToken);
        out.writeLong(expireIn);
        out.writeString(username);
        out.writeString(nickname);
        out.writeString(userImageUrl);
        out.writeString(refreshToken);
        out.writeString(unionid);
    }

    @Override
    public String toString() {
        return "AccessInfo{" +
                "type='" + type + '\'' +
                ", openid='" + openid + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", expireIn=" + expireIn +
                ", username='" + username + '\'' +
                ", nickname='" + nickname + '\'' +
                ", userImageUrl='" + userImageUrl + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", unionid='" + unionid + '\'' +
                '}';
    }
}
