/*
 * Turns the user-message reply into a PrivacySettings. Seven message flags and three level flags
 * are copied as integers, and four more keys become booleans. getSettings never returns null;
 * before any parse it hands out a new default object.
 */
package cn.dradaria.neoshare.network.settings.parser;

import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.profile.model.PrivacySettings;
import cn.dradaria.neoshare.utils.NeoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageSettingsParser extends JsonBaseParser {

    /**
     * Stays null until parseData runs, and is read through getSettings.
     */
    PrivacySettings settings;

    @Override
    public Object getParsedResult() {
        return getSettings();
    }

    public PrivacySettings getSettings() {
        // The fallback is not stored, so each call made before parsing returns a different
        // instance.
        return settings == null ? new PrivacySettings() : settings;
    }

    @Override
    protected void parseData(String data) throws JSONException {
        // settings is replaced and marked enabled before the JSON is read, so an unparsable body
        // throws and leaves an enabled object whose fields were never set.
        settings = new PrivacySettings();
        settings.setEnabled(true);
        NeoLog.error("dev_tag", data);
        JSONObject jsonObject = new JSONObject(data);
        // Missing keys default to 1. commentsMessageSet feeds CodeBit4 and atMessageSet feeds
        // CodeBit3, the same pairing the update request writes back.
        settings.setCodeBit0(jsonObject.optInt("letterMessageSet", 1));
        settings.setCodeBit1(jsonObject.optInt("followMessageSet", 1));
        settings.setCodeBit2(jsonObject.optInt("likedMessageSet", 1));
        settings.setCodeBit4(jsonObject.optInt("commentsMessageSet", 1));
        settings.setCodeBit3(jsonObject.optInt("atMessageSet", 1));
        settings.setCodeBit5(jsonObject.optInt("circleMessageSet", 1));
        settings.setCodeBit6(jsonObject.optInt("systemMessageSet", 1));

        settings.setLevelBit0(jsonObject.optInt("voiceSet", 1));
        settings.setLevelBit1(jsonObject.optInt("shockSet", 1));
        settings.setLevelBit2(jsonObject.optInt("noonNotDisturbSet", 1));

        // Only an exact 1 counts as true, so a value of 2 gives false. userCopyRight defaults to
        // off, while the other three keys default to on.
        settings.setCopyrightProtect(jsonObject.optInt("userCopyRight", 0) == 1);
        settings.setWifiWatching(jsonObject.optInt("noWifiAllow", 1) == 1);
        settings.setSearchFromPhone(jsonObject.optInt("findByNumber", 1) == 1);
        settings.setSignRemind(jsonObject.optInt("signRemind", 1) == 1);
    }
}
