/*
 * Turns one JSON object describing a user into a User, accepting two sets of key names for many of
 * the same fields. parseData creates a fresh User and then checks keys in a fixed order, so when
 * both spellings of a field are present the later check wins; getParsedResult and getUser then
 * return that object. Text fields that arrive as the literal "null" are blanked, counters are read
 * either as JSON ints or as numeric strings, and a JSONException stops parsing early while keeping
 * whatever fields were already set.
 */
package cn.dradaria.neoshare.network.circle.parser;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class UserParser extends JsonBaseParser {

    /**
     * Null until parseData runs; each call replaces it with a new User, so values from an earlier
     * parse are never merged in.
     */
    private User user;
    private final String nullString;

    public UserParser() {
        nullString = "null";
    }

    @Override
    public Object getParsedResult() {
        return getUser();
    }

    public User getUser() {
        return user;
    }

    @Override
    public void parseData(String mRawString) {
        NeoLog.debug("UserParser", "UserParser=" + mRawString);
        try {
            // Created before the JSON is read, so even a body that is not valid JSON leaves an
            // empty User rather than null.
            user = new User();
            JSONObject jsonObject = new JSONObject(mRawString);
            // Read first and overwritten below by "userid" or "user_id" when either is present;
            // for {"id":"7","userid":"9"} the id ends as "9".
            if (jsonObject.has("id")) {
                user.setUserId(jsonObject.getString("id"));
            }
            if (jsonObject.has("name")) {
                String userName = jsonObject.getString("name");
                // A JSON null read through getString can come back as the text "null", so it is
                // turned into an empty name.
                if ("null".equals(userName))
                    userName = "";
                user.setName(userName);
            }
            if (jsonObject.has("signature")) {
                String signature = jsonObject.getString("signature");
                if ("null".equals(signature))
                    signature = "";
                user.setSign(signature);
            }
            if (jsonObject.has("avatar")) {
                user.setAvatarUrl(jsonObject.getString("avatar"));
            }

            if (jsonObject.has("original_avatar")) {
                user.setOriginalAvatarUrl(jsonObject.getString("original_avatar"));
            }

            // Level comes from the integer title_type here, but the string-encoded "isV" further
            // down replaces it when that key is also present.
            if (jsonObject.has("title_type")) {
                user.setLevel(jsonObject.getInt("title_type"));
            }

            if (jsonObject.has("title")) {
                user.setTitle(jsonObject.getString("title"));
            }

            // Sex is stored as the decimal string of the number, e.g. 2 becomes "2"; "usersex" is
            // read only when "sex" is absent.
            if (jsonObject.has("sex")) {
                user.setSex(String.valueOf(jsonObject.getInt("sex")));
            } else if (jsonObject.has("usersex")) {
                user.setSex(String.valueOf(jsonObject.getInt("usersex")));
            }
            if (jsonObject.has("usertoken_id")) {
                user.setThirdId(jsonObject.getString("usertoken_id"));
            }

            if (jsonObject.has("follow_count")) {
                user.setFollowers(jsonObject.getInt("follow_count"));
            }
            if (jsonObject.has("fans_count")) {
                user.setFans(jsonObject.getInt("fans_count"));
            }
            if (jsonObject.has("favorite_count")) {
                user.setLikes(jsonObject.getInt("favorite_count"));
            }
            if (jsonObject.has("photo_count")) {
                user.setPictures(jsonObject.getInt("photo_count"));
            }
            if (jsonObject.has("collection_count")) {
                user.setStores(jsonObject.getInt("collection_count"));
            }
            if (jsonObject.has("cover")) {
                user.setCoverUrl(jsonObject.getString("cover"));
            }
            if (jsonObject.has("userid")) {
                user.setUserId(jsonObject.getString("userid"));
            } else if (jsonObject.has("user_id")) {
                user.setUserId(jsonObject.getString("user_id"));
            }

            // This second naming scheme runs after the first, so "username", "usersign" and
            // "userimage" replace the values taken from "name", "signature" and "avatar".
            if (jsonObject.has("username")) {
                String userName = jsonObject.getString("username");
                if ("null".equals(userName))
                    userName = "";
                user.setName(userName);
            }
            if (jsonObject.has("nickname")) {
                String nickName = jsonObject.getString("nickname");
                if ("null".equals(nickName))
                    nickName = "";
                user.setNickname(nickName);
            }
            if (jsonObject.has("usersign")) {
                String signature = jsonObject.getString("usersign");
                if ("null".equals(signature))
                    signature = "";
                user.setSign(signature);
            }
            if (jsonObject.has("userimage")) {
                user.setAvatarUrl(jsonObject.getString("userimage"));
            }
            if (jsonObject.has("faned")) {
                String faned = jsonObject.getString("faned");
                // Any value other than exactly "true" maps to "0"; a "relation" key read later
                // replaces this result.
                user.setRelation(faned.equals("true") ? "1" : "0");
            }
            if (jsonObject.has("followcount")) {
                // These counters arrive as strings and go through Integer.parseInt, overriding
                // follow_count, fans_count, favorite_count and photo_count read as ints above.
                user.setFollowers(Integer.parseInt(jsonObject.getString("followcount")));
            }
            if (jsonObject.has("fanscount")) {
                user.setFans(Integer.parseInt(jsonObject.getString("fanscount")));
            }
            if (jsonObject.has("favoritecount")) {
                user.setLikes(Integer.parseInt(jsonObject.getString("favoritecount")));
            }
            if (jsonObject.has("photocount")) {
                user.setPictures(Integer.parseInt(jsonObject.getString("photocount")));
            }
            if (jsonObject.has("isV")) {
                user.setLevel(Integer.parseInt(jsonObject.getString("isV")));
            }
            if (jsonObject.has("area")) {
                String userArea = jsonObject.getString("area");
                // Unlike the name and signature, a "null" area becomes "0" rather than an empty
                // string.
                if ("null".equals(userArea))
                    userArea = "0";
                user.setArea(userArea);
            }
            if (jsonObject.has("usertitle")) {
                user.setTitle(jsonObject.getString("usertitle"));
            }
            if (jsonObject.has("relation")) {
                user.setRelation(jsonObject.getString("relation"));
            }
            if (jsonObject.has("number")) {
                user.setPhoneNumber(jsonObject.getString("number"));
            }
            if (jsonObject.has("backimage")) {
                user.setCoverUrl(jsonObject.getString("backimage"));
            }
            if (jsonObject.has("thirdId")) {
                user.setThirdId(jsonObject.getString("thirdId"));
            }
            if (jsonObject.has("circle_count")) {
                user.setCircleNums(jsonObject.getInt("circle_count"));
            }
            if (jsonObject.has("homeLink")) {
                user.setHomeLink(jsonObject.getString("homeLink"));
            }
            if (jsonObject.has("is_special_attention")) {
                // Only the value 1 sets the flag; 0 or any other integer clears it.
                user.setSpecialFollowFlag(jsonObject.getInt("is_special_attention") == 1);
            }
            if (jsonObject.has("is_on_blacklist")){
                user.setInBlackListFlag(jsonObject.getInt("is_on_blacklist")==1);
            }
        } catch (JSONException e) {
            // The exception is only printed, so the partly filled User built up to the failing key
            // is still what getUser returns.
            e.printStackTrace();
        }
    }

}
