/*
 * Callback for passing an action code on a PhotoItem back to its listener.
 */
package cn.dradaria.neoshare.circle.listener;

import cn.dradaria.neoshare.discovery.model.PhotoItem;

public interface CircleItemListener {
    void onItemAction(PhotoItem photoItem, int action);
}
