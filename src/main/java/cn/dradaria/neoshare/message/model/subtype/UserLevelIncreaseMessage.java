package cn.dradaria.neoshare.message.model.subtype;

import cn.dradaria.neoshare.message.model.SystemMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A system message telling the user that their level rose; it carries the new "level".
 */
public class UserLevelIncreaseMessage extends SystemMessage {
    private String level;

    @Override
    public void parseExtra(String model) {
        super.parseExtra(model);
        try {
            level = new JSONObject(model).optString("level");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getLevel() {
        return level;
    }
}
