/*
 * Extends CircleTopic with an event-style topic record: a status, tags, a start and end time,
 * three counts, a cover, a subtitle and a link. It is Parcelable by writing the CircleTopic fields
 * first through super and then its own fields in a fixed order, which the Parcel constructor reads
 * back in the same order. Status travels as its integer code and is mapped back by
 * setStatusFromInt.
 */
package cn.dradaria.neoshare.circle.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ActiveTopic extends CircleTopic implements Parcelable {

    /**
     * Each status carries an integer code equal to its declaration index, used for parcelling and
     * by setStatusFromInt.
     */
    public enum StatusType {
        prepare(0), hold(1), review(2), finish(3);

        final int nativeInt;

        StatusType(int value) {
            nativeInt = value;
        }
    }

    /**
     * Starts as an empty list so the Parcel constructor can fill it with readStringList, which
     * adds into an existing list.
     */
    private List<String> tags = new ArrayList<String>();
    /**
     * Defaults to prepare, which also stays in place when setStatusFromInt gets an unknown code.
     */
    private StatusType status = StatusType.prepare;
    private int userCount;
    private int topicCount;
    private int feedCount;
    private String description2;
    private long startTime;
    private long endTime;
    private String coverUrl;
    private String subtitle;
    private String url;
    /** The user's role in the topic's circle, as the topic list reports it (not parcelled). */
    private int role;

    public ActiveTopic() {

    }

    /**
     * Reads must mirror writeToParcel exactly: super first, then the two times, the three counts,
     * description2, tags, status, cover, url and subtitle. A changed order or type shifts every
     * later value.
     */
    public ActiveTopic(Parcel in) {
        super(in);
        startTime = in.readLong();
        endTime = in.readLong();
        userCount = in.readInt();
        topicCount = in.readInt();
        feedCount = in.readInt();
        description2 = in.readString();
        in.readStringList(tags);
        setStatusFromInt(in.readInt());
        coverUrl = in.readString();
        url = in.readString();
        subtitle = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeLong(startTime);
        out.writeLong(endTime);
        out.writeInt(userCount);
        out.writeInt(topicCount);
        out.writeInt(feedCount);
        out.writeString(description2);
        out.writeStringList(tags);
        // Status is written as its integer code, e.g. review as 2, and read back through
        // setStatusFromInt.
        out.writeInt(status.nativeInt);
        out.writeString(coverUrl);
        out.writeString(url);
        out.writeString(subtitle);
    }

    public static final Parcelable.Creator<ActiveTopic> CREATOR = new Parcelable.Creator<ActiveTopic>() {
        public ActiveTopic createFromParcel(Parcel in) {
            return new ActiveTopic(in);
        }

        public ActiveTopic[] newArray(int size) {
            return new ActiveTopic[size];
        }
    };

    public StatusType getStatus() {
        return status;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setTopicCount(int num) {
        this.topicCount = num;
    }

    public int getTopicCount() {
        return topicCount;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setFeedCount(int feedCount) {
        this.feedCount = feedCount;
    }

    public int getFeedCount() {
        return feedCount;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setDescription2(String description2) {
        this.description2 = description2;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRole(int role) {
        this.role = role;
    }

    /**
     * Compares the code against each status in turn; a code matching none, such as 7, leaves the
     * current status unchanged instead of failing.
     */
    public void setStatusFromInt(int statusValue) {
        if (statusValue == StatusType.prepare.nativeInt)
            status = StatusType.prepare;
        else if (statusValue == StatusType.hold.nativeInt)
            status = StatusType.hold;
        else if (statusValue == StatusType.review.nativeInt)
            status = StatusType.review;
        else if (statusValue == StatusType.finish.nativeInt)
            status = StatusType.finish;
    }
}
