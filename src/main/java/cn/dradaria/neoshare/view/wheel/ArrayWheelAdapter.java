/*
 * Supplies wheel items from an array, returning each element's toString, or null for an index out
 * of range. A positive truncate length cuts longer text to that many characters plus "...": with
 * 3, "Monday" becomes "Mon...". The one-argument constructor passes -1 as the maximum length.
 */
package cn.dradaria.neoshare.view.wheel;

public class ArrayWheelAdapter<T> implements WheelAdapter {

    private T[] items;
    private int maximumLength;
    /**
     * Starts at 0, which leaves text uncut until setTruncateLength sets a positive value.
     */
    private int truncateLength;
    
    public ArrayWheelAdapter(T[] items, int maximumLength) {
        this.items = items;
        this.maximumLength = maximumLength;
    }
    
    public ArrayWheelAdapter(T[] items) {
        this(items, -1);
    }

    @Override
    public String getItem(int index) {
        if (index >= 0 && index < items.length) {
            if (truncateLength > 0) {
                String s = items[index].toString();
                if (s.length() > truncateLength) {
                    s = s.substring(0, truncateLength) + "...";
                }
                return s;
            }
            return items[index].toString();
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }
    
    @Override
    public int getMaximumLength() {
        return maximumLength;
    }
    
    public void setTruncateLength(int truncateLength) {
        this.truncateLength = truncateLength;
    }
    
}
