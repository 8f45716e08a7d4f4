/*
 * Night-time pair of strategies, read the same way as the day pair. The on strategy is advanced
 * with getNextInterval, the off strategy is only read with getCurrentInterval, and a null strategy
 * gives 0.
 */
package cn.dradaria.neopush.strategy;

import android.content.Context;

import cn.dradaria.neopush.commons.AppUtil;

public class NightConfiguration extends StrategyConfiguration {

    /**
     * Defaults: a fixed 180 for the on side. The off side is a random value from 7200 to 10799,
     * drawn once at construction.
     */
    public static NightConfiguration createDefault() {
        NightConfiguration configuration = new NightConfiguration();
        AverageStrategy time = new AverageStrategy(180);
        configuration.setOnStrategy(time);
        RandomStrategy randomStrategy = new RandomStrategy(7200, 10800);
        configuration.setOffStrategy(randomStrategy);
        return configuration;
    }

    @Override
    public long getOnInterval(Context context) {
        if (AppUtil.isScreenOn(context)&&AppUtil.isCharging(context)) {
           // Both branches are identical and use onStrategy.
           return onStrategy != null ? onStrategy.getNextInterval() : 0;
        } else {
           return onStrategy != null ? onStrategy.getNextInterval() : 0;
        }
    }

    /**
     * The off interval stays the one drawn when the strategy was built, because getCurrentInterval
     * does not draw again.
     */
    @Override
    public long getOffInterval(Context context) {
        if (AppUtil.isScreenOn(context)&&AppUtil.isCharging(context)) {
           return offStrategy != null ? offStrategy.getCurrentInterval() : 0;
        } else {
           return offStrategy != null ? offStrategy.getCurrentInterval() : 0;
        }
    }

    @Override
    public String toString() {
        return "NightConfiguration{" +
                "offStrategy=" + offStrategy +
                ", onStrategy=" + onStrategy +
                '}';
    }
}
