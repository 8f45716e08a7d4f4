/*
 * Daytime pair of strategies. The on strategy is advanced with getNextInterval, the off strategy
 * is only read with getCurrentInterval, and a null strategy gives 0.
 */
package cn.dradaria.neopush.strategy;

import android.content.Context;

import cn.dradaria.neopush.commons.AppUtil;

public class DayConfiguration extends StrategyConfiguration {

    /**
     * Defaults used until a server configuration replaces them: a fixed 180 for the on side. The
     * off side is an increasing strategy that reads 900 until something calls getNextInterval on
     * it, then grows by 600 per call up to 3900.
     */
    public static DayConfiguration createDefault() {
        DayConfiguration configuration = new DayConfiguration();
        AverageStrategy time = new AverageStrategy(180);
        configuration.setOnStrategy(time);
        IncreaseStrategy increase = new IncreaseStrategy(900, 3900, 600);
        configuration.setOffStrategy(increase);
        return configuration;
    }

    @Override
    public long getOnInterval(Context context) {
        // Both branches return the same value, and the on interval comes from onStrategy.
        if (AppUtil.isScreenOn(context)&&AppUtil.isCharging(context)) {
           // This returns 0 if the server disabled the on strategy.
           return onStrategy != null ? onStrategy.getNextInterval() : 0;
        } else {
           return onStrategy != null ? onStrategy.getNextInterval() : 0;
        }
    }

    /**
     * Reading does not advance anything: getCurrentInterval leaves an IncreaseStrategy where it
     * is, so repeated calls return the same value.
     */
    @Override
    public long getOffInterval(Context context) {
        if (AppUtil.isScreenOn(context)&&AppUtil.isCharging(context)){
            return offStrategy != null ? offStrategy.getCurrentInterval() : 0;
        } else {
           return offStrategy != null ? offStrategy.getCurrentInterval() : 0;
        }
    }

    @Override
    public String toString() {
        return "DayConfiguration{" +
                "offStrategy=" + offStrategy +
                ", onStrategy=" + onStrategy +
                '}';
    }
}
