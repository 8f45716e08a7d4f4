/*
 * Callback for event updates given by id, flag and event, and for item changes at a position.
 */
package cn.dradaria.neoshare.message.listener;

public interface ValueListener {
    void onEventUpdate(String eid, long flag, int event);

    void onItemChanged(Object item, int position);
}
