/*
 * Parses an anonymous-key response into a map holding the access_key and secret_key strings, which
 * getParsedResult and getKeys both return.
 */
package cn.dradaria.neoshare.network.parser;

import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnonymousKeyParser extends JsonBaseParser {

    /**
     * Null until parseData runs; each parse replaces it with a new map.
     */
    private Map<String,String> keys;

    @Override
    public Object getParsedResult() {
        return getKeys();
    }

    @Override
    public void parseData(String data) throws JSONException {
        NeoLog.info("AnonymousKeyParser", "parseData");
        JSONObject json = new JSONObject(data);
        keys = new HashMap<>();
        // Both entries are always present after a parse; a missing field is stored as an empty
        // string.
        keys.put("access_key",json.optString("access_key"));
        keys.put("secret_key",json.optString("secret_key"));
    }

    public Map<String,String> getKeys(){
        return keys;
    }
}
