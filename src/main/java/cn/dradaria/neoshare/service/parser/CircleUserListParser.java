/*
 * Converts a JSON array of member objects into CircleUser instances through CircleUser.fromJson.
 * It logs the raw text, the array length and the final count under the devlog tag, and each call
 * starts a new list.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.circle.model.CircleUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CircleUserListParser extends JsonBaseParser {
    private List<CircleUser> users;

    @Override
    public Object getParsedResult() {
        return users;
    }

    @Override
    public void parseData(String data) throws JSONException {
        LogUtil2.logInfoTag("devlog", "CircleuserListParser=" + data);
        users = new ArrayList<CircleUser>();
        JSONArray json = new JSONArray(data);
        int length = json.length();
        LogUtil2.logInfoTag("devlog", "CircleuserListParser array=" + length);
        for (int i = 0; i < length; i++) {
            // A non-object element throws JSONException and stops the loop.
            users.add(CircleUser.fromJson(json.getJSONObject(i)));
        }
        LogUtil2.logInfoTag("devlog", "CircleuserListParser=" + users.size());
    }
}
