/*
 * Builds an AccountInfo from a flat JSON object that holds both profile fields and credentials.
 * Each field is copied only when its key is present. Profile keys go into a new User, which is
 * attached before the token, keys and bind flag are read. JSON errors are not caught here and
 * propagate to the caller.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.model.AccountInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfoParser extends JsonBaseParser {

    AccountInfo accountInfo;

    @Override
    public Object getParsedResult() {
        return getAccountInfo();
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    @Override
    public void parseData(String data) throws JSONException {
        // Assigned before parsing, so if a later read throws, getAccountInfo still returns this
        // partly built object. The user is attached only if every profile field parses.
        accountInfo = new AccountInfo();
        JSONObject json = new JSONObject(data);
        LogUtil2.logErrorTag("bind", "-------->AccountInfoParser");
        User user = new User();

        if (json.has("id")) {
            user.setUserId(json.getString("id"));
        }
        if (json.has("name")) {
            user.setName(json.getString("name"));
        }
        if (json.has("nickname")) {
            user.setNickname(json.getString("nickname"));
        }
        if (json.has("signature")) {
            user.setSign(json.getString("signature"));
        }
        if (json.has("avatar")) {
            user.setAvatarUrl(json.getString("avatar"));
        }
        if (json.has("sex")) {
            user.setSex(json.getString("sex"));
        }
        // getInt and getBoolean throw if a value cannot be read as that type, for example a
        // title_type that is not numeric.
        if (json.has("title_type")) {
            user.setLevel(json.getInt("title_type"));
        }
        if (json.has("follow_count")) {
            user.setFollowers(json.getInt("follow_count"));
        }
        if (json.has("fans_count")) {
            user.setFans(json.getInt("fans_count"));
        }
        accountInfo.setUser(user);
        // Credentials here use the token_id key, whereas the bind response nests them under user
        // as usertokenid.
        if (json.has("token_id")) {
            accountInfo.setTokenId(json.getString("token_id"));
        }
        if (json.has("access_key")) {
            accountInfo.setAccessKey(json.getString("access_key"));
        }
        if (json.has("secret_key")) {
            accountInfo.setSecretKey(json.getString("secret_key"));
        }
        // Here is_bind is read as a boolean and stored as a bound flag, not as a numeric bind
        // state.
        if (json.has("is_bind")) {
            accountInfo.setBound(json.getBoolean("is_bind"));
        }
    }

}
