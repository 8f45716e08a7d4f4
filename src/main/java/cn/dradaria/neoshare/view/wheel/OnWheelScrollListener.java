/*
 * Callbacks fired when a wheel starts and finishes scrolling.
 */
package cn.dradaria.neoshare.view.wheel;

public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);
    
    void onScrollingFinished(WheelView wheel);
    
}
