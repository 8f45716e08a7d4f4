/*
 * Describes one topic within a circle: identity, text, cover, counts, owning circle, creator,
 * times, pin flag, type, priority and an extra string. Two topics are equal when their ids are
 * equal, and the hash comes from the id, so topics match by id alone in sets and lists. Parcelling
 * carries only some of the fields, in a fixed order that ActiveTopic extends by appending its own
 * fields after calling super.
 */
package cn.dradaria.neoshare.circle.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.dradaria.neoshare.feed.model.Feed;

import java.util.List;

public class CircleTopic implements Parcelable {

    /**
     *
     * topic type
     */
    public enum CircleTopicType {
        /**
         * Integer codes match the declaration index, so the ordinal written to a parcel and the
         * code used by setTypeFromInt agree.
         */
        normal(0), award(1), credit(2);

        public final int nativeInt;

        CircleTopicType(int value) {
            nativeInt = value;
        }
    }

    private String topicId;
    private String name;
    private String cover;
    private String description;
    private int totalFeedCount;
    private int totalUserCount;
    private List<Feed> feeds;

    /**
     * Id and name of the circle the topic belongs to.
     */
    private String masterCircleId;
    private CircleUser topicCreator;

    private String masterCircleName;

    private long updateTime;
    private long createTime;
    private int unreadFeedCount;

    private boolean defaultTopic;
    private int top;// is_top，是否置顶
    /**
     * May be null; parcelling writes -1 for that case.
     */
    private CircleTopicType type;
    private int priority;
    private String extra;

    public CircleTopic() {
    }

    public CircleTopic(String topicId) {
        this.topicId = topicId;
    }

    public CircleUser getTopicCreator() {
        return topicCreator;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Anything that is not a CircleTopic is unequal; for two topics only the ids are compared,
        // so names and counts do not matter.
        if (obj == null || !(obj instanceof CircleTopic) || !((CircleTopic)obj).getTopicId().equals(getTopicId())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which also uses only the id.
        return topicId.hashCode();
    }

    public void setTopicCreator(CircleUser topicCreator) {
        this.topicCreator = topicCreator;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getTotalFeedCount() {
        return totalFeedCount;
    }

    public void setTotalFeedCount(int totalFeedCount) {
        this.totalFeedCount = totalFeedCount;
    }

    public int getTotalUserCount() {
        return totalUserCount;
    }

    public void setTotalUserCount(int totalUserCount) {
        this.totalUserCount = totalUserCount;
    }

    public List<Feed> getFeeds() {
        return feeds;
    }

    public void setFeeds(List<Feed> feeds) {
        this.feeds = feeds;
    }

    public String getMasterCircleId() {
        return masterCircleId;
    }

    public void setMasterCircleId(String circleId) {
        this.masterCircleId = circleId;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getMasterCircleName() {
        return masterCircleName;
    }

    public void setMasterCircleName(String circleName) {
        this.masterCircleName = circleName;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        return "CircleTopic{" + "name='" + name + '\'' + ", id='" + topicId + '\'' + ", cover='" + cover + '\'' + ", desc='"
               + description + '\'' + ", totalFeedCount=" + totalFeedCount + ", totalUserCount=" + totalUserCount
               + ", masterCircleId='" + masterCircleId + '\'' + ", topicCreator=" + topicCreator + ", masterCircleName='"
               + masterCircleName + '\'' + ", createTime=" + createTime + ", updateTime=" + updateTime
               + ", unReadedFeedCount=" + unreadFeedCount + ", defaultTopic=" + defaultTopic + ", isTop=" + top + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the id, name, cover, description, both counts, the circle id and name, the creator,
     * update time, type and priority. Feeds, create time, unread count, the default flag, the pin
     * flag and extra are not written, so they come back at their defaults. Any change must be
     * mirrored in the Parcel constructor and must stay ahead of ActiveTopic's fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(topicId);
        dest.writeString(name);
        dest.writeString(cover);
        dest.writeString(description);
        dest.writeInt(totalFeedCount);
        dest.writeInt(totalUserCount);
        dest.writeString(masterCircleId);
        dest.writeString(masterCircleName);
        dest.writeParcelable(topicCreator, 0);
        dest.writeLong(updateTime);
        // Type is sent by ordinal, with -1 for null; e.g. credit is written as 2.
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeInt(priority);
    }

    public CircleTopic(Parcel in) {
        topicId = in.readString();
        name = in.readString();
        cover = in.readString();
        description = in.readString();
        totalFeedCount = in.readInt();
        totalUserCount = in.readInt();
        masterCircleId = in.readString();
        masterCircleName = in.readString();
        // readParcelable uses CircleUser's class loader to rebuild the creator that
        // writeParcelable stored.
        topicCreator = in.readParcelable(CircleUser.class.getClassLoader());
        updateTime = in.readLong();
        int typeIndex = in.readInt();
        // -1 restores null; any other value indexes values() directly.
        type = typeIndex == -1 ? null : CircleTopicType.values()[typeIndex];
        priority = in.readInt();
    }

    public static final Parcelable.Creator<CircleTopic> CREATOR = new Parcelable.Creator<CircleTopic>() {
        public CircleTopic createFromParcel(Parcel in) {
            return new CircleTopic(in);
        }

        public CircleTopic[] newArray(int size) {
            return new CircleTopic[size];
        }
    };

    public void setDefaultTopic(boolean defaultTopic) {
        this.defaultTopic = defaultTopic;
    }

    public boolean isDefaultTopic() {
        return defaultTopic;
    }

    public void setTop(int mIsTop) {
        this.top = mIsTop;
    }

    public int getTop() {
        return top;
    }

    /**
     * @return return type value
     */
    public CircleTopicType getType() {
        return type;
    }

    /**
     * An integer outside 0..2 leaves type unchanged, which is null if it was never set.
     */
    public void setTypeFromInt(int typeValue) {
        if (typeValue == CircleTopicType.normal.nativeInt)
            type = CircleTopicType.normal;
        else if (typeValue == CircleTopicType.award.nativeInt)
            type = CircleTopicType.award;
        else if (typeValue == CircleTopicType.credit.nativeInt)
            type = CircleTopicType.credit;
    }

    public void setType(CircleTopicType type) {
        this.type = type;
    }

    /**
     * All three checks are false while type is null.
     */
    public boolean isNormal() {
        return type == CircleTopicType.normal;
    }

    public boolean isAward() {
        return type == CircleTopicType.award;
    }

    public boolean isCredit() {
        return type == CircleTopicType.credit;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /* A feed's topic is also read and written as its subject: the same id and name. */
    public void setId(String id) {
        this.topicId = id;
    }

    /**
     * setId, setSubjectId and setTopicId all write topicId, so whichever runs last decides the id.
     */
    public String getSubjectId() {
        return topicId;
    }

    public void setSubjectId(String subjectId) {
        this.topicId = subjectId;
    }

    public String getSubjectName() {
        return name;
    }

    public void setSubjectName(String subjectName) {
        this.name = subjectName;
    }
}
