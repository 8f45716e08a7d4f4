/*
 * Maps one user-detail JSON object onto a new User, adding a publishing timeline and an optional
 * recommended post. Several fields accept either of two keys, and the first present key wins.
 * Other values use opt methods, so absent keys give 0 or an empty string. Unlike most parsers
 * here, JSON errors are not caught and reach the caller of parseData.
 */
package cn.dradaria.neoshare.network.parser4;

import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.profile.model.PublishedDate;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailParser extends JsonBaseParser {
    private static final String TAG = UserDetailParser.class.getSimpleName();

    private User user;

    @Override
    public Object getParsedResult() {
        return getUser();
    }

    public User getUser() {
        return user;
    }

    @Override
    public void parseData(String jsonStr) throws JSONException {
        NeoLog.i(TAG, "parseData:" + jsonStr);
        // Replaced before the body is parsed, so a body that fails leaves a fresh, mostly empty
        // User rather than the previous one.
        user = new User();
        JSONObject json = new JSONObject(jsonStr);
        // When both "title" and "usertitle" exist, "title" wins; when neither exists, no title is
        // set.
        if (json.has("title")) {
            user.setTitle(json.optString("title"));
        } else if (json.has("usertitle")) {
            user.setTitle(json.optString("usertitle"));
        }
        user.setLevel(json.optInt("title_type"));
        if (json.has("original_avatar")) {
            user.setOriginalAvatarUrl(json.optString("original_avatar"));
        } else if (json.has("userimageoriginal")) {
            user.setOriginalAvatarUrl(json.optString("userimageoriginal"));
        }
        user.setRelation(json.optString("relation"));
        user.setCoverUrl(json.optString("cover"));
        user.setHometown(json.optString("credit_description_url"));
        user.setNickname(json.optString("nickname"));
        user.setLikes(json.optInt("favorite_count"));
        user.setShares(json.optInt("credit"));
        user.setVisitors(json.optInt("wealth"));
        user.setBio(json.optString("medal_name"));
        user.setAge(json.optInt("level"));
        if (json.has("sex")) {
            user.setSex(json.optString("sex"));
        } else if (json.has("usersex")) {
            user.setSex(json.optString("usersex"));
        }

        if (json.has("avatar")) {
            user.setAvatarUrl(json.optString("avatar"));
        } else if (json.has("userimage")) {
            user.setAvatarUrl(json.getString("userimage"));
        }
        user.setAccountStatus(json.optString("is_silence"));
        user.setBirthday(json.optString("url"));
        user.setFans(json.optInt("fans_count"));
        user.setPictures(json.optInt("photo_count"));
        // Only the value 1 sets the flag; 0, any other number or a missing key clear it. The same
        // rule applies to the other == 1 checks below.
        user.setInBlackListFlag(json.optInt("is_on_blacklist") == 1 ? true : false);
        user.setUserId(json.optString("user_id"));
        user.setFollowers(json.optInt("follow_count"));
        user.setSpecialFollowFlag(json.optInt("is_special_attention") == 1 ? true : false);
        if (json.has("name")) {
            String name = json.getString("name");
            // getString returns the text "null" for a JSON null value, so that text, whether from
            // a JSON null or a literal string, becomes an empty name.
            name = "null".equals(name) ? "" : name;
            user.setName(name);
        }

        if (json.has("signature")) {
            String sign = json.getString("signature");
            sign = "null".equals(sign) ? "" : sign;
            user.setSign(sign);
        } else if (json.has("usersign")) {
            String sign = json.getString("usersign");
            sign = "null".equals(sign) ? "" : sign;
            user.setSign(sign);
        }
        user.setHomeLink(json.optString("homeLink"));
        user.setStores(json.optInt("collection_count"));
        user.setCircleNums(json.optInt("circle_count"));
        user.setCoins(json.optInt("rank"));
        // These three are read as doubles and truncated toward zero, so 7.9 stores 7 and -1.5
        // stores -1. A missing key gives NaN, which the int cast turns into 0.
        user.setExperience((int) json.optDouble("week_data"));
        user.setCredits((int) json.optDouble("month_data"));
        user.setGrade((int) json.optDouble("total"));
        user.setVipLevel(json.optInt("favorited_count"));
        user.setVerified(json.optInt("is_forbidden_user") == 1 ? true : false);
        user.setPoints(json.optInt("authstate"));
        user.setRank(json.optInt("isV"));
        // optJSONArray returns null when "timeline" is missing or not an array. parseTimeline then
        // returns null, so the circle list is null rather than empty.
        JSONArray timeline = json.optJSONArray("timeline");
        user.setCircleList(parseTimeline(timeline));
        // 是否允许进行作品授权
        user.setAuth(json.optInt("is_auth"));
        // A present key must hold an object, or getJSONObject throws out of parseData.
        if (json.has("recommend_photo")) {
            JSONObject recommend = json.getJSONObject("recommend_photo");
            SimplePost latestMedia = SimplePostListParser.parsePost(recommend);
            user.setLatestPost(latestMedia);
        }
    }

    /**
     * Every entry needs an integer "year" and a "month", taken as a string; a missing or mistyped
     * key throws and aborts the whole user parse.
     */
    private List<PublishedDate> parseTimeline(JSONArray array) throws JSONException {
        if (null == array) {
            return null;
        }
        List<PublishedDate> timeline = new ArrayList<PublishedDate>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject dateObj = array.getJSONObject(i);
            PublishedDate date = new PublishedDate(dateObj.getInt("year"),
                                                   dateObj.getString("month"));
            timeline.add(date);
        }
        return timeline;
    }

}
