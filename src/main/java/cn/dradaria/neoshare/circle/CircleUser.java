/*
 * Models one member of a circle on top of the shared user profile. It adds a circle id, a numeric
 * role, a join time and a selection flag. fromJson builds a member from a server record, and only
 * the role is added to the Parcel. Setting a join or leave listener also registers the shared
 * requestCallback with CircleService under the current circleId. That callback updates role on
 * success and then passes the result to the listener.
 */
package cn.dradaria.neoshare.circle;

import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.os.Parcel;
import android.os.Parcelable;

import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.response.InviteResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleUser extends User implements Parcelable {
    public interface CircleActionCallback {
        void onSuccess();

        void onFailure(String code, Object... args);
    }

    private String circleId;

    /**
     * Role code: 1 makes isOwner true and 2 makes isAdmin true. A successful join sets 3 and a
     * successful leave sets 4. isJoined is false only for 4 and -1.
     */
    private int role;

    private long joinTime;

    /**
     * Backs isVip and setVip, so those report this selection flag and not any profile data. It
     * starts false.
     */
    private boolean selected = false;

    private CircleActionCallback joinListener;

    private CircleActionCallback leaveListener;

    public CircleUser() {}

    /**
     * One callback serves both requests and branches on the action string; any other action is
     * ignored. The listener fields are read when the response arrives, so the listener set most
     * recently receives the result.
     */
    private ServiceCallback requestCallback = new ServiceCallback() {
        @Override
        public void onSuccess(String text, String action) {
            if ("join_circle".equals(action)) {
                InviteResponse inviteResponse = new InviteResponse();
                inviteResponse.parse(text);
                // Status 1 counts as success. Role becomes 3 before the listener runs, so isJoined
                // already reads true inside onSuccess.
                if (1 == inviteResponse.getStatus()) {
                    CircleUser.this.role = 3;
                    if (joinListener != null) {
                        joinListener.onSuccess();
                    }
                } else {
                    if (joinListener != null) {
                        joinListener.onFailure(inviteResponse.getCode(), inviteResponse.getArgs());
                    }
                }
            } else if ("leave_circle".equals(action)) {
                JsonBaseParser response = new JsonBaseParser();
                response.onRawResponse(text);
                // A parser error code of 1 is the success case here. Role 4 makes isJoined false.
                if (1 == response.getErrorCode()) {
                    CircleUser.this.role = 4;
                    if (leaveListener != null) {
                        leaveListener.onSuccess();
                    }
                } else {
                    if (leaveListener != null) {
                        leaveListener.onFailure(response.getMessage());
                    }
                }
            }
        }

        @Override
        public void onError(ServiceError error, String action) {
            if ("join_circle".equals(action)) {
                if (joinListener != null) {
                    // Join transport errors are reported with a fixed code and no args, whatever
                    // the ServiceError holds.
                    joinListener.onFailure("25002");
                }
            } else if ("leave_circle".equals(action)) {
                if (leaveListener != null) {
                    leaveListener.onFailure(error.getStateCode());
                }
            }
        }

    };

    public String getCircleId() {
        return circleId;
    }

    public void setCircleId(String circleId) {
        this.circleId = circleId;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public long getJoinTime() {
        return joinTime;
    }

    public void setJoinTime(long joinTime) {
        this.joinTime = joinTime;
    }

    /**
     * The callback is registered under the circleId held at this moment, so setCircleId must be
     * called before this.
     */
    public void setLeaveListener(CircleActionCallback leaveListener) {
        this.leaveListener = leaveListener;
        CircleService.INSTANCE.addLeaveCallback(circleId, requestCallback);
    }

    public void setJoinListener(CircleActionCallback joinListener) {
        this.joinListener = joinListener;
        CircleService.INSTANCE.addJoinCallback(circleId, requestCallback);
    }

    public boolean isOwner() {
        return 1 == role;
    }

    public boolean isAdmin() {
        return 2 == role;
    }

    public boolean isJoined() {
        // Any role other than 4 or -1 counts as joined, including 0 on a freshly constructed
        // instance.
        return (4 != role) && (-1 != role);
    }

    /**
     * Reads in the order writeToParcel writes: superclass fields first, then role. circleId,
     * joinTime and selected are not carried, so they come back as null, 0 and false.
     */
    public CircleUser(Parcel src) {
        super(src);
        role = src.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(role);
    }

    public static final Parcelable.Creator<CircleUser> CREATOR = new Creator() {
        public CircleUser createFromParcel(Parcel source) {
            return new CircleUser(source);
        }

        public CircleUser[] newArray(int size) {
            return new CircleUser[size];
        }
    };

    /**
     * Missing keys keep their defaults, and circleId is never read here. "level" wins over
     * "title_type": level 5 with title_type 2 gives level 5. A key of the wrong type throws
     * JSONException.
     */
    public static CircleUser fromJson(JSONObject json) throws JSONException {
        CircleUser user = new CircleUser();
        if (json.has("role")) {
            user.role = json.getInt("role");
        }
        if (json.has("join_time")) {
            user.joinTime = json.getLong("join_time");
        }
        if (json.has("user")) {
            JSONObject userJson = json.getJSONObject("user");
            if (userJson.has("id")) {
                user.setUserId(userJson.getString("id"));
            }
            if (userJson.has("avatar")) {
                user.setAvatarUrl(userJson.getString("avatar"));
            }
            if (userJson.has("level")) {
                user.setLevel(userJson.getInt("level"));
            } else if (userJson.has("title_type")) {
                user.setLevel(userJson.getInt("title_type"));
            }
            if (userJson.has("relation")) {
                user.setRelation(userJson.getString("relation"));
            }
            if (userJson.has("nickname")) {
                user.setNickname(userJson.getString("nickname"));
            }
            if (userJson.has("signature")) {
                user.setSign(userJson.getString("signature"));
            }
            if (userJson.has("relation")) {
                user.setRelation(userJson.getString("relation"));
            }
        }

        return user;
    }

    @Override
    public boolean isVip() {
        return selected;
    }

    @Override
    public void setVip(boolean v) {
        selected = v;
    }

}
