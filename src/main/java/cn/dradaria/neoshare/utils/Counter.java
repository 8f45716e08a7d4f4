/*
 * A simple integer counter that remembers its starting value so reset can return to it.
 */
package cn.dradaria.neoshare.utils;

public class Counter {
    final private int initialValue;
    private int value;

    public Counter() {
        this(0);
    }

    public Counter(int initialValue) {
        this.initialValue =  initialValue;
        this.value = initialValue;
    }

    public int increment() {
        return ++value;
    }

    public int getValue() {
        return value;
    }

    public int reset() {
        value = initialValue;
        return value;
    }

    /**
     * Subtracts only when value is at least 1, so it does nothing at 0 or below.
     */
    public void decrement() {
        if (value >= 1) {
            value -= 1;
        }
    }

}
