/*
 * Pairs a Circle with the current user's CircleUser entry for it, giving list screens one object
 * for names, counts and membership. join asks the user object to join; on success it raises the
 * circle's user count and appends a member entry built from the stored account, then reports a
 * null code, while failures pass the code and any extra arguments through. Most getters forward to
 * the circle, and only the name, description, cover and icon getters tolerate a null circle.
 */
package cn.dradaria.neoshare.circle.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * for UI, customize of base circle data info.
 */

public class CircleItem implements Parcelable {

    /**
     * A null or empty code means success; otherwise code names the failure, and args may carry
     * extra detail such as the Long ban duration the adapter reads.
     */
    public interface Callback {
        void onResult(String code, Object... args);
    }

    private Circle circle;
    private CircleUser user;
    /**
     * Not parcelled, so it reads 0 after unparcelling.
     */
    private int position;

    public CircleItem() {
    }

    public CircleItem(Parcel in) {
        circle = (Circle)in.readValue(Circle.class.getClassLoader());
        user = (CircleUser)in.readValue(CircleUser.class.getClassLoader());
    }

    public void setCircle(Circle circle) {
        this.circle = circle;
    }

    public Circle getCircle() {
        return circle;
    }

    public void setUser(CircleUser user) {
        this.user = user;
    }

    public CircleUser getUser() {
        return user;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void join(final Callback callback) {
        user.joinCircle(new CircleUser.ActionCallback() {
            @Override
            public void onSuccess() {
                // The count rises locally without a fresh fetch, e.g. 41 becomes 42.
                circle.setTotalUserCount(circle.getTotalUserCount() + 1);
                List<CircleUser> users = null;
                if (getCircle().getUsers() == null) {
                    users = new ArrayList<CircleUser>();
                } else {
                    users = getCircle().getUsers();
                }
                CircleUser circleUser = new CircleUser();
                // The appended entry has role 3 and the uid and avatar stored in account
                // preferences; a null users list is replaced by a new one so that the entry is
                // kept.
                circleUser.setRole(3);
                circleUser.setUserId(AccountPrefs.getAppUid(XApplication.getContext()));
                circleUser.setAvatarUrl(AccountPrefs.getUserImage(XApplication.getContext()));
                users.add(circleUser);
                getCircle().setUsers(users);
                if (callback != null) {
                    callback.onResult(null);
                }
            }

            @Override
            public void onFailure(String code, Object... args) {
                if (callback != null) {
                    callback.onResult(code, args);
                }
            }
        });
    }

    /**
     * Runs user.fetchRole and, on success, lowers the local user count by one; unlike join,
     * failures pass on only the code and drop any extra args.
     */
    public void leave(final Callback callback) {
        user.fetchRole(new CircleUser.ActionCallback() {

            @Override
            public void onSuccess() {
                circle.setTotalUserCount(circle.getTotalUserCount() - 1);
                if (callback != null) {
                    callback.onResult(null);
                }
            }

            @Override
            public void onFailure(String code, Object... args) {
                if (callback != null) {
                    callback.onResult(code);
                }
            }
        });
    }

    //提供一些接口方便圈子，圈聊等UI层访问圈子信息
    public void joinCircle(String reason, Callback callback) {
        // Goes through Circle's own request instead of the user object, so the user-count and
        // member-list updates that join makes do not happen on this path.
        circle.joinCircle(reason, callback);
    }
    
    public String getCircleName() {
        return circle == null ? null : circle.getName();
    }

    public String getCircleDescription() {
        return circle == null ? null : circle.getDescription();
    }

    public String getCircleCover() {
        return circle == null ? null : circle.getCover();
    }

    public String getCircleIcon() {
        return circle == null ? null : circle.getIcon();
    }

    /**
     * Unlike the name getters, this getter and the later circle getters need a non-null circle.
     */
    public int getTotalUserCount() {
        return circle.getTotalUserCount();
    }

    public int getTotalTopicCount() {
        return circle.getTotalTopicCount();
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    //以下用于判断用户加入的圈子类型
    //我创建的
    public boolean isJoined() {
        return user.isOwner();
    }

    //我管理的
    public boolean isAdmin() {
        return user.isAdmin();
    }

    //我加入的
    public boolean isMemberOrPending() {
        // True for an owner or a member; the user entry must be set.
        return user.isOwner() || user.isMember();
    }
    
    public String getCircleId() {
        return circle.getCircleId();
    }
    
    public CircleAttachment getAttachment(){
        return circle.getAttachment();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both are written with writeValue and read back in the same order with their class
        // loaders; position is left out.
        dest.writeValue(circle);
        dest.writeValue(user);
    }

    public static final Parcelable.Creator<CircleItem> CREATOR = new Parcelable.Creator<CircleItem>() {
        public CircleItem createFromParcel(Parcel in) {
            return new CircleItem(in);
        }

        public CircleItem[] newArray(int size) {
            return new CircleItem[size];
        }
    };

}
