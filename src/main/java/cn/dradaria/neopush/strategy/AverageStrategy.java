/*
 * Fixed-interval wakeup strategy: the current and the next interval both return the same stored
 * value, or 0 once the alarm switch is off. parse builds one from a server JSON object.
 */
package cn.dradaria.neopush.strategy;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import cn.dradaria.neopush.commons.PushLog;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
class AverageStrategy extends Strategy {
    private long averageInterval;

    /**
     * Starts with the switch on and a wake lock time of 8; parse then overwrites both from the
     * JSON.
     */
    public AverageStrategy(long averageInterval) {
        this.averageInterval = averageInterval;
        alarmSwitchOn = true;
        wakeLockTime = 8;
    }

    @Override
    public long getCurrentInterval() {
        return alarmSwitchOn ? averageInterval : 0;
    }

    @Override
    public long getNextInterval() {
        return alarmSwitchOn ? averageInterval : 0;
    }


    /**
     * The interval comes from strategy.fixed, and switch_on and lock_time come from the root. A
     * missing strategy object throws JSONException, while missing numbers become 0.
     */
    public static AverageStrategy parse(JSONObject root) throws JSONException {
        PushLog.infoTag("zpy", "AverageStrategy parse = " + JSONObjectInstrumentation.toString(root));
        JSONObject strategyObj= root.getJSONObject("strategy");
        AverageStrategy average = new AverageStrategy(strategyObj.optLong("fixed"));
        average.setAlarmSwitchOn(root.optInt("switch_on") == 1);
        average.setWakeLockTime(root.optLong("lock_time"));
        return average;
    }

    @Override
    public String toString()
    {
        return "AverageStrategy{" +
                "alarmSwitchOn=" + alarmSwitchOn +
                ", wakeLockTime=" + wakeLockTime +
                ", currentInterval=" + currentInterval +
                ", averageInterval=" + averageInterval +
                '}';
    }
}
