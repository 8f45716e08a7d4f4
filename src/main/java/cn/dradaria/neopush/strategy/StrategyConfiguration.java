/*
 * Holds an on strategy and an off strategy, set from outside and possibly null, which subclasses
 * turn into intervals for a given context.
 */
package cn.dradaria.neopush.strategy;

import android.content.Context;

public abstract class StrategyConfiguration {

    protected Strategy offStrategy;
    protected Strategy onStrategy;

    public void setOffStrategy(Strategy offStrategy) {
        this.offStrategy = offStrategy;
    }

    public void setOnStrategy(Strategy onStrategy) {
        this.onStrategy = onStrategy;
    }

    public abstract long getOnInterval(Context context);
    public abstract long getOffInterval(Context context);

}
