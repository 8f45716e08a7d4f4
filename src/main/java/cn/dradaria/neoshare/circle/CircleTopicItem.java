/*
 * Parcelable pairing a circle topic with the current user's relation to it, plus an int state kept
 * only here. Most accessors forward to the inner CircleTopic, role goes to the CircleUser, and
 * isManager is true for owners and admins. writeToParcel stores the topic, the user and the state
 * in that order, and the Parcel constructor reads them back in the same order. This lets the item
 * travel in fragment arguments and intent extras such as "circle_topic".
 */
package cn.dradaria.neoshare.circle;

import android.os.Parcel;
import android.os.Parcelable;

import cn.dradaria.neoshare.service.callback.ServiceCallback;

public class CircleTopicItem implements Parcelable {
    private CircleTopic topic;
    private CircleUser user;
    private int state;

    /**
     * Creates an empty topic and user, so the forwarding setters work right away without null
     * checks.
     */
    public CircleTopicItem() {
        topic = new CircleTopic();
        user = new CircleUser();
    }

    public final void fetchDetail(ServiceCallback callback) {
        topic.fetchDetail(callback);
    }

    public final void setName(String name) {
        topic.setName(name);
    }

    public final void setDesc(String desc) {
        topic.setDesc(desc);
    }

    public final String getName() {
        return topic.getName();
    }

    public final String getDesc() {
        return topic.getDesc();
    }

    public final void setId(String id) {
        topic.setId(id);
    }

    public final void setTotalFeedCount(int count) {
        topic.setTotalFeedCount(count);
    }

    public final int getTotalFeedCount() {
        return topic.getTotalFeedCount();
    }

    public final String getCover() {
        return topic.getCover();
    }

    public final void setCover(String url) {
        topic.setCover(url);
    }

    public final void setUpdateTime(long time) {
        topic.setUpdateTime(time);
    }

    public final String getId() {
        return topic.getId();
    }

    public final void setRole(int role){
        user.setRole(role);
    }

    public final void setMasterCircleId(String id) {
        topic.setMasterCircleId(id);
    }

    public final String getMasterCircleId() {
        return topic.getMasterCircleId();
    }

    public final void setMasterCircleName(String name) {
        topic.setMasterCircleName(name);
    }

    public final String getMasterCircleName() {
        return topic.getMasterCircleName();
    }

    /**
     * Returns the held object itself, so changes made through it change this item.
     */
    public final CircleUser getUser() {
        return user;
    }

    public final boolean isManager() {
        return user.isOwner() || user.isAdmin();
    }

    /**
     * Returns the held topic itself; the forwarding setters and changes made through this
     * reference act on the same object.
     */
    public final CircleTopic getTopic() {
        return topic;
    }

    public final void setDefaultTopic(boolean value) {
        topic.setDefaultTopic(value);
    }

    public final boolean isDefaultTopic() {
        return topic.isDefaultTopic();
    }

    public final int getState() {
        return state;
    }

    public final void setState(int state) {
        this.state = state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor, or the fields are read back into the
        // wrong slots.
        dest.writeParcelable(topic, 0);
        dest.writeParcelable(user, 0);
        dest.writeInt(state);
    }

    protected CircleTopicItem(Parcel in) {
        // The class loaders of the element types let readParcelable find the concrete Parcelable
        // classes; the reads follow the write order: topic, user, state.
        topic = in.readParcelable(CircleTopic.class.getClassLoader());
        user = in.readParcelable(CircleUser.class.getClassLoader());
        state = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field to rebuild the item from a Parcel.
     */
    public static final Creator<CircleTopicItem> CREATOR = new Creator<CircleTopicItem>() {
        @Override
        public CircleTopicItem createFromParcel(Parcel in) {
            return new CircleTopicItem(in);
        }

        @Override
        public CircleTopicItem[] newArray(int size) {
            return new CircleTopicItem[size];
        }
    };
}
