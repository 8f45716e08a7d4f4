package cn.dradaria.accountsdk.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The account that the phone is signed in with, as the account service hands it over: the token
 * pair with which the app logs in without a password.
 */
public class SystemAccountInfo implements Parcelable {
    private String tokenId;
    private String tokenKey;

    public SystemAccountInfo(String tokenId, String tokenKey) {
        this.tokenId = tokenId;
        this.tokenKey = tokenKey;
    }

    protected SystemAccountInfo(Parcel in) {
        tokenId = in.readString();
        tokenKey = in.readString();
    }

    public String getTokenId() {
        return tokenId;
    }

    public String getTokenKey() {
        return tokenKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tokenId);
        dest.writeString(tokenKey);
    }

    public static final Creator<SystemAccountInfo> CREATOR = new Creator<SystemAccountInfo>() {
        @Override
        public SystemAccountInfo createFromParcel(Parcel in) {
            return new SystemAccountInfo(in);
        }

        @Override
        public SystemAccountInfo[] newArray(int size) {
            return new SystemAccountInfo[size];
        }
    };
}
