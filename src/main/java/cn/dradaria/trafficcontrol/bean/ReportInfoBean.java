package cn.dradaria.trafficcontrol.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One record of a report batch handed to the traffic control service: the batch and app it
 * belongs to, its creation time, and its JSON content; a record too long for one part is split,
 * each part carrying its 1-based index and its position (0 first, 1 middle, 2 last).
 */
public class ReportInfoBean implements Parcelable {
    private String batchId;
    private String appId;
    private long createTime;
    private int index;
    private int splitFlag;
    private int partPosition;
    private String content;

    public ReportInfoBean() {
    }

    protected ReportInfoBean(Parcel in) {
        batchId = in.readString();
        appId = in.readString();
        createTime = in.readLong();
        index = in.readInt();
        splitFlag = in.readInt();
        partPosition = in.readInt();
        content = in.readString();
    }

    public static final Creator<ReportInfoBean> CREATOR = new Creator<ReportInfoBean>() {
        @Override
        public ReportInfoBean createFromParcel(Parcel in) {
            return new ReportInfoBean(in);
        }

        @Override
        public ReportInfoBean[] newArray(int size) {
            return new ReportInfoBean[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(batchId);
        dest.writeString(appId);
        dest.writeLong(createTime);
        dest.writeInt(index);
        dest.writeInt(splitFlag);
        dest.writeInt(partPosition);
        dest.writeString(content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setSplitFlag(int splitFlag) {
        this.splitFlag = splitFlag;
    }

    public void setPartPosition(int partPosition) {
        this.partPosition = partPosition;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
