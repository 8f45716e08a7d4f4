/*
 * Maps a strategy JSON object to a Strategy by its type field: 1 is random, 2 is increasing and 3
 * is average.
 */
package cn.dradaria.neopush.strategy;

import org.json.JSONException;
import org.json.JSONObject;

public class StrategyFactory {

    public static Strategy parseStrategy(JSONObject root) throws JSONException {
        Strategy result = null;

        // A switch_on other than 1, or an unknown type, yields null, and configurations treat a
        // null strategy as an interval of 0.
        boolean alarmSwitchOn = root.optInt("switch_on") == 1;
        if (!alarmSwitchOn) {
            return result;
        }
        int type = root.optInt("type");
        if (type == 1) {
            result = RandomStrategy.parse(root);
        } else if (type == 2) {
            result = IncreaseStrategy.parse(root);
        } else if (type == 3) {
            result = AverageStrategy.parse(root);
        }
        return result;
    }
}
