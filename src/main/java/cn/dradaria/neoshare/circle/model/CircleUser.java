/*
 * Extends User with circle membership: circle id, a numeric role, join time and a selection flag.
 * Two network actions change the role in place. fetchRole asks the repository for circle info and
 * sets role 4 on error code 1. joinCircle sends a join request and sets role 3 on success. Each
 * reports through an ActionCallback kept in a field. The role drives isOwner, isAdmin and
 * isMember, and it is the only field added to the inherited Parcel data. fromJson builds a member
 * from a server object with a nested user.
 */
package cn.dradaria.neoshare.circle.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.circle.CircleJoinRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.RepositoryManager;
import cn.dradaria.neoshare.service.parser.RemainTimeParser;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleUser extends User implements Parcelable {
    private String circleId;

    private int role;

    private long joinTime;

    private boolean selected = false;

    /**
     * onFailure takes a message plus optional extra values. Calls here pass null, a server
     * message, a fixed code string, or a message with response data.
     */
    public interface ActionCallback {
        public void onSuccess();

        public void onFailure(String errorMsg, Object... arg);
    }

    /**
     * The inner callbacks read these fields when the response arrives, not the argument passed in.
     * If fetchRole or joinCircle is called again before an earlier request finishes, the earlier
     * result is reported to the newer callback.
     */
    private ActionCallback roleCallback;

    private ActionCallback joinCallback;

    public CircleUser() {

    }

    /**
     * Reads User's data first and role second, mirroring writeToParcel. circleId, joinTime and the
     * selection flag are not restored.
     */
    public CircleUser(Parcel source) {
        super(source);
        this.role = source.readInt();
    }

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
     * circleId must be set before calling. The token comes from the stored account preferences.
     */
    public void fetchRole(ActionCallback callback) {
        roleCallback = callback;
        String token = AccountPrefs.getToken(XApplication.getContext());
        RepositoryManager.getInstance().fetchCircleInfo(token, circleId, new DataCallback<RemainTimeParser>() {

            @Override
            public void onSuccess3(RemainTimeParser result) {
                handleRemainTime(result);
            }

            @Override
            public void onFailure(Exception e) {
                // An exception is reported with a null message.
                if (roleCallback != null) {
                    roleCallback.onFailure(null);
                }
            }

            private void handleRemainTime(RemainTimeParser result) {
                // Error code 1 counts as success here and sets role 4; any other code reports the
                // parser's error message and leaves the role unchanged.
                if (1 == result.getErrorCode()) {
                    role = 4;
                    if (roleCallback != null) {
                        roleCallback.onSuccess();
                    }
                } else if (roleCallback != null) {
                    roleCallback.onFailure(result.getErrorMessage());
                }
            }

        });
    }

    public void joinCircle(final ActionCallback callback) {
        joinCallback = callback;
        ApiRequest<ApiResponse<Long>> request = new CircleJoinRequest(circleId, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                @SuppressWarnings("unchecked")
                ApiResponse<Long> response = (ApiResponse<Long>) data;
                handleJoinResult(response);
            }

            @Override
            public void onFail(NetworkException exception) {
                // A network failure reports a fixed code string in place of a server message.
                if (joinCallback != null) {
                    joinCallback.onFailure("25002");
                }
            }

            private void handleJoinResult(ApiResponse<Long> result) {
                if (result.isSuccess()) {
                    role = 3;
                    if (joinCallback != null) {
                        joinCallback.onSuccess();
                    }
                } else if (joinCallback != null) {
                    // A refused join passes the server message plus the response's Long data as an
                    // extra argument.
                    joinCallback.onFailure(result.getMessage(), result.getData());
                }

            }
        });
        request.setTag("join_circle");
        request.execute();
    }

    public boolean isOwner() {
        return 1 == role;
    }

    public boolean isAdmin() {
        return 2 == role;
    }

    /**
     * True for every role except 4 and -1, so 1, 2, 3 and the default 0 all count. After
     * joinCircle succeeds the role is 3 and this returns true. After fetchRole succeeds the role
     * is 4 and this returns false.
     */
    public boolean isMember() {
        return 4 != role && -1 != role;
    }

    /**
     * Same result as isOwner() || isAdmin().
     */
    public boolean isOwnerOrAdmin() {
        return role == 1 || role == 2;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(role);
    }

    public static final Parcelable.Creator<CircleUser> CREATOR = new Parcelable.Creator<CircleUser>() {

        @Override
        public CircleUser createFromParcel(Parcel source) {
            return new CircleUser(source);
        }

        @Override
        public CircleUser[] newArray(int size) {
            return new CircleUser[size];
        }
    };

    /**
     * A missing role or join_time becomes 0 through optInt and optLong. Nested user fields use
     * optString defaults, except level, which falls back to title_type and stays unset when both
     * are absent. circleId is not read from the JSON.
     */
    public static CircleUser fromJson(JSONObject obj) throws JSONException {
        CircleUser member = new CircleUser();
        member.setRole(obj.optInt("role"));
        member.setJoinTime(obj.optLong("join_time"));

        if (obj.has("user")) {
            JSONObject userObj = obj.getJSONObject("user");
            member.setUserId(userObj.optString("id"));
            member.setAvatarUrl(userObj.optString("avatar"));
            if (userObj.has("level")) {
                member.setLevel(userObj.getInt("level"));
            } else if (userObj.has("title_type")) {
                member.setLevel(userObj.getInt("title_type"));
            }
            member.setRelation(userObj.optString("relation"));
            member.setNickname(userObj.optString("nickname"));
            member.setSign(userObj.optString("signature"));
            member.setRelation(userObj.optString("relation"));
            member.setTitle(userObj.optString("title"));
        }
        return member;
    }

    /**
     * Exposes the selected flag, which is false by default and is not written to the Parcel.
     */
    public boolean isOperating() {
        return selected;
    }

    public void setOperating(boolean operating) {
        selected = operating;
    }
}
