/*
 * Holds one circle's data: id, name, description, cover, icon, counts, creator, members, topics
 * and feeds. joinCircle sends a CircleUpdateRequest, and on a reply whose code is "1" it copies
 * the new description and cover from the returned circle before reporting null to the stored
 * callback. Other codes and network failures reach the callback as strings. Parcelling carries
 * only the id, name, description, create time, total user count, creator and icon, so every other
 * field comes back at its default after a round trip.
 */
package cn.dradaria.neoshare.circle.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.network.circle.CircleUpdateRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;

import java.util.List;
import java.util.Map;

public class Circle implements Parcelable {
    private String circleId;
    private String name;
    private String description;
    private String cover;
    private String icon;
    private CircleSummary category;
    private List<CircleUser> users;
    private List<CircleTopic> topics;
    private List<Feed> feeds;
    private CircleUser creator;
    private List<CircleUser> masters;
    private long lastUpdateTime;
    private long createTime;
    /**
     * Set by each joinCircle call and read when its response arrives, so a later call replaces the
     * callback that an earlier pending request will report to.
     */
    private CircleItem.Callback callback;
    private int totalUserCount;
    private int totalTopicCount;
    private boolean loading = false;
    private int unreadCount;
    private int joinedCount;
    private int pendingCount;
    private CircleAttachment attachment;

    public Circle() {
    }

    /**
     * Reads in the same order writeToParcel writes. The creator is read with CircleUser's class
     * loader because writeValue stores it as a generic value.
     */
    public Circle(Parcel in) {
        circleId = in.readString();
        name = in.readString();
        description = in.readString();
        createTime = in.readLong();
        totalUserCount = in.readInt();
        creator = (CircleUser)in.readValue(CircleUser.class.getClassLoader());
        icon = in.readString();
    }

    public int getJoinedCount() {
        return joinedCount;
    }

    public void setJoinedCount(int joinedCount) {
        this.joinedCount = joinedCount;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public String getCircleId() {
        return circleId;
    }

    public void setCircleId(String id) {
        this.circleId = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getTotalUserCount() {
        return totalUserCount;
    }

    public void setTotalUserCount(int totalUserCount) {
        this.totalUserCount = totalUserCount;
    }

    public int getTotalTopicCount() {
        return totalTopicCount;
    }

    public void setTotalTopicCount(int totalTopicCount) {
        this.totalTopicCount = totalTopicCount;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public List<CircleUser> getUsers() {
        return users;
    }

    public void setUsers(List<CircleUser> users) {
        this.users = users;
    }

    public void setTopics(List<CircleTopic> topics) {
        this.topics = topics;
    }

    public CircleUser getCreator() {
        return creator;
    }

    public void setCreator(CircleUser creator) {
        this.creator = creator;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * reason is passed to the request along with the circle id, and the two nulls fill further
     * request arguments. execute starts the request, and the result arrives later through the
     * ResultCallback.
     */
    public void joinCircle(String reason, CircleItem.Callback callback) {
        this.callback = callback;
        new CircleUpdateRequest(circleId, reason, null, null, new ResultCallback() {

            @Override
            public void onSuccess(Object result) {
                // The success result is cast to a map expected to hold "code" and "data".
                handleResponse((Map<String, Object>)result);
            }

            // On a network failure the callback gets a non-null description of the exception.
            @Override
            public void onFail(NetworkException exception) {
                if (Circle.this.callback != null) {
                    Circle.this.callback.onResult(String.valueOf(exception));
                }
            }

            public void handleResponse(Map<String, Object> result) {
                String code = (String)result.get("code");
                // Only the string "1" counts as success; any other code, such as "0" or null, is
                // handed to the callback as is.
                if (String.valueOf(1).equals(code)) {
                    // The returned Circle must be non-null here, and only its description and
                    // cover are taken.
                    updateFrom((Circle)result.get("data"));
                    if (Circle.this.callback != null) {
                        Circle.this.callback.onResult(null);
                    }
                } else {
                    if (Circle.this.callback != null) {
                        Circle.this.callback.onResult(code);
                    }
                }
            }
        }).execute();
    }

    @Override
    public String toString() {
        return "Circle{" + "id='" + circleId + '\'' + ", name='" + name + '\'' + ", desc='" + description + '\'' + ", cover='" + cover + '\''
               + ", category=" + category + ", totalUserCount=" + totalUserCount + ", totalTopicCount=" + totalTopicCount
               + ", createTime=" + createTime + ", users=" + users + ", topics=" + topics + ", feeds=" + feeds + ", creator="
               + creator + ", masters=" + masters + ", lastUpdateTime=" + lastUpdateTime + '}';
    }

    /**
     * Copies only the description and cover; id, name, counts and members keep their local values.
     */
    private void updateFrom(Circle other) {
        description = other.getDescription();
        cover = other.getCover();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor; a field added here must be read there at the same
     * position.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(circleId);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeLong(createTime);
        dest.writeInt(totalUserCount);
        dest.writeValue(creator);
        dest.writeString(icon);
    }

    public static final Parcelable.Creator<Circle> CREATOR = new Parcelable.Creator<Circle>() {
        public Circle createFromParcel(Parcel in) {
            return new Circle(in);
        }

        public Circle[] newArray(int size) {
            return new Circle[size];
        }
    };

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public CircleAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(CircleAttachment attachment) {
        this.attachment = attachment;
    }

}
