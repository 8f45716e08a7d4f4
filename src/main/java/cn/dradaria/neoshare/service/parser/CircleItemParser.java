/*
 * Turns one circle JSON object into a CircleItem that holds a Circle and, when a role is present,
 * a CircleUser for the signed-in account. parseData fills the circle field by field and calls
 * parseUsers for the member array. parseUsers records the last member whose isOwner() is true in
 * currentUser, which parseData then sets as the circle's creator. currentUser is a field that
 * parseData never clears, so a later call on the same instance whose members include no owner
 * reuses the owner found by an earlier call. getParsedResult returns the item from the most recent
 * call.
 */
package cn.dradaria.neoshare.service.parser;

import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.Circle;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.model.CircleAttachment;
import cn.dradaria.neoshare.circle.model.CircleUser;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleItemParser extends JsonBaseParser {
    private CircleItem          item;
    private CircleUser          currentUser;

    @Override
    public Object getParsedResult() {
        return item;
    }

    @Override
    public void parseData(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        NeoLog.info("devlogdevlog", "homelink:" + json.optString("home_link"));
        item = new CircleItem();
        Circle circle = new Circle();
        // optString yields "" when home_link is absent, so the icon is always set, to an empty
        // string in that case.
        circle.setIcon(json.optString("home_link"));
        if (json.has("user_count")) {
            circle.setTotalUserCount(json.getInt("user_count"));
        }
        if (json.has("id")) {
            circle.setCircleId(json.getString("id"));
        }
        // This block comes after the id read so that user.setCircleId copies the circle id just
        // set; moved above it, the user would get whatever id a fresh Circle holds.
        if (json.has("role")) {
            CircleUser user = new CircleUser();
            user.setRole(json.getInt("role"));
            user.setUserId(AccountPrefs.getAppUid(XApplication.getContext()));
            user.setCircleId(circle.getCircleId());
            item.setUser(user);
        }
        if (json.has("name")) {
            circle.setName(json.getString("name"));
        }
        if (json.has("intro")) {
            circle.setDescription(json.getString("intro"));
        }
        if (json.has("cover")) {
            circle.setCover(json.getString("cover"));
        }
        if (json.has("create_time")) {
            circle.setCreateTime(json.getLong("create_time"));
        }
        if (json.has("users")) {
            circle.setUsers(parseUsers(json.getJSONArray("users")));
        }
        // A bulletin is attached only when both keys exist and the content is non-empty; for
        // example, a bulletinContent of "" leaves the circle without an attachment.
        if (json.has("bulletinId") && json.has("bulletinContent")) {
            String content = json.optString("bulletinContent");
            if (!TextUtils.isEmpty(content)) {
               circle.setAttachment(new CircleAttachment(json.optString("bulletinId"), content));
            }

        }
        // Runs after parseUsers, so the creator comes from this payload's member list whenever
        // that list contains an owner.
        if (currentUser != null) {
            circle.setCreator(currentUser);
        }
        item.setCircle(circle);
    }

    /**
     * Builds one CircleUser per array element; a key missing from an element leaves that user
     * field at its default, and a non-object element throws JSONException and aborts the whole
     * parse.
     */
    private List<CircleUser> parseUsers(JSONArray users) throws JSONException {
        List<CircleUser> result = new ArrayList<CircleUser>();
        int count = users.length();
        for (int i = 0; i < count; i++) {
            JSONObject json = users.getJSONObject(i);
            CircleUser user = new CircleUser();
            if (json.has("role")) {
                user.setRole(json.getInt("role"));
            }
            if (json.has("join_time")) {
                user.setJoinTime(json.getLong("join_time"));
            }
            if (json.has("user")) {
                JSONObject u = json.getJSONObject("user");
                if (u.has("id")) {
                    user.setUserId(u.getString("id"));
                }
                if (u.has("avatar")) {
                    user.setAvatarUrl(u.getString("avatar"));
                }
                // level takes precedence, and title_type is read only when level is absent.
                if (u.has("level")) {
                    user.setLevel(u.getInt("level"));
                } else if (u.has("title_type")) {
                    user.setLevel(u.getInt("title_type"));
                }
                if (u.has("relation")) {
                    user.setRelation(u.getString("relation"));
                }
                if (u.has("nickname")) {
                    user.setNickname(u.getString("nickname"));
                }
            }
            // When several members are owners, the last one in array order ends up in currentUser.
            if (user.isOwner()) {
                currentUser = user;
            }
            result.add(user);
        }
        return result;
    }

}
