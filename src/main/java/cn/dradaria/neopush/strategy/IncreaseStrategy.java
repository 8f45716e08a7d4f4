/*
 * Growing interval strategy: each getNextInterval call adds step to the stored interval and caps
 * it at the maximum, while getCurrentInterval reads it unchanged. Both return 0 when the alarm
 * switch is off, and parse builds one from server JSON.
 */
package cn.dradaria.neopush.strategy;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import cn.dradaria.neopush.commons.PushLog;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
class IncreaseStrategy extends Strategy {
    private long increaseMin;
    private long increaseMax;
    private long step;

    /**
     * The interval starts at min, so the first getNextInterval call already returns min plus step.
     */
    public IncreaseStrategy(long min, long max, long step) {
        increaseMin = min;
        increaseMax = max;
        this.step = step;
        alarmSwitchOn = true;
        wakeLockTime = 8;
        currentInterval = increaseMin;
    }

    @Override
    public long getCurrentInterval() {
        return alarmSwitchOn ? currentInterval : 0;
    }


    /**
     * With min 900, step 600 and max 3900, successive calls return 1500, 2100, 2700, 3300, 3900,
     * and then 3900 on every later call.
     */
    @Override
    public long getNextInterval() {
        long last = 0;
        if (alarmSwitchOn) {
            last = currentInterval;
            currentInterval += step;
            if (currentInterval >= increaseMax) currentInterval = increaseMax;
            return currentInterval;
        } else {
            return 0;
        }
    }

    /**
     * delay_min, delay_max and interval are read from the strategy object, and absent numbers
     * become 0. An absent interval gives step 0, which keeps the value at min unless min is
     * already at or past max.
     */
    public static IncreaseStrategy parse(JSONObject root) throws JSONException {
        PushLog.infoTag("zpy", "IncreaseStrategy parse = " + JSONObjectInstrumentation.toString(root));
        JSONObject strategyObj= root.getJSONObject("strategy");
        IncreaseStrategy increase = new IncreaseStrategy(strategyObj.optLong("delay_min"),strategyObj.optLong("delay_max"),strategyObj.optLong("interval"));
        increase.setAlarmSwitchOn(root.optInt("switch_on") == 1);
        increase.setWakeLockTime(root.optLong("lock_time"));
        return increase;
    }

    @Override
    public String toString()
    {
        return "IncreaseStrategy{" +
                "alarmSwitchOn=" + alarmSwitchOn +
                ", wakeLockTime=" + wakeLockTime +
                ", currentInterval=" + currentInterval +
                ", increaseMin=" + increaseMin +
                ", increaseMax=" + increaseMax +
                ", step=" + step +
                '}';
    }
}
