/*
 * Model of a circle that can be passed between screens as a Parcel and can refresh its own
 * description and cover from the server. Only id, name, description, creation time, total user
 * count and creator are written to a Parcel, in an order the Parcel constructor reads back the
 * same way; every other field comes back at its default. updateFromServer stores the caller's
 * callback and sends the request. requestListener then copies the new description and cover into
 * this instance and reports null on success, or an error code on failure.
 */
package cn.dradaria.neoshare.circle;

import android.os.Parcel;
import android.os.Parcelable;

import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.response.UpdateCircleResponse;

import java.util.List;

/**
 * 圈子实体类
 */
public class Circle implements Parcelable {

    /**
     * 圈子id
     */
    private String circleId;

    /**
     * 圈子名称
     */
    private String circleName;

    /**
     * 圈子描述
     */
    private String desc;

    /**
     * 圈子封面
     */
    private String cover;

    /**
     * Appears only in toString; nothing here reads or assigns it.
     */
    private CircleCategory category;
    /**
     * 圈子总人数
     */
    private int totalUserCount;

    /**
     * 圈子总帖子数
     */
    private int maxTopics;

    /**
     * 创建时间
     */
    private long createTime;

    /**
     * 成员（头像列表）
     */
    private List<CircleUser> users;

    /**
     * 置顶主题
     */
    private List<CircleTopic> topics;

    /**
     * 最新动态
     */
    private List<Feed> feeds;

    /**
     * 创建者
     */
    private CircleUser creator;

    /**
     * 圈主（头像列表）
     */
    private List<CircleUser> masters;

    /**
     * 最近更新时间
     */
    private long lastUpdateTime;
    private int maxUsers;
    /**
     * Backs getMaxTopics and setMaxTopics, kept apart from maxTopics.
     */
    private int maxTopics2;

    /**
     * Kept separately from totalUserCount; only setMemberCount and getMemberCount touch it.
     */
    private int memberCount;

    private boolean loading = false;

    /**
     * Holds the callback of the latest updateFromServer call; a second call before the first
     * answer replaces it, so both replies reach the newer callback.
     */
    private CircleItem.ResultCallback callback;

    public final int getMaxUsers() {
        return maxUsers;
    }

    public final void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }

    public final int getMaxTopics() {
        return maxTopics2;
    }

    public final void setMaxTopics(int maxTopics) {
        this.maxTopics2 = maxTopics;
    }

    public Circle() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    public Circle(Parcel in) {
        this.circleId = in.readString();
        this.circleName = in.readString();
        this.desc = in.readString();
        this.createTime = in.readLong();
        this.totalUserCount = in.readInt();
        // creator is written with writeValue, so it must be of a type Parcel.writeValue supports,
        // and it is read back with CircleUser's class loader.
        this.creator = (CircleUser) in.readValue(CircleUser.class.getClassLoader());
    }

    public final String getCircleId() {
        return circleId;
    }

    public final void setCircleId(String circleId) {
        this.circleId = circleId;
    }

    public final String getCircleName() {
        return circleName;
    }

    public final void setCircleName(String circleName) {
        this.circleName = circleName;
    }

    public final String getDesc() {
        return desc;
    }

    public final void setDesc(String desc) {
        this.desc = desc;
    }

    public final String getCover() {
        return cover;
    }

    public final void setCover(String cover) {
        this.cover = cover;
    }

    public final int getTotalUserCount() {
        return totalUserCount;
    }

    public final void setTotalUserCount(int totalUserCount) {
        this.totalUserCount = totalUserCount;
    }

    public final int getTotalTopicCount() {
        return maxTopics;
    }

    public final void setTotalTopicCount(int totalTopicCount) {
        this.maxTopics = totalTopicCount;
    }

    public final long getCreateTime() {
        return createTime;
    }

    public final void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public final List<CircleUser> getUsers() {
        return users;
    }

    public final void setUsers(List<CircleUser> users) {
        this.users = users;
    }

    public final List<CircleTopic> getTopics() {
        return topics;
    }

    public final void setTopics(List<CircleTopic> topics) {
        this.topics = topics;
    }

    public final CircleUser getCreator() {
        return creator;
    }

    public final void setCreator(CircleUser creator) {
        this.creator = creator;
    }

    public final long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public final void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * 从服务器刷新最新圈子
     */
    public final void updateFromServer(String reason, CircleItem.ResultCallback callback) {
        this.callback = callback;
        // The listener reacts only to replies tagged "update_circle"; only the circle id and
        // reason are supplied here.
        CircleService.INSTANCE.updateCircle(getCircleId(), reason, null, null, requestListener);
    }

    @Override
    public String toString() {
        // maxTopics is printed under the label totalTopicCount.
        return "Circle{" +
                "id='" + circleId + '\'' +
                ", name='" + circleName + '\'' +
                ", desc='" + desc + '\'' +
                ", cover='" + cover + '\'' +
                ", category=" + category +
                ", totalUserCount=" + totalUserCount +
                ", totalTopicCount=" + maxTopics +
                ", createTime=" + createTime +
                ", users=" + users +
                ", topics=" + topics +
                ", feeds=" + feeds +
                ", creator=" + creator +
                ", masters=" + masters +
                ", lastUpdateTime=" + lastUpdateTime +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.circleId);
        dest.writeString(this.circleName);
        dest.writeString(this.desc);
        dest.writeLong(this.createTime);
        dest.writeInt(this.totalUserCount);
        dest.writeValue(this.creator);
    }

    public static final Parcelable.Creator<Circle> CREATOR = new Parcelable.Creator<Circle>() {

        @Override
        public Circle createFromParcel(Parcel source) {
            return new Circle(source);
        }

        @Override
        public Circle[] newArray(int size) {
            return new Circle[size];
        }
    };

    private ServiceCallback requestListener = new ServiceCallback() {

        @Override
        public void onError(ServiceError volleyError, String requestTag) {
            // Passes the state code from the ServiceError; replies for other tags are ignored.
            if ("update_circle".equals(requestTag) && callback != null) {
                callback.onResult(volleyError.getStateCode());
            }
        }

        @Override
        public void onSuccess(String response, String requestTag) {
            if ("update_circle".equals(requestTag)) {
                UpdateCircleResponse response0 = new UpdateCircleResponse();
                response0.parse(response);
                // A result code of 1 means success; only desc and cover are copied from the
                // fetched circle, and all other fields of this instance keep their values.
                if (1 == response0.getResultCode()) {
                    Circle circle = response0.getCircle();
                    Circle.this.desc = circle.desc;
                    Circle.this.cover = circle.cover;
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }
                else {
                    if (callback != null) {
                        // A failed parse or server refusal reports the response's error code.
                        callback.onResult(response0.getErrorCode());
                    }

                }
            }

        }
    };

    public final void setMemberCount(int topicCount) {
        memberCount = topicCount;
    }

    public final int getMemberCount() {
        return memberCount;
    }
}
