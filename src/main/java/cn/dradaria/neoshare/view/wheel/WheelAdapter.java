/*
 * Contract a wheel reads: item count, text per index, maximum length.
 */
package cn.dradaria.neoshare.view.wheel;

public interface WheelAdapter {

    int getItemsCount();
    
    String getItem(int index);
    
    int getMaximumLength();
    
}
