/*
 * Callback reporting that a wheel's value moved from oldValue to newValue.
 */
package cn.dradaria.neoshare.view.wheel;

public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
    
}
