/*
 * Holds weak references to requests, so registering keeps none alive; cancelAll cancels those
 * still reachable, then forgets every entry.
 */
package cn.dradaria.neoshare.repository;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class CancelableRegistry {

    private List<WeakReference<CancelableRequest>> listeners = new LinkedList<>();

    public void register(CancelableRequest request) {
        listeners.add(new WeakReference<>(request));
    }

    public void cancelAll() {
        for (WeakReference<CancelableRequest> listener : listeners) {
            if (null != listener.get()) {
                listener.get().cancel();
            }
        }
        listeners.clear();
    }
}
