package cn.dradaria.oauthsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user information that the account server returns: open id, nickname and avatar, and for
 * the private query also email and mobile. Parcelable so that it travels through IOAuthCallBack.
 */
public class UserInfo implements Parcelable {

    private String mOpenId;
    private String mNickName;
    private String mAvatar;
    private String mEmail;
    private String mMobile;

    public UserInfo() {
    }

    public String getOpenId() {
        return mOpenId;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public String getNickName() {
        return mNickName;
    }

    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public void setAvatar(String avatar) {
        mAvatar = avatar;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getMobile() {
        return mMobile;
    }

    public void setMobile(String mobile) {
        mMobile = mobile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mOpenId);
        dest.writeString(mNickName);
        dest.writeString(mAvatar);
        dest.writeString(mEmail);
        dest.writeString(mMobile);
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            UserInfo info = new UserInfo();
            info.mOpenId = source.readString();
            info.mNickName = source.readString();
            info.mAvatar = source.readString();
            info.mEmail = source.readString();
            info.mMobile = source.readString();
            return info;
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
