package cn.dradaria.neoshare.listener;

/**
 * Implemented by objects that refresh themselves when notified, e.g. after a skin change.
 */

public interface Refreshable {
    /**
     * refresh the data of the object,eg:update data
     */
    void refresh();
}
