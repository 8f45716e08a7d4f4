/*
 * Holds a topic inside a circle, with its cover, description, counters, parent circle and feeds,
 * and passes between screens as a Parcelable. equals and hashCode compare only the id. Parceling
 * carries the id, name, cover, description, the two totals, the parent circle id and name, and the
 * update time. Creator, create time, unread count, default flag, top and feeds keep their defaults
 * in the copy. fetchDetail hands the id to the circle service, which reports to the caller's
 * callback.
 */
package cn.dradaria.neoshare.circle;

import android.os.Parcel;
import android.os.Parcelable;

import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;

import java.util.List;

public class CircleTopic implements Parcelable {
    private String name; // 专题名称
    private String id; // 专题id
    private String cover; // 专题封面
    private String desc; // 专题描述
    private int totalFeedCount; // 专题总的feed数量
    private int totalUserCount; // 专题共有的用户数量
    private String masterCircleId; // 专题所属的圈子
    private CircleUser topicCreator; // 专题的创建者
    private String masterCircleName; // 专题所属的圈子名
    private long createTime; // 专题创建时间
    /**
     * Last update time; unlike createTime, it is carried through the parcel.
     */
    private long updateTime;
    private int unreadFeedCount; // 未读的feed数量
    private boolean defaultTopic; // 是否是圈子的默认精华帖专题
    private int top;
    private List<Feed> feeds; // 专题的feed列表

    public int getUnreadFeedCount() {
        return unreadFeedCount;
    }

    public void setUnreadFeedCount(int unreadFeedCount) {
        this.unreadFeedCount = unreadFeedCount;
    }

    public CircleTopic() {

    }

    /**
     * Builds a topic that holds only an id, which is enough for equals, hashCode and fetchDetail.
     */
    public CircleTopic(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object circleTopic) {
        // Topics match on id alone, whatever the other fields hold. The argument's id is
        // dereferenced, so a topic whose id is null must not be passed in.
        return this == circleTopic ||
                circleTopic != null &&
                (circleTopic instanceof CircleTopic && ((CircleTopic) circleTopic).id.equals(id));
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals, so id must be set before a topic is used as a hash key.
        return id.hashCode();
    }
    public void setTopicCreator(CircleUser topicCreator) {
        this.topicCreator = topicCreator;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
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

    public void setMasterCircleId(String masterCircleId) {
        this.masterCircleId = masterCircleId;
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

    public void setMasterCircleName(String masterCircleName) {
        this.masterCircleName = masterCircleName;
    }

    /**
     * Only the id is sent, and the reply goes to the given callback rather than into this object.
     */
    public void fetchDetail(ServiceCallback callback) {
        CircleService.INSTANCE.fetchTopicDetail(id, callback);
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        return "CircleTopic{" +
                "name='" + name + '\'' +
                ", id='" + id + '\'' +
                ", cover='" + cover + '\'' +
                ", desc='" + desc + '\'' +
                ", totalFeedCount=" + totalFeedCount +
                ", totalUserCount=" + totalUserCount +
                ", masterCircleId='" + masterCircleId + '\'' +
                ", topicCreator=" + topicCreator +
                ", masterCircleName='" + masterCircleName + '\'' +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                ", unReadedFeedCount="  + unreadFeedCount +
                ", defaultTopic=" + defaultTopic +
                ", isTop=" + top +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor field by field, because values are
        // read back by position.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(cover);
        dest.writeString(desc);
        dest.writeInt(totalFeedCount);
        dest.writeInt(totalUserCount);
        dest.writeString(masterCircleId);
        dest.writeString(masterCircleName);
        dest.writeLong(updateTime);
    }

    /**
     * Reads in the order writeToParcel wrote. Fields left out of the parcel keep their defaults of
     * null, 0 or false.
     */
    public CircleTopic(Parcel in) {
        id = in.readString();
        name = in.readString();
        cover = in.readString();
        desc = in.readString();
        totalFeedCount = in.readInt();
        totalUserCount = in.readInt();
        masterCircleId = in.readString();
        masterCircleName = in.readString();
        updateTime = in.readLong();
    }

    public static final Creator<CircleTopic> CREATOR = new Creator() {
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

    public void setTop(int top) {
        this.top = top;
    }

    public int getTop() {
        return top;
    }
}
