/*
 * Pairs a Circle with the current user's CircleUser record, and is Parcelable so it can travel in
 * intents and bundles. join and quit give a callback to circleUser. When that callback reports
 * success, they patch the circle's member count and user list in memory and then report to a
 * ResultCallback. Read methods pass through to one of the two objects without null checks, so both
 * must be set, by setters or from a parcel, before use.
 */
package cn.dradaria.neoshare.circle;

import android.os.Parcel;
import android.os.Parcelable;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.LoginHelper;

import java.util.ArrayList;
import java.util.List;

public class CircleItem implements Parcelable {
    /**
     * Rebuilds an instance through the Parcel constructor, which reads the fields in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<CircleItem> CREATOR = new Parcelable.Creator<CircleItem>() {
        @Override // android.os.Parcelable.Creator
        public final CircleItem createFromParcel(Parcel source) {
            return new CircleItem(source);
        }

        @Override // android.os.Parcelable.Creator
        public final CircleItem[] newArray(int size) {
            return new CircleItem[size];
        }
    };
    private Circle circle;
    private CircleUser circleUser;

    /**
     * In join and quit, a null resultCode means success and a non-null one carries the failure
     * code.
     */
    public interface ResultCallback {
        void onResult(String resultCode, Object... result);
    }

    public final void setCircle(Circle circle) {
        this.circle = circle;
    }

    public final Circle getCircle() {
        return this.circle;
    }

    public final void setCircleUser(CircleUser circleUser) {
        this.circleUser = circleUser;
    }

    public final CircleUser getCircleUser() {
        return this.circleUser;
    }

    /**
     * Gives a success/failure callback to circleUser through setJoinListener. The success path
     * updates only local circle data and does not reload it.
     */
    public final void join(final ResultCallback callback) {
        this.circleUser.setJoinListener(new CircleUser.CircleActionCallback() {
            @Override // cn.dradaria.neoshare.circle.CircleUser.CircleActionCallback
            public final void onSuccess() {
                CircleItem.this.circle.setTotalUserCount(CircleItem.this.circle.getTotalUserCount() + 1);
                List<CircleUser> users;
                // A circle with no user list gets a new one, and setUsers below attaches it. A new
                // entry with role 3 and the logged-in user's id and nickname is added, without
                // checking whether the user is already listed.
                if (CircleItem.this.getCircle().getUsers() == null) {
                    users = new ArrayList<>();
                } else {
                    users = CircleItem.this.getCircle().getUsers();
                }
                CircleUser circleUser = new CircleUser();
                circleUser.setRole(3);
                circleUser.setUserId(LoginHelper.getUserId(XApplication.getContext()));
                circleUser.setNickname(LoginHelper.getNickname(XApplication.getContext()));
                users.add(circleUser);
                CircleItem.this.getCircle().setUsers(users);
                if (callback != null) {
                    callback.onResult(null, new Object[0]);
                }
            }

            @Override // cn.dradaria.neoshare.circle.CircleUser.CircleActionCallback
            public final void onFailure(String resultCode, Object... result) {
                if (callback != null) {
                    callback.onResult(resultCode, result);
                }
            }
        });
    }

    public final void quit(final ResultCallback callback) {
        this.circleUser.setLeaveListener(new CircleUser.CircleActionCallback() {
            @Override // cn.dradaria.neoshare.circle.CircleUser.CircleActionCallback
            public final void onSuccess() {
                // The count is decremented on leaving, and the departed member is removed from the
                // user list.
                CircleItem.this.circle.setTotalUserCount(CircleItem.this.circle.getTotalUserCount() - 1);
                List<CircleUser> users = CircleItem.this.getCircle().getUsers();
                if (users != null) {
                    String userId = String.valueOf(LoginHelper.getUserId(XApplication.getContext()));
                    // Walks backwards so removing an item does not skip the next one, and it
                    // removes every entry for the current user. Ids are compared as strings. For
                    // [A, B, A] with current user A, it removes index 2, keeps 1 and removes 0,
                    // leaving [B].
                    for (int i = users.size() - 1; i >= 0; i--) {
                        if (userId.equals(String.valueOf(users.get(i).getUserId()))) {
                            users.remove(i);
                        }
                    }
                }
                if (callback != null) {
                    callback.onResult(null, new Object[0]);
                }
            }

            @Override // cn.dradaria.neoshare.circle.CircleUser.CircleActionCallback
            public final void onFailure(String resultCode, Object... result) {
                if (callback != null) {
                    callback.onResult(resultCode, new Object[0]);
                }
            }
        });
    }

    /**
     * The Circle fetches itself by id and reports through the same callback type.
     */
    public final void loadCircle(String circleId, ResultCallback callback) {
        this.circle.updateFromServer(circleId, callback);
    }

    public final String getName() {
        return this.circle.getCircleName();
    }

    public final int getMemberCount() {
        return this.circle.getTotalUserCount();
    }

    public final int getMaxMembers() {
        return this.circle.getTotalTopicCount();
    }

    /**
     * Leaves both fields null, so setCircle and setCircleUser must be called before any other
     * method.
     */
    public CircleItem() {
    }

    public CircleItem(Parcel source) {
        // Reads circle then circleUser, which must stay the same order as writeToParcel below.
        this.circle = (Circle) source.readValue(Circle.class.getClassLoader());
        this.circleUser = (CircleUser) source.readValue(CircleUser.class.getClassLoader());
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.circle);
        dest.writeValue(this.circleUser);
    }

    public final boolean isOwner() {
        return this.circleUser.isOwner();
    }

    public final boolean isJoined() {
        return this.circleUser.isMember();
    }

    /**
     * True for owners and admins, while isOwner alone is true only for owners.
     */
    public final boolean canManage() {
        return this.circleUser.isOwner() || this.circleUser.isAdmin();
    }

    public final String getCircleId() {
        return this.circle.getCircleId();
    }
}
