/*
 * Random interval strategy: the constructor draws one value between min and max and keeps it as
 * the current interval. Each getNextInterval call draws a fresh value without storing it, and both
 * return 0 when the alarm switch is off.
 */
package cn.dradaria.neopush.strategy;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import cn.dradaria.neopush.commons.PushLog;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
class RandomStrategy extends Strategy {

    private long randomMin;
    private long randomMax;

    public RandomStrategy(long min, long max) {
        randomMin = min;
        randomMax = max;
        alarmSwitchOn = true;
        wakeLockTime = 8;
        // Math.random() is below 1, so after the int cast the offset runs from 0 to max minus min
        // minus 1. With 7200 and 10800 the result is 7200 to 10799, and equal bounds always give
        // min.
        currentInterval = randomMin + (int) (Math.random() * (randomMax - randomMin));
    }

    @Override
    public long getCurrentInterval() {
        return alarmSwitchOn ? currentInterval : 0;
    }

    @Override
    public long getNextInterval() {
        return alarmSwitchOn ? randomMin + (int) (Math.random() * (randomMax - randomMin)) : 0;
    }

    public static RandomStrategy parse(JSONObject root) throws JSONException {
        PushLog.infoTag("zpy", "RandomStrategy parse = " + JSONObjectInstrumentation.toString(root));
        JSONObject strategyObj= root.getJSONObject("strategy");
        // Reads random_min and random_max from the strategy object; absent values become 0.
        RandomStrategy random = new RandomStrategy(strategyObj.optLong("random_min"),strategyObj.optLong("random_max"));
        random.setAlarmSwitchOn(root.optInt("switch_on") == 1);
        random.setWakeLockTime(root.optLong("lock_time"));
        return random;
    }

    @Override
    public String toString()
    {
        return "RandomStrategy{" +
                "alarmSwitchOn=" + alarmSwitchOn +
                ", wakeLockTime=" + wakeLockTime +
                ", currentInterval=" + currentInterval +
                ", randomMin=" + randomMin +
                ", randomMax=" + randomMax +
                '}';
    }
}
