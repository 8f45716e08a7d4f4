/*
 * Builds a circle member record from a JSON object. It copies the user's profile fields into a
 * User, then derives a role number from the local invite record and the is_join flag.
 */
package cn.dradaria.neoshare.circle.model;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.service.db.CircleInviteHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class {@code CircleMemberInfo}:圈子成员详情
 */
public class CircleMemberInfo {
    private User user;

    private int role;

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Each profile key is copied only when present, so absent keys leave the User's defaults.
     * getString and getInt throw JSONException when a present key has an unusable type. circleId
     * is used only for the invite lookup.
     */
    public static CircleMemberInfo fromJson(JSONObject obj, String circleId) throws JSONException {
        CircleMemberInfo memberInfo = new CircleMemberInfo();
        User user = new User();
        if (obj.has("id")) {
            user.setUserId(obj.getString("id"));
        }
        if (obj.has("nickname")) {
            user.setNickname(obj.getString("nickname"));
        }
        if (obj.has("avatar")) {
            user.setAvatarUrl((obj.getString("avatar")));
        }
        if (obj.has("signature")) {
            user.setSign(obj.getString("signature"));
        }
        // level takes precedence over title_type; when both are absent the level is left unset.
        if (obj.has("level")) {
            user.setLevel(obj.getInt("level"));
        } else if(obj.has("title_type")){
            user.setLevel(obj.getInt("title_type"));
        }
        // The invite lookup uses the id parsed above, which keeps the User default if the JSON had
        // no id key.
        if (CircleInviteHelper.isUserInvited(XApplication.getContext(), circleId, user.getUserId())) {
            memberInfo.setRole(0x3);
        } else {
            memberInfo.setRole(0x1);
        }
        // A true is_join overrides the invite-based role. For example, an invited user with
        // is_join true ends at 4 rather than 3. A false or missing flag keeps 3 or 1.
        if (obj.has("is_join")) {
            if (obj.getBoolean("is_join")) {
                memberInfo.setRole(0x4);
            }
        }
        memberInfo.setUser(user);
        return memberInfo;
    }

}
