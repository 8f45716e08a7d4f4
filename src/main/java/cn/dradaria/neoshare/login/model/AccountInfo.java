/*
 * Describes a signed-in account: the server's token id and User record, the third-party AccessInfo
 * used to log in, a login name, a key pair, and flags for a new third-party account and its bind
 * state. It is Parcelable, so the Parcel constructor must read back exactly what writeToParcel
 * writes, in the same order. The nested User and AccessInfo go through writeValue and readValue,
 * so either may be null.
 */
package cn.dradaria.neoshare.login.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.dradaria.neoshare.feed.model.User;

public class AccountInfo implements Parcelable {
    private String tokenId;
    private User user;
    private AccessInfo accessInfo;
    private String loginName;
    private String accessKey;
    private String secretKey;
    /**
     * False until set; it is parceled as an int, with 1 standing for true.
     */
    private boolean thirdPartNew = false;
    /**
     * A fresh instance starts at 3; a copy rebuilt from a parcel takes whatever value was written.
     */
    private int bindState = 3;
    /**
     * setBindingChecked and setBound both write this one field.
     */
    private boolean bindingChecked = false;

    public AccountInfo() {

    }

    /**
     * Must mirror writeToParcel in this order: tokenId, user, accessInfo, loginName, accessKey,
     * secretKey, thirdPartNew, bindState.
     */
    public AccountInfo(Parcel in) {
        tokenId = in.readString();
        // readValue needs a class loader that can see the concrete class; User's loader is used
        // here and AccessInfo's on the next line.
        user = (User) in.readValue(User.class.getClassLoader());
        accessInfo = (AccessInfo) in.readValue(AccessInfo.class.getClassLoader());
        loginName = in.readString();
        accessKey = in.readString();
        secretKey = in.readString();
        // Any stored value other than 1 reads back as false.
        thirdPartNew = in.readInt() == 1;
        bindState = in.readInt();
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public AccessInfo getAccessInfo() {
        return accessInfo;
    }

    public void setAccessInfo(AccessInfo accessInfo) {
        this.accessInfo = accessInfo;
    }

    public boolean isThirdPartNew() {
        return thirdPartNew;
    }

    public void setThirdPartNew(boolean thirdPartNew) {
        this.thirdPartNew = thirdPartNew;
    }

    public int getBindState() {
        return bindState;
    }

    public void setBindState(int bindState) {
        this.bindState = bindState;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public boolean isBindingChecked() {
        return bindingChecked;
    }

    public void setBindingChecked(boolean bindingChecked) {
        this.bindingChecked = bindingChecked;
    }

    /**
     * The server's "is_bind" flag, read as bindingChecked: a bound account needs no binding step.
     */
    public void setBound(boolean bound) {
        this.bindingChecked = bound;
    }

    @Override
    public String toString() {
        return "AccountInfo{" +
                "tokenId='" + tokenId + '\'' +
                ", user=" + user +
                ", accessInfo=" + accessInfo +
                ", loginName='" + loginName + '\'' +
                ", Access_key='" + accessKey + '\'' +
                ", Secret_key='" + secretKey + '\'' +
                ", isThirdPartNew=" + thirdPartNew +
                ", bindState=" + bindState +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tokenId);
        // writeValue records the value's type ahead of its contents, which is how readValue
        // rebuilds it and how a null survives the trip.
        dest.writeValue(user);
        dest.writeValue(accessInfo);
        dest.writeString(loginName);
        dest.writeString(accessKey);
        dest.writeString(secretKey);
        dest.writeInt(thirdPartNew ? 1 : 0);
        dest.writeInt(bindState);
    }


    /**
     * Android looks this field up by name when unparceling, so it must stay public, static and
     * called CREATOR.
     */
    public static final Parcelable.Creator<AccountInfo> CREATOR = new Parcelable.Creator<AccountInfo>() {
        @Override
        public AccountInfo createFromParcel(Parcel in) {
            return new AccountInfo(in);
        }

        @Override
        public AccountInfo[] newArray(int size) {
            return new AccountInfo[size];
        }
    };
}
