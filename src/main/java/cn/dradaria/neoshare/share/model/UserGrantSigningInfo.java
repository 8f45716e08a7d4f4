/*
 * Parcelable holder for a signing status and an ungranted count. writeToParcel writes signStatus
 * and then ungrantCount, and the Parcel constructor reads them back in the same order. CREATOR
 * rebuilds instances through that constructor.
 */
package cn.dradaria.neoshare.share.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Both fields default to 0 when the no-argument constructor is used.
 */
public class UserGrantSigningInfo implements Parcelable{

	/**
	 * 授权状态
	 */
    private int signStatus;

	/**
	 * 未授权次数
	 */
    private int ungrantCount;

    public int getSignStatus() {
        return signStatus;
    }

    public void setSignStatus(int signStatus) {
        this.signStatus = signStatus;
    }

    public int getUngrantCount() {
        return ungrantCount;
    }

    public void setUngrantCount(int ungrantCount) {
        this.ungrantCount = ungrantCount;
    }


    /**
     * 解析用户授权信息
     */
    public UserGrantSigningInfo(Parcel in){
        // The reads must mirror the write order in writeToParcel; swapping them would swap the two
        // values.
        this.signStatus = in.readInt();
        this.ungrantCount = in.readInt();
    }

	/**
	 * 重写toString方法
	 * @return signStatus授权状态
	 *         ungrantCount未授权次数
	 */
    @Override
    public String toString() {
        return "UserGrantSigningInfo{" +
                "signStatus=" + signStatus +
                ", ungrantCount=" + ungrantCount +
                '}';
    }


    /**
     * createFromParcel goes through readFromParcel to the Parcel constructor, and newArray returns
     * an array of the given size filled with nulls.
     */
    public static final Parcelable.Creator<UserGrantSigningInfo> CREATOR = new Creator() {

        public UserGrantSigningInfo[] newArray(int size) {
            return new UserGrantSigningInfo[size];
        }
        public UserGrantSigningInfo readFromParcel(Parcel in) {
            return new UserGrantSigningInfo(in);
        }
        public UserGrantSigningInfo createFromParcel(Parcel source) {
            return readFromParcel(source);
        }
    };

    public UserGrantSigningInfo() {

    }


    @Override
    public int describeContents() {
        // Returns 0 because only two ints are written and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        // The write order here defines the layout that the Parcel constructor reads back.
        parcel.writeInt(signStatus);
        parcel.writeInt(ungrantCount);

    }
}
